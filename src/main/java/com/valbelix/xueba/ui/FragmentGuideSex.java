/*
 * Second guide step: collects the user's sex and, for junior or senior level, a specific year,
 * then stores both on the local user and leaves the guide. onCreate turns the Grade received from
 * the previous step into either three year options or a grade that is already final. Each select
 * method updates icon selection, stores its choice and refreshes the OK button's look. submit acts
 * only when both values are set. It opens GuideActivity or MainActivity depending on a preference
 * flag, saves sex and grade to the account user, logs two analytics events, starts a user info
 * update and finishes the activity.
 */
package com.valbelix.xueba.ui;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.valbelix.lib.CommonBaseFragment;
import com.valbelix.lib.util.Analytics;
import com.valbelix.lib.util.PreferenceHelper;
import com.valbelix.xueba.R;
import com.valbelix.xueba.config.AccountManager;
import com.valbelix.xueba.entity.Grade;
import com.valbelix.xueba.entity.User;
import com.valbelix.xueba.service.UpdateDataService;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class FragmentGuideSex extends CommonBaseFragment implements
		View.OnClickListener {
	public View rootView;

	public ImageView boyIcon;
	public ImageView girlIcon;

	public ImageView gradeOneIcon;
	public ImageView gradeTwoIcon;
	public ImageView gradeThreeIcon;

	public TextView hintText;
	public TextView gradeOneText;
	public TextView gradeTwoText;
	public TextView gradeThreeText;

	public View gradeLayout;
	public Button okButton;

	/**
	 * 0 means no choice yet, 1 is boy and 2 is girl. grade stays null until chosen, unless
	 * onCreate sets it directly.
	 */
	public int sex = 0;
	public Grade grade = null;
	/**
	 * Null when the incoming grade needs no year choice; otherwise exactly three entries, which
	 * onCreateView and the three select methods read at indexes 0 to 2.
	 */
	public List gradeOptions;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Arguments must carry a Grade under "extra_grade", because both getArguments() and the
		// grade's code are dereferenced.
		Grade firstGrade = getArguments().getParcelable("extra_grade");
		gradeOptions = this.createGradeOptions(firstGrade);
		// For example, code 11 gives no options, so grade is fixed at the primary entry and only
		// sex is still needed; code -2 gives three junior options and grade remains null.
		if (gradeOptions == null) {
			grade = firstGrade;
		}
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		// Built once per instance; later calls reuse the same views and listeners.
		if (rootView == null) {
			rootView = inflater.inflate(R.layout.fragment_guide_sex, container,
					false);
			boyIcon = (ImageView) rootView
					.findViewById(R.id.guide_radio_sex_boy);
			girlIcon = (ImageView) rootView
					.findViewById(R.id.guide_radio_sex_girl);

			gradeOneIcon = (ImageView) rootView
					.findViewById(R.id.guide_radio_grade_one);
			gradeTwoIcon = (ImageView) rootView
					.findViewById(R.id.guide_radio_grade_two);
			gradeThreeIcon = (ImageView) rootView
					.findViewById(R.id.guide_radio_grade_three);

			hintText = (TextView) rootView.findViewById(R.id.item_circle_content);

			gradeOneText = (TextView) rootView
					.findViewById(R.id.guide_text_grade_one);
			gradeTwoText = (TextView) rootView
					.findViewById(R.id.guide_text_grade_two);
			gradeThreeText = (TextView) rootView
					.findViewById(R.id.guide_text_grade_three);

			gradeLayout = rootView.findViewById(R.id.guide_linear_grade);

			okButton = (Button) rootView.findViewById(R.id.btn_ok);

			rootView.findViewById(R.id.guide_linear_grade_one).setOnClickListener(this);
			rootView.findViewById(R.id.guide_linear_grade_two).setOnClickListener(this);
			rootView.findViewById(R.id.guide_linear_grade_three).setOnClickListener(this);
			rootView.findViewById(R.id.guide_linear_sex_boy).setOnClickListener(this);
			rootView.findViewById(R.id.guide_linear_sex_girl).setOnClickListener(this);
			rootView.findViewById(R.id.btn_ok).setOnClickListener(this);

			// Must come after okButton is found, since refreshOkButton uses it. With sex still 0,
			// this shows the disabled background.
			this.refreshOkButton();

			// When the grade is already final, the hint and year row are hidden. Otherwise the
			// three labels show the option names.
			if (gradeOptions == null) {
				hintText.setVisibility(View.GONE);
				gradeLayout.setVisibility(View.GONE);
			} else {
				gradeOneText.setText(((Grade) gradeOptions.get(0)).name);
				gradeTwoText.setText(((Grade) gradeOptions.get(1)).name);
				gradeThreeText.setText(((Grade) gradeOptions.get(2)).name);
			}
		}

		ViewGroup parent = (ViewGroup) rootView.getParent();
		if (parent != null) {
			parent.removeView(rootView);
		}

		return rootView;
	}

	/**
	 * Changes only the background; the button stays clickable, so submit repeats the same check.
	 */
	public void refreshOkButton() {
		if (sex == 0 || grade == null) {
			okButton.setBackgroundResource(R.drawable.ic_dialog_btn_ok_dis);
		} else {
			okButton.setBackgroundResource(R.drawable.ic_dialog_btn_ok);
		}
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {

		case R.id.guide_linear_sex_boy:
			selectBoy();
			break;

		case R.id.guide_linear_sex_girl:
			selectGirl();
			break;

		case R.id.guide_linear_grade_one:
			selectGradeOne();
			break;

		case R.id.guide_linear_grade_two:
			selectGradeTwo();
			break;

		case R.id.guide_linear_grade_three:
			selectGradeThree();
			break;

		case R.id.btn_ok:
			submit();
			break;

		}
	}

	public void selectBoy() {
		boyIcon.setSelected(true);
		girlIcon.setSelected(false);
		sex = 1;
		refreshOkButton();
	}

	public void selectGirl() {
		boyIcon.setSelected(false);
		girlIcon.setSelected(true);
		sex = 2;
		refreshOkButton();
	}

	public void selectGradeOne() {
		gradeOneIcon.setSelected(true);
		gradeTwoIcon.setSelected(false);
		gradeThreeIcon.setSelected(false);
		grade = (Grade) gradeOptions.get(0);
		refreshOkButton();
	}

	public void selectGradeTwo() {
		gradeOneIcon.setSelected(false);
		gradeTwoIcon.setSelected(true);
		gradeThreeIcon.setSelected(false);
		grade = (Grade) gradeOptions.get(1);
		refreshOkButton();
	}

	public void selectGradeThree() {
		gradeOneIcon.setSelected(false);
		gradeTwoIcon.setSelected(false);
		gradeThreeIcon.setSelected(true);
		grade = (Grade) gradeOptions.get(2);
		refreshOkButton();
	}

	public void submit() {
		// Ignores taps on OK until both a sex and a grade are set.
		if (sex == 0 || grade == null) {
			return;
		}

		Activity activity = getActivity();
		// If the "whether_show_guide" flag is false or missing, GuideActivity opens; if it is
		// true, MainActivity opens.
		if (!PreferenceHelper.getInstance(activity).getBoolean(
				"whether_show_guide", false)) {
			Intent intent = new Intent(activity, GuideActivity.class);
			startActivity(intent);
		} else {
			Intent intent = new Intent(activity, MainActivity.class);
			startActivity(intent);
		}

		AccountManager mAccountManager = AccountManager.getInstance(activity);
		User mUser = mAccountManager.getUser();
		PreferenceHelper.getInstance(activity).putBoolean("user_update", true);
		mUser.sex = sex;
		// gradeId gets the specific code, for example 22 for the second junior year or 11 for
		// primary.
		mUser.gradeId = grade.code;
		mUser.grade = grade.name;
		mUser.saveLocally(activity);

		// A fresh map is used for each event, so the sex event carries only "sex" and the grade
		// event carries only "grade".
		HashMap value = new HashMap();
		value.put("sex", mUser.getSexLabel());
		Analytics.onEvent(activity, "profile_select_sex", value);
		value = new HashMap();
		value.put("grade", grade.name);
		Analytics.onEvent(activity, "profile_select_grade", value);

		UpdateDataService.startUserInfoUpdate(activity);

		// Closes the hosting activity, so the guide is not on the back stack behind the activity
		// just started.
		activity.finish();
	}

	/**
	 * Returns three options for code -2 (21, 22, 23) or -1 (31, 32, 33), and null for any other
	 * code. Reassigning g only changes the local variable; the caller's Grade is not changed.
	 */
	public List createGradeOptions(Grade g) {
		List options = null;
		if (g.code <= 0) {
			switch (g.code) {
			case -2:
				options = new ArrayList(3);
				g = new Grade();
				g.code = 21;
				g.name = "初一";
				options.add(g);

				g = new Grade();
				g.code = 22;
				g.name = "初二";
				options.add(g);

				g = new Grade();
				g.code = 23;
				g.name = "初三";
				options.add(g);
				break;

			case -1:
				options = new ArrayList(3);
				g = new Grade();
				g.code = 31;
				g.name = "高一";
				options.add(g);

				g = new Grade();
				g.code = 32;
				g.name = "高二";
				options.add(g);

				g = new Grade();
				g.code = 33;
				g.name = "高三";
				options.add(g);
				break;

			default:
				break;
			}
		}

		return options;
	}
}
