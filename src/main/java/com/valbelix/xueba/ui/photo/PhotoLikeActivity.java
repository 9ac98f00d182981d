/*
 * Lists the users who liked a photo. The FeedPhoto from the extra_feed_photo extra is passed under
 * the same key to a FragmentLikeUsers placed in the content container, and the screen finishes
 * when the extra is missing.
 */
package com.valbelix.xueba.ui.photo;

import android.os.Bundle;
import android.support.v4.app.FragmentManager;

import com.valbelix.xueba.R;
import com.valbelix.xueba.config.ThemeManager;
import com.valbelix.xueba.entity.photo.FeedPhoto;
import com.valbelix.xueba.ui.BaseFragmentActivity;
import com.valbelix.xueba.view.TitleView;

/**
 * 喜欢过照片的人
 *
 */
public class PhotoLikeActivity extends BaseFragmentActivity {
	
	/**
	 * Public fields; titleView stays null when onCreate finishes early for a missing photo.
	 */
	public FeedPhoto feedPhoto;
	
	public TitleView titleView;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setTheme(ThemeManager.getInstance(this).getThemeResId());
		feedPhoto = getIntent().getParcelableExtra("extra_feed_photo");
        if(feedPhoto == null) {
        	// Returning before setContentView leaves the activity with no views or fragment.
        	finish();
        	return;
        }
        setContentView(R.layout.activity_fragment_content);
        
        titleView = (TitleView) findViewById(R.id.title);
        
        titleView.setTitle("喜欢照片的人");
        
        FragmentManager fragmentManager = getSupportFragmentManager();
        Bundle args = new Bundle();
        // The same key is reused, so the fragment reads the photo exactly as this activity
        // received it.
        args.putParcelable("extra_feed_photo", feedPhoto);
        FragmentLikeUsers fragmentFeedPhoto = new FragmentLikeUsers();
	    fragmentFeedPhoto.setArguments(args);
        fragmentManager.beginTransaction().replace(R.id.content, fragmentFeedPhoto).commit();
	}

}
