/*
 * Reusable text editor configured by intent extras (title, line count, input type, initial text,
 * hint, max length, whether empty text is allowed, whether delete is offered). It returns its
 * outcome with RESULT_OK, either as "extra_result_text" holding the trimmed text or as
 * "extra_result_deleted" set to true. Back goes through confirmExit, which offers to save only
 * when the text changed. initViews must run before readIntent, because readIntent writes into the
 * views it finds.
 */
package com.valbelix.xueba.ui.profile;

import android.content.Intent;
import android.os.Bundle;
import android.text.InputFilter;
import android.text.TextUtils;
import android.view.View;
import android.widget.EditText;

import com.valbelix.lib.util.ToastHelper;
import com.valbelix.xueba.R;
import com.valbelix.xueba.config.ThemeManager;
import com.valbelix.xueba.theme.ThemeManager.ThemeBuilder;
import com.valbelix.xueba.ui.BaseBrightnessActivity;
import com.valbelix.xueba.util.DialogUtils;
import com.valbelix.xueba.view.TitleView;

public class TextInputActivity extends BaseBrightnessActivity {
	protected TitleView titleView;
	protected View deleteLayout;
	protected EditText editText;
	protected String originalText;
	protected boolean allowNull;
	protected boolean canDelete;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setTheme(ThemeManager.getInstance(this).getThemeResId());
		initViews();
		readIntent();
		applyTheme();
	}

	private void initViews() {
		setContentView(R.layout.activity_text_input);
		editText = (EditText) findViewById(R.id.edittext);
		deleteLayout = findViewById(R.id.linear_delete);
		titleView = (TitleView) findViewById(R.id.title);
		titleView.setOnLeftClickListener(new TextInputClickListener(this));
		titleView.setOnRightClickListener(new TextInputSubmitListener(this));
	}

	private void readIntent() {
		Intent intent = getIntent();
		if (intent == null) {
			finish();
			return;
		}
		String title = intent.getStringExtra("extra_title");
		if (title != null) {
			titleView.setTitle(title);
		}
		// Defaults are 3 lines; -1 for input type or length keeps the layout's input type and
		// applies no length limit. setFilters replaces any filters already on the field.
		int lines = intent.getIntExtra("extra_line_number", 3);
		editText.setLines(lines);
		int inputType = intent.getIntExtra("extra_input_type", -1);
		if (inputType != -1) {
			editText.setInputType(inputType);
		}
		originalText = intent.getStringExtra("extra_text_content");
		if (originalText != null) {
			editText.setText(originalText);
		}
		String hint = intent.getStringExtra("extra_text_hint");
		if (hint != null) {
			editText.setHint(hint);
		}
		int maxLength = intent.getIntExtra("extra_text_content_length", -1);
		if (maxLength != -1) {
			editText.setFilters(new InputFilter[] { new InputFilter.LengthFilter(maxLength) });
		}
		// Empty results are accepted unless the caller passes false, and the delete row stays
		// hidden unless the caller passes true.
		allowNull = intent.getBooleanExtra("extra_text_content_null", true);
		canDelete = intent.getBooleanExtra("extra_can_delete", false);
		if (canDelete) {
			deleteLayout.setVisibility(View.VISIBLE);
		} else {
			deleteLayout.setVisibility(View.GONE);
		}
		// Puts the cursor after any prefilled text.
		editText.setSelection(editText.getEditableText().toString().length());
		// TextInputFocusTask runs 100 ms after this point.
		editText.postDelayed(new TextInputFocusTask(this), 100);
	}

	private void applyTheme() {
		themeApplier = new ThemeBuilder(this).backgroundColor(R.id.root, R.attr.page_background_color)
				.backgroundColor(R.id.title, R.attr.title_background_color)
				.backgroundColor(R.id.edittext, R.attr.item_background_drawable).textColor(R.id.edittext, R.attr.item_text_color)
				.hintColor(R.id.edittext, R.attr.item_text_hint).build();
	}

	@Override
	public void onBackPressed() {
		confirmExit();
	}

	protected void saveText() {
		String content = editText.getEditableText().toString().trim();
		// The text is trimmed first, so "  " counts as empty and is rejected when allowNull is
		// false; the screen then stays open.
		if (!allowNull && TextUtils.isEmpty(content)) {
			ToastHelper.show(this, "不能为空");
		} else {
			Intent data = new Intent();
			data.putExtra("extra_result_text", content);
			setResult(RESULT_OK, data);
			finish();
		}
	}

	protected void finishWithDelete() {
		Intent data = new Intent();
		data.putExtra("extra_result_deleted", true);
		setResult(RESULT_OK, data);
		finish();
	}

	public void deleteText(View view) {
		// Only shows a confirmation; TextInputFinishCallback receives the answer, while
		// finishWithDelete is the method that returns the deleted flag.
		DialogUtils.showTwoButtonHint(this, getString(R.string.btn_delete), getString(R.string.btn_cancel), getString(R.string.app_name),
				"确定删除？", new TextInputFinishCallback(this));
	}

	public void confirmExit() {
		String content = editText.getEditableText().toString().trim();
		// The comparison happens after trimming: "abc " against an original "abc" exits without a
		// prompt, and clearing the field entirely also exits without prompting or saving.
		if (!TextUtils.isEmpty(content) && !content.equals(originalText)) {
			showSaveDialog();
		} else {
			finish();
		}
	}

	public void showSaveDialog() {
		DialogUtils.showTwoButtonHintRes(this, R.string.btn_save, R.string.btn_unsave, R.string.app_name, R.string.option_change_hint,
				new TextInputCallback(this));
	}
}
