/*
 * Confirmation-dialog listener that, on confirm, starts a purchase on the owning activity with the
 * mode, index and data captured at construction; cancelling does nothing.
 */
package com.valbelix.xueba.ui;

import com.valbelix.xueba.util.DialogUtils;

class AlipayChargeCallback implements DialogUtils.ConfirmListener {
	private final AlipayActivity activity;
	private final int mode, index;
	private final String data;
	
	AlipayChargeCallback(AlipayActivity activity, int type, int index, String data) {
		this.activity = activity;
		this.mode = type;
		this.index = index;
		this.data = data;
	}
	
	@Override
	public void onConfirm() {
		activity.startPurchase(mode, index, data);
	}
	
	@Override
	public void onCancel() {
		
	}
	
}
