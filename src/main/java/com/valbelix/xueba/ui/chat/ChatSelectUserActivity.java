/*
 * Shows a screen titled for choosing a friend, with a FragmentFollower in its content container.
 * The fragment gets a "mode" argument of 4, and only the title bar background follows the theme
 * attributes.
 */
package com.valbelix.xueba.ui.chat;

import android.os.Bundle;
import android.support.v4.app.FragmentManager;

import com.valbelix.xueba.R;
import com.valbelix.xueba.config.ThemeManager;
import com.valbelix.xueba.theme.ThemeManager.ThemeBuilder;
import com.valbelix.xueba.ui.BaseFragmentActivity;
import com.valbelix.xueba.ui.user.FragmentFollower;
import com.valbelix.xueba.view.TitleView;

public class ChatSelectUserActivity extends BaseFragmentActivity {
    // 顶部栏视图
    private TitleView titleView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The theme is set before setContentView so the inflated layout uses it.
        setTheme(ThemeManager.getInstance(this).getThemeResId());
        setContentView(R.layout.activity_fragment_content);
        titleView = (TitleView) findViewById(R.id.title);
        titleView.setTitle("选择好友");

        FragmentManager fragmentManager = getSupportFragmentManager();
        Bundle bundle = new Bundle();
        bundle.putInt("mode", 4);
        FragmentFollower fragmentHello = new FragmentFollower();
        fragmentHello.setArguments(bundle);
        // replace makes sure the content container holds only this fragment.
        fragmentManager.beginTransaction().replace(R.id.content, fragmentHello).commit();
        applyThemeAttrs();
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    private void applyThemeAttrs() {
        themeApplier = new ThemeBuilder(this).backgroundColor(R.id.title, R.attr.title_background_color).build();
    }
}
