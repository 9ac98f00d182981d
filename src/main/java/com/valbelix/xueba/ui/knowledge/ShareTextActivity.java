/*
 * Lets the user edit a share text, then posts it through ShareSDK to the platform set in the
 * ShareAction intent extra, and closes at once if none was passed. ShareSDK reports the outcome
 * through the listener methods, which only post message codes to a Handler. handleMessage then
 * shows the matching toast, and on success it records the share and closes the screen.
 */
package com.valbelix.xueba.ui.knowledge;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.widget.EditText;
import android.widget.TextView;

import cn.sharesdk.framework.Platform;
import cn.sharesdk.framework.PlatformActionListener;
import cn.sharesdk.framework.ShareSDK;
import cn.sharesdk.renren.Renren;
import cn.sharesdk.sina.weibo.SinaWeibo;

import com.valbelix.lib.util.ToastHelper;
import com.valbelix.xueba.R;
import com.valbelix.xueba.database.DaoProvider;
import com.valbelix.xueba.task.ExpSyncTask;
import com.valbelix.xueba.entity.ShareAction;
import com.valbelix.xueba.entity.ShareRecord;
import com.valbelix.xueba.entity.User;
import com.valbelix.xueba.ui.BaseBrightnessActivity;
import com.valbelix.xueba.view.TitleView;

import java.util.HashMap;

public class ShareTextActivity extends BaseBrightnessActivity implements Handler.Callback, PlatformActionListener {
    protected ShareAction shareAction;
    protected Handler handler;
    protected TitleView titleView;
    protected EditText editText;
    protected TextView urlText;
    protected ExpSyncTask shareTask;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        shareAction = getIntent().getParcelableExtra("extra_share_action");
        if (shareAction == null) {
            finish();
            return;
        }
        handler = new Handler(this);
        setContentView(R.layout.activity_share_text);
        titleView = (TitleView) findViewById(R.id.title);
        urlText = (TextView) findViewById(R.id.share_text_url);
        // This address is the one share() appends to the SinaWeibo text and sends as the Renren
        // title link.
        urlText.setText(shareAction.imageUrl);
        editText = (EditText) findViewById(R.id.edittext);
        editText.setText(shareAction.title);
        
        ShareSDK.initSDK(this);
        titleView.setTitle("分享到" + shareAction.platformName());
        titleView.setOnRightClickListener(new ShareRightClickListener(this));
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }
    
    void share(ShareAction shareAction) {
        String text = editText.getEditableText().toString();
        // Only codes 3 (SinaWeibo) and 5 (Renren) send anything. Any other code still shows the
        // sharing toast.
        switch (shareAction.platform) {
            case 3: {
                Platform weibo = ShareSDK.getPlatform(this, SinaWeibo.NAME);
                weibo.setPlatformActionListener(this);
                SinaWeibo.ShareParams sp = new SinaWeibo.ShareParams();
                // The address follows the edited text with no separator. A non-empty link goes out
                // as the image URL.
                sp.text = text + shareAction.imageUrl;
                if (!TextUtils.isEmpty(shareAction.link)) {
                    sp.imageUrl = shareAction.link;
                }
                weibo.share(sp);
                break;
            }
            case 5: {
                Platform renren = ShareSDK.getPlatform(this, Renren.NAME);
                renren.setPlatformActionListener(this);
                Renren.ShareParams rp = new Renren.ShareParams();
                // Fields are cut before sending: comment to 30 characters, text to 200, title to
                // 20. A 45-character comment, for example, keeps its first 30. Text and title come
                // from the share action, not from the edit box.
                rp.comment = text.length() > 30 ? text.substring(0, 30) : text;
                rp.text = shareAction.text.length() > 200 ? shareAction.text.substring(0, 200) : shareAction.text;
                rp.title = shareAction.title.length() > 20 ? shareAction.title.substring(0, 20) : shareAction.title;
                rp.titleUrl = shareAction.imageUrl;
                rp.imageUrl = shareAction.link;
                renren.share(rp);
                break;
            }
        }
        ToastHelper.show(this, "正在分享...");
    }
    
    
    @Override
    public void onCancel(Platform platform, int action) {
        // Codes 1, 2 and 3 go through the handler, so the toasts and finish() run on the thread
        // that created it in onCreate.
        handler.sendEmptyMessage(1);
    }

    @Override
    public void onComplete(Platform platform, int action, HashMap<String, Object> arg2) {
        handler.sendEmptyMessage(2);
    }

    @Override
    public void onError(Platform platform, int action, Throwable t) {
        handler.sendEmptyMessage(3);
    }
    
    @Override
    public boolean handleMessage(Message msg) {
        switch (msg.what) {
        case 1:
            ToastHelper.show(this, getString(R.string.qq_share_cancel));
            break;
        case 2:
            recordShare();
            ToastHelper.show(this, getString(R.string.qq_share_ok));
            finish();
            break;
        case 3:
            ToastHelper.show(this, getString(R.string.qq_share_error));
            break;
        }
        // Returning false lets Handler also call its own handleMessage, which does nothing for a
        // plain Handler.
        return false;
    }
    
    public void recordShare() {
        User user = getCurrentUser();
        // Nothing is stored without a user that has a uid, or while an earlier sync task is still
        // running.
        if (!(user == null || TextUtils.isEmpty(user.uid))) {
            if (shareTask == null || !shareTask.isRunning()) {
                ShareRecord record = new ShareRecord();
                record.userId = user.uid;
                // The record is stored locally first, then ExpSyncTask is started.
                DaoProvider.getNoticeDao(this).insert(record);
                
                shareTask = new ExpSyncTask(this);
                shareTask.execute(new Void[0]);
            }
        }
    }
}
