/*
 * Opens a URL in a titled screen that hosts FragmentWeb. start packs the URL, the title and the
 * router and quiz flags into the intent. onCreate reads them back and passes the URL and both
 * flags to the fragment as arguments, under the same keys that FragmentWeb.onCreate reads.
 */
package com.valbelix.xueba.ui.knowledge;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.text.TextUtils;

import com.valbelix.xueba.R;
import com.valbelix.xueba.ui.BaseFragmentActivity;
import com.valbelix.xueba.view.TitleView;

public class InternalWebActivity extends BaseFragmentActivity {
    public static void start(Activity activity, String url, String title, boolean router, boolean quiz) {
        Intent intent = new Intent(activity, InternalWebActivity.class);
        intent.putExtra("extra_url", url);
        intent.putExtra("extra_title", title);
        intent.putExtra("extra_router", router);
        intent.putExtra("extra_quiz", quiz);
        activity.startActivity(intent);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        String url = getIntent().getStringExtra("extra_url");
        String title = getIntent().getStringExtra("extra_title");
        // Both flags default to false when the intent lacks them.
        boolean router = getIntent().getBooleanExtra("extra_router", false);
        boolean quiz = getIntent().getBooleanExtra("extra_quiz", false);
        // With no URL there is nothing to load, so the screen closes before inflating any layout.
        if (TextUtils.isEmpty(url)) {
            finish();
            return;
        }
        setContentView(R.layout.activity_fragment_content);
        TitleView titleView = (TitleView) findViewById(R.id.title);
        titleView.setTitle(title);
        FragmentManager fm = getSupportFragmentManager();
        Fragment f = new FragmentWeb();
        Bundle b = new Bundle();
        b.putString("extra_url", url);
        b.putBoolean("extra_router", router);
        b.putBoolean("extra_quiz", quiz);
        f.setArguments(b);
        // replace puts the fragment into the content container, swapping out any fragment already
        // there.
        fm.beginTransaction().replace(R.id.content, f).commit();
    }
}
