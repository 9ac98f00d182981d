/*
 * CheckService variant whose check hook sends the QZONE_DETECT broadcast, limited to this app's
 * package.
 */
package com.valbelix.xueba.service;

import android.content.Intent;

public class CheckQzoneFaildService extends CheckService {

    @Override
    protected void sendCheckBroadcast() {
        Intent intent = new Intent("com.valbelix.xueba.action.br.QZONE_DETECT");
        intent.setPackage(getPackageName());
        sendBroadcast(intent);
    }
}
