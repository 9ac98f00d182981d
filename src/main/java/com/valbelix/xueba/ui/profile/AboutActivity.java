package com.valbelix.xueba.ui.profile;

import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import com.valbelix.lib.util.ToastHelper;
import com.valbelix.lib.util.FileUtils;
import com.valbelix.xueba.R;
import com.valbelix.xueba.adapter.AppListAdapter;
import com.valbelix.xueba.common.FileConfig;
import com.valbelix.xueba.config.ThemeManager;
import com.valbelix.xueba.util.AppUtils;
import com.valbelix.xueba.util.DateUtils2;
import com.valbelix.xueba.util.ShareUtils;
import com.valbelix.xueba.ui.BaseBrightnessActivity;
import com.valbelix.xueba.ui.WebViewActivity;
import com.umeng.update.UmengUpdateAgent;

import java.io.File;

public class AboutActivity extends BaseBrightnessActivity {
	
	protected TextView versionText;
	protected View checkUpdateView;
	protected View divider;
	protected TextView copyrightText;
	
	/**
	 * Created on the first showShareDialog call and reused by every later dialog, so the target
	 * list is built once per activity instance.
	 */
	protected AppListAdapter shareAdapter;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The theme is set before setContentView so the inflated layout picks up its attributes.
		setTheme(ThemeManager.getInstance(this).getThemeResId());
		setContentView(R.layout.activity_about);
		
		versionText = (TextView) findViewById(R.id.about_app_version);
		// Shows the app name, one space, then the version name, for example "name 1.2".
		versionText.setText(getString(R.string.app_name) + " " + ToastHelper.getVersionName(this));
		checkUpdateView = findViewById(R.id.check_update);
		divider = findViewById(R.id.divide);
		// A missing or empty channel counts as not "bbk", so the update entry and its divider stay
		// visible; only the exact lowercase value "bbk" hides them.
		String UMENG_CHANNEL = AppUtils.getOwnMetaData(this, "UMENG_CHANNEL");
		// 判断是否是BBK渠道，是的话，隐藏这两个控件
		if (TextUtils.isEmpty(UMENG_CHANNEL) || !"bbk".equals(UMENG_CHANNEL)) {
			checkUpdateView.setVisibility(View.VISIBLE);
			divider.setVisibility(View.VISIBLE);
		} else {
			checkUpdateView.setVisibility(View.GONE);
			divider.setVisibility(View.GONE);
		}
		copyrightText = (TextView) findViewById(R.id.tv_copyright_time);
		int currYear = DateUtils2.getYear();
		if (currYear > 2015) {
			copyrightText.setText("Copyright © 2012–"+String.valueOf(currYear)+" brightapps.example");
		}
	}
	
	/** 跳转到应用市场给应用评分 **/
	public void judge(View view) {
		// If no installed activity handles the market URI, startActivity throws and the catch
		// shows a toast instead of crashing.
		try {
			// The URI carries this app's own package name, so the market opens this app's own
			// page.
			Uri marketUri = Uri.parse(String.format("market://details?id=%s", getPackageName()));
			Intent marketIntent = new Intent();
			marketIntent.setData(marketUri);
			startActivity(marketIntent);
		} catch(Exception e) {
			ToastHelper.showToast(this, R.string.about_no_app_market);
		}
	}
	
	/** 跳转到感谢页面 **/
	public void thx(View view) {
		WebViewActivity.startWithoutOptions(this, "file:///android_asset/html/thx/thx.html");
	}
	
	/** 跳转到微博主页 **/
	public void weibo(View view) {
		WebViewActivity.startUrl(this, "http://m.weibo.cn/u/1000000001");
	}
	
	/** 跳转到官方空间 **/
	public void qzone(View view) {
		WebViewActivity.startUrl(this, "http://user.qzone.qq.com/1000000002");
	}
	
	/**
	 * 分享我要当学霸
	 */
	public void shareXueba(View view) {
		showShareDialog();
	}
	
	/**
	 * 手动检查更新
	 */
	public void checkUpdate(View view) {
		// setDefault runs first so the settings after it are not undone. The check is then allowed
		// on any network, and with the automatic popup off the result goes to the registered
		// listeners.
		UmengUpdateAgent.setDefault();
		UmengUpdateAgent.setUpdateOnlyWifi(false);
		UmengUpdateAgent.setUpdateAutoPopup(false);
		UmengUpdateAgent.setUpdateListener(new AboutUpdateListener(this));
		UmengUpdateAgent.setDownloadListener(new AboutDownloadListener(this));
		// Called last so both listeners are in place before the check starts.
		UmengUpdateAgent.forceUpdate(this);
	}
	
	/**
	 * 显示分享应用到其他应用的菜单
	 */
	public void showShareDialog() {
		if (shareAdapter == null) {
			shareAdapter = new AppListAdapter(this, true, false);
		}
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle(R.string.item_setting_share)
			.setAdapter(shareAdapter, new AboutItemClickListener(this))
			.create()
			.show();
	}
	
	/**
	 * 分享我要当学霸至目标应用
	 */
	public static void shareApp(Context context, ShareTarget target) {
		// Nothing happens when external storage is unavailable or there is no cache dir. Any
		// exception ends the share with a short message to the user.
		try {
			if (FileUtils.isExternalStorageAvailable(context)) {
				//将文件缓存至SD卡
				File imageCacheDir = FileConfig.getImageCacheDir();
				if (imageCacheDir != null) {
					File thumbnail = new File(imageCacheDir, "banner.png");
					
					//copy 图标到 sd 卡
					AppUtils.copyAssetToFile(context, "banner.png", thumbnail.getAbsolutePath());
					
					//分享所有
					Intent sendIntent = new Intent(Intent.ACTION_SEND);
					// Setting the component makes the intent explicit, so it goes straight to the
					// chosen activity with no chooser shown.
					sendIntent.setComponent(new ComponentName(target.packageName, target.activityName));
					
					//人人网
					if (target.packageName.startsWith("com.renren")) {
						// This branch sends text only, with the download link inside EXTRA_TEXT
						// and no image attached.
						sendIntent.setType("text/plain");
						sendIntent.putExtra(Intent.EXTRA_SUBJECT, "我要当学霸");
						sendIntent.putExtra(Intent.EXTRA_TITLE, "我要当学霸");
						sendIntent.putExtra(Intent.EXTRA_TEXT, "推荐应用「我要当学霸」。最虐心的学习神器，最有爱的学生社区，被誉为改变一生的手机应用！http://studyapp.example/public/download");
						context.startActivity(sendIntent);
					} else if (target.packageName.equals("com.tencent.mm")) {
						// The intent built above is never started for this package; ShareUtils
						// does the work, and any other activity name in this package shares
						// nothing.
						if (target.activityName.equals("com.tencent.mm.ui.tools.ShareImgUI")) {
							//分享给微信好友
							ShareUtils.shareAppToWeixin(context, "我要当学霸", "推荐应用「我要当学霸」。最虐心的学习神器，最有爱的学生社区，被誉为改变一生的手机应用！");
						} else if (target.activityName.equals("com.tencent.mm.ui.tools.ShareToTimeLineUI")) {
							ShareUtils.shareWebpageToWeixin(context, "我要当学霸", "推荐应用「我要当学霸」。最虐心的学习神器，最有爱的学生社区，被誉为改变一生的手机应用！", "http://studyapp.example/public/download", 
									ShareUtils.getShareThumbnail(context, null), false);
						}
					} else if (target.packageName.startsWith("com.sina")) {
						//新浪微博
						sendIntent.setType("image/*");
						sendIntent.putExtra(Intent.EXTRA_SUBJECT, "我要当学霸");
						sendIntent.putExtra(Intent.EXTRA_TITLE, "我要当学霸");
						sendIntent.putExtra(Intent.EXTRA_TEXT, "推荐应用「我要当学霸」。最虐心的学习神器，最有爱的学生社区，被誉为改变一生的手机应用！http://studyapp.example/public/download");
						// The banner copied above is attached as a file URI, matching the image
						// type set just before.
						sendIntent.putExtra(Intent.EXTRA_STREAM, Uri.fromFile(thumbnail));
						context.startActivity(sendIntent);
					} else {
						//其他应用
						sendIntent.setType("image/*");
						sendIntent.putExtra(Intent.EXTRA_SUBJECT, "我要当学霸");
						sendIntent.putExtra(Intent.EXTRA_TITLE, "我要当学霸");
						sendIntent.putExtra(Intent.EXTRA_TEXT, "推荐应用「我要当学霸」。最虐心的学习神器，最有爱的学生社区，被誉为改变一生的手机应用！http://studyapp.example/public/download");
						sendIntent.putExtra(Intent.EXTRA_STREAM, Uri.fromFile(thumbnail));
						// All other targets get the same image, title, text and link as the
						// com.sina branch.
						context.startActivity(sendIntent);
					}
				}
			}
		} catch(Exception e) {
			Toast.makeText(context, "分享失败", Toast.LENGTH_SHORT).show();
		}
	}
	
	/**
	 * 分享目标
	 *
	 */
	public static class ShareTarget {
		/**
		 * packageName and activityName must be non-null. Otherwise shareApp's catch handles the
		 * exception and nothing is shared.
		 */
		public Drawable icon;
		/**
		 * shareApp never reads icon or label; it uses only the two name fields below.
		 */
		public String label;
		public String packageName;
		public String activityName;
	}
}
