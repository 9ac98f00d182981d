/*
 * Fills the activity's price list from a successful price request and picks a default selection,
 * then refreshes the payment views; a failed request changes nothing.
 */
package com.valbelix.xueba.ui;

import com.valbelix.lib.util.ApiRequest;
import com.valbelix.xueba.entity.Price;
import com.valbelix.xueba.request.loader.ApiResult;

import java.util.List;

class AlipayPriceListener implements ApiRequest.ResultCallback {
	private final AlipayActivity activity;
	
	AlipayPriceListener(AlipayActivity activity) {
		this.activity = activity;
	}

	@Override
	public void onResult(Object result) {
		onResult((ApiResult) result);
	}
	
	@Override
	public void onPreExecute() {
		
	}

	@SuppressWarnings("unchecked")
	public void onResult(ApiResult apiResult) {
		// 0表示请求成功
		if(apiResult.type == 0) {
			List<Price> prices = (List<Price>)apiResult.data;
			activity.priceAdapter.refresh(prices);
			// The second price is the default when there are at least two, e.g. three prices
			// select index 1; with one price that one is chosen; with none the earlier selection
			// stays.
			if(prices.size() > 1)
				activity.selectedPrice = prices.get(1);
			else if(prices.size() > 0)
				activity.selectedPrice = prices.get(0);
			activity.priceAdapter.setPrice(activity.selectedPrice);
			activity.updatePayViews();
		}
	}
	
}
