/*
 * Opens a one-to-one chat screen built on the Easemob chat SDK. Callers go through start, which
 * checks the login and blocks chatting with yourself. onCreate reads the partner's Easemob id
 * and/or uid, finds the stored Session for them and reuses or updates its cached User, then logs
 * in to Easemob. The login broadcast reaches MessageReceiver, which binds the EMConversation and
 * refreshes the adapter. Typed text and picked images become EMMessages that are added to that
 * conversation and appended to the list. Unsent input is saved as the session's draft, and
 * scrolling to the top pages in older messages from the local database 20 at a time.
 */
package com.valbelix.xueba.ui.chat;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.TypedArray;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.text.TextUtils;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.AbsListView;
import android.widget.AbsListView.OnScrollListener;
import android.widget.ImageView;
import android.widget.ListView;

import com.easemob.chat.EMChatManager;
import com.easemob.chat.EMConversation;
import com.easemob.chat.EMMessage;
import com.easemob.chat.TextMessageBody;
import com.valbelix.lib.util.Analytics;
import com.valbelix.lib.util.ToastHelper;
import com.valbelix.xueba.R;
import com.valbelix.xueba.api.UserApi;
import com.valbelix.xueba.config.AccountManager;
import com.valbelix.xueba.config.PickImageManager;
import com.valbelix.xueba.config.ThemeManager;
import com.valbelix.xueba.db.SessionDao;
import com.valbelix.xueba.entity.PushConfig;
import com.valbelix.xueba.entity.Session;
import com.valbelix.xueba.entity.User;
import com.valbelix.xueba.task.UserListTask;
import com.valbelix.xueba.request.loader.ApiResult;
import com.valbelix.xueba.request.loader.BaseApiTask;
import com.valbelix.xueba.theme.ThemeManager.ThemeBuilder;
import com.valbelix.xueba.ui.BasePickImageActivity;
import com.valbelix.xueba.ui.user.UserDetailActivity;
import com.valbelix.xueba.util.DialogUtils;
import com.valbelix.xueba.util.NotificationHelper;
import com.valbelix.xueba.util.PicUtils;
import com.valbelix.xueba.util.ReflectUtils;
import com.valbelix.xueba.util.TextInputHelper;
import com.valbelix.xueba.view.EmotionEditText;
import com.valbelix.xueba.view.EmotionPickerLayout;
import com.valbelix.xueba.view.EmotionView;
import com.valbelix.xueba.view.EmptyView;
import com.valbelix.xueba.view.TitleView;
import com.valbelix.xueba.view.imageview.CircleImageView;

import java.util.HashMap;
import java.util.List;

import org.json.JSONObject;

public class ChatActivity extends BasePickImageActivity implements OnClickListener, EmotionView.EmotionPanelListener {
    /**
     * Set to the activity in initViews and reset to null in onDestroy. It points at whichever
     * instance last ran initViews.
     */
    public static ChatActivity instance = null;
    /**
     * Launches nothing when the session is invalid, and shows a login hint instead. It also
     * launches nothing when any given id belongs to the current user. For example, if the current
     * uid is "42", start(ctx, null, "42", null) only shows a toast. At least one of easemobId, uid
     * or user should be set, because onCreate finishes when both ids end up empty.
     */
    public static void start(Context context, String easemobId, String uid, User user) {
        if (!AccountManager.getInstance(context).isSessionValid()) {
            DialogUtils.showLoginHint(context);
            return;
        }
        User currentUser = AccountManager.getInstance(context).getUser();
        // The hxId check only applies when the current user has one. A null uid never matches,
        // because equals(null) is false.
        if ((currentUser.hxId != null && currentUser.hxId.equals(easemobId)) || currentUser.uid.equals(uid)
                || (user != null && currentUser.uid.equals(user.uid))) {
            ToastHelper.show(context, "不能和自己聊天");
            return;
        }
        Intent intent = new Intent(context, ChatActivity.class);
        intent.putExtra("extra_easemob_id", easemobId);
        intent.putExtra("extra_uid", uid);
        intent.putExtra("extra_user", user);
        context.startActivity(intent);
    }

    private MessageReceiver messageReceiver;
    User user;
    String easemobId;
    private String uid;
    // 对话实体
    EMConversation conversation;
    Session session;
    // ui
    TitleView titleView;
    private EmptyView emptyView;
    View rootView;
    ListView listView;
    ChatAdapter adapter;
    private View linearLayout;
    private CircleImageView avatarView;
    private View sendButton;
    EmotionEditText inputEdit;
    private ImageView emotionButton;
    // 自定义表情
    EmotionPickerLayout emotionPicker;
    // 提示
    View hintView;
    // task
    private UserLoadTask loadTask = null;
    // 记录图片路径，以便onRestoreInstanceState时回复文件
    private String imagePath;
    /**
     * Cleared once a database page returns fewer than 20 messages, which stops further top-of-list
     * loading.
     */
    private boolean hasMoreMessages = true;
    int initialBottom = Integer.MIN_VALUE;
    private UserListTask userListTask = null;
    // 标记加载历史会话用户是否失败，需要重新获取用户信息
    private boolean loadFailed = false;
    /**
     * onCreate can return before initViews; saveDraft and onDestroy must cope with views that were
     * never created.
     */
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (!AccountManager.getInstance(this).isSessionValid()) {
            ToastHelper.show(this, "没有登录");
            finish();
            return;
        }
        EaseMobHelper.loginEaseMob(this, null);
        EaseMobHelper.loginAndSync(this);
        parseIntent();
        // Without either id there is no way to find or create a session.
        if (TextUtils.isEmpty(easemobId) && TextUtils.isEmpty(uid)) {
            finish();
            return;
        }

        // 取消通知
        NotificationHelper.cancelNotification(this, 104);
        // 应用主题
        setTheme(ThemeManager.getInstance(this).getThemeResId());
        initViews();

        User currentUser = AccountManager.getInstance(this).getUser();
        // 得到会话
        if (TextUtils.isEmpty(easemobId)) {
            // 获取当前的会话
            session = SessionDao.getInstance(this).findByToUid(currentUser.uid, uid);
            // With no session for this uid, the Easemob id is still unknown, so UserLoadTask
            // resolves it and then logs in. This return also skips fetchUsers and applyThemeAttrs.
            if (session == null) {
                if (user != null) {
                    titleView.setTitle(user.nickname);
                }
                // 该历史会话不存在
                loadUser();
                return;
            } else {
                // The session's Easemob id is adopted so the later login, fetchUsers and the
                // receiver all work with a known id.
                easemobId = session.easemobId;
                // 用户信息为空时，使用保存在session里面的用户信息
                if (user == null) {
                    user = session.user;
                } else {
                    session.user = user;
                    SessionDao.getInstance(this).upsert(session);
                }
            }
            // 登录环信并同步数据
            loginAndSync();
        } else {
            // 获取当前的会话
            session = SessionDao.getInstance(this).findByEasemobId(currentUser.uid, easemobId);
            // The session exists, but with no user anywhere the profile has to be fetched by
            // Easemob id.
            if (session != null) {
                if (session.user == null) {
                    if (user == null) {
                        // 请求用户信息
                        fetchUsers();
                    } else {
                        session.user = user;
                        SessionDao.getInstance(this).upsert(session);
                    }
                } else {
                    if (user == null) {
                        // 用户信息为空时，使用保存在session里面的用户信息
                        user = session.user;
                    } else {
                        session.user = user;
                        SessionDao.getInstance(this).upsert(session);
                    }
                }

                // 登录环信并同步数据
                loginAndSync();
            } else {
                // 录入当前的会话
                SessionDao.getInstance(this).upsertUser(currentUser.uid, easemobId, null);
                // 登录环信并同步数据
                loginAndSync();

                fetchUsers();
            }
        }
        // 请求用户详细信息
        fetchUsers();
        // 应用当前主题属性
        applyThemeAttrs();
    }

    /**
     * Reads the ids the same way parseIntent does, but into locals. If either the uid or the
     * Easemob id names the current partner, this screen is kept. Otherwise it finishes and
     * relaunches with the new intent, so a fresh instance runs onCreate. For example, with uid "7"
     * open, an intent for uid "9" restarts the screen.
     */
    protected void onNewIntent(Intent intent) {
        String easemobId = null;
        String uid = null;
        if ("valbelix".equals(intent.getScheme())) {
            Uri uri = intent.getData();
            if (uri != null) {
                uid = uri.getQueryParameter("uid");
                easemobId = uri.getQueryParameter("hx_username");
            }
        } else {
            // 获取环信Id
            easemobId = intent.getStringExtra("extra_easemob_id");
            uid = intent.getStringExtra("extra_uid");
            User extraUser = intent.getParcelableExtra("extra_user");
            if (extraUser != null) {
                uid = extraUser.uid;
            }
        }
        if(uid != null && uid.equals(this.uid)){
            super.onNewIntent(intent);
        }else if(easemobId != null && easemobId.equals(this.easemobId)){
            super.onNewIntent(intent);
        }else{
            // 先关闭自己，然后重开一个新的Activity
            finish();
            startActivity(intent);
        }
    }

    /**
     * A "valbelix" scheme link carries uid and hx_username as query parameters. Otherwise the
     * values come from extras, and a passed User's uid overrides extra_uid.
     */
    protected void parseIntent() {
        Intent intent = getIntent();
        if ("valbelix".equals(intent.getScheme())) {
            Uri uri = intent.getData();
            if (uri != null) {
                uid = uri.getQueryParameter("uid");
                easemobId = uri.getQueryParameter("hx_username");
            }
        } else {
            // 获取环信Id
            easemobId = intent.getStringExtra("extra_easemob_id");
            uid = intent.getStringExtra("extra_uid");
            user = intent.getParcelableExtra("extra_user");
            if (user != null) {
                uid = user.uid;
            }
        }
    }

    /**
     * Called after each sent message. It stores the partner User on the session keyed by the
     * current uid and easemobId, and does nothing until the partner is known.
     */
    protected void saveSessionUser() {
        User currentUser = AccountManager.getInstance(this).getUser();
        if (user != null && currentUser != null) {
            // 录入当前的会话
            SessionDao.getInstance(this).upsertUser(currentUser.uid, easemobId, user);
        }
    }

    /**
     * Resolves uid into a User and an Easemob id, and starts a new task only when none is running.
     */
    public void loadUser() {
        if (loadTask == null || !loadTask.isRunning()) {
            loadTask = new UserLoadTask(this, uid);
            loadTask.execute(new Void[0]);
        }
    }

    /**
     * Looks up the single easemobId through UserListTask; the results go to UserLoadCallback.
     */
    public void fetchUsers() {
        if (userListTask == null || !userListTask.isRunning()) {
            userListTask = new UserListTask(this, new String[] {easemobId}, false);
            userListTask.setCallback(new UserLoadCallback(this));
            userListTask.execute(new Void[0]);
        }
    }

    protected void initViews() {
        // Views are created here, so the static instance is published at the same time.
        ChatActivity.instance = this;
        setContentView(R.layout.activity_chat);
        linearLayout = findViewById(R.id.linearlayout);
        emptyView = (EmptyView) findViewById(R.id.empty_view);
        rootView = findViewById(R.id.root);
        titleView = (TitleView) findViewById(R.id.title);
        titleView.setOnRightClickListener(this);
        titleView.setOnLeftClickListener(this);

        hintView = findViewById(R.id.item_chat_hint_hi);
        listView = (ListView) findViewById(R.id.listview);
        avatarView = (CircleImageView) findViewById(R.id.item_comment_reply_image);
        sendButton = findViewById(R.id.item_comment_reply_send);
        inputEdit = (EmotionEditText) findViewById(R.id.item_comment_reply_content);
        emotionButton = (ImageView) findViewById(R.id.item_comment_reply_emotion);
        // 初始化表情
        emotionPicker = (EmotionPickerLayout) findViewById(R.id.widget_emotion);
        emotionPicker.setOnEmotionClickListener(this);

        linearLayout.setOnClickListener(this);
        emptyView.setOnClickListener(this);
        avatarView.setOnClickListener(this);
        sendButton.setOnClickListener(this);
        emotionButton.setOnClickListener(this);

        // Keyboard and layout changes are handled by helper classes that get this activity.
        inputEdit.setOnTouchListener(new ChatTouchListener(this));
        listView.setOnScrollListener(new ScrollListener());

        rootView.getViewTreeObserver().addOnGlobalLayoutListener(new KeyboardLayoutListener(this));

        // 注册广播
        messageReceiver = new MessageReceiver();
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction(EMChatManager.getInstance().getNewMessageBroadcastAction());
        intentFilter.addAction(EMChatManager.getInstance().getOfflineMessageBroadcastAction());
        intentFilter.addAction("easemob.newmsg.valbelix.xueba");
        intentFilter.addAction("easemob.offlinemsg.valbelix.xueba");
        intentFilter.addAction("com.valbelix.xueba.action.br.EASEMOB_LOGIN");
        // For ordered broadcasts, this high priority runs the receiver before lower ones. That
        // lets MessageReceiver abort messages that belong to the open chat.
        intentFilter.setPriority(1000);
        registerReceiver(messageReceiver, intentFilter);
    }

    /**
     * At rest with the first row visible, it loads up to 20 messages older than the oldest one
     * shown. Any exception from loadMoreMsgFromDB or the oldest-message lookup ends the attempt
     * quietly, and a later idle state tries again.
     */
    private class ScrollListener implements OnScrollListener {

        public void onScrollStateChanged(AbsListView view, int scrollState) {
            switch (scrollState) {
                case OnScrollListener.SCROLL_STATE_FLING:
                    break;
                case OnScrollListener.SCROLL_STATE_IDLE:
                    int position = view.getFirstVisiblePosition();
                    if (position == 0 && hasMoreMessages) {
                        // 加载更多消息
                        List<EMMessage> messages = null;
                        try {
                            // 从db获取更多messages
                            messages = conversation.loadMoreMsgFromDB(adapter.getMessage(0).getMsgId(), 20);
                        } catch (Exception e1) {
                            break;
                        }
                        try {
                            Thread.sleep(300);
                        } catch (InterruptedException e) {
                        }
                        if (messages.size() != 0) {
                            // 刷新ui
                            adapter.prependMessages(messages);
                            // After prepending, this selects the last of the new messages, so the
                            // earlier oldest message sits just below it. Twenty loaded selects
                            // index 19; twelve loaded selects index 11 and also ends paging.
                            listView.setSelection(messages.size() - 1);
                            if (messages.size() != 20) {
                                hasMoreMessages = false;
                            }
                        } else {
                            hasMoreMessages = false;
                        }
                    }
                    break;
                case OnScrollListener.SCROLL_STATE_TOUCH_SCROLL:
                    // When the user starts dragging the list, the emotion panel and the keyboard
                    // close.
                    emotionPicker.hide();
                    TextInputHelper.hideKeyboard(ChatActivity.this, inputEdit);
                    break;
            }
        }

        public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {

        }
    }

    protected void loginAndSync() {
        // Unlike the bare loginEaseMob call in onCreate, this one passes a ChatHost callback for
        // this screen.
        EaseMobHelper.loginEaseMob(this, new ChatHost(this));
    }

    /**
     * Shown only when the partner is known and followMe is false. HideViewTask, posted 10 seconds
     * later, hides it again.
     */
    public void showHiHint() {
        if (user == null || user.followMe) {
            return;
        }
        hintView.setVisibility(View.VISIBLE);
        hintView.postDelayed(new HideViewTask(this), 10 * 1000); // 10秒后隐藏打招呼
    }

    public String getEasemobId() {
        return easemobId;
    }

    /**
     * The image path is kept across recreation and pushed back into PickImageManager when
     * restored.
     */
    @Override
    protected void onSaveInstanceState(Bundle outState) {
        // 记录路径
        outState.putString("extra_image_path", imagePath);
        logger.debug("onSaveInstanceState:" + imagePath);
        super.onSaveInstanceState(outState);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
        String path = savedInstanceState.getString("extra_image_path");
        logger.debug("onRestoreInstanceState:" + path);
        if (!TextUtils.isEmpty(path)) {
            imagePath = path;
            PickImageManager.getInstance().setPhotoPath(imagePath);
        }
    }

    @Override
    public void onHide() {
        // Swaps the emotion button icon between the emotion and keyboard drawables from the theme.
        // The TypedArray must be recycled after reading.
        TypedArray arr = getTheme().obtainStyledAttributes(new int[] {R.attr.input_tools_emotion});
        emotionButton.setBackgroundResource(arr.getResourceId(0, 0));
        arr.recycle();
    }

    @Override
    public void onShow() {
        TypedArray arr = getTheme().obtainStyledAttributes(new int[] {R.attr.input_tools_keyboard});
        emotionButton.setBackgroundResource(arr.getResourceId(0, 0));
        arr.recycle();
    }

    @Override
    protected void onImagePicked(Uri uri) {
        sendImage(uri);
    }

    @Override
    protected void onImageRemoved() {}

    /**
     * The title icon saves the draft before finishing. The image button needs a bound
     * conversation, and the profile button needs a known easemobId. A tap on the empty view only
     * retries after a failed load.
     */
    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.title_icon:
                saveDraft();
                finish();
                break;
            case R.id.item_comment_reply_image:
                if (conversation != null) {
                    showAddImageDialog();
                } else {
                    ToastHelper.show(this, "没有网络连接");
                }
                break;
            case R.id.title_right:
                if (!TextUtils.isEmpty(easemobId)) {
                    UserDetailActivity.start(this, uid, user);
                }
                break;
            case R.id.item_comment_reply_send:
                sendText(inputEdit.getText().toString());
                break;
            case R.id.empty_view:
                if (loadFailed) {
                    loadUser();
                }
                break;
            case R.id.item_comment_reply_emotion:
                // Opening the panel hides the keyboard, and closing it shows the keyboard. Either
                // way the list then jumps to the last row.
                if (emotionPicker.getVisibility() == View.GONE) {
                    inputEdit.requestFocus();
                    emotionPicker.show(inputEdit);
                    TextInputHelper.hideKeyboard(this, inputEdit);
                } else {
                    inputEdit.requestFocus();
                    emotionPicker.hide();
                    TextInputHelper.showKeyboard(this, inputEdit);
                }
                listView.setSelection(listView.getCount() - 1);
                break;
        }
    }

    /**
     * 发送文本消息
     *
     * @param content
     */
    private void sendText(String content) {
        if (conversation == null) {
            ToastHelper.show(this, "没有网络连接");
            return;
        }
        if (content == null || content.trim().length() == 0) {
            return;
        }
        if (content.length() > 65536) {
            ToastHelper.show(this, "字数太长");
            return;
        }
        EMMessage textMessage = EMMessage.createSendMessage(EMMessage.Type.TXT);
        // 设置消息body
        TextMessageBody txtBody = new TextMessageBody(content);
        textMessage.addBody(txtBody);
        // 设置接收人
        textMessage.setReceipt(easemobId);
        // The text message gets its attributes field set to null by reflection. The image messages
        // built in sendImage carry attributes instead.
        ReflectUtils.setField(textMessage, "attributes", null);
        conversation.addMessage(textMessage);
        adapter.appendMessage(textMessage);
        listView.setSelection(listView.getCount() - 1);
        inputEdit.setText("");
        saveSessionUser();
        HashMap<String, String> map = new HashMap<String, String>(1);
        map.put("type", "文本");
        Analytics.onEvent(this, "msg_send", map);
    }

    /**
     * Takes a picked image that must decode. It sends it as a TXT message with an empty body plus
     * the attributes type=1 and local_uri. Width and height are added only when PicUtils can read
     * the size.
     */
    private void sendImage(Uri image) {
        if (conversation == null) {
            ToastHelper.show(this, "没有网络连接");
            return;
        }
        if (!PicUtils.canDecodeImage(this, image)) {
            ToastHelper.show(this, "获取图片失败");
            return;
        }
        EMMessage message = EMMessage.createSendMessage(EMMessage.Type.TXT);
        // 设置接收人
        message.setReceipt(easemobId);
        // 设置消息body
        TextMessageBody textMessageBody = new TextMessageBody("");
        message.addBody(textMessageBody);
        // 消息类型及图片本地uri
        message.setAttribute("type", 1);
        message.setAttribute("local_uri", image.toString());
        // 传入图片长、宽属性
        PicUtils.ImageSize imageSize = PicUtils.getImageSize(this, image);
        if (imageSize != null) {
            message.setAttribute("width", imageSize.width);
            message.setAttribute("height", imageSize.height);
        }
        conversation.addMessage(message);
        adapter.appendMessage(message);
        listView.setSelection(listView.getCount() - 1);
        saveSessionUser();
        HashMap<String, String> map = new HashMap<String, String>(1);
        map.put("type", "图片");
        Analytics.onEvent(this, "msg_send", map);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // saveDraft also runs here, so leaving by the system back button still keeps the typed
        // text.
        saveDraft();
        ChatActivity.instance = null;
        try {
            unregisterReceiver(messageReceiver);
        } catch (Exception e) {
        }
    }

    /**
     * Blank or whitespace-only input is stored as an empty draft. The session is found by
     * easemobId, or else by uid; with no session, nothing is saved. Each save sends a local
     * REFRESH_CHAT broadcast.
     */
    private void saveDraft() {
        // 界面未初始化（onCreate中提前结束）时没有草稿
        if (inputEdit == null) {
            return;
        }
        // 保存草稿
        String draft = inputEdit.getEditableText().toString();
        if (TextUtils.isEmpty(draft.trim())) {
            draft = "";
        }
        Session tmpSession = null;
        User currentUser = AccountManager.getInstance(this).getUser();
        if (currentUser != null) {
            // 获取当前的会话
            if (!TextUtils.isEmpty(easemobId)) {
                tmpSession = SessionDao.getInstance(this).findByEasemobId(currentUser.uid, easemobId);
            } else if (!TextUtils.isEmpty(uid)) {
                tmpSession = SessionDao.getInstance(this).findByToUid(currentUser.uid, uid);
            }
            if (tmpSession != null) {
                tmpSession.draftText = draft;
                // 更新草稿
                SessionDao.getInstance(this).upsert(tmpSession);
                // 刷新会话列表
                LocalBroadcastManager.getInstance(this)
                        .sendBroadcast(new Intent("com.valbelix.xueba.action.br.REFRESH_CHAT"));
            }
        }
    }

    /**
     * Resolves a uid into a User through getEasemobInfo. Any exception becomes ApiResult.of(1),
     * which onResult treats as a failure.
     */
    public class UserLoadTask extends BaseApiTask {
        private String userId;

        public UserLoadTask(ChatActivity activity, String userId) {
            super(activity);
            this.userId = userId;
            setShowMessage(true);
        }

        @Override
        protected Object doInBackground() {
            return fetchUser();
        }

        protected ApiResult fetchUser() {
            UserApi userApi = new UserApi(context);
            ApiResult result;
            try {
                JSONObject json = userApi.getEasemobInfo(userId).getJson();
                // A non-null result from parseResponse is passed on as it is. Null means success,
                // and the user is read from data.user with type 0.
                result = parseResponse(json);
                if (result == null) {
                    User user = new User(json.getJSONObject("data").getJSONObject("user"));
                    result = ApiResult.of(0, null, user);
                }
            } catch (Exception e) {
                e.printStackTrace();
                result = ApiResult.of(1);
            }
            return result;
        };

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            linearLayout.setVisibility(View.VISIBLE);
            emptyView.setText("连接中...");
            // Clearing the flag makes taps on the empty view do nothing while this load runs.
            loadFailed = false;
        }

        @Override
        protected void onResult(ApiResult resultType) {
            super.onResult(resultType);
            if (resultType.type == 0) {
                linearLayout.setVisibility(View.GONE);
                user = (User) resultType.data;
                // The Easemob id has to be set before loginAndSync so the login broadcast can bind
                // the conversation.
                easemobId = user.hxId;
                // 登录环信并同步数据
                loginAndSync();
                showHiHint();
            } else {
                // The overlay stays visible and becomes tappable, and the tap runs loadUser again.
                loadFailed = true;
                emptyView.setText("连接失败，点击重试");
            }
        }
    }

    /**
     * 新消息广播接收者
     */
    private class MessageReceiver extends BroadcastReceiver {
        /**
         * On the login action it binds the partner's conversation, resets its unread count and
         * reloads the list. Otherwise it handles a new message, but only from the current partner
         * and only when the stored EMMessage's sender matches. That message is acked as read
         * (errors are ignored), may vibrate per PushConfig, is appended, and the broadcast is
         * aborted. Messages from other users pass through untouched.
         */
        @Override
        public void onReceive(Context context, Intent intent) {
            if ("com.valbelix.xueba.action.br.EASEMOB_LOGIN".equals(intent.getAction())) {
                // 环信已登录
                if (TextUtils.isEmpty(easemobId) || adapter == null || listView == null) {
                    return;
                }
                // 刷新当前对话内容
                conversation = EMChatManager.getInstance().getConversation(easemobId);
                conversation.resetUnsetMsgCount();
                adapter.refresh(conversation);
                listView.setSelection(listView.getCount() - 1);
                return;
            }
            // 新消息
            String username = intent.getStringExtra("from");
            String msgid = intent.getStringExtra("msgid");
            logger.debug("username=" + username + ",mEaseModId=" + easemobId + ",msgid=" + msgid);
            // 当前会话的消息
            if (username != null && username.equals(easemobId)) {
                // 消息对象
                EMMessage message = msgid == null ? null : EMChatManager.getInstance().getMessage(msgid);
                // A missing msgid or an unknown message returns before abortBroadcast, so later
                // receivers still get the broadcast.
                if (message == null || !easemobId.equals(message.getFrom())) {
                    return;
                }
                // 消息id
                try {
                    EMChatManager.getInstance().ackMessageRead(username, msgid);
                } catch (Exception e) {
                }
                if (PushConfig.getInstance(context).type6Enabled) {
                    EaseMobHelper.vibrate(context);
                }
                // 当前正在聊天页面
                if (adapter != null && listView != null) {
                    // 添加一条消息
                    adapter.appendMessage(message);
                    listView.setSelection(listView.getCount() - 1);
                }
                // 终止传播
                abortBroadcast();
            }
        }
    }

    /**
     * A first back press only closes an open emotion panel. A second press leaves the screen.
     */
    @Override
    public void onBackPressed() {
        // 有表情面板时先隐藏
        if (emotionPicker.isShowing()) {
            emotionPicker.hide();
        } else {
            super.onBackPressed();
        }
    }

    /**
     * Maps view ids to theme attributes and keeps the result in themeApplier. It is skipped when
     * onCreate returned early for an unknown uid.
     */
    private void applyThemeAttrs() {
        themeApplier = new ThemeBuilder(this).backgroundColor(R.id.title, R.attr.title_background_color)
                .backgroundColor(R.id.ll_root, R.attr.page_background_color)
                .backgroundDrawable(R.id.item_comment_reply, R.attr.tools_view_bg_drawable)
                .backgroundDrawable(R.id.item_comment_reply_emotion, R.attr.input_tools_emotion)
                .backgroundDrawable(R.id.item_comment_reply_image, R.attr.input_tools_camera)
                .backgroundDrawable(R.id.item_comment_reply_send, R.attr.item_comment_reply_send)
                .textColor(R.id.item_comment_reply_send, R.attr.item_text_color)
                .backgroundDrawable(R.id.item_comment_reply_content, R.attr.item_comment_reply_input)
                .textColor(R.id.item_comment_reply_content, R.attr.item_text_color)
                .backgroundColor(R.id.widget_emotion, R.attr.item_background_drawable).build();
    }
}
