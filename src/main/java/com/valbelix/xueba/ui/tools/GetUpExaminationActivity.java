/*
 * Runs a quiz of generated equations that the user must judge in order to finish the wake-up
 * alarm. loadQuestion creates a new GetUpQuestion for the equation view, and onRightClick and
 * onWrongClick compare the user's verdict with answerCorrect to count down remaining. Ten correct
 * verdicts in a row call finishExamination, which stops the alarm service and opens the splash
 * screen.
 */
package com.valbelix.xueba.ui.tools;

import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.widget.TextView;

import com.valbelix.lib.util.ToastHelper;
import com.valbelix.xueba.R;
import com.valbelix.xueba.config.CircleIcons;
import com.valbelix.xueba.entity.GetUpQuestion;
import com.valbelix.xueba.service.GetUpAlarmService;
import com.valbelix.xueba.ui.BaseDigitalClockActivity;
import com.valbelix.xueba.ui.SplashActivity;
import com.valbelix.xueba.view.EquationView;
import com.valbelix.xueba.view.imageview.CoverImageView;

public class GetUpExaminationActivity extends BaseDigitalClockActivity {
	protected EquationView equationView;
	protected TextView questionNumberText;
	protected CoverImageView backgroundView;

	/**
	 * The number of correct verdicts still needed; any mistake sets it back to 10.
	 */
	protected int remaining = 10;
	protected GetUpQuestion currentQuestion = null;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_getup_examination);

		equationView = (EquationView) findViewById(R.id.getup_question);
		questionNumberText = (TextView) findViewById(R.id.getup_question_number);
		backgroundView = (CoverImageView) findViewById(R.id.bg_image_view);
		
		Bitmap background = CircleIcons.getMyStyleBackground(this, true);
		if(background != null) {
			backgroundView.setImageBitmap(background);
			backgroundView.setDrawCoverColor(true);
		}
		
		loadQuestion();
	}
	
	public void loadQuestion() {
		currentQuestion = new GetUpQuestion();
		equationView.setQuestion(currentQuestion);
		// The general hint shows only at the full count of 10; otherwise the count left is
		// formatted, for example 7 after three correct verdicts in a row.
		if (remaining == 10) {
			questionNumberText.setText(getString(R.string.getup_examination_hint));
		} else {
			questionNumberText.setText(String.format(
					getString(R.string.getup_examination_hint_left), remaining));
		}
	}
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		return false;
	}

	public void onWrongClick(View v) {
		// Pressing "wrong" counts as correct only when the equation is false. For example, with
		// remaining at 3, a false equation drops it to 2, while a true one resets it to 10.
		if (currentQuestion.answerCorrect) {
			remaining = 10;
		} else {
			remaining--;
		}
		
		if(remaining == 0) {
			finishExamination();
		} else {
			loadQuestion();
		}
	}

	public void onRightClick(View v) {
		if (currentQuestion.answerCorrect) {
			remaining--;
		} else {
			remaining = 10;
		}

		if(remaining == 0) {
			finishExamination();
		} else {
			loadQuestion();
		}
	}
	
	public void finishExamination() {
		ToastHelper.show(this, "早起成功，请继续保持！");
		Intent intent = new Intent(this, GetUpAlarmService.class);
		stopService(intent);
		SplashActivity.start(this, 1);
		finish();
	}
}
