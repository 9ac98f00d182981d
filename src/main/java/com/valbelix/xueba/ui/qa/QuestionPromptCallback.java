/*
 * Decides whether to show a promotion dialog from a popup config. It needs a non-empty package
 * name and url, a package not stored under stop_prompt, a count that matches the frequency, and
 * the package not already installed.
 */
package com.valbelix.xueba.ui.qa;

import android.text.TextUtils;

import com.valbelix.lib.util.ApiRequest;
import com.valbelix.lib.util.PreferenceHelper;
import com.valbelix.xueba.entity.PopupConfig;
import com.valbelix.xueba.request.loader.ApiResult;
import com.valbelix.xueba.util.DialogUtils;
import com.valbelix.xueba.util.PackageUtils;

class QuestionPromptCallback implements ApiRequest.ResultCallback {

	final QuestionListActivity activity;
	
	QuestionPromptCallback(QuestionListActivity activity){
		this.activity = activity;
	}
	
	@Override
	public void onResult(Object result) {
		handleResult((ApiResult)result);
	}

	@Override
	public void onStart() {
		
	}

	public void handleResult(ApiResult result){
		if(result.type == 0){
			PopupConfig popup = (PopupConfig)result.data;
			if(!TextUtils.isEmpty(popup.packageName) && !TextUtils.isEmpty(popup.url)){
				// A stored stop_prompt equal to this package name blocks the prompt.
				String stopPrompt = PreferenceHelper.getInstance(activity).getString("stop_prompt", "");
				if(!popup.packageName.equals(stopPrompt)){
					int count = PreferenceHelper.getInstance(activity).getInt("qa_count", 0);
					// A frequency of zero is skipped, which also keeps the modulo below from
					// dividing by zero.
					if(popup.frequency != 0){
						count = count - 1;
						// Example: qa_count 5 with frequency 2 gives 4 % 2 == 0, so the dialog may
						// show. qa_count 6 gives 5 % 2 == 1, so it does not.
						if(count % popup.frequency == 0){
							if(!PackageUtils.isPackageInstalled(activity, popup.packageName)){
								DialogUtils.showQaAdDialog(activity, popup);
							}
						}
					}
				}
			}
		}
	}
}
