/*
 * Lets the user pick one of three study modes, either on its own screen or as a step of the study
 * guide. onCreateView inflates the layout once, wires the three mode rows and the next row to
 * onClick, and shows the guide rows only when studyGuideEnabled is set. onClick stores the chosen
 * mode through StudyMode and redraws the check marks from the stored value. It then either
 * advances the StudyGuideActivity or finishes the activity. The rude mode, stored as 1, first goes
 * through checkPunishHint, which may open a confirmation dialog instead of saving.
 */
package com.valbelix.xueba.ui.study;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.valbelix.lib.util.Analytics;
import com.valbelix.lib.util.PreferenceHelper;
import com.valbelix.xueba.R;
import com.valbelix.xueba.entity.StudyMode;
import com.valbelix.xueba.theme.ThemeAttrBinder;
import com.valbelix.xueba.theme.ThemeManager;
import com.valbelix.xueba.ui.FragmentBaseNightMode;
import com.valbelix.xueba.util.DialogUtils;

import java.util.HashMap;

/**
 * 模式设置的界面
 */
public class FragmentStudyMode extends FragmentBaseNightMode implements View.OnClickListener {
	// 根视图
	protected View rootView;
	// 设置标识
	protected ImageView flagRude, flagGentle, flagStick;
	// 学习向导的视图
	protected View studyGuideView, deleteView;
	// 上下文
	protected Context context;
	
	/**
	 * Read only on the first onCreateView and in onClick. It must be set before the view is first
	 * created, because the guide rows' visibility is not updated later.
	 */
	public boolean studyGuideEnabled = false;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Kept for the preference, analytics and dialog calls made from the click handlers.
		context = getActivity();
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// 加载View
		if (rootView == null) {
			rootView = inflater.inflate(R.layout.fragment_study_mode, container, false);
			// 获取状态显示View
			flagGentle = (ImageView) rootView.findViewById(R.id.img_flag_gentle);
			flagRude = (ImageView) rootView.findViewById(R.id.img_flag_rude);
			flagStick = (ImageView) rootView.findViewById(R.id.img_flag_stick);
			
			studyGuideView = rootView.findViewById(R.id.linear_study_guide);
			deleteView = rootView.findViewById(R.id.linear_delete);
			// 设置点击事件
			rootView.findViewById(R.id.linear_mode_rude).setOnClickListener(this);
			rootView.findViewById(R.id.linear_mode_gentle).setOnClickListener(this);
			rootView.findViewById(R.id.linear_mode_stick).setOnClickListener(this);
			
			// deleteView acts as the guide's next button. Its id matches no case in onClick, so a
			// tap changes no mode and only advances or finishes.
			deleteView.setOnClickListener(this);
			if(studyGuideEnabled){
				studyGuideView.setVisibility(View.VISIBLE);
				deleteView.setVisibility(View.VISIBLE);
			}else{
				studyGuideView.setVisibility(View.GONE);
				deleteView.setVisibility(View.GONE);
			}
			
			// Marks the mode already stored, before any click happens.
			refreshModeFlags();
			initNightMode();
		}
		// A reused rootView may still be attached to the previous container, and Android refuses
		// to add a view that already has a parent, so it is detached first.
		ViewGroup parent = (ViewGroup) rootView.getParent();
		if (parent != null) {
			parent.removeView(rootView);
		}
		return rootView;
	}


	@Override
	public void onClick(View v) {
		// 获取设置模式
		switch (v.getId()) {
		case R.id.linear_mode_rude:
			// When the confirmation dialog is shown nothing is saved yet, and the return skips the
			// advance or finish below so the screen stays open.
			if(!checkPunishHint()) return;
			break;
		case R.id.linear_mode_gentle:
			setGentleMode();
			break;
		case R.id.linear_mode_stick:
			setStickMode();
			break;
		}
		if(studyGuideEnabled){
			if(getActivity() instanceof StudyGuideActivity)
				((StudyGuideActivity)getActivity()).onRightClick();
		}else{
			// Outside the guide, the screen closes right after the choice.
			getActivity().finish();
		}
	}
	
	/**
	 * 检查是否需要显示惩罚模式的提示
	 */
	protected boolean checkPunishHint(){
		// Returns true only when the mode was saved here, which tells onClick it may leave the
		// screen.
		boolean needQuit = true;
		PreferenceHelper prefHelper = PreferenceHelper.getInstance(context);
		// The hint defaults to on when the key is absent, so a rude selection opens the dialog
		// unless the preference holds false.
		boolean isHintEnabled = prefHelper.getBoolean("mode_study_hint", true);
		if(isHintEnabled){
			showPunishDialog();
			needQuit = false;
		}else{
			HashMap<String, Object> events = new HashMap<String, Object>();
	        events.put("mode", "剽悍");
	        Analytics.logEvent(context, "study_mode", events);
			// Mode 1 is the rude mode; gentle is 2 and stick is 3, matching the branches in
			// refreshModeFlags.
			StudyMode.setStudyMode(context, 1);
			refreshModeFlags();
		}
		return needQuit;
	}

	/**
	 * 设置为温柔模式
	 */
	protected void setGentleMode(){
		HashMap<String, Object> events = new HashMap<String, Object>();
        events.put("mode", "温柔");
        Analytics.logEvent(context, "study_mode", events);
		StudyMode.setStudyMode(context, 2);
		refreshModeFlags();
	}
	
	/**
	 * 设置为坚持模式
	 */
	protected void setStickMode(){
		HashMap<String, Object> events = new HashMap<String, Object>();
        events.put("mode", "坚持");
        Analytics.logEvent(context, "study_mode", events);
		StudyMode.setStudyMode(context, 3);
		refreshModeFlags();
	}

	/**
	 * 根据当前模式，刷新标识
	 */
	private void refreshModeFlags() {
		// 根据模式显示不同的图标
		int mode = StudyMode.getStudyMode(context);
		// Exactly one flag is visible for modes 1 to 3, and any other stored value hides all
		// three. INVISIBLE keeps each flag's layout space, so the rows do not shift.
		if (mode == 1) {
			flagGentle.setVisibility(View.INVISIBLE);
			flagStick.setVisibility(View.INVISIBLE);
			flagRude.setVisibility(View.VISIBLE);
		} else if (mode == 2) {
			flagGentle.setVisibility(View.VISIBLE);
			flagStick.setVisibility(View.INVISIBLE);
			flagRude.setVisibility(View.INVISIBLE);
		} else if (mode == 3) {
			flagGentle.setVisibility(View.INVISIBLE);
			flagStick.setVisibility(View.VISIBLE);
			flagRude.setVisibility(View.INVISIBLE);
		} else {
			flagGentle.setVisibility(View.INVISIBLE);
			flagStick.setVisibility(View.INVISIBLE);
			flagRude.setVisibility(View.INVISIBLE);
		}
	}
	
	/**
	 * 显示惩罚模式确认的对话框
	 */
	public void showPunishDialog(){
		DialogUtils.showTwoButtonHintRes(context, R.string.btn_study, R.string.btn_cancel, 
				R.string.dialog_title_punish_mode, R.string.mode_study_punish_hint,
				new StudyModeDialogListener(this));
	}

    private void initNightMode() {
        ThemeAttrBinder rootBinder = new ThemeAttrBinder((ViewGroup) rootView);
        themeApplier = new ThemeManager.ThemeBuilder(this).build();
    }
}
