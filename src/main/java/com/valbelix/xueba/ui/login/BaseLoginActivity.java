/*
 * Runs third-party sign-in for Sina Weibo and Renren through ShareSDK, and for QQ through
 * TencentAuthManager, then hands the resulting token to LoginTask. The ShareSDK listener methods
 * only pack each outcome into a Message, with arg1 as the result code, arg2 as the action and obj
 * as the Platform, and post it to handler; handleMessage then acts on it on the handler's looper.
 * A failed or cancelled client (SSO) authorization comes back as code 4, which retries the same
 * platform with usewap set to true. One lazily built progressDialog is shared by every step and
 * dismissed on each outcome.
 */
package com.valbelix.xueba.ui.login;

import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.View;

import cn.sharesdk.framework.Platform;
import cn.sharesdk.framework.PlatformActionListener;
import cn.sharesdk.framework.PlatformDb;
import cn.sharesdk.framework.ShareSDK;
import cn.sharesdk.renren.Renren;
import cn.sharesdk.sina.weibo.SinaWeibo;

import com.valbelix.lib.util.PreferenceHelper;
import com.valbelix.lib.util.Analytics;
import com.valbelix.lib.util.ToastHelper;
import com.valbelix.xueba.auth.TencentAuthManager;
import com.valbelix.xueba.task.LoginTask;
import com.valbelix.xueba.task.QzoneInfoTask;
import com.valbelix.xueba.util.AppUtils;
import com.valbelix.xueba.util.DialogUtils;
import com.valbelix.xueba.util.PackageUtils;
import com.valbelix.xueba.ui.BaseBrightnessActivity;
import com.umeng.fb.FeedbackAgent;

import java.util.HashMap;

import org.json.JSONObject;

public class BaseLoginActivity extends BaseBrightnessActivity implements Handler.Callback, PlatformActionListener {
    /**
     * Built in onCreate with this activity as its Callback, so it must exist before any ShareSDK
     * listener method posts to it.
     */
    protected Handler handler;
    /**
     * Created on first use by showProgress or showLoginProgress and reused afterwards, so each
     * message call replaces the previous text.
     */
    protected ProgressDialog progressDialog;
    /**
     * Kept so onDestroy can cancel a login that is still in flight; each startLogin overwrites it.
     */
    protected LoginTask loginTask;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The login methods call ShareSDK.getPlatform, so the SDK is initialised here first.
        ShareSDK.initSDK(this);
        // A Handler built here is bound to the looper of the thread running onCreate, and
        // handleMessage runs on that looper.
        handler = new Handler(this);
        // 同步用户反馈
        new FeedbackAgent(this).sync();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Only a task that still reports running is cancelled; true also allows its worker to be
        // interrupted.
        if (loginTask != null && loginTask.isRunning()) {
            loginTask.cancel(true);
        }
    }

    /**
     * 点击新浪微博登录按钮
     */
    public void loginWeibo(View v) {
        // Passes usewap false when the Weibo client is installed and true otherwise. showProgress
        // runs only after authorize() has returned.
        if (PackageUtils.isPackageInstalled(this, "com.sina.weibo")) {
            loginWeibo(false);
        } else {
            loginWeibo(true);
        }
        showProgress("正在进行微博授权...");
    }

    public void loginWeibo(boolean usewap) {
        // Recursion is at most two levels deep: a failure with false retries once with true, and a
        // failure with true shows a toast and stops.
        try {
            Platform platform = ShareSDK.getPlatform(this, SinaWeibo.NAME);
            platform.setPlatformActionListener(this);
            platform.SSOSetting(usewap);
            platform.authorize();
        } catch (Exception e) {
            if (!usewap) {
                loginWeibo(true);
            } else {
                ToastHelper.show(this, "授权失败");
                DialogUtils.dismissDialog(progressDialog);
            }
        }
    }

    /**
     * 点击人人网登录按钮
     */
    public void loginRenren(View v) {
        // Same choice as loginWeibo, based on whether the Renren client package is installed.
        if (PackageUtils.isPackageInstalled(this, "com.renren.mobile.android")) {
            loginRenren(false);
        } else {
            loginRenren(true);
        }
        showProgress("正在进行人人授权...");
    }

    public void loginRenren(boolean usewap) {
        try {
            Platform platform = ShareSDK.getPlatform(this, Renren.NAME);
            platform.setPlatformActionListener(this);
            platform.SSOSetting(usewap);
            platform.authorize();
        } catch (Exception e) {
            if (!usewap) {
                loginRenren(true);
            } else {
                ToastHelper.show(this, "授权失败");
                DialogUtils.dismissDialog(progressDialog);
            }
        }
    }

    /**
     * 点击QQ登录按钮
     */
    public void loginQzone(View v) {
        // An expired QQ session opens the login dialog. Otherwise the stored session is reused,
        // and the Qzone user is loaded with type 2.
        if (TencentAuthManager.getInstance(this).isSessionExpired(this)) {
            loginQQ();
        } else {
            showProgress("正在进行QQ授权...");
            loadQzoneUser(2);
        }
    }

    /**
     * QQ登录
     */
    public void loginQQ() {
        DialogUtils.showLoginDialog(this, new QQLoginListener(this));
    }

    /**
     * 转为网页授权登录
     */
    public void loginWithPlatform(Platform platform) {
        // Reached from code 4 in handleMessage to retry with usewap true. Platforms other than
        // Renren and Sina Weibo do nothing here.
        String name = platform.getName();
        if (Renren.NAME.equals(name)) {
            loginRenren(true);
        } else if (SinaWeibo.NAME.equals(name)) {
            loginWeibo(true);
        }
    }

    @Override
    protected void onBack() {
        super.onBack();
        finish();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Every result, whatever its request code, is passed to TencentAuthManager.
        TencentAuthManager.getInstance(this).onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onCancel(final Platform platform, final int action) {
        logger.debug("========Oauth onCancel=========");
        Message msg = new Message();
        msg.arg2 = action;
        msg.obj = platform;
        // If SSO was already disabled, the cancel is final (code 3). Otherwise code 4 makes
        // handleMessage retry with usewap true.
        if (platform.isSSODisable()) {
            msg.arg1 = 3;
        } else {
            msg.arg1 = 4;
        }
        handler.sendMessage(msg);
    }

    @Override
    public void onComplete(final Platform platform, final int action, final HashMap res) {
        logger.debug("========Oauth onComplete=========");
        Message msg = new Message();
        // Only the platform travels with the message; handleMessage reads the token and uid back
        // from platform.getDb().
        msg.arg1 = 1;
        msg.arg2 = action;
        msg.obj = platform;
        handler.sendMessage(msg);
    }

    @Override
    public void onError(final Platform platform, final int action, final Throwable t) {
        logger.debug("========Oauth onError=========");
        // 进行错误统计
        HashMap<String, String> error = new HashMap<String, String>();
        // Reports only the class name of the throwable, under the authorize_error event.
        error.put("name", t.getClass().getName());
        Analytics.onEvent(this, "authorize_error", error);
        Message msg = new Message();
        msg.arg2 = action;
        msg.obj = platform;
        // Same split as onCancel: code 2 is a final failure once SSO was disabled, while code 4
        // retries.
        if (platform.isSSODisable()) {
            msg.arg1 = 2;
        } else {
            msg.arg1 = 4;
        }
        handler.sendMessage(msg);
    }

    /**
     * 开始登录
     */
    protected void startLogin(String token, String from, String expires_in, String uid) {
        // Each call builds a new task with its own LoginTaskCallback and replaces the reference
        // held in loginTask.
        loginTask = new LoginTask(this, token, from, expires_in, uid);
        loginTask.setListener(new LoginTaskCallback(this));
        loginTask.execute(new Void[] {});
    }

    @Override
    public boolean handleMessage(Message msg) {
        // Every message comes from the three listener methods, so obj is always the Platform they
        // were called with.
        Platform platform = (Platform) msg.obj;
        HashMap<String, String> params = new HashMap<String, String>();
        switch (msg.arg1) {
        case 1: {
            // 成功
            ToastHelper.show(this, "授权成功");
            DialogUtils.dismissDialog(progressDialog);
            params.put("result", "success");
            PlatformDb platformDb = platform.getDb();
            String token = platformDb.getToken();
            // 将授权信息保存起来
            PreferenceHelper prefsManager = PreferenceHelper.getInstance(this);
            prefsManager.putString("access_token", token);
            String uid = platformDb.getUserId();
            String from = null;
            String name = platform.getName();
            // from is set only for the two supported platforms. Any other name shows a toast and
            // breaks without logging in, but the analytics event still records success.
            if (SinaWeibo.NAME.equals(name)) {
                from = "weibo";
            } else if (Renren.NAME.equals(name)) {
                from = "renren";
            } else {
                ToastHelper.show(this, "未知帐号");
                break;
            }
            // expiresIn is turned into text by string concatenation, so a value of 7200 is passed
            // as "7200".
            startLogin(token, from, platformDb.getExpiresIn() + "", uid);
        }
            break;
        case 2: {
            // 失败
            ToastHelper.show(this, "授权失败");
            DialogUtils.dismissDialog(progressDialog);
            params.put("result", "failed");
        }
            break;
        case 3: {
            // 取消
            ToastHelper.show(this, "授权取消");
            DialogUtils.dismissDialog(progressDialog);
            params.put("result", "cancel");
        }
            break;
        case 4: {
            params.put("result", "transfer");
            loginWithPlatform(platform);
        }
            break;

        }
        // Sent for every message. If arg1 matches no case, params stays empty.
        Analytics.onEvent(this, "authorize_result", params);
        // Returning false lets Handler also run its own handleMessage after this one.
        return false;
    }

    protected void showProgress(String msg) {
        if (progressDialog == null) {
            progressDialog = new ProgressDialog(this);
            // Being cancelable lets the user dismiss the dialog with Back while authorization is
            // pending.
            progressDialog.setCancelable(true);
        }
        progressDialog.setMessage(msg);
        DialogUtils.showDialog(progressDialog);
    }

    protected void showLoginProgress() {
        if (progressDialog == null) {
            progressDialog = new ProgressDialog(this);
            progressDialog.setCancelable(true);
        }
        progressDialog.setMessage("正在登录...");
        DialogUtils.showDialog(progressDialog);
    }

    /**
     * QQ授权回调
     * 
     * @ClassName: QQAuthCallback
     */
    private class QQAuthCallback implements TencentAuthManager.AuthCallback {

        public QQAuthCallback() {
        }

        /**
         * expires_in is in seconds. It is turned into an absolute time in milliseconds for
         * saveToken, so 7200 gives now + 7,200,000 ms, and the long arithmetic keeps large values
         * from overflowing. startLogin still receives the raw seconds. An empty or missing
         * access_token counts as a failure.
         */
        @Override
        public void onComplete(JSONObject values) {
            logger.info("onComplete");
            String token = values.optString("access_token");
            String uid = values.optString("openid");
            long expires_in = values.optLong("expires_in");
            if (!TextUtils.isEmpty(token)) {
                long expires = expires_in * 1000 + System.currentTimeMillis();
                TencentAuthManager.getInstance(BaseLoginActivity.this).saveToken(BaseLoginActivity.this, token, expires, uid);

                ToastHelper.show(BaseLoginActivity.this, "授权成功");
                DialogUtils.dismissDialog(progressDialog);
                startLogin(token, "qq", String.valueOf(expires_in), uid);
            } else {
                ToastHelper.show(BaseLoginActivity.this, "授权失败！");
                DialogUtils.dismissDialog(progressDialog);
            }
        }

        @Override
        public void onError() {
            // Ends the QQ flow: a toast is shown and the progress dialog is dismissed.
            logger.info("onError");
            ToastHelper.show(BaseLoginActivity.this, "授权失败");
            DialogUtils.dismissDialog(progressDialog);
        }

        @Override
        public void onCancel() {
            logger.info("onCancel");
            ToastHelper.show(BaseLoginActivity.this, "授权取消");
            DialogUtils.dismissDialog(progressDialog);
        }

    }

    /**
     * type is handed to QzoneUserCallback unchanged; loginQzone passes 2.
     */
    public void loadQzoneUser(int type) {
        QzoneInfoTask task = new QzoneInfoTask(this);
        task.setListener(new QzoneUserCallback(this, type));
        task.execute(new Void[] {});
    }
}
