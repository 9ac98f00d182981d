/*
 * Walks through two setup steps in one container: choosing a grade, then choosing sex, with the
 * chosen Grade passed to the second fragment under "extra_grade". step records which fragment is
 * showing, and going back from step 2 rebuilds the grade fragment.
 */
package com.valbelix.xueba.ui;

import android.os.Bundle;
import android.support.v4.app.FragmentManager;
import android.view.View;

import com.valbelix.xueba.R;
import com.valbelix.xueba.entity.Grade;
import com.valbelix.xueba.view.TitleView;

public class GuideGradeActivity extends BaseFragmentActivity {
	protected TitleView titleView;
	/**
	 * 1 while the grade fragment is shown, 2 while the sex fragment is shown.
	 */
	protected int step = 1;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_fragment_content);
		
		titleView = (TitleView) findViewById(R.id.title);
		titleView.setOnLeftClickListener(new GuideGradeClickListener(this));
		showGradeFragment();
	}
	
	@Override
	public void onBackPressed() {
		// super is not called, so back does nothing on step 1 and the activity stays open.
		if(step != 1){
			showGradeFragment();
		}
	}
	
	public void goBack(){
		if(step != 1){
			showGradeFragment();
		}
	}
	
	public void showGradeFragment(){
		FragmentManager fm = getSupportFragmentManager();
		FragmentGuideGrade fragment = new FragmentGuideGrade();
		// A fresh fragment replaces the content without a back stack, so returning here starts the
		// grade choice over.
		fm.beginTransaction().replace(R.id.content, fragment).commit();
		titleView.setTitle(R.string.title_guide_grade);
		titleView.leftButton.setVisibility(View.GONE);
		step = 1;
	}
	
	public void showSexFragment(Grade grade){
		FragmentManager fm = getSupportFragmentManager();
		FragmentGuideSex fragment = new FragmentGuideSex();
		Bundle args = new Bundle();
		args.putParcelable("extra_grade", grade);
		fragment.setArguments(args);
		fm.beginTransaction().replace(R.id.content, fragment).commit();
		titleView.setTitle(R.string.title_guide_sex);
		titleView.leftButton.setVisibility(View.VISIBLE);
		step = 2;
	}

}
