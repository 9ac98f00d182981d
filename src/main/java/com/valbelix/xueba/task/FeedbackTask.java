/*
 * Submits a content string and a contact string through StudyApi.putRenrenStatus, judging success
 * by the HTTP status code alone.
 */
package com.valbelix.xueba.task;

import android.content.Context;

import com.valbelix.lib.net.HttpResponse;
import com.valbelix.xueba.api.StudyApi;
import com.valbelix.xueba.request.loader.ApiResult;
import com.valbelix.xueba.request.loader.BaseApiTask;

public class FeedbackTask extends BaseApiTask {
	private String content;
	private String contact;
	
	public FeedbackTask(Context context, String content, String contact) {
		super(context);
		this.content = content;
		this.contact = contact;
	}

	@Override
	protected ApiResult doInBackground() {
		return submit();
	}
	
	protected ApiResult submit() {
		StudyApi api = new StudyApi(context);
		try {
			HttpResponse response = api.putRenrenStatus(content, contact);
			if (response == null) {
				return ApiResult.of(1);
			}
			// Status 200 gives type 0. A null response, any other status, or a swallowed exception
			// gives type 1; the reply body never goes through parseResponse.
			if (response.getStatusCode() == 200) {
				return ApiResult.of(0);
			}
		} catch (Exception e) {
			
		}
		return ApiResult.of(1);
	}
}
