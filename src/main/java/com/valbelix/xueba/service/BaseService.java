/*
 * Base for the app's services: it creates a logger for the concrete subclass and logs each
 * onCreate and onDestroy.
 */
package com.valbelix.xueba.service;

import android.app.Service;

import com.valbelix.lib.util.Logger;
import com.valbelix.lib.util.ToastHelper;

public abstract class BaseService extends Service {
    /**
     * getClass yields the runtime subclass, not BaseService.
     */
    protected Logger logger = ToastHelper.getLogger(getClass());

    @Override
    public void onCreate() {
        super.onCreate();
        logger.d("========onCreate========");
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        logger.d("========onDestroy========");
    }


}
