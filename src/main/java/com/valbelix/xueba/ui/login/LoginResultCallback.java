/*
 * Receives the outcome of LoginTask2 for LoginActivity: onStart shows the login progress dialog,
 * and onResult casts the result to an Integer, where 0 means success. On success it picks the next
 * screen from the stored user and the guide flag, finishes the activity and broadcasts a local
 * LOGIN intent. Any other code only shows a retry toast.
 */
package com.valbelix.xueba.ui.login;

import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import com.valbelix.lib.util.ApiRequest;
import com.valbelix.lib.util.ToastHelper;
import com.valbelix.lib.util.PreferenceHelper;
import com.valbelix.xueba.config.AccountManager;
import com.valbelix.xueba.entity.User;
import com.valbelix.xueba.ui.GuideActivity;
import com.valbelix.xueba.ui.GuideGradeActivity;
import com.valbelix.xueba.ui.MainActivity;
import com.valbelix.xueba.util.DialogUtils;

class LoginResultCallback implements ApiRequest.ResultCallback {
    final LoginActivity activity;
    LoginResultCallback(LoginActivity activity) {
        this.activity = activity;
    }
    
    @Override
    public void onResult(Object result) {
        onLoginResult((Integer) result);
    }

    @Override
    public void onStart() {
    	activity.showLoginProgress();
    }

    public void onLoginResult(Integer msg) {
        // The dialog is dismissed before branching, so both outcomes clear it.
        DialogUtils.dismissDialog(activity.progressDialog);
        switch (msg) {
        case 0: {
            ToastHelper.show(activity, "登录成功！");
            User account = AccountManager.getInstance(activity).getUser();
            // A grade or sex id of zero or less means the profile is incomplete, so grade setup
            // comes first. Otherwise the guide shows if not yet seen, else MainActivity opens,
            // except in try-app mode, where finishing is enough.
            if(account.gradeId <= 0 || account.sex <= 0) {
            	activity.startActivity(new Intent(activity, GuideGradeActivity.class));
            } else {
                if(!PreferenceHelper.getInstance(activity).getBoolean("whether_show_guide", false)) {
                    activity.startActivity(new Intent(activity, GuideActivity.class));
                } else if(!activity.tryApp){
                	activity.startActivity(new Intent(activity, MainActivity.class));
                }
            }
            activity.finish();
            
            // Lets receivers in this process react to the new login.
            LocalBroadcastManager.getInstance(activity).sendBroadcast(new Intent("com.valbelix.xueba.action.br.LOGIN"));
            break;
        }
        default: {
            ToastHelper.show(activity, "登录失败，请重试！");
            break;
            }
        }
    }
}
