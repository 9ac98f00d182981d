/*
 * Handles the confirm click of a two-picker dialog. It reads both picker values, closes the dialog
 * if it is showing, and passes the values on to onTimeSelected.
 */
package com.valbelix.xueba.util;

import android.app.Dialog;
import android.view.View;
import android.widget.EditText;

import com.valbelix.common.lib.numberpicker.NumberPicker;

final class NumberPickerConfirmListener implements View.OnClickListener {

	final EditText etPicker1;
	final EditText etPicker2;
	final NumberPicker numberPicker1;
	final NumberPicker numberPicker2;
	final Dialog dialog;
	final DialogUtils.TimePickListener callback;
	NumberPickerConfirmListener(EditText etPicker1, EditText edPicker2,
			NumberPicker numberPicker1, NumberPicker numberPicker2,
			Dialog dialog, DialogUtils.TimePickListener callback){
		this.etPicker1 = etPicker1;
		this.etPicker2 = edPicker2;
		this.numberPicker1 = numberPicker1;
		this.numberPicker2 = numberPicker2;
		this.dialog = dialog;
		this.callback = callback;
	}
	
	@Override
	public void onClick(View view) {
		etPicker1.clearFocus();
		etPicker2.clearFocus();
		
		// The values are read before the dismiss and passed in picker order, so pickers showing 7
		// and 30 give onTimeSelected(7, 30). The EditTexts and pickers must be non-null, unlike
		// dialog and callback.
		int h = numberPicker1.getValue();
		int m = numberPicker2.getValue();
		
		if(dialog != null && dialog.isShowing()){
			dialog.dismiss();
		}
		
		if(callback != null){
			callback.onTimeSelected(h, m);
		}
	}

}
