/*
 * Signs the user in through ShareSDK with SinaWeibo, Renren or QZone. Each button initialises the
 * SDK, gets the platform by name, registers this activity as the listener and calls authorize().
 * The three callbacks pack a result code into a Message and send it to a Handler created in
 * onCreate. That code is 1 for complete, 2 for error and 3 for cancel, in arg1, with the action in
 * arg2 and the platform in obj. handleMessage therefore runs on the main thread. On success it
 * saves the token and starts ThirdPartyLoginTask, and on failure it shows a toast.
 */
package com.valbelix.xueba.ui;

import android.app.ProgressDialog;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.ImageView;

import cn.sharesdk.framework.Platform;
import cn.sharesdk.framework.PlatformActionListener;
import cn.sharesdk.framework.PlatformDb;
import cn.sharesdk.framework.ShareSDK;

import com.valbelix.lib.util.ToastHelper;
import com.valbelix.lib.util.PreferenceHelper;
import com.valbelix.xueba.R;

import java.util.HashMap;

public class LoginActivity extends BaseActivity implements Handler.Callback, PlatformActionListener {
    ImageView logoView;
    Bitmap logoBitmap;

    ProgressDialog progressDialog;
    Handler handler;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The Handler is created in onCreate, so it is bound to the main thread's looper and
        // routes messages to handleMessage.
        handler = new Handler(this);
        setContentView(R.layout.login);
        logoView = (ImageView) findViewById(R.id.logo);
        progressDialog = new ProgressDialog(this);
        progressDialog.setMessage("正在登录...");
        ShareSDK.initSDK(this);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (logoBitmap != null && !logoBitmap.isRecycled()) {
            logoBitmap.recycle();
            logoBitmap = null;
        }
    }

    public void loginWeibo(View v) {
        // The SDK is initialised again before every login, not only in onCreate.
        ShareSDK.initSDK(this);
        Platform weibo = ShareSDK.getPlatform(this, "SinaWeibo");
        weibo.setPlatformActionListener(this);
        weibo.authorize();
    }

    public void loginRenren(View v) {
        ShareSDK.initSDK(this);
        Platform renren = ShareSDK.getPlatform(this, "Renren");
        renren.setPlatformActionListener(this);
        renren.authorize();
    }

    public void loginQzone(View v) {
        ShareSDK.initSDK(this);
        Platform platform = ShareSDK.getPlatform(this, "QZone");
        platform.setPlatformActionListener(this);
        platform.authorize();
    }

    @Override
    public void onCancel(Platform platform, int action) {
        Message msg = new Message();
        // Code 3 has no case in handleMessage, so a cancelled login makes no visible change.
        msg.arg1 = 3;
        msg.arg2 = action;
        msg.obj = platform;
        handler.sendMessage(msg);
    }

    @Override
    public void onComplete(Platform platform, int action, HashMap res) {
        Message msg = new Message();
        msg.arg1 = 1;
        msg.arg2 = action;
        msg.obj = platform;
        handler.sendMessage(msg);
    }

    @Override
    public void onError(Platform platform, int action, Throwable t) {
        t.printStackTrace();
        Message msg = new Message();
        // The stack trace is printed, and then the error is reported as code 2.
        msg.arg1 = 2;
        msg.arg2 = action;
        msg.obj = platform;
        handler.sendMessage(msg);
    }

    @Override
    public boolean handleMessage(Message msg) {
        Platform platform = (Platform) msg.obj;
        switch (msg.arg1) {
            case 1: {
                // 成功
                PlatformDb pdb = platform.getDb();
                pdb.exportData();
                String access_token = pdb.getToken();
                // The token is saved before the platform name is checked, so an unrecognised
                // platform still leaves its token stored, returns early and starts no task.
                PreferenceHelper.getInstance(this).put("access_token", access_token);
                String type = "weibo";
                // Platform names are mapped to login types: Renren becomes "renren", SinaWeibo
                // becomes "weibo" and QZone becomes "qq".
                if (platform.getName().equals("Renren")) {
                    type = "renren";
                } else if (platform.getName().equals("SinaWeibo")) {
                    type = "weibo";
                } else if (platform.getName().equals("QZone")) {
                    type = "qq";
                } else
                    return false;

                // The expiry is passed on as the string form of getExpiresIn().
                String expires = String.valueOf(pdb.getExpiresIn());
                ThirdPartyLoginTask task = new ThirdPartyLoginTask(this, this, access_token, type, expires);
                task.execute();
            }
            break;
            case 2: {
                // 失败
                ToastHelper.showToast(this, "授权失败");
            }
            break;
        }
        return false;
    }
}
