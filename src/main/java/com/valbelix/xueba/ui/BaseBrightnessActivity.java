/*
 * Extends BaseActivity with an onResume that only calls the superclass.
 */
package com.valbelix.xueba.ui;

public class BaseBrightnessActivity extends BaseActivity {
	@Override
	protected void onResume() {
		super.onResume();
	}

}
