/*
 * CheckService variant whose check hook sends the RECEIVER_STUDY broadcast, limited to this app's
 * package.
 */
package com.valbelix.xueba.service;

import android.content.Intent;

public class CheckProcessService extends CheckService {

    @Override
    protected void sendCheckBroadcast() {
        Intent intent = new Intent("com.valbelix.xueba.action.br.RECEIVER_STUDY");
        intent.setPackage(getPackageName());
        sendBroadcast(intent);
    }

}
