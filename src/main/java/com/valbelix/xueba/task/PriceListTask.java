/*
 * Fetches VIP products and turns each entry of data.products into a Price, returning the list as
 * the payload and also keeping it in the public prices field.
 */
package com.valbelix.xueba.task;

import android.content.Context;

import com.valbelix.lib.net.HttpResponse;
import com.valbelix.xueba.api.UserApi;
import com.valbelix.xueba.entity.Price;
import com.valbelix.xueba.request.loader.ApiResult;
import com.valbelix.xueba.request.loader.BaseApiTask;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class PriceListTask extends BaseApiTask {
    
    /**
     * A new list is assigned before entries are parsed, so a failure mid-loop leaves the entries
     * parsed so far while the result is type 1.
     */
    public List<Price> prices;
    /**
     * Holds the last Price built by the loop.
     */
    private Price currentPrice;

    @Override
    protected Object doInBackground() {
        return fetchPrices();
    }

    public PriceListTask(Context context) {
        super(context);
    }
    
    protected ApiResult fetchPrices() {
        ApiResult result;
        UserApi api = new UserApi(context);
        try {
            HttpResponse response = api.getVipProducts();
            JSONObject resultJson = response.asJSONObject();
            result = parseResponse(resultJson);
            if (result == null) {
                JSONObject object = resultJson.getJSONObject("data");
                JSONArray array = object.getJSONArray("products");
                prices = new ArrayList<Price>();
                // Keeps the server's order; an empty array gives an empty list with type 0.
                for (int i=0; i<array.length(); i++) {
                    currentPrice = new Price(array.getJSONObject(i));
                    prices.add(currentPrice);
                }
                result = ApiResult.of(0, null, prices);
            }
        } catch (Exception e) {
            e.printStackTrace();
            result = ApiResult.of(1);
        }
        return result;
    }
}
