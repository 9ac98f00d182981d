/*
 * Lets the user write a reply to the MessageCircle passed as "extra_message", with an emotion
 * picker and @-mentions of chosen friends. Typing "@" or tapping the aite button opens
 * SelectAiteFriendActivity. onActivityResult then rewrites the text so its "@nickname " tokens
 * match the returned users, which are kept in selectedUsers. sendReply checks the session and that
 * the text is not blank. It then builds a post or comment request from the message's type and
 * type2 and starts SendReplyTask or SubCommentTask with the matching callback. Leaving with
 * non-blank text asks for confirmation first.
 */
package com.valbelix.xueba.ui.circle;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.res.TypedArray;
import android.os.Bundle;
import android.text.Editable;
import android.text.SpannableStringBuilder;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.View;
import android.widget.ImageView;

import com.valbelix.lib.net.HttpResponse;
import com.valbelix.lib.net.NetworkUtils;
import com.valbelix.lib.util.ToastHelper;
import com.valbelix.xueba.R;
import com.valbelix.xueba.api.ForumApi;
import com.valbelix.xueba.config.AccountManager;
import com.valbelix.xueba.config.ThemeManager;
import com.valbelix.xueba.entity.User;
import com.valbelix.xueba.entity.circle.MessageCircle;
import com.valbelix.xueba.task.ImageUploadTask;
import com.valbelix.xueba.request.loader.ApiResult;
import com.valbelix.xueba.request.loader.PostDraft;
import com.valbelix.xueba.request.loader.TextUpload;
import com.valbelix.xueba.request.task.SubCommentTask;
import com.valbelix.xueba.theme.ThemeManager.ThemeBuilder;
import com.valbelix.xueba.ui.BaseBrightnessActivity;
import com.valbelix.xueba.util.DialogUtils;
import com.valbelix.xueba.util.StringUtils;
import com.valbelix.xueba.util.TextInputHelper;
import com.valbelix.xueba.view.EmotionEditText;
import com.valbelix.xueba.view.EmotionPickerLayout;
import com.valbelix.xueba.view.EmotionView;
import com.valbelix.xueba.view.TitleView;
import com.valbelix.xueba.view.VerifyCodeDialog;

import java.util.ArrayList;

/**
 * 回复帖子或评论
 */
public class ReplyActivity extends BaseBrightnessActivity implements View.OnClickListener, TextWatcher, EmotionView.EmotionPanelListener {

    protected TitleView titleView;
    protected EmotionEditText editText;
    protected ImageView emotionButton;
    protected ImageView aiteButton;
    protected EmotionPickerLayout emotionPicker;

    /**
     * The message being replied to; its type, type2, ids and author decide which request sendReply
     * builds.
     */
    protected MessageCircle messageCircle;

    /**
     * Task for post replies; forumReplyTask below handles every other reply.
     */
    protected SendReplyTask sendPostTask;

    protected SubCommentTask forumReplyTask;
    protected ProgressDialog progressDialog;
    /**
     * Most recent requests built by sendComment and sendPost.
     */
    protected TextUpload commentRequest;
    protected PostDraft postRequest;

    /**
     * Users currently mentioned. It is null until the first selection returns, is pruned against
     * the text before each picker launch, and is then replaced by the returned list.
     */
    ArrayList<User> selectedUsers;
    /**
     * Working copy of the editor text that the mention code edits before writing it back with
     * setText.
     */
    private SpannableStringBuilder inputText;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        messageCircle = getIntent().getParcelableExtra("extra_message");
        // Without a message there is nothing to reply to. Returning before setContentView leaves
        // every view null, so the rest of onCreate must not run.
        if (messageCircle == null) {
            finish();
            return;
        }

        // The theme is set before inflating so the layout resolves its attributes from it.
        setTheme(ThemeManager.getInstance(this).getThemeResId());
        setContentView(R.layout.activity_reply);

        titleView = (TitleView) findViewById(R.id.title);
        editText = (EmotionEditText) findViewById(R.id.edittext);
        emotionButton = (ImageView) findViewById(R.id.item_comment_reply_emotion);
        aiteButton = (ImageView) findViewById(R.id.item_comment_quick_replay_aite);
        aiteButton.setOnClickListener(this);
        emotionButton.setOnClickListener(this);
        editText.addTextChangedListener(this);

        emotionPicker = (EmotionPickerLayout) findViewById(R.id.widget_emotion);
        emotionPicker.setOnEmotionClickListener(this);

        titleView.setOnRightClickListener(new ReplyClickListener(this));
        titleView.setOnLeftClickListener(new ReplySendClickListener(this));
        editText.setOnTouchListener(new ReplyTouchListener(this));
        editText.postDelayed(new ReplyFocusRunnable(this), 200);
        applyTheme();
    }

    @Override
    public void onBackPressed() {
        // A visible emotion picker is closed first; only a back press with the picker closed goes
        // through handleExit.
        if (emotionPicker.isShowing())
            emotionPicker.hide();
        else
            handleExit();
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.item_comment_reply_emotion:
                // GONE means the picker is closed: open it and hide the keyboard. Otherwise close
                // it and bring the keyboard back. Focus is requested first in both cases so the
                // picker and keyboard act on the editor.
                if (emotionPicker.getVisibility() == View.GONE) {
                    editText.requestFocus();
                    emotionPicker.show(editText);
                    TextInputHelper.hideKeyboard(this, editText);
                } else {
                    editText.requestFocus();
                    emotionPicker.hide();
                    TextInputHelper.showKeyboard(this, editText);
                }
                break;
            case R.id.item_comment_quick_replay_aite:
                showAiteFriends();
                break;
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Matches request code 1 from showAiteFriends and result code 20 from
        // SelectAiteFriendActivity's confirm button. Any other result, including a cancel, leaves
        // the text untouched.
        if (requestCode == 1 && resultCode == 20) {
            inputText = new SpannableStringBuilder(editText.getText());
            // 去掉手动插入的@标志
            if (inputText.length() > 0 && inputText.toString().substring(inputText.length() - 1).equals("@")) {
                inputText.replace(inputText.length() - 1, inputText.length(), "");
            }
            // Nicknames of users deselected in the picker, whose tokens must be taken out of the
            // text.
            ArrayList<String> selectedNicknames = new ArrayList<String>();
            if (selectedUsers == null) {
                selectedUsers = new ArrayList<User>();
            }

            // 返回的集合
            ArrayList<User> result = (ArrayList<User>) data.getSerializableExtra("selected");

            // 本地的集合和返回的集合比较，然后删除掉哪些去掉选择的好友
            for (User user : selectedUsers) {
                // Relies on User equality, so a returned user equal to a kept one counts as still
                // selected.
                if (!result.contains(user)) {
                    selectedNicknames.add(user.nickname);
                }
            }
            for (String str : selectedNicknames) {
                str = "@" + str + " ";
                // The token includes its trailing space and only its first occurrence is removed.
                // Example: selected [A, B] and returned [B] removes "@A ".
                int indexOfTarget = inputText.toString().indexOf(str);
                inputText.replace(indexOfTarget, indexOfTarget + str.length(), "");
            }

            // 对比两个集合，并在插入符位置插入新选择的用户
            for (User user : result) {
                // Only newly chosen users get a mention inserted at the cursor, so names already
                // in the text are not duplicated.
                if (!selectedUsers.contains(user)) {
                    TextInputHelper.insertMention(this, editText.getSelectionStart(), user.nickname, inputText);
                }
            }

            // The returned list becomes the baseline for the next selection and for the link built
            // when sending.
            selectedUsers = result;
            editText.setText(inputText);
            editText.setSelection(inputText.length());

            // 延迟重新显示键盘
            editText.postDelayed(new ReplyShowKeyboardRunnable(this), 200);
        }
    }

    /**
     * Opens the friend picker preselected with the users still mentioned in the text.
     */
    private void showAiteFriends() {
        inputText = new SpannableStringBuilder(editText.getText());
        if (selectedUsers != null) {
            // 去掉输入框中已不存在的@用户
            for (int i = selectedUsers.size() - 1 ; i >= 0 ; i --) {
                if (!inputText.toString().contains("@" + selectedUsers.get(i).nickname + " ")) {
                    selectedUsers.remove(i);
                }
            }
        }

        Intent intent = new Intent(this, SelectAiteFriendActivity.class);
        intent.putParcelableArrayListExtra("selected", selectedUsers);
        // Request code 1 is what onActivityResult checks for.
        startActivityForResult(intent, 1);
    }

    private void applyTheme() {
        themeApplier = new ThemeBuilder(this)
                .backgroundColor(R.id.title, R.attr.title_background_color)
                        .backgroundColor(R.id.root, R.attr.page_background_color)
                        .backgroundColor(R.id.edittext, R.attr.item_background_drawable)
                        .textColor(R.id.edittext, R.attr.item_text_color)
                        .backgroundColor(R.id.widget_emotion, R.attr.item_background_drawable)
                        .backgroundDrawable(R.id.ll_reply_menu, R.attr.tools_view_bg_drawable)
                        .backgroundDrawable(R.id.item_comment_reply_emotion, R.attr.input_tools_emotion)
                        .backgroundDrawable(R.id.item_comment_quick_replay_aite, R.attr.input_tools_aite)
                        .build();
    }

    @Override
    public void onShow() {
        // When the emotion picker opens, the button shows the theme's keyboard icon; the
        // TypedArray is recycled after reading its one resource id.
        TypedArray imageBackground = getTheme().obtainStyledAttributes(new int[]{R.attr.input_tools_keyboard});
        emotionButton.setBackgroundResource(imageBackground.getResourceId(0, 0));
        imageBackground.recycle();
    }

    @Override
    public void onHide() {
        // When the picker closes, the button shows the theme's emotion icon again.
        TypedArray imageBackground = getTheme().obtainStyledAttributes(new int[]{R.attr.input_tools_emotion});
        emotionButton.setBackgroundResource(imageBackground.getResourceId(0, 0));
        imageBackground.recycle();
    }

    /**
     * Entry point for sending. A missing session shows a login hint and blank or whitespace-only
     * text shows a toast; neither sends anything.
     */
    public void sendReply() {
        if (!AccountManager.getInstance(this).isSessionValid()) {
            DialogUtils.showLoginHint(this);
            return;
        }

        String content = editText.getEditableText().toString();
        if (TextUtils.isEmpty(content.trim())) {
            ToastHelper.show(this, R.string.circle_comment_empty);
            return;
        }

        // Only type 7 with type2 "post" goes out as a post reply; every other message is sent as a
        // comment.
        if (messageCircle.type == 7
                && "post".equals(messageCircle.type2)) {
            sendPost(content);
        } else {
            sendComment(content);
        }
    }

    private void sendPost(String content) {
        // The draft carries the message's post id and the raw text; the other three arguments are
        // null.
        postRequest = new PostDraft(String.valueOf(messageCircle.postId), content, null, null, null);
        if (selectedUsers != null) {
            // When mentions exist, link is derived from the selected users and the text.
            postRequest.link = StringUtils.joinMentionedNames(selectedUsers, content);
        }
        startPostTask(postRequest);
    }

    private void sendComment(String content) {
        // Type 7 with type2 "sub_comment", and types 2 and 3, get "回复 " plus the author's nickname
        // and a full-width colon in front. Other types send the text as typed.
        String commentReplyAt = content;
        if (messageCircle.author != null
                && ((messageCircle.type == 7
                && "sub_comment".equals(messageCircle.type2))
                    || messageCircle.type == 2
                    || messageCircle.type == 3)) {
            commentReplyAt = "回复 " + messageCircle.author.nickname + "：" + content;
        }
        // The 200-character limit is checked after prefixing, so the prefix counts. With a
        // 6-character nickname it takes 10 characters, leaving 190 for the content.
        if (commentReplyAt.length() > 200) {
            ToastHelper.show(this, R.string.circle_sub_comment_content_exceed);
            return;
        }

        // 根据消息类型构造请求参数
        if (messageCircle.type == 1
                || (messageCircle.type == 7
                    && "comment".equals(messageCircle.type2))) {
            // Type 1, or type 7 with "comment", puts contentId in the second slot and null in the
            // third. The else branch sends commentId and then contentId.
            commentRequest = new TextUpload(
                    String.valueOf(messageCircle.postId),
                    String.valueOf(messageCircle.contentId),
                    null, commentReplyAt, null);
        } else {
            commentRequest = new TextUpload(
                    String.valueOf(messageCircle.postId),
                    String.valueOf(messageCircle.commentId),
                    String.valueOf(messageCircle.contentId),
                    commentReplyAt, null);
        }
        if (selectedUsers != null) {
            // Built from the prefixed text, not the raw content.
            commentRequest.link = StringUtils.joinMentionedNames(selectedUsers, commentReplyAt);
        }

        startCommentTask(commentRequest);
    }

    void startPostTask(PostDraft request) {
        // Each send creates a fresh task; the field keeps only the latest.
        sendPostTask = new SendReplyTask(this, request);
        sendPostTask.setCallback(new ReplySubmitCallback(this));
        sendPostTask.start();
    }

    void startCommentTask(TextUpload request) {
        forumReplyTask = new SubCommentTask(this, request);
        forumReplyTask.setCallback(new ReplySubmitFallbackCallback(this));
        forumReplyTask.start();
    }

    /**
     * Both dialog methods open a VerifyCodeDialog showing the given text; they differ only in the
     * listener that receives the input.
     */
    public void showTipDialog(String msg) {
        new VerifyCodeDialog(this, new ReplyInputListener(this)).showCode(msg);
    }

    public void showConfirmDialog(String content) {
        new VerifyCodeDialog(this, new ReplySecondInputListener(this)).showCode(content);
    }

    public void handleExit() {
        // Blank or whitespace-only text exits at once; anything else goes through confirmDiscard
        // first.
        if (!TextUtils.isEmpty(editText.getEditableText().toString().trim())) {
            confirmDiscard();
        } else {
            finish();
        }
    }

    public void confirmDiscard() {
        DialogUtils.showTwoButtonHint(this, "放弃", "否", getString(R.string.app_name), "是否放弃回复？", new ReplyFinishCallback(this));
    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {
    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {
        // Fires when the new text ends with "@", wherever the edit happened. For an empty editor
        // start <= length - 1 is false, which also keeps substring from running on an empty
        // string.
        if (start <= editText.getText().length() - 1
                && "@".equals(s.toString().substring(s.length() - 1))) {
            showAiteFriends();
        }
    }

    @Override
    public void afterTextChanged(Editable s) {
    }

    /**
     * Upload task that sends a PostDraft through ForumApi.addPost, with category "forum" and
     * setShowMessage and setCaptchaEnabled turned on.
     */
    class SendReplyTask extends ImageUploadTask {

        private PostDraft draft;

        public SendReplyTask(Context context, PostDraft request) {
            super(context);
            draft = request;
            category = "forum";

            setShowMessage(true);
            setCaptchaEnabled(true);
        }

        @Override
        protected ApiResult request() {
            // Result types returned here: 2 when the network is unavailable, 6 for a null response
            // and 1 for any exception. Otherwise it returns parseResponse's result, or type 0 when
            // that is null.
            if (!NetworkUtils.isAvailable(context))
                return ApiResult.of(2);

            try {
                HttpResponse response = new ForumApi(context).addPost(draft);
                if (response == null)
                    return ApiResult.of(6);

                ApiResult result = parseResponse(response.asJson());
                return result != null ? result : ApiResult.of(0);
            }catch (Exception e) {
                return ApiResult.of(1);
            }
        }

    }
}
