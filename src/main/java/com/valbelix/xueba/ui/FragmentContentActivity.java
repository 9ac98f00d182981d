/*
 * Hosts one of three fragments chosen by the intent's "extra_type" extra. 1 or any unknown value
 * gives the study-mode fragment, 2 the whitelist fragment with an add button, and 3 the data
 * fragment with a bookmark button. onCreate applies the stored theme except for type 3, sets the
 * layout, and places the fragment, whose factory method also sets the title bar. It then builds
 * themeApplier so the base class's night-mode handling can recolour the page root and title bar.
 */
package com.valbelix.xueba.ui;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.view.View;

import com.valbelix.xueba.R;
import com.valbelix.xueba.config.ThemeManager;
import com.valbelix.xueba.theme.ThemeManager.ThemeBuilder;
import com.valbelix.xueba.ui.knowledge.FragmentData;
import com.valbelix.xueba.ui.study.FragmentStudyMode;
import com.valbelix.xueba.ui.study.FragmentWhiteList;
import com.valbelix.xueba.view.TitleView;

/**
 * 用提供fragment参数的指定布局activity
 */
public class FragmentContentActivity extends BaseFragmentActivity {
    protected TitleView titleView;
    /**
     * Read from the intent in createContentFragment; defaults to 1 when the extra is missing.
     */
    protected int contentType;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // 初始化页面
        int type = getIntent().getIntExtra("extra_type", 1);
        // Type 3 keeps the manifest theme; the others take the stored theme, which has to be set
        // before setContentView to take effect.
        if (type != 3) {
            setTheme(ThemeManager.getInstance(this).getThemeResId());
        }

        setContentView(R.layout.activity_fragment_content);
        titleView = (TitleView) findViewById(R.id.title);

        FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
        // titleView must already be found, because each factory method here also sets the title
        // and buttons.
        ft.replace(R.id.content, createContentFragment());
        ft.commit();

        applyThemeColors();
    }

    protected Fragment createContentFragment() {
        Fragment fragment = null;
        contentType = getIntent().getIntExtra("extra_type", 1);
        // Unknown values such as 0 or 4 fall through to the study fragment, the same as 1.
        switch (contentType) {
            case 1:
                fragment = createStudyFragment();
                break;
            case 2:
                fragment = createWhiteListFragment();
                break;
            case 3:
                fragment = createDataFragment();
                break;
            default:
                fragment = createStudyFragment();
                break;
        }
        return fragment;
    }

    protected Fragment createStudyFragment() {
        FragmentStudyMode fragment = new FragmentStudyMode();
        titleView.setTitle(R.string.title_study_mode);

        return fragment;
    }

    protected Fragment createWhiteListFragment() {
        FragmentWhiteList fragment = new FragmentWhiteList();
        titleView.setTitle(R.string.title_study_whitelist);
        titleView.rightButton.setVisibility(View.VISIBLE);
        titleView.rightButton.setImageResource(R.drawable.ic_menu_add);
        // The listener is given the new whitelist fragment, so the add button acts on that
        // instance.
        titleView.setOnRightClickListener(new FragmentWhiteListClickListener(
                this, fragment));

        return fragment;
    }

    protected Fragment createDataFragment() {
        FragmentData fragment = new FragmentData();
        titleView.setTitle(R.string.title_data);
        titleView.rightButton.setVisibility(View.VISIBLE);
        titleView.rightButton.setImageResource(R.drawable.ic_menu_bookmark);
        // The bookmark button's listener is given only the activity, not the fragment.
        titleView.setOnRightClickListener(new FragmentFavorClickListener(this));

        return fragment;
    }

    /**
     * 设置当前界面的颜色
     */
    private void applyThemeColors() {
        // Must run after setContentView because it refers to views by id; the result becomes
        // themeApplier, which setNightMode uses to switch between day and night styles.
        themeApplier = new ThemeBuilder(this)
                .backgroundColor(R.id.root, R.attr.page_background_color)
                .backgroundColor(R.id.title, R.attr.title_background_color)
                .build();
    }
}
