/*
 * Offers share targets as title-bar menu items and carries out a share to the chosen platform. A
 * menu click maps the item's icon to a target number from 1 to 6 and hands it to the
 * ShareCallback; the caller then builds a ShareAction and calls share. Targets 1 and 2 go through
 * ShareUtils, 4 and 6 through QqShareManager, and 3 and 5 through ShareSDK, which opens
 * ShareTextActivity once the platform is authorized. Completed ShareSDK authorization is posted to
 * the Handler, and a successful share inserts a ShareRecord and starts an ExpSyncTask.
 */
package com.valbelix.xueba.config;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.View;

import cn.sharesdk.framework.Platform;
import cn.sharesdk.framework.PlatformActionListener;
import cn.sharesdk.framework.ShareSDK;
import cn.sharesdk.renren.Renren;
import cn.sharesdk.sina.weibo.SinaWeibo;

import com.valbelix.lib.util.Analytics;
import com.valbelix.lib.util.ToastHelper;
import com.valbelix.xueba.R;
import com.valbelix.xueba.database.DaoProvider;
import com.valbelix.xueba.entity.ShareAction;
import com.valbelix.xueba.entity.ShareRecord;
import com.valbelix.xueba.entity.User;
import com.valbelix.xueba.task.ExpSyncTask;
import com.valbelix.xueba.ui.knowledge.ShareTextActivity;
import com.valbelix.xueba.util.PackageUtils;
import com.valbelix.xueba.util.ShareUtils;
import com.valbelix.xueba.view.BaseTitleView;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

public class ShareHelper implements Handler.Callback, View.OnClickListener, QqShareManager.ShareListener {

	private Context context;
	private BaseTitleView titleView = null;
	
	/**
	 * Bound to the looper of the thread that builds this helper, so work posted from
	 * PlatformShareListener runs on that thread whichever thread the callback arrives on.
	 */
	private Handler handler = new Handler(this);
	private ShareCallback listener;
	
	/**
	 * Kept so that a second sync is not started while one is running.
	 */
	private ExpSyncTask syncTask;
	
	public ShareHelper(Context context, BaseTitleView titleView) {
		this.context = context;
		this.titleView = titleView;
	}
	
	/**
	 * titleView must be non-null. The sina, qzone and renren items are always added; the session
	 * and friends items appear only when package com.tencent.mm is installed, and the qq item only
	 * when QqShareManager reports SSO support.
	 */
	public void addShareMenuItems() {
		BaseTitleView.MenuItem2 shareMenuItem = new BaseTitleView.MenuItem2();
		shareMenuItem.iconRes = R.drawable.ic_menu_sina;
		shareMenuItem.label = "新浪微博";
		shareMenuItem.listener = this;
		titleView.addMenuItem(shareMenuItem);
		
		BaseTitleView.MenuItem2 qzoneMenuItem = new BaseTitleView.MenuItem2();
		qzoneMenuItem.iconRes = R.drawable.ic_menu_qzone;
		qzoneMenuItem.label = "QQ空间";
		qzoneMenuItem.listener = this;
		titleView.addMenuItem(qzoneMenuItem);
		
		if (PackageUtils.isPackageInstalled(context, "com.tencent.mm")) {
			BaseTitleView.MenuItem2 msgMenuItem = new BaseTitleView.MenuItem2();
			msgMenuItem.iconRes = R.drawable.ic_menu_session;
			msgMenuItem.label = "微信好友";
			msgMenuItem.listener = this;
			titleView.addMenuItem(msgMenuItem);
			
			BaseTitleView.MenuItem2 menuItem = new BaseTitleView.MenuItem2();
			menuItem.iconRes = R.drawable.ic_menu_friends;
			menuItem.label = "朋友圈";
			menuItem.listener = this;
			titleView.addMenuItem(menuItem);
		}
		
		if (QqShareManager.isQqSsoSupported(context)) {
			BaseTitleView.MenuItem2 qqMenuItem = new BaseTitleView.MenuItem2();
			qqMenuItem.iconRes = R.drawable.ic_menu_qq;
			qqMenuItem.label = "QQ好友";
			qqMenuItem.listener = this;
			titleView.addMenuItem(qqMenuItem);
		}
		
		BaseTitleView.MenuItem2 renrenMenuItem = new BaseTitleView.MenuItem2();
		renrenMenuItem.iconRes = R.drawable.ic_menu_renren;
		renrenMenuItem.label = "人人";
		renrenMenuItem.listener = this;
		titleView.addMenuItem(renrenMenuItem);
	}

	@Override
	public void onClick(View v) {
		if (listener != null) {
			// Items are told apart only by icon resource, and the target numbers match the
			// platform cases in share; clicks are ignored while no callback is set.
			BaseTitleView.MenuItem2 item = (BaseTitleView.MenuItem2) v.getTag(R.id.view_first_tag);
			switch(item.iconRes) {
			case R.drawable.ic_menu_session:
				listener.selectShareTarget(1);
				break;
			case R.drawable.ic_menu_friends:
				listener.selectShareTarget(2);
				break;
			case R.drawable.ic_menu_sina:
				listener.selectShareTarget(3);
				break;
			case R.drawable.ic_menu_qzone:
				listener.selectShareTarget(4);
				break;
			case R.drawable.ic_menu_renren:
				listener.selectShareTarget(5);
				break;
			case R.drawable.ic_menu_qq:
				listener.selectShareTarget(6);
				break;
			}
		}
	}
	
	public void share(ShareAction action) {
		// Holds the single analytics label; an unmatched platform still logs the event, with an
		// empty map.
		Map<String, String> maps = new HashMap<String, String>();
		switch(action.platform) {
		case 1:
			maps.put("click_share", "微信好友");
			// Cases 1 and 2 differ only in the final flag, true for 1 and false for 2; the
			// thumbnail is built from action.link.
			Bitmap bmp = ShareUtils.getShareThumbnail(context, action.link);
			ShareUtils.shareWebpageToWeixin(context, action.title, action.text, action.imageUrl, bmp, true);
			break;
		case 2:
			maps.put("click_share", "微信朋友圈");
			bmp = ShareUtils.getShareThumbnail(context, action.link);
			ShareUtils.shareWebpageToWeixin(context, action.title, action.text, action.imageUrl, bmp, false);
			break;
		case 3:
			maps.put("click_share", "微博");
			Platform weibo = ShareSDK.getPlatform(context, SinaWeibo.NAME);
			// A platform that is already valid goes straight to the text screen; otherwise it is
			// authorized first, and PlatformShareListener opens the screen on completion, while
			// cancel and error are ignored.
			if (weibo.isValid()) {
				openShareText(action);
			}else {
				weibo.setPlatformActionListener(new PlatformShareListener(action));
				weibo.authorize();
			}
			break;
		case 5:
			maps.put("click_share", "Renren");
			Platform renren = ShareSDK.getPlatform(context, Renren.NAME);
			if (renren.isValid()) {
				openShareText(action);
			}else {
				renren.setPlatformActionListener(new PlatformShareListener(action));
				renren.authorize();
			}
			break;
		case 6:
			maps.put("click_share", "QQ好友");
			// Cases 6 and 4 cast context to Activity, so the helper must be built with an Activity
			// for these targets; results return through onCancel2, onError2 and onComplete2.
			Activity activity = (Activity) context;
			QqShareManager.getInstance(context).shareToQq(activity, action.title, action.text, activity.getString(R.string.app_name), activity.getString(R.string.app_name), action.link, action.imageUrl, this);
			break;
		case 4:
			maps.put("click_share", "QZone");
			Activity activity0 = (Activity) context;
			QqShareManager.getInstance(context).shareToQzone(activity0, action.title, action.text, activity0.getString(R.string.app_name), action.link, action.imageUrl, this); 
			break;
		}
		Analytics.onEvent(context, "click_share", maps);
	}
	
	private void openShareText(ShareAction action) {
		Intent intent = new Intent(context, ShareTextActivity.class);
		intent.putExtra("extra_share_action", action);
		context.startActivity(intent);
	}

	class PlatformShareListener implements PlatformActionListener {
		
		private ShareAction shareAction;
		public PlatformShareListener(ShareAction shareAction) {
			this.shareAction = shareAction;
		}
		
		@Override
		public void onCancel(Platform platform, int action) {
		}

		@Override
		public void onComplete(Platform platform, int action,
				HashMap<String, Object> res) {
			// Posts what 3 with the action instead of starting the activity from the callback.
			Message msg = new Message();
			msg.obj = shareAction;
			msg.what = 3;
			handler.sendMessage(msg);
		}

		@Override
		public void onError(Platform platform, int action, Throwable t) {
		}
	}
	
	/**
	 * Nothing is recorded without a user and uid, or while a sync is running; otherwise a
	 * ShareRecord with the uid is inserted before ExpSyncTask starts.
	 */
	private void syncUser() {
		User user = AccountManager.getInstance(context).getUser();
		if (user == null || TextUtils.isEmpty(user.uid)) return;
		if (syncTask == null || !syncTask.isRunning()) {
			ShareRecord sr = new ShareRecord();
			sr.userId = user.uid;
			DaoProvider.getNoticeDao(context).insert(sr);
			syncTask = new ExpSyncTask(context);
			syncTask.execute(new Void[0]);
		}
	}
	
	public void setShareCallback(ShareCallback listener) {
		this.listener = listener;
	}
	
	@Override
	public void onCancel2() {
		ToastHelper.showText(context, context.getString(R.string.qq_share_cancel));
	}

	@Override
	public void onError2() {
		ToastHelper.showText(context, context.getString(R.string.qq_share_error));
	}

	@Override
	public void onComplete2(JSONObject obj) {
		ToastHelper.showText(context, context.getString(R.string.qq_share_ok));
		syncUser();
	}
	
	@Override
	public boolean handleMessage(Message msg) {
		switch(msg.what) {
		case 0:
			ToastHelper.showText(context, context.getString(R.string.qq_share_cancel));
			break;
		case 1:
			ToastHelper.showText(context, context.getString(R.string.qq_share_ok));
			syncUser();
			break;
		case 2:
			ToastHelper.showText(context, context.getString(R.string.qq_share_error));
			break;
		case 3:
			openShareText((ShareAction) msg.obj);
			break;
		}
		return false;
	}

	/**
	 * Receives the target number, from 1 to 6, chosen in the menu.
	 */
	public interface ShareCallback {
		public void selectShareTarget(int target);
	}
}
