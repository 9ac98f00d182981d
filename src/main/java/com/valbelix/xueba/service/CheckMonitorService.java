/*
 * CheckService variant whose check hook sends the MONITOR broadcast, limited to this app's
 * package.
 */
package com.valbelix.xueba.service;

import android.content.Intent;

public class CheckMonitorService extends CheckService {

    @Override
    protected void sendCheckBroadcast() {
        Intent intent = new Intent("com.valbelix.xueba.action.br.MONITOR");
        intent.setPackage(getPackageName());
        sendBroadcast(intent);
    }
}
