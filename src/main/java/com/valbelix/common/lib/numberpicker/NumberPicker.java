package com.valbelix.common.lib.numberpicker;

import android.content.Context;
import android.text.InputType;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.KeyEvent;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

/**
 * A picker of one whole number between a minimum and a maximum: a "+" button, the value in an
 * editable text field (id np__numberpicker_input) and a "-" button. The buttons step the value by
 * one, wrapping around at the ends, and repeat while held down. Typed text is taken in when the field
 * loses focus or its IME action runs. Each change made by the user is told to the listener.
 */
public class NumberPicker extends LinearLayout {

	/** Writes a value as the text shown for it. */
	public interface Formatter {
		String format(int value);
	}

	public interface NumberPickerChangeListener {
		void onValueChanged(NumberPicker picker, int oldVal, int newVal);
	}

	private static final Formatter TWO_DIGIT_FORMATTER = new Formatter() {
		@Override
		public String format(int value) {
			return String.format("%02d", value);
		}
	};

	/** The formatter that writes values with at least two digits ("07"). */
	public static Formatter getTwoDigitFormatter() {
		return TWO_DIGIT_FORMATTER;
	}

	private final EditText input;
	private int minValue = 0;
	private int maxValue = 0;
	private int value = 0;
	private Formatter formatter;
	private NumberPickerChangeListener listener;
	private long longPressUpdateInterval = 300;

	public NumberPicker(Context context) {
		this(context, null);
	}

	public NumberPicker(Context context, AttributeSet attrs) {
		super(context, attrs);
		setOrientation(VERTICAL);
		setGravity(Gravity.CENTER_HORIZONTAL);

		Button increment = new Button(context);
		increment.setText("+");
		input = new EditText(context);
		int inputId = context.getResources().getIdentifier("np__numberpicker_input", "id", context.getPackageName());
		if (inputId != 0) {
			input.setId(inputId);
		}
		input.setGravity(Gravity.CENTER);
		input.setSingleLine(true);
		input.setInputType(InputType.TYPE_CLASS_NUMBER);
		input.setSelectAllOnFocus(true);
		Button decrement = new Button(context);
		decrement.setText("-");

		LayoutParams lp = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
		addView(increment, lp);
		addView(input, new LayoutParams(lp));
		addView(decrement, new LayoutParams(lp));

		StepListener up = new StepListener(1);
		increment.setOnClickListener(up);
		increment.setOnLongClickListener(up);
		increment.setOnTouchListener(up);
		StepListener down = new StepListener(-1);
		decrement.setOnClickListener(down);
		decrement.setOnLongClickListener(down);
		decrement.setOnTouchListener(down);
		input.setOnFocusChangeListener(new OnFocusChangeListener() {
			@Override
			public void onFocusChange(View v, boolean hasFocus) {
				if (!hasFocus) {
					commitInput();
				}
			}
		});
		input.setOnEditorActionListener(new TextView.OnEditorActionListener() {
			@Override
			public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
				commitInput();
				return false;
			}
		});
		refresh();
	}

	public void setMinValue(int minValue) {
		this.minValue = minValue;
		if (maxValue < minValue) {
			maxValue = minValue;
		}
		setValue(value);
	}

	public void setMaxValue(int maxValue) {
		this.maxValue = maxValue;
		if (minValue > maxValue) {
			minValue = maxValue;
		}
		setValue(value);
	}

	public int getMinValue() {
		return minValue;
	}

	public int getMaxValue() {
		return maxValue;
	}

	/** Sets the value (kept within the range) without telling the listener. */
	public void setValue(int value) {
		this.value = Math.max(minValue, Math.min(maxValue, value));
		refresh();
	}

	public int getValue() {
		return value;
	}

	public void setFormatter(Formatter formatter) {
		this.formatter = formatter;
		refresh();
	}

	public void setOnValueChangedListener(NumberPickerChangeListener listener) {
		this.listener = listener;
	}

	/** How often, in milliseconds, a held button steps the value. */
	public void setOnLongPressUpdateInterval(long interval) {
		this.longPressUpdateInterval = interval;
	}

	/** Shows the current value in the text field again. */
	public void refresh() {
		input.setText(formatter == null ? String.valueOf(value) : formatter.format(value));
	}

	private void changeValue(int newValue) {
		int old = value;
		setValue(newValue);
		if (old != value && listener != null) {
			listener.onValueChanged(this, old, value);
		}
	}

	private void step(int delta) {
		int next = value + delta;
		if (next > maxValue) {
			next = minValue;
		} else if (next < minValue) {
			next = maxValue;
		}
		changeValue(next);
	}

	/** Takes in a typed number in range; anything else puts the shown value back. */
	private void commitInput() {
		String text = input.getText().toString().trim();
		try {
			int typed = Integer.parseInt(text);
			if (typed >= minValue && typed <= maxValue) {
				changeValue(typed);
				return;
			}
		} catch (NumberFormatException e) {
		}
		refresh();
	}

	/** Steps once on a click; held down, steps again every interval until released. */
	private class StepListener implements OnClickListener, OnLongClickListener, OnTouchListener, Runnable {
		private final int delta;
		private View held;

		StepListener(int delta) {
			this.delta = delta;
		}

		@Override
		public void onClick(View v) {
			input.clearFocus();
			step(delta);
		}

		@Override
		public boolean onLongClick(View v) {
			input.clearFocus();
			held = v;
			run();
			return true;
		}

		@Override
		public boolean onTouch(View v, MotionEvent event) {
			int action = event.getActionMasked();
			if (action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_CANCEL) {
				v.removeCallbacks(this);
				held = null;
			}
			return false;
		}

		@Override
		public void run() {
			if (held != null) {
				step(delta);
				held.postDelayed(this, longPressUpdateInterval);
			}
		}
	}
}
