/*
 * Bottom sheet asking how a study session went. The three choices report codes 1, 2 and 3 to the
 * listener given to setListener, and a tap on any of the four buttons, cancel included, closes the
 * sheet. The constructor builds the whole sheet, so it can be shown right after creation.
 */
package com.valbelix.xueba.view;

import android.app.Dialog;
import android.content.Context;
import android.graphics.drawable.ColorDrawable;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;

import com.valbelix.lib.util.ToastHelper;
import com.valbelix.xueba.R;

public class StudyStateDialog extends Dialog implements View.OnClickListener{
	private StudyStateListener listener;
	public void setListener(StudyStateListener listener){
		this.listener = listener;
	}

	public StudyStateDialog(Context context) {
		super(context, R.style.dialog);
		
		View parent = LayoutInflater.from(context).inflate(R.layout.dialog_study_state, null);
		parent.findViewById(R.id.study_state_good).setOnClickListener(this);
		parent.findViewById(R.id.study_state_normal).setOnClickListener(this);
		parent.findViewById(R.id.study_state_dispirited).setOnClickListener(this);
		parent.findViewById(R.id.btn_cancel).setOnClickListener(this);

		setContentView(parent);
		// A tap outside also closes the sheet without calling the listener.
		setCanceledOnTouchOutside(true);
		
		Window window = getWindow();
		window.setGravity(Gravity.BOTTOM);
		window.setWindowAnimations(R.style.menu_dialog_animation);
		// A transparent window background and full screen width let the sheet span the bottom edge
		// without the default dialog frame.
		window.setBackgroundDrawable(new ColorDrawable(0));
		WindowManager.LayoutParams lp = window.getAttributes();
		lp.width = ToastHelper.getScreenWidth(getContext());
		window.setAttributes(lp);
	}

	@Override
	public void onClick(View v) {
		switch(v.getId()){
		case R.id.study_state_good:
			// The listener is optional; without one, a choice only closes the sheet.
			if(listener != null){
				listener.onStateSelected(1);
			}
			break;
		case R.id.study_state_normal:
			if(listener != null){
				listener.onStateSelected(2);
			}
			break;
		case R.id.study_state_dispirited:
			if(listener != null){
				listener.onStateSelected(3);
			}
			break;
		}
	
		dismiss();
	}
	
	public interface StudyStateListener{
		public void onStateSelected(int state);
	}
	
}
