/*
 * Base screen for sharing content to social platforms: buildShareMenu adds one title-bar menu item
 * per platform, and performShare sends a ShareAction to the platform its type selects and logs a
 * click_share analytics event. Weibo and Renren both go through ShareTextActivity, and each first
 * runs platform authorization when its stored session is not valid. The PlatformActionListener
 * methods of this activity and of AuthorizeListener post a message code to handler. handleMessage
 * then shows a toast, records a successful share for upload, or opens the share text screen.
 * Subclasses must assign titleView before building the menu and must implement
 * onShareStateChanged.
 */
package com.valbelix.xueba.ui.knowledge;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;

import cn.sharesdk.framework.Platform;
import cn.sharesdk.framework.PlatformActionListener;
import cn.sharesdk.framework.ShareSDK;
import cn.sharesdk.renren.Renren;
import cn.sharesdk.sina.weibo.SinaWeibo;

import com.valbelix.lib.util.ToastHelper;
import com.valbelix.lib.util.Analytics;
import com.valbelix.xueba.R;
import com.valbelix.xueba.db.AlarmDao;
import com.valbelix.xueba.task.UploadShareTask;
import com.valbelix.xueba.util.PackageUtils;
import com.valbelix.xueba.config.QqShareManager;
import com.valbelix.xueba.util.ShareUtils;
import com.valbelix.xueba.model.ShareAction;
import com.valbelix.xueba.model.ShareRecord;
import com.valbelix.xueba.model.UserProfile;
import com.valbelix.xueba.ui.BaseBrightnessActivity;
import com.valbelix.xueba.view.BaseTitleView;
import com.valbelix.xueba.view.TitleView;

import java.util.HashMap;

public abstract class BaseShareActivity extends BaseBrightnessActivity implements Handler.Callback, PlatformActionListener{
    /**
     * Bound to the thread that runs onCreate, so callbacks that post to it have their work run
     * there; it is null until onCreate.
     */
    protected Handler handler;
    /**
     * Most recent upload task, kept so uploadShareRecord can skip starting a second one while this
     * one still runs.
     */
    protected UploadShareTask shareTask;
    /**
     * Must be assigned by the subclass before buildShareMenu runs, since every menu item is added
     * to it.
     */
    public TitleView titleView = null;

    @Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		handler = new Handler(this);
	}
	
	/**
	 * Items are added in a fixed order: Sina Weibo, Renren, the two WeChat entries, QZone, then QQ
	 * friends. Each listener is constructed with this activity.
	 */
	protected void buildShareMenu(){
		BaseTitleView.MenuItem2 sinaItem = new BaseTitleView.MenuItem2();
		sinaItem.iconRes = R.drawable.ic_menu_sina;
		sinaItem.label = "新浪微博";
		sinaItem.listener = new SinaMenuListener(this);
		this.titleView.addMenuItem(sinaItem);
		
		BaseTitleView.MenuItem2 renrenItem = new BaseTitleView.MenuItem2();
		renrenItem.iconRes = R.drawable.ic_menu_renren;
		renrenItem.label = "人人";
		renrenItem.listener = new RenrenMenuListener(this);
		this.titleView.addMenuItem(renrenItem);
		
		// WeChat entries only when the WeChat app is installed
		if(PackageUtils.isPackageInstalled(this, "com.tencent.mm")){
			BaseTitleView.MenuItem2 sessionItem = new BaseTitleView.MenuItem2();
			sessionItem.iconRes = R.drawable.ic_menu_session;
			sessionItem.label = "微信好友";
			sessionItem.listener = new WeChatMenuListener(this);
			this.titleView.addMenuItem(sessionItem);
			
			BaseTitleView.MenuItem2 momentsItem = new BaseTitleView.MenuItem2();
			momentsItem.iconRes = R.drawable.ic_menu_friends;
			momentsItem.label = "朋友圈";
			momentsItem.listener = new MomentsMenuListener(this);
			this.titleView.addMenuItem(momentsItem);
		}

		BaseTitleView.MenuItem2 qzoneItem = new BaseTitleView.MenuItem2();
		qzoneItem.iconRes = R.drawable.ic_menu_qzone;
		qzoneItem.label = "QQ空间";
		qzoneItem.listener = new QZoneMenuListener(this);
		this.titleView.addMenuItem(qzoneItem);
		
		// QQ friend sharing needs QQ 4.6.0 or newer
		if(com.tencent.c.j.c(this, "4.6.0") >= 0){
			BaseTitleView.MenuItem2 qqItem = new BaseTitleView.MenuItem2();
			qqItem.iconRes = R.drawable.ic_menu_qq;
			qqItem.label = "QQ好友";
			qqItem.listener = new QQMenuListener(this);
			this.titleView.addMenuItem(qqItem);
		}
	}
	
	/**
	 * 处理分享出事，分享给别人
	 * @param shareAction
	 */
	protected void performShare(ShareAction shareAction){
		HashMap<String, String> params = new HashMap<String, String>();
		
		// The type selects the platform: 1 is WeChat friend, 2 is WeChat Moments, 3 is Weibo, 4 is
		// QZone, 5 is Renren and 6 is QQ friend. Types 1 and 2 differ only in the last flag passed
		// to shareWebpageToWeixin, and both use content as title and description. An unmatched
		// type shares nothing, but it still logs the event with empty params.
		switch (shareAction.type) {
		case 1:
			params.put("click_share", "微信好友");
			ShareUtils.shareWebpageToWeixin(this, shareAction.content, shareAction.content, shareAction.url, ShareUtils.getShareThumbnail(this, null), true);
			break;
			
		case 2:
			params.put("click_share", "微信朋友圈");
			ShareUtils.shareWebpageToWeixin(this, shareAction.content, shareAction.content, shareAction.url, ShareUtils.getShareThumbnail(this, null), false);
			break;
			
		case 3:
			params.put("click_share", "微博");
			Platform weibo = ShareSDK.getPlatform(this, SinaWeibo.NAME);
			// With a valid session the text screen opens at once. Otherwise AuthorizeListener
			// opens it after authorization completes, through message 3, so the user never edits
			// text before the platform can post.
			if(weibo.isValid()){
				openShareText(shareAction);
			}else {
				weibo.setPlatformActionListener(new AuthorizeListener(shareAction));
				weibo.authorize();
			}
			break;
			
		case 4:
			params.put("click_share", "QZone");
			QqShareManager.getInstance(this).shareToQzone(this, getString(R.string.qq_share_from), 
			        shareAction.content, getString(R.string.app_name),
			        getString(R.string.qq_share_image), shareAction.url, 
			        new QZoneShareCallback(this));
			break;
			
		case 5:
			params.put("click_share", "Renren");
			Platform renren = ShareSDK.getPlatform(this, Renren.NAME);
			if(renren.isValid()){
				openShareText(shareAction);
			}else {
				renren.setPlatformActionListener(new AuthorizeListener(shareAction));
				renren.authorize();
			}
			break;
			
		case 6:
			params.put("click_share", "QQ好友");
			QqShareManager.getInstance(this).shareToQq(this, getString(R.string.qq_share_from), 
					shareAction.content, getString(R.string.app_name),
					getString(R.string.app_name),
					getString(R.string.qq_share_image), 
					shareAction.url, 
					new QQShareCallback(this));
			break;
		}
		
		Analytics.onEvent(this, "click_share", params);
	}
	
	/**
	 * Hands the whole ShareAction to ShareTextActivity under extra_share_action, so ShareAction
	 * must be Serializable or Parcelable for this putExtra overload.
	 */
	public void openShareText(ShareAction shareAction){
		Intent intent = new Intent(this, ShareTextActivity.class);
		intent.putExtra("extra_share_action", shareAction);
		startActivity(intent);
	}

	@Override
	public boolean handleMessage(Message msg) {
		// Codes come from the listener callbacks below: 0 is cancel, 1 is success, 2 is error, and
		// 3 is finished authorization with msg.obj carrying the ShareAction. Returning false lets
		// Handler run its own handleMessage afterwards as well.
		switch (msg.what) {
		case 0:
			ToastHelper.showToast(this, getString(R.string.qq_share_cancel));
			break;
			
		case 1:
			ToastHelper.showToast(this, getString(R.string.qq_share_ok));
			// Only the success code records a share.
			uploadShareRecord();
			break;
			
		case 2:
			ToastHelper.showToast(this, getString(R.string.qq_share_error));
			break;
			
		case 3:
			ShareAction shareAction = (ShareAction) msg.obj;
			openShareText(shareAction);
			break;
		}
		return false;
	}
	
	public void uploadShareRecord() {
		UserProfile user = getCurrentUser();
		// Nothing is recorded unless there is a current user with a non-empty uid.
		if(user == null || TextUtils.isEmpty(user.uid))
			return;
		// While an earlier UploadShareTask is still running, this call inserts no record and
		// starts no task. Otherwise a record holding just the uid is stored through AlarmDao and a
		// new UploadShareTask is started.
		if(shareTask == null || !shareTask.isRunning()){
			ShareRecord shareRecord = new ShareRecord();
			shareRecord.uid = user.uid;
			AlarmDao.getShareDao(this).insert(shareRecord);
			shareTask = new UploadShareTask(this);
			shareTask.execute(new Void[0]);
		}
	}

	protected abstract void onShareStateChanged(int state);
	
	/** Opens the share text screen once the platform has been authorized. */
	class AuthorizeListener implements PlatformActionListener{
		/**
		 * The action to resume once authorization succeeds.
		 */
		private ShareAction shareAction;
		
		public AuthorizeListener(ShareAction shareAction) {
			this.shareAction = shareAction;
		}
		
		/**
		 * Cancel and error are ignored, so a failed or abandoned authorization leaves the user on
		 * this screen with no message.
		 */
		@Override
		public void onCancel(Platform platform, int action) {
			
		}

		@Override
		public void onComplete(Platform platform, int action,
				HashMap<String, Object> res) {
			// Posting code 3 instead of calling openShareText directly moves startActivity onto
			// handler's thread.
			Message message = new Message();
			message.obj = shareAction;
			message.what = 3;
			handler.sendMessage(message);
		}

		@Override
		public void onError(Platform platform, int action, Throwable throwable) {
			
		}
		
	}

    /**
     * The activity's own listener methods map cancel, complete and error to codes 0, 1 and 2 for
     * handleMessage.
     */
    @Override
    public void onCancel(Platform platform, int code) {
        Message message = new Message();
        message.what = 0;
        handler.sendMessage(message);
    }

    @Override
    public void onComplete(Platform platform, int action,
            HashMap<String, Object> res) {
        Message message = new Message();
        message.what = 1;
        handler.sendMessage(message);
    }

    @Override
    public void onError(Platform platform, int code, Throwable throwable) {
        Message message = new Message();
        message.what = 2;
        handler.sendMessage(message);
    }
    
}
