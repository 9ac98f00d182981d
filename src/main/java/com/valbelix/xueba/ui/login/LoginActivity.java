/*
 * Login screen that obtains an OAuth token from Weibo, Renren or QQ and then runs LoginTask2 to
 * sign in to the app's own server. Weibo and Renren go through ShareSDK, whose listener methods
 * post a Message with the outcome in arg1 (1 success, 2 failure, 3 cancel, 4 retry without SSO)
 * that handleMessage acts on. QQ first runs ProfileTask; QqUserInfoCallback then starts either SDK
 * login, answered through onActivityResult and QqUiListener, or web login, answered by
 * SsoAuthCallback. Tokens from all three routes are handed to startLoginTask, and progressDialog
 * is the one dialog that each step shows or dismisses.
 */
package com.valbelix.xueba.ui.login;

import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Html;
import android.text.TextUtils;
import android.view.View;
import android.widget.TextView;

import cn.sharesdk.framework.Platform;
import cn.sharesdk.framework.PlatformActionListener;
import cn.sharesdk.framework.PlatformDb;
import cn.sharesdk.framework.ShareSDK;
import cn.sharesdk.renren.Renren;
import cn.sharesdk.sina.weibo.SinaWeibo;

import com.valbelix.lib.util.Analytics;
import com.valbelix.lib.util.PreferenceHelper;
import com.valbelix.lib.util.ToastHelper;
import com.valbelix.xueba.R;
import com.valbelix.xueba.config.QqShareManager;
import com.valbelix.xueba.task.LoginTask2;
import com.valbelix.xueba.task.ProfileTask;
import com.valbelix.xueba.util.AppUtils;
import com.valbelix.xueba.util.DialogUtils;
import com.valbelix.xueba.util.PackageUtils;
import com.valbelix.xueba.ui.BaseBrightnessActivity;
import com.valbelix.xueba.ui.GuideActivity;
import com.valbelix.xueba.ui.MainActivity;
import com.valbelix.xueba.ui.profile.DebugActivity;
import com.valbelix.xueba.view.TitleView;
import com.tencent.tauth.IUiListener;
import com.tencent.tauth.Tencent;
import com.umeng.fb.FeedbackAgent;

import java.util.HashMap;

import org.json.JSONObject;

/**
 * 登录界面
 * 
 * */
public class LoginActivity extends BaseBrightnessActivity implements Handler.Callback, View.OnClickListener,
        PlatformActionListener {
    /**
     * Set from the "try_app" extra. When true, the title shows, the error link opens feedback
     * instead of skipping login, and a successful login with the guide already seen finishes
     * without opening MainActivity.
     */
    protected boolean tryApp = false;
    /**
     * Kept so startLoginTask can refuse a second login while one runs, and so onDestroy can cancel
     * it.
     */
    protected LoginTask2 loginTask;
    /**
     * Created lazily and reused by showProgress and showLoginProgress; the helper classes in this
     * package dismiss it through this field.
     */
    protected ProgressDialog progressDialog;
    /**
     * Built with this activity as its Callback, so the ShareSDK listener methods pass results to
     * handleMessage as messages instead of handling them inline.
     */
    protected Handler handler;
    protected TitleView titleView;
    protected TextView errorView;
    protected TextView moreDebugView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Intent intent = getIntent();
        tryApp = intent.getBooleanExtra("try_app", false);
        
        // ShareSDK must be initialised before the getPlatform calls made by the Weibo and Renren
        // login methods.
        ShareSDK.initSDK(this);
        handler = new Handler(this);
        FeedbackAgent feedbackAgent = new FeedbackAgent(this);
        feedbackAgent.sync();

        setContentView(R.layout.activity_login);

        titleView = (TitleView) findViewById(R.id.title);
        moreDebugView = (TextView) findViewById(R.id.item_more_debug);

        moreDebugView.setVisibility(View.GONE);
        errorView = (TextView) findViewById(R.id.login_error);
        errorView.setOnClickListener(new LoginErrorClickListener(this));

        // The same errorView gets different text and, through handleLoginError, a different action
        // depending on tryApp.
        if(tryApp) {
            titleView.setVisibility(View.VISIBLE);
            errorView.setText(Html.fromHtml(getString(R.string.login_feedback)));
        } else {
            errorView.setText(Html.fromHtml(getString(R.string.login_error)));
            titleView.setVisibility(View.INVISIBLE);
        }
    }

    /**
     * Called by LoginErrorClickListener. In try-app mode it opens the feedback screen. Otherwise
     * the user continues without logging in: GuideActivity opens while "whether_show_guide" is
     * still false, leaving this screen open behind it, and otherwise MainActivity opens and this
     * screen finishes.
     */
    public void handleLoginError() {
        if(tryApp) {
            new FeedbackAgent(this).startFeedbackActivity();
        } else {
            Analytics.onEvent(this, "click_login_error");
            if(!PreferenceHelper.getInstance(this).getBoolean("whether_show_guide", false)) {
                startActivity(new Intent(LoginActivity.this, GuideActivity.class));
            } else {
                startActivity(new Intent(LoginActivity.this, MainActivity.class));
                finish();
            }
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // A running login is cancelled so it does not outlive the screen.
        if (loginTask != null && loginTask.isRunning()) {
            loginTask.cancelTask(true);
        }
    }

    /**
     * Weibo button: uses SSO through the installed Weibo app when its package is present,
     * otherwise the web flow. The progress dialog is shown after authorize has been called.
     */
    public void loginWeibo(View view) {
        if (PackageUtils.isPackageInstalled(this, "com.sina.weibo")) {
            loginWeibo(false);
        } else {
            loginWeibo(true);
        }
        showProgress("正在进行微博授权...");
    }

    /**
     * An exception with SSO enabled retries once with SSO disabled, and a second failure shows a
     * toast and dismisses the dialog. Later SSO errors or cancels also come back here with
     * disableSSO true, through handleMessage case 4.
     */
    public void loginWeibo(boolean disableSSO) {
        try {
            Platform weibo = ShareSDK.getPlatform(this, SinaWeibo.NAME);
            weibo.setPlatformActionListener(this);
            weibo.SSOSetting(disableSSO);
            weibo.authorize();
        } catch (Exception e) {
            if (!disableSSO) {
                loginWeibo(true);
            } else {
                ToastHelper.show(this, "授权失败");
                DialogUtils.dismissDialog(progressDialog);
            }
        }
    }

    /**
     * Renren button, with the same SSO-or-web choice as the Weibo button.
     */
    public void loginRenren(View view) {
        if (PackageUtils.isPackageInstalled(this, "com.renren.mobile.android")) {
            loginRenren(false);
        } else {
            loginRenren(true);
        }
        showProgress("正在进行人人授权...");
    }

    /**
     * Same fallback as loginWeibo(boolean), for Renren.
     */
    public void loginRenren(boolean disableSSO) {
        try {
            Platform renRen = ShareSDK.getPlatform(this, Renren.NAME);
            renRen.setPlatformActionListener(this);
            renRen.SSOSetting(disableSSO);
            renRen.authorize();
        } catch (Exception e) {
            if (!disableSSO) {
                loginRenren(true);
            } else {
                ToastHelper.show(this, "授权失败");
                DialogUtils.dismissDialog(progressDialog);
            }
        }
    }

    /**
     * QQ button: with SSO support, the user is first asked through authorizeQq; otherwise the QQ
     * app info is fetched and login goes straight to the web.
     */
    public void loginQzone(View view) {
        if(QqShareManager.getInstance(this).isSsoLoginSupported(this)) {
            authorizeQq();
        } else {
            showProgress("正在进行QQ授权...");
            fetchQqUserInfo(QqUserInfoCallback.FROM_WEB);
        }
    }

	/**
	 * The confirm dialog's QqAuthCallback picks SDK login on confirm and web login on cancel; both
	 * fetch QQ user info first.
	 */
	public void authorizeQq() {
		DialogUtils.showLoginDialog(this, new QqAuthCallback(this));
	}

    /**
     * Fallback from handleMessage case 4 that repeats authorization with SSO disabled; other
     * platforms are ignored. After SSOSetting(true), isSSODisable() is expected to report true, so
     * a second error or cancel maps to 2 or 3 instead of coming here again.
     */
    public void loginByPlatformName(Platform platform) {
        String platformName = platform.getName();
        if (Renren.NAME.equals(platformName)) {
            loginRenren(true);
        } else if (SinaWeibo.NAME.equals(platformName)) {
            loginWeibo(true);
        }
    }
    
    @Override
	protected void onCloseRequested() {
    	super.onCloseRequested();
		finish();
    }

    @Override
    public void onClick(View v) {
        int id = v.getId();
        switch (id) {
            case R.id.item_more_debug:
                startActivity(new Intent(this, DebugActivity.class));
                break;
            default:
                break;
        }
    }

	/**
	 * One QqUiListener is shared by the SDK login started in QqUserInfoCallback and by
	 * onActivityResult, so both report to the same handler.
	 */
	IUiListener qqListener = new QqUiListener(this);
	
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
    	// Only these two request codes are routed to QQ. The result goes both to QqShareManager
    	// and to Tencent.onActivityResultData, each with the same listener.
    	if(requestCode == 11101 || requestCode == 10102) {
        	QqShareManager.getInstance(this).onActivityResult(requestCode, resultCode, data, qqListener);
            Tencent.onActivityResultData(requestCode, resultCode, data, qqListener);
    	}
    }
    
    /**
     * arg1 3 is a cancel already in web mode; 4 is an SSO cancel, which handleMessage turns into a
     * web retry.
     */
    @Override
    public void onCancel(Platform platform, int action) {
        logger.debug("========Oauth onCancel=========");
        Message msg = new Message();
        msg.arg2 = action;
        msg.obj = platform;
        if (platform.isSSODisable()) {
            msg.arg1 = 3;
        } else {
            msg.arg1 = 4;
        }
        handler.sendMessage(msg);
    }

    /**
     * Only platform and action are forwarded; handleMessage reads the token from platform.getDb(),
     * so the HashMap is not passed on.
     */
    @Override
    public void onComplete(Platform platform, int action, HashMap<String, Object> hashMap) {
        logger.debug("========Oauth onComplete=========");
        Message msg = new Message();
        msg.arg1 = 1;
        msg.arg2 = action;
        msg.obj = platform;
        handler.sendMessage(msg);
    }

    /**
     * The stack trace goes to analytics under "name" before the same SSO/web split as onCancel,
     * with 2 for a web failure.
     */
    @Override
    public void onError(Platform platform, int action, Throwable throwable) {
        logger.debug("========Oauth onError=========");
        HashMap<String, String> extra = new HashMap<String, String>();
        extra.put("name", AppUtils.getStackTraceString(throwable));
        Analytics.onEvent(this, "authorize_error", extra);
        Message msg = new Message();
        msg.arg2 = action;
        msg.obj = platform;
        if (platform.isSSODisable()) {
            msg.arg1 = 2;
        } else {
            msg.arg1 = 4;
        }
        handler.sendMessage(msg);
    }

    /**
     * Shared end point for Weibo, Renren and QQ tokens. A call while the previous task is still
     * running is dropped, so duplicate taps or callbacks start one server login.
     * LoginResultCallback shows the login dialog on start and routes on the result.
     */
    protected void startLoginTask(String authToken, String platform, String expiresIn, String userId) {
        if (loginTask == null || !loginTask.isRunning()) {
            loginTask = new LoginTask2(this, authToken, platform, expiresIn, userId);
            loginTask.setCallback(new LoginResultCallback(this));
            loginTask.executeTask(new Void[0]);
        }
    }
    
    /**
     * dataMap collects the outcome for the "authorize_result" event sent after the switch.
     * Returning false also lets the Handler's own handleMessage run, which this plain Handler does
     * not override.
     */
    @Override
    public boolean handleMessage(Message msg) {
        Platform platform = (Platform) msg.obj;
        HashMap<String, String> dataMap = new HashMap<String, String>();
        switch (msg.arg1) {
            case 1:
                ToastHelper.show(this, "授权成功");
                DialogUtils.dismissDialog(progressDialog);
                dataMap.put("result", "success");
                // The token is saved under "access_token" before the platform name is checked, so
                // it is kept even for an unknown platform.
                PlatformDb platDB = platform.getDb(); // 获取数平台数据DB
                String authToken = platDB.getToken(); // 获取授权token
                PreferenceHelper.getInstance(this).putString("access_token", authToken);
                String userId = platDB.getUserId();
                String userName = platform.getName();
                // Maps the ShareSDK platform name to the string the server login expects. Any
                // other name gets a toast and no login, though "success" is still recorded.
                String platformName = "";
                if (SinaWeibo.NAME.equals(userName)) {
                    platformName = "weibo";
                } else if (Renren.NAME.equals(userName)) {
                    platformName = "renren";
                } else {
                    ToastHelper.show(this, "未知帐号");
                    break;
                }
                // The expiry value from the platform DB is passed as its string form, without
                // conversion.
                String expiresIn = String.valueOf(platDB.getExpiresIn());
                startLoginTask(authToken, platformName, expiresIn, userId);
                break;
            case 2:
                ToastHelper.show(this, "授权失败");
                DialogUtils.dismissDialog(progressDialog);
                dataMap.put("result", "failed");
                break;
            case 3:
                ToastHelper.show(this, "授权取消");
                DialogUtils.dismissDialog(progressDialog);
                dataMap.put("result", "cancel");
                break;
            // An SSO error or cancel silently retries the same platform through the web flow,
            // leaving the progress dialog up.
            case 4: {
                dataMap.put("result", "transfer");
                loginByPlatformName(platform);
                break;
            }
        }
        Analytics.onEvent(this, "authorize_result", dataMap);
        return false;
    }

    /**
     * A single cancelable dialog is reused and only its message changes, so at most one progress
     * dialog exists and every dismiss in this package targets it.
     */
    protected void showProgress(String message) {
        if (progressDialog == null) {
            progressDialog = new ProgressDialog(this);
            progressDialog.setCancelable(true);
        }
        progressDialog.setMessage(message);
        DialogUtils.showDialog(progressDialog);
    }
    
    /**
     * Same as showProgress with a fixed login message; called from LoginResultCallback.onStart.
     */
    protected void showLoginProgress() {
    	if (progressDialog == null) {
            progressDialog = new ProgressDialog(this);
            progressDialog.setCancelable(true);
        }
        progressDialog.setMessage("正在登录...");
        DialogUtils.showDialog(progressDialog);
    }

	/**
	 * Receives the result of QQ web login, started by authorizeQqWithWeb or by
	 * QqUiListener.onError. expires_in is treated as seconds: 3600 becomes now plus 3,600,000 ms
	 * for saveSession, while the raw seconds go to startLoginTask.
	 */
	class SsoAuthCallback implements QqShareManager.LoginListener {
		@Override
		public void onComplete3(JSONObject obj) {
			logger.error("onComplete");
            String authToken = obj.optString("access_token");
            String openId = obj.optString("openid");
            long expiresIn = obj.optLong("expires_in");
            // optString yields an empty string for a missing token, which ends the flow with a
            // failure toast; only the token is checked.
            if(TextUtils.isEmpty(authToken)) {
            	ToastHelper.show(LoginActivity.this, "授权失败！");
            	DialogUtils.dismissDialog(progressDialog);
                return;
            }
            
            long expires = expiresIn * 1000 + System.currentTimeMillis();
            QqShareManager qzoneManager = QqShareManager.getInstance(LoginActivity.this);
            qzoneManager.saveSession(LoginActivity.this, authToken, expires, openId);
            
            ToastHelper.show(LoginActivity.this, "授权成功");
            DialogUtils.dismissDialog(progressDialog);
            
            startLoginTask(authToken, "qq", String.valueOf(expiresIn), openId);
		}

		@Override
		public void onError3() {
			logger.error("onError");
        	ToastHelper.show(LoginActivity.this, "授权失败");
        	DialogUtils.dismissDialog(progressDialog);
		}

		@Override
		public void onCancel3() {
			logger.error("onCancel");
        	ToastHelper.show(LoginActivity.this, "授权取消");
        	DialogUtils.dismissDialog(progressDialog);
		}
	}
	
	/**
	 * Returns early when the activity is finishing, because this runs from the asynchronous
	 * ProfileTask callback and the web login needs a live activity.
	 */
	public void authorizeQqWithWeb() {
		if(isFinishing()) return;
		QqShareManager.getInstance(this).loginViaWebView(this, new SsoAuthCallback());
	}

    /**
     * Runs ProfileTask and lets QqUserInfoCallback, given from (FROM_SDK or FROM_WEB), choose the
     * QQ login route once the task finishes.
     */
    public void fetchQqUserInfo(int from) {
        ProfileTask qqUserInfo = new ProfileTask(this);
        qqUserInfo.setCallback(new QqUserInfoCallback(this, from));
        qqUserInfo.executeTask(new Void[0]);
	}
}
