/*
 * Draws an arithmetic question as digit images in the order second operand, operator, first
 * operand, answer. Each number is split into a tens image, shown only for values of 10 or more,
 * and a units image, both taken from WheelDigitalClock.DIGIT_IMAGES. setQuestion also counts the
 * slots in use. When the count reaches 8, all seven image views get an equal fixed width;
 * otherwise they wrap their content.
 */
package com.valbelix.xueba.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.valbelix.lib.util.ToastHelper;
import com.valbelix.xueba.R;
import com.valbelix.xueba.config.CircleIcons;
import com.valbelix.xueba.entity.GetUpQuestion;
import com.valbelix.xueba.view.wheel.WheelDigitalClock;

public class EquationView extends LinearLayout{
	private GetUpQuestion question;
	ImageView decimal1, unit1;
	ImageView signal;
	ImageView decimal2, unit2;
	ImageView resultDecimal, resultUnit;
	Context context;
	/**
	 * Starts at 1 in addition to the image slots. It ranges from 5, when all numbers are single
	 * digit, to 8, when every number has two digits.
	 */
	private int slotCount = 1;
	
	public EquationView(Context context) {
		super(context);
		init(context);
	}
	
	public EquationView(Context context, AttributeSet attr) {
		super(context, attr);
		init(context);
	}
	
	private void init(Context context) {
		this.context = context;
		LayoutInflater.from(context).inflate(R.layout.widget_equation_view, this);

		decimal1 = (ImageView) findViewById(R.id.number1_decimal);
		unit1 = (ImageView) findViewById(R.id.number1_unit);
		signal = (ImageView) findViewById(R.id.number_signal);
		decimal2 = (ImageView) findViewById(R.id.number2_decimal);
		unit2 = (ImageView) findViewById(R.id.number2_unit);
		resultDecimal = (ImageView) findViewById(R.id.number_result_decimal);
		resultUnit = (ImageView) findViewById(R.id.number_result_unit);
	}
	
	public void setQuestion(GetUpQuestion question) {
		this.question = question;
		// Reset on each call so that repeated questions do not add to the previous count.
		slotCount = 1;
		
		if (this.question.secondOperand >= 10) {
			decimal1.setVisibility(View.VISIBLE);
			// For example, 47 shows 4 in the tens view and 7 in the units view; 5 hides the tens
			// view and shows 5 in the units view.
			CircleIcons.setResourceImage(context,
					WheelDigitalClock.DIGIT_IMAGES[this.question.secondOperand / 10],
					decimal1);
			slotCount += 2;
		} else {
			decimal1.setVisibility(View.GONE);
			slotCount++;
		}
		CircleIcons.setResourceImage(context,
				WheelDigitalClock.DIGIT_IMAGES[this.question.secondOperand % 10], unit1);
		
		// An operator of 1 draws a plus; any other value draws a minus.
		if (this.question.operator == 1) {
			CircleIcons.setResourceImage(context,
					R.drawable.ic_getup_plus, signal);
		} else {
			CircleIcons.setResourceImage(context,
					R.drawable.ic_getup_sub, signal);
		}
		slotCount++;
		
		if (this.question.firstOperand >= 10) {
			decimal2.setVisibility(View.VISIBLE);
			CircleIcons.setResourceImage(context,
					WheelDigitalClock.DIGIT_IMAGES[this.question.firstOperand / 10],
					decimal2);
			slotCount += 2;
		} else {
			decimal2.setVisibility(View.GONE);
			slotCount++;
		}
		CircleIcons.setResourceImage(context,
				WheelDigitalClock.DIGIT_IMAGES[this.question.firstOperand % 10], unit2);
		
		if (this.question.answer >= 10) {
			resultDecimal.setVisibility(View.VISIBLE);
			CircleIcons.setResourceImage(context,
					WheelDigitalClock.DIGIT_IMAGES[this.question.answer / 10],
					resultDecimal);
			slotCount += 2;
		} else {
			resultDecimal.setVisibility(View.GONE);
			slotCount++;
		}
		CircleIcons.setResourceImage(context,
				WheelDigitalClock.DIGIT_IMAGES[this.question.answer % 10], resultUnit);
		
		// when every slot is used, split the screen width evenly between them
		if(slotCount == 8) {
			// For example, 12 + 34 = 46 reaches 8. On a 1080 px screen each of the seven views
			// gets 135 px by 74dp.
			int w = ToastHelper.getScreenWidth(getContext()) / slotCount;
			LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(w, ToastHelper.dipToPx(getContext(), 74.0F));
			decimal1.setLayoutParams(params);
			unit1.setLayoutParams(params);
			signal.setLayoutParams(params);
			decimal2.setLayoutParams(params);
			unit2.setLayoutParams(params);
			resultDecimal.setLayoutParams(params);
			resultUnit.setLayoutParams(params);
		} else {
			// Fresh wrap-content params replace any fixed widths left over from an earlier
			// two-digit question.
			LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
			decimal1.setLayoutParams(params);
			unit1.setLayoutParams(params);
			signal.setLayoutParams(params);
			decimal2.setLayoutParams(params);
			unit2.setLayoutParams(params);
			resultDecimal.setLayoutParams(params);
			resultUnit.setLayoutParams(params);
		}
	}
}
