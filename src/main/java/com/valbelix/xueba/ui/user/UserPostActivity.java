/*
 * Hosts a single FragmentPostList for the user passed in the extra_user intent extra. A missing
 * user closes the activity before any layout is inflated. The fragment receives the user's uid and
 * post mode 3, and it replaces whatever the content container holds.
 */
package com.valbelix.xueba.ui.user;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;

import com.valbelix.xueba.R;
import com.valbelix.xueba.config.ThemeManager;
import com.valbelix.xueba.entity.User;
import com.valbelix.xueba.theme.ThemeManager.ThemeBuilder;
import com.valbelix.xueba.ui.BaseFragmentActivity;
import com.valbelix.xueba.ui.circle.FragmentPostList;
import com.valbelix.xueba.view.TitleView;

public class UserPostActivity extends BaseFragmentActivity {

    private TitleView titleView;
    private User user;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        user = getIntent().getParcelableExtra("extra_user");
        if (user == null) {
            finish();
            return;
        }
        // The theme is set before setContentView so the layout inflates with it.
        setTheme(ThemeManager.getInstance(this).getThemeResId());
        setContentView(R.layout.activity_fragment_content);
        titleView = (TitleView) findViewById(R.id.title);
        titleView.setTitle("话题");

        FragmentManager fm = getSupportFragmentManager();
        Bundle bundle = new Bundle();
        bundle.putString("extra_uid", user.uid);
        // The uid and mode 3 reach the fragment only as arguments, set before the transaction
        // commits.
        bundle.putInt("extra_post_mode", 3);
        Fragment fragment = new FragmentPostList();
        fragment.setArguments(bundle);
        fm.beginTransaction()
                .replace(R.id.content, fragment)
                .commit();

        applyTheme();
    }

    private void applyTheme() {
        themeApplier = new ThemeBuilder(this)
                .backgroundColor(R.id.title, R.attr.title_background_color)
                .backgroundColor(R.id.root, R.attr.page_background_color)
                .build();
    }

}
