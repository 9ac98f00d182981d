/*
 * Base for API requests built on ApiRequest. parseResponse maps the server's JSON to null on code
 * 0 or to an ApiResult describing the failure. The Object-typed callbacks are cast to ApiResult
 * and routed to typed overloads that subclasses can override. onResult calls the superclass
 * completion and then toasts for some result types. The three flags change both steps, so set them
 * before the response is handled.
 */
package com.valbelix.xueba.request.loader;

import android.content.Context;
import android.text.TextUtils;

import com.valbelix.lib.util.ApiRequest;
import com.valbelix.lib.util.ToastHelper;

import org.json.JSONObject;

public abstract class ApiTask extends ApiRequest{
	
	protected Context context;
	protected boolean showToast = true;
	protected boolean showMessage = false;
	protected boolean captchaEnabled = false;
	
	public ApiTask(Context context) {
		this.context = context;
	}
	
	protected void setShowMessage(boolean showMessage){
		this.showMessage = showMessage;
	}
	
	protected void setCaptchaEnabled(boolean enabled){
		this.captchaEnabled = enabled;
	}
	
	protected void setShowToast(boolean show){
		this.showToast = show;
	}
	
	protected ApiResult parseResponse(JSONObject output) {
		ApiResult result = null;
		// No output, or output without a code key, gives TYPE_ERROR; code 0 returns null, meaning
		// success.
		if (output == null){
			result = ApiResult.of(ApiResult.TYPE_ERROR);
		} else if (output.has("code")) {
			// A non-numeric code falls back to -1 and takes the generic branches below.
			int code = output.optInt("code", -1);
			if (code == 0){
				result = null;
			} else if (captchaEnabled && (code == 2004 || code == 2005)) {
				String msg = output.optString("msg");
				JSONObject dataObject = output.optJSONObject("data");
				if (null == dataObject){
					result = ApiResult.of(ApiResult.TYPE_ERROR);
				} else {
					String imageUrl = dataObject.optString("image_url");
					if (code == 2004){
						result = ApiResult.of(ApiResult.TYPE_CHALLENGE_FAILED, code, msg, imageUrl);
					} else {
						result = ApiResult.of(ApiResult.TYPE_CHALLENGE_REQUEST, code, msg, imageUrl);
					}
				}
			} else if (code == 1105 || code == 1106 || code == 1108) {
				result = ApiResult.of(ApiResult.TYPE_SPECIFIC, code, output.optString("msg"));
			} else if (!showMessage) {
				result = ApiResult.of(ApiResult.TYPE_ERROR, code);
			} else {
				String msg = output.optString("msg");
				if (TextUtils.isEmpty(msg)){
					result = ApiResult.of(ApiResult.TYPE_ERROR, code);
				} else {
					result = ApiResult.of(ApiResult.TYPE_MESSAGE, code, msg);
				}
			}
		} else {
			result = ApiResult.of(ApiResult.TYPE_ERROR);
		}
		return result;
	}
	
    // Typed forms of the post hooks: a subclass may override them with an ApiResult parameter.
    @Override
    protected void onPostExecute(Object res){
    	onPostExecute((ApiResult) res);
    }
    
    protected void onPostExecute(ApiResult result){
    	super.onPostExecute(result);
    }
    
    @Override
    protected void onFinish(Object res){
    	onFinish((ApiResult) res);
    }
    
    protected void onFinish(ApiResult result){
    	super.onFinish(result);
    }
    
    @Override
    protected void onFinished(Object res){
    	onFinished((ApiResult) res);
    }
    
    protected void onFinished(ApiResult result){
    	super.onFinished(result);
    }
    
    @Override
    protected void onComplete(Object res){
    	// Routed to onResult, not to a same-named overload.
    	onResult((ApiResult) res);
    }
	
	protected void onResult(ApiResult result) {
		super.onComplete(result);
		if (this.showToast && result != null && context != null){
			// TYPE_ERROR and unlisted types show nothing, and TYPE_MESSAGE also needs showMessage.
			switch (result.type) {
			case ApiResult.TYPE_ERROR:
				break;
			case ApiResult.TYPE_UNLOGIN:
				ToastHelper.showToast(context, "未登录");
				break;
			case ApiResult.TYPE_MESSAGE:
				if (this.showMessage){
					ToastHelper.showToast(context, result.message);
				}
				break;
			case ApiResult.TYPE_INTERNET_ERROR:
				ToastHelper.showToast(context, "没有网络连接");
				break;
			default:
				break;
			}
		}
	}
}
