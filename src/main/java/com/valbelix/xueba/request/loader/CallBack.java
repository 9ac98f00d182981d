package com.valbelix.xueba.request.loader;

import com.valbelix.lib.util.ApiRequest;

/**
 * A task callback told only whether the task succeeded: onSuccess for a type 0 (or null) result,
 * onError for any other, each handed the result's message (null when there is none).
 */
public interface CallBack<T> extends ApiRequest.ResultCallback {

	void onSuccess(T data);

	void onError(T data);

	@Override
	@SuppressWarnings("unchecked")
	default void onResult(Object result) {
		ApiResult apiResult = (ApiResult) result;
		if (apiResult == null || apiResult.type == 0) {
			onSuccess(apiResult == null ? null : (T) apiResult.message);
		} else {
			onError((T) apiResult.message);
		}
	}
}
