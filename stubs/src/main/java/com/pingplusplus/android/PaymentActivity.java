/*
 * Stand-in for com.pingplusplus.android.PaymentActivity of the Ping++ payment SDK (not published
 * under a coordinate that can be had; its payment servers can't be had). A billing stand-in: it
 * takes no payment and always answers unpaid, RESULT_OK with extra pay_result = "cancel". Only a
 * test's own call of answerNextPaymentForTests may make the next payment answer otherwise;
 * nothing in the app calls it.
 */
package com.pingplusplus.android;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

public class PaymentActivity extends Activity {

    private static volatile String nextResultForTests;

    /** For tests only: the pay_result the next payment answers ("success", "fail", ...). */
    public static void answerNextPaymentForTests(String payResult) {
        nextResultForTests = payResult;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        String result = nextResultForTests;
        nextResultForTests = null;
        Intent data = new Intent();
        data.putExtra("pay_result", result != null ? result : "cancel");
        setResult(RESULT_OK, data);
        finish();
    }
}
