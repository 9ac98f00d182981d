/*
 * Personalisation menu with two rows: one opens the hint background screen with extra_from set to
 * 个性化, the other opens the hint customisation screen. Page, title and row colours come from theme
 * attributes that ThemeBuilder applies after the layout is inflated.
 */
package com.valbelix.xueba.ui.profile;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import com.valbelix.xueba.R;
import com.valbelix.xueba.config.ThemeManager;
import com.valbelix.xueba.theme.ThemeManager.ThemeBuilder;
import com.valbelix.xueba.ui.BaseBrightnessActivity;

public class MyStyleActivity extends BaseBrightnessActivity implements View.OnClickListener {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setTheme(ThemeManager.getInstance(this).getThemeResId());
		setContentView(R.layout.activity_my_style);
		findViewById(R.id.item_mys_mybg).setOnClickListener(this);
		findViewById(R.id.item_mys_hintcustom).setOnClickListener(this);
		// Runs after setContentView, when the ids named by the builder are in the layout.
		applyTheme();
	}

	@Override
	public void onClick(View v) {
		Intent intent;
		switch (v.getId()) {
		case R.id.item_mys_mybg:
			intent = new Intent(this, HintBackgroundActivity.class);
			intent.putExtra("extra_from", "个性化");
			startActivity(intent);
			break;
		case R.id.item_mys_hintcustom:
			startActivity(new Intent(this, HintCustomActivity.class));
			break;
		default:
			break;
		}
	}

	private void applyTheme() {
		// themeApplier is not declared here; it is inherited from the base activity.
		themeApplier = new ThemeBuilder(this)
				.backgroundColor(R.id.root, R.attr.page_background_color)
				.backgroundColor(R.id.title, R.attr.title_background_color)
				.backgroundDrawable(R.id.item_mys_mybg, R.attr.item_list_bg_color)
				.textColor(R.id.tv_mys_mybg, R.attr.item_home_menu_text_color)
				.backgroundDrawable(R.id.item_mys_hintcustom, R.attr.item_list_bg_color)
				.textColor(R.id.tv_mys_hintcustom, R.attr.item_home_menu_text_color)
				.build();
	}
}
