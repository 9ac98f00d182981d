/*
 * Static builders for the app's modal dialogs. Most public methods inflate a layout into a Dialog
 * with the R.style.dialog theme, wire its buttons to small package-private click listeners that
 * close the dialog and report to a callback interface, set a transparent window background and a
 * width, and then show it through showDialog. Widths are either 7/8 of the screen width or fixed
 * dip sizes converted with ToastHelper.dip2px. ConfirmListener, TimePickListener,
 * ItemSelectListener and JumpPageListener carry the user's choice back. showQaAdDialog does not
 * show its dialog itself; AdImageLoadListener does that once the image has loaded.
 */
package com.valbelix.xueba.util;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.res.Resources;
import android.graphics.drawable.ColorDrawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.valbelix.common.lib.numberpicker.NumberPicker;
import com.valbelix.lib.util.ToastHelper;
import com.valbelix.xueba.R;
import com.valbelix.xueba.adapter.OptionListAdapter;
import com.valbelix.xueba.config.ThemeManager;
import com.valbelix.xueba.entity.BindingApp;
import com.valbelix.xueba.entity.PopupConfig;

import java.util.List;

public class DialogUtils {
	/**
	 * Resolves the four string resource ids through the context's Resources and delegates to
	 * showTwoButtonHint. An unknown id makes getString throw before any dialog is built.
	 */
	public static void showTwoButtonHintRes(Context context, int positiveResId,
			int negativeResId, int titleResId, int messageResId, final ConfirmListener listener) {
		Resources res = context.getResources();
		String positiveText = res.getString(positiveResId);
		String negativeText = res.getString(negativeResId);
		String title = res.getString(titleResId);
		String hint = res.getString(messageResId);
		showTwoButtonHint(context, positiveText, negativeText, title, hint, listener);
	}

	/**
	 * Builds a titled two-button dialog. The positive button goes to TwoButtonOkListener, which
	 * dismisses and then calls onConfirm. The negative button is handed to DialogDismissListener
	 * with the same callback.
	 */
	public static void showTwoButtonHint(final Context context, String positiveText,
			String negativeText, String title, String hint, final ConfirmListener listener) {
		final Dialog dialog = new Dialog(context, R.style.dialog);
		LayoutInflater inflater = LayoutInflater.from(context);
		View view = inflater.inflate(R.layout.dialog_hint_btn_two, null);
		TextView dialogTitle = (TextView)view.findViewById(R.id.title);
		TextView dialogText = (TextView)view.findViewById(R.id.dialog_text_content);
		Button positiveButton = (Button)view.findViewById(R.id.dialog_btn_ok);
		Button negativeButton = (Button)view.findViewById(R.id.dialog_btn_cancel);
		RelativeLayout titleLay = (RelativeLayout)view.findViewById(R.id.jumppage_dialog_title);
		LinearLayout downLay = (LinearLayout)view.findViewById(R.id.jumppage_dialog_down);
		
		positiveButton.setText(positiveText);
		negativeButton.setText(negativeText);
		// Night mode picks the night drawables for the title and bottom strips and a different
		// message colour. Both branches set the same three views.
		if (ThemeManager.getInstance(context).isNightMode()) {
			titleLay.setBackgroundResource(R.drawable.notif_dialog_title_night);
			downLay.setBackgroundResource(R.drawable.notif_dialog_down_night);
			dialogText.setTextColor(context.getResources().getColor(R.color.item_right_txt_color));
		} else {
			titleLay.setBackgroundResource(R.drawable.notif_dialog_title);
			downLay.setBackgroundResource(R.drawable.notif_dialog_down);
			dialogText.setTextColor(context.getResources().getColor(R.color.item_txt_color));
		}

		// The positive handler dismisses before calling onConfirm, so the callback runs after the
		// dialog is closed.
		positiveButton.setOnClickListener(new TwoButtonOkListener(dialog, listener));
		negativeButton.setOnClickListener(new DialogDismissListener(dialog,
				listener));
		dialogTitle.setText(title);
		dialogText.setText(hint);

		dialog.setContentView(view);

		Window window = dialog.getWindow();
		// A ColorDrawable of colour 0 is fully transparent, so only the layout's own backgrounds
		// show around the content.
		window.setBackgroundDrawable(new ColorDrawable(0));
		WindowManager.LayoutParams lp = window.getAttributes();
		// The width is 7/8 of the screen width in integer math; for example, a screen width of
		// 1080 gives 1080*7/8 = 945.
		lp.width = ToastHelper.getScreenWidth(context) * 7 / 8;
		window.setAttributes(lp);
		showDialog(dialog);
	}

	/**
	 * Shortcut for showTimePicker with no title and the hour picker limited to 0..3. The given
	 * minute is shown in a 0..59 picker.
	 */
	public static void showTimePickDialog(final Context context, int hour, final int minute,
			final TimePickListener listener) {
		showTimePicker(context, null, hour, 0, 3, minute, listener);
	}
	
	/**
	 * Shows two two-digit number pickers, hour in min..max and minute in 0..59. They are passed,
	 * with their inner text fields, the dialog and the callback, to NumberPickerConfirmListener on
	 * the OK button. Cancel only closes the dialog and reports nothing.
	 */
	public static void showTimePicker(final Context context, final String title, 
			int hour, final int min, final int max, final int minute,
			final TimePickListener listener) {
		final Dialog dialog = new Dialog(context, R.style.dialog);
		LayoutInflater inflater = LayoutInflater.from(context);
		View view = inflater.inflate(R.layout.dialog_time_pick_custom, null);
		TextView dialogTitle = (TextView)view.findViewById(R.id.dialog_title);
		// A null title keeps whatever text the layout gives dialog_title.
		if (title != null)
			dialogTitle.setText(title);
		final NumberPicker hourPicker = (NumberPicker)view.findViewById(R.id.time_hour);
		final NumberPicker minutePicker = (NumberPicker)view.findViewById(R.id.time_minute);
		// The pickers' inner input fields get the Next IME action and are also handed to the
		// confirm listener.
		EditText hourEdit = (EditText)hourPicker.findViewById(R.id.np__numberpicker_input);
		EditText minuteEdit = (EditText)minutePicker.findViewById(R.id.np__numberpicker_input);
		Button okButton = (Button)view.findViewById(R.id.btn_time_pick);
		Button cancelButton = (Button)view.findViewById(R.id.btn_time_pick_cancel);
		
		hourPicker.setMinValue(min);
		hourPicker.setMaxValue(max);
		hourPicker.setOnLongPressUpdateInterval(100);
		hourPicker.setFormatter(NumberPicker.getTwoDigitFormatter());
		// The range is set before setValue, so the initial hour is applied against the new bounds.
		hourPicker.setValue(hour);
		hourEdit.setImeOptions(EditorInfo.IME_ACTION_NEXT);
		minutePicker.setMinValue(0);
		minutePicker.setMaxValue(59);
		minutePicker.setOnLongPressUpdateInterval(100);
		minutePicker.setFormatter(NumberPicker.getTwoDigitFormatter());
		minutePicker.setValue(minute);
		minuteEdit.setImeOptions(EditorInfo.IME_ACTION_NEXT);
		okButton.setOnClickListener(new NumberPickerConfirmListener(hourEdit, minuteEdit, hourPicker, minutePicker,
				dialog, listener));
		cancelButton.setOnClickListener(new CloseClickListener(dialog));
		dialog.setContentView(view);

		Window window = dialog.getWindow();
		window.setBackgroundDrawable(new ColorDrawable(0));
		WindowManager.LayoutParams lp = window.getAttributes();
		lp.width = ToastHelper.getScreenWidth(context) * 7 / 8;
		window.setAttributes(lp);
		
		// show() is called directly and then again through showDialog. Because of its isShowing
		// check, the second call does nothing when the first one succeeded.
		dialog.show();
		showDialog(dialog);	
	}

	/**
	 * Callback handed to NumberPickerConfirmListener for the chosen hour and minute.
	 */
	public static interface TimePickListener {
		public void onTimeSelected(int hour, int minute);
	}

	/**
	 * 显示登录提示对话框
	 */
	public static void showLoginHint(Context context) {
		// All button and text strings come from resources, and LoginRedirectListener serves as the
		// ConfirmListener.
		showTwoButtonHintRes(context, R.string.btn_login, R.string.btn_cancel, R.string.dialog_title_hint, R.string.login_hint,
			new LoginRedirectListener(context));
	}

	/**
	 * 显示登录方式选择对话框（QQ客户端登录或网页登录）
	 */
	public static void showLoginDialog(Context context, ConfirmListener listener) {
		// The SSO entry confirms through ConfirmClickListener, which dismisses and then calls
		// onConfirm. The web entry goes to DialogDismissListener with the same callback.
		Dialog dialog = new Dialog(context, R.style.dialog);
		LayoutInflater inflater = LayoutInflater.from(context);
		View view = inflater.inflate(R.layout.dialog_login, null);
		TextView sso = (TextView)view.findViewById(R.id.dialog_qq_sso);
		TextView web = (TextView)view.findViewById(R.id.dialog_qq_web);
		
		sso.setOnClickListener(new ConfirmClickListener(dialog, listener));
		web.setOnClickListener(new DialogDismissListener(dialog, listener));
		dialog.setContentView(view);
		
		Window window = dialog.getWindow();
		window.setBackgroundDrawable(new ColorDrawable(0));
		WindowManager.LayoutParams lp = window.getAttributes();
		lp.width = ToastHelper.getScreenWidth(context) * 7 / 8;
		window.setAttributes(lp);
		
		showDialog(dialog);
	}
	
	/**
	 * Two-way callback. The confirm listeners call onConfirm after closing their dialog, and
	 * CancelClickListener calls onCancel after closing it.
	 */
	public static interface ConfirmListener {
		public void onConfirm();
		public void onCancel();
	}

	/**
	 * dataList and selectedId go to OptionListAdapter as given; a tap reports the adapter's item
	 * at that position and closes the dialog.
	 */
	public static void showSelectDialog(Context context, String title, List dataList,
			Object selectedId, final ItemSelectListener listener) {
		final Dialog dialog = new Dialog(context, R.style.dialog);
		LayoutInflater inflater = LayoutInflater.from(context);
		View view = inflater.inflate(R.layout.dialog_select, null);
		TextView titleText = (TextView) view.findViewById(R.id.title);
		titleText.setText(title);

		View cancel = view.findViewById(R.id.dialog_btn_cancel);
		// The cancel view only closes the dialog, so the ItemSelectListener hears nothing.
		cancel.setOnClickListener(new CloseClickListener(dialog));

		ListView listView = (ListView) view.findViewById(R.id.listview);
		final OptionListAdapter adapter = new OptionListAdapter(context,
				dataList, selectedId);
		listView.setAdapter(adapter);
		// ItemClickListener reports the item before dismissing, so the callback runs while the
		// dialog is still up.
		listView.setOnItemClickListener(new ItemClickListener(adapter, listener, dialog));
		dialog.setContentView(view);

		Window window = dialog.getWindow();
		window.setBackgroundDrawable(new ColorDrawable(0));
		WindowManager.LayoutParams lp = window.getAttributes();
		lp.width = ToastHelper.getScreenWidth(context) * 7 / 8;
		window.setAttributes(lp);
		showDialog(dialog);
	}

	public static interface ItemSelectListener {
		public void onItemSelected(OptionListAdapter.OptionItem item);
	}

	/**
	 * Page-jump dialog with 30 entries per page. PageInputWatcher checks the typed page number as
	 * it changes, and JumpPageOkListener checks it again before onPageSelected is called.
	 */
	public static void showJumpPageDialog(Context context, int currentCount,
			final int totalCount, final JumpPageListener listener) {
		// 先格式化当前页数和总页数，初始化对话框
		final int currentPage = currentCount / 30 + 1;
		// Ceiling of totalCount/30: 60 gives 2 and 61 gives 3. A totalCount of 0 gives 0 pages, so
		// no typed number passes the range check.
		final int totalPage = totalCount % 30 == 0 ? totalCount
				/ 30
				: totalCount / 30 + 1;
		final Dialog dialog = new Dialog(context, R.style.dialog);
		LayoutInflater inflater = LayoutInflater.from(context);
		View view = inflater.inflate(R.layout.dialog_jump_page, null);

		final EditText page = (EditText) view.findViewById(R.id.et_page);
		TextView tvText = (TextView) view.findViewById(R.id.tv_prompt);
		final Button ok = (Button) view.findViewById(R.id.btn_jumppage_ok);
		RelativeLayout titleLay = (RelativeLayout)view.findViewById(R.id.jumppage_dialog_title);
		LinearLayout downLay = (LinearLayout)view.findViewById(R.id.jumppage_dialog_down);
		
		if (ThemeManager.getInstance(context).isNightMode()) {
			titleLay.setBackgroundResource(R.drawable.notif_dialog_title_night);
			downLay.setBackgroundResource(R.drawable.notif_dialog_down_night);
			tvText.setTextColor(context.getResources().getColor(R.color.item_right_txt_color));
			page.setBackgroundColor(context.getResources().getColor(R.color.item_content_bg_night));
			page.setTextColor(context.getResources().getColor(R.color.item_txt_color_night));
		} else {
			titleLay.setBackgroundResource(R.drawable.notif_dialog_title);
			downLay.setBackgroundResource(R.drawable.notif_dialog_down);
			tvText.setTextColor(context.getResources().getColor(R.color.item_txt_color));
			page.setBackgroundColor(context.getResources().getColor(R.color.item_bg_color_pressed));
			page.setTextColor(context.getResources().getColor(R.color.item_txt_color));
		}
		// !!page改变内容时控制ok按钮状态
		page.addTextChangedListener(new PageInputWatcher(totalPage, ok));
		// JumpPageOkListener checks 1..totalPage again itself, because PageInputWatcher only
		// toggles clickability.
		ok.setOnClickListener(new JumpPageOkListener(page, listener, totalPage, dialog, context));
		ok.setClickable(false);  //首次弹出禁用按钮
		
		Button cancel = (Button) view.findViewById(R.id.btn_jumppage_cancel);
		// Cancel calls listener.onCancel without a null check, so this dialog needs a non-null
		// JumpPageListener.
		cancel.setOnClickListener(new JumpPageCancelListener(dialog, listener));

		// For example, a currentCount of 45 and a totalCount of 61 put 2/3 in the prompt.
		tvText.setText("当前" + currentPage + "/" + totalPage + "页 每页30层");

		dialog.setContentView(view);
		Window window = dialog.getWindow();
		window.setBackgroundDrawable(new ColorDrawable(0));
		WindowManager.LayoutParams lp = window.getAttributes();
		lp.width = ToastHelper.getScreenWidth(context) * 7 / 8;
		window.setAttributes(lp);
		// The soft keyboard is asked to show when the dialog opens, so the page field can be typed
		// into at once.
		window.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE);
		showDialog(dialog);
	}

	/**
	 * onPageSelected receives a page in 1..totalPage; onCancel follows the cancel button.
	 */
	public static interface JumpPageListener {
		public void onPageSelected(int page);

		public void onCancel();
	}

	/**
	 * 判决书
	 * 
	 * @param img
	 *            背景图片，传递图片ID
	 * @param text
	 *            相关文字
	 * @param positive
	 *            确定按钮文字
	 * @param negative
	 *            取消按钮文字
	 * @param listener
	 *            点击确定/取消监听器
	 */
	public static void showImageDialog(Context context, int img, String text,
			String positive, String negative, final ConfirmListener listener) {
		// The img resource fills the root view's background. The close icon only dismisses, while
		// the two buttons report onConfirm or onCancel.
		final Dialog dialog = new Dialog(context, R.style.dialog);
		LayoutInflater inflater = LayoutInflater.from(context);
		View view = inflater.inflate(R.layout.dialog_judge, null);
		TextView dialogText = (TextView) view.findViewById(R.id.dialog_text_content);

		Button positiveButton = (Button) view.findViewById(R.id.dialog_btn_ok);
		Button negativeButton = (Button) view.findViewById(R.id.dialog_btn_cancel);
		positiveButton.setText(positive);
		negativeButton.setText(negative);
		positiveButton.setOnClickListener(new ConfirmClickListener(dialog,
				listener));
		negativeButton.setOnClickListener(new CancelClickListener(dialog,
				listener));
		View icon = view.findViewById(R.id.dialog_close);
		icon.setOnClickListener(new CloseClickListener(dialog));

		View iconContent = view.findViewById(R.id.root);
		iconContent.setBackgroundResource(img);

		dialogText.setText(text);

		dialog.setContentView(view);

		Window window = dialog.getWindow();
		window.setBackgroundDrawable(new ColorDrawable(0));
		WindowManager.LayoutParams lp = window.getAttributes();
		// Fixed size of 268 by 270 dip, unlike the 7/8 screen width of the text dialogs.
		lp.width = ToastHelper.dip2px(context, 268);
		lp.height = ToastHelper.dip2px(context, 270);
		window.setAttributes(lp);

		showDialog(dialog);
	}

	/**
	 * 通用提示对话框
	 * 
	 * @param img
	 *            相关的图片，传递图片ID，为0时不显示
	 * @param text
	 *            相关文字
	 * @param confirm
	 *            确定按钮文字
	 * @param listener
	 *            点击确定监听器
	 */
	public static void showDetectDialog(Context context, int img, String text,
			String confirm, final ConfirmListener listener) {
		// Single-button dialog on a fixed background drawable. Its OK button dismisses and then
		// calls onConfirm through DetectOkListener.
		final Dialog dialog = new Dialog(context, R.style.dialog);
		LayoutInflater inflater = LayoutInflater.from(context);
		View view = inflater.inflate(R.layout.dialog_detect, null);
		TextView dialogText = (TextView) view.findViewById(R.id.dialog_text_content);

		ImageView dialogImage = (ImageView) view
				.findViewById(R.id.dialog_image_content);
		Button positiveButton = (Button) view.findViewById(R.id.dialog_btn_ok);
		positiveButton.setOnClickListener(new DetectOkListener(dialog, listener));

		View iconContent = view.findViewById(R.id.root);
		iconContent.setBackgroundResource(R.drawable.ic_dialog_detect_bg);

		// GONE rather than INVISIBLE, so the image takes no space when img is 0.
		if (img != 0) {
			dialogImage.setBackgroundResource(img);
			dialogImage.setVisibility(View.VISIBLE);
		} else {
			dialogImage.setVisibility(View.GONE);
		}
		dialogText.setText(text);
		positiveButton.setText(confirm);

		dialog.setContentView(view);

		Window window = dialog.getWindow();
		window.setBackgroundDrawable(new ColorDrawable(0));
		WindowManager.LayoutParams lp = window.getAttributes();
		// Only the width is set; the height stays as the window attributes had it.
		lp.width = ToastHelper.dip2px(context, 268);
		window.setAttributes(lp);

		showDialog(dialog);
	}

	/**
	 * Builds an ad dialog from PopupConfig but does not show it here. AdImageLoadListener shows it
	 * after item.image has loaded, and only in a QuestionListActivity that is not finishing.
	 */
	public static void showQaAdDialog(final Context context,
			final PopupConfig item) {
		final Dialog dialog = new Dialog(context, R.style.dialog);
		LayoutInflater inflater = LayoutInflater.from(context);
		View view = inflater.inflate(R.layout.dialog_qaad, null);
		TextView prompt = (TextView) view.findViewById(R.id.stop_prompt);
		Button ok = (Button) view.findViewById(R.id.dialog_btn_ok);
		Button close = (Button) view.findViewById(R.id.dialog_btn_cancel);
		ImageView bg = (ImageView) view.findViewById(R.id.dialog_bg);

		// The stop prompt saves item.packageName under "stop_prompt", OK routes to item.url, and
		// close only dismisses.
		prompt.setOnClickListener(new QaAdPromptListener(dialog, context, item));
		ok.setOnClickListener(new QaAdOkListener(dialog, context, item));
		close.setOnClickListener(new QaAdCancelListener(dialog));
		ok.setText(item.confirmButton);
		close.setText(item.cancelButton);
		// The only call that shows this dialog is the onLoadingComplete of this listener.
		ImageLoaderUtil.displayImage(item.image, bg, new AdImageLoadListener(context, dialog));
		
		dialog.setContentView(view);

		Window window = dialog.getWindow();
		window.setBackgroundDrawable(new ColorDrawable(0));
		WindowManager.LayoutParams lp = window.getAttributes();
		lp.width = ToastHelper.dip2px(context, 268);
		lp.height = ToastHelper.dip2px(context, 366);
		window.setAttributes(lp);
	}
	
	/**
	 * Guide ad for a BindingApp that cannot be closed by the back key or an outside touch. Only
	 * the prompt image or the OK button dismisses it, and both set "show_binding_app" to true.
	 */
	public static void showHomeAdDialog(final Context context, final BindingApp item) {
		final Dialog dialog = new Dialog(context, R.style.dialog);
		LayoutInflater inflater = LayoutInflater.from(context);
		View view = inflater.inflate(R.layout.dialog_guide_ad, null);
		ImageView prompt = (ImageView) view.findViewById(R.id.stop_prompt);
		Button ok = (Button) view.findViewById(R.id.dialog_btn_ok);
		ImageView bg = (ImageView) view.findViewById(R.id.dialog_bg);

		prompt.setOnClickListener(new BindingAppPromptListener(dialog, context));
		ok.setOnClickListener(new HomeAdOkListener(dialog, context, item));
		// picUrl2 is loaded with no listener, so unlike showQaAdDialog this dialog shows without
		// waiting for the image.
		ImageLoaderUtil.displayImage(item.picUrl2, bg);
		
		dialog.setContentView(view);

		// 不允许点击提示框外的区域关闭对话框
		dialog.setCanceledOnTouchOutside(false);
		// 不允许按下返回键关闭对话框
		dialog.setCancelable(false);
		// 不允许按下返回键或其他操作后关闭对话框
		dialog.setOnKeyListener(new KeyBlockListener());
		
		Window window = dialog.getWindow();
		window.setBackgroundDrawable(new ColorDrawable(0));
		WindowManager.LayoutParams lp = window.getAttributes();
		lp.width = ToastHelper.dip2px(context, 268);
		lp.height = ToastHelper.dip2px(context, 366);
		window.setAttributes(lp);
		
		// context must be an Activity here, or the cast throws. A finishing activity skips
		// showing, so no window is added to it.
		if (!((Activity) context).isFinishing()) {
			DialogUtils.showDialog(dialog);
		}
	}

	/**
	 * Shows a dialog only when it is non-null and not already showing. Any exception from show()
	 * is caught and dropped, so callers get no signal that it failed.
	 */
	public static void showDialog(Dialog dialog) {
		try {
			if (null != dialog && !dialog.isShowing()) {
				dialog.show();
			}
		} catch (Exception e) {
			
		}
	}

	/**
	 * Mirror of showDialog: it dismisses only a non-null, showing dialog and drops any exception.
	 */
	public static void dismissDialog(Dialog dialog) {
		try {
			if (null != dialog && dialog.isShowing()) {
				dialog.dismiss();
			}
		} catch (Exception e) {
			
		}
	}
}
