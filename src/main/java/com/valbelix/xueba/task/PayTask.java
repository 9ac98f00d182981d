/*
 * Sends a payment request for a user, product, pay type and account through StudyApi on the
 * background thread and turns the reply into an ApiResult.
 */
package com.valbelix.xueba.task;

import android.content.Context;

import com.valbelix.lib.net.HttpResponse;
import com.valbelix.lib.util.Logger;
import com.valbelix.lib.util.PreferenceHelper;
import com.valbelix.xueba.api.StudyApi;
import com.valbelix.xueba.request.loader.ApiResult;
import com.valbelix.xueba.request.loader.BaseApiTask;

import org.json.JSONObject;

public class PayTask extends BaseApiTask {

    private int userId;

    private int productId;

    private int payType;

    /**
     * Account passed to createPayment; the constructor fills it from the email argument.
     */
    private String account;

    public PayTask(Context context, int uid, int productId, int payType, String email) {
        super(context);
        this.userId = uid;
        this.productId = productId;
        this.payType = payType;
        this.account = email;
        setShowToast(true);
        setShowMessage(true);
    }

    /**
     * A reply that parseResponse accepts (returns null) is read by pay type: type 2 returns the
     * "data.charge" string as the result's payload, and any other type stores the "data" string
     * under "money" and returns code 0. A non-null parseResponse result is returned as is, a null
     * response returns null, and any exception gives code 1.
     */
    protected ApiResult fetchPayment() {
        ApiResult result = null;
        StudyApi api = new StudyApi(context);
        try {
            HttpResponse response = api.createPayment(userId, productId, payType, account);
            if (response != null) {
                JSONObject json = response.getJson();
                result = parseResponse(json);
                if (result == null) {
                    if (payType == 2) {
                        String charge = json.getJSONObject("data").getString("charge");
                        Logger.info("debug", "----------------------------***********************************************"+charge);
                        result = ApiResult.of(0, null, charge);
                    } else {
                        PreferenceHelper.getInstance(context).putString("money",
                                json.getString("data"));
                        result = ApiResult.of(0);
                    }
                }
            }
            return result;
        } catch (Exception e) {
            e.printStackTrace();
            result = ApiResult.of(1);
        }
        return result;
    }

    @Override
    protected Object doInBackground() {
        return fetchPayment();
    }
}
