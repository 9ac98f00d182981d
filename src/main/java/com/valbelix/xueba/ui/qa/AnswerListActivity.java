/*
 * Shows one question's answer thread between its asker and a single answerer, and lets either of
 * them reply or act on the answer. Launch data comes from a deep link or from intent extras. It
 * fills the question, the answer uid, the group and the ids, and onCreate goes on only when a
 * question id and answerer uid were found. Answers load in pages through LoadAnswersTask, and the
 * first page may replace the question and group. Replies go out through PublishAnswerTask and are
 * appended to the adapter, after which refreshViews recomputes the reply bar, footer hint and
 * title button. The load, publish, ask-adopt, thank and group tasks each guard against running
 * twice, and they share one lazily created progress dialog.
 */
package com.valbelix.xueba.ui.qa;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.text.Html;
import android.text.TextUtils;
import android.text.method.LinkMovementMethod;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.valbelix.lib.net.HttpResponse;
import com.valbelix.lib.net.NetworkUtils;
import com.valbelix.lib.util.Analytics;
import com.valbelix.lib.util.ToastHelper;
import com.valbelix.xueba.R;
import com.valbelix.xueba.adapter.BaseListAdapter;
import com.valbelix.xueba.api.QuestionApi;
import com.valbelix.xueba.config.AccountManager;
import com.valbelix.xueba.config.CircleIcons;
import com.valbelix.xueba.config.ThemeManager;
import com.valbelix.xueba.entity.circle.Answer;
import com.valbelix.xueba.entity.circle.Image;
import com.valbelix.xueba.entity.circle.QaGroup;
import com.valbelix.xueba.entity.circle.Question;
import com.valbelix.xueba.task.ImageUploadTask;
import com.valbelix.xueba.request.loader.ApiResult;
import com.valbelix.xueba.request.loader.BaseApiTask;
import com.valbelix.xueba.request.loader.PostPayload;
import com.valbelix.xueba.request.task.AnswerDetailTask;
import com.valbelix.xueba.request.task.AnswerLoadTask;
import com.valbelix.xueba.request.task.DiscussionLoadTask;
import com.valbelix.xueba.theme.ThemeManager.ThemeBuilder;
import com.valbelix.xueba.theme.ThemeAttrBinder;
import com.valbelix.xueba.ui.BasePickImageActivity;
import com.valbelix.xueba.ui.ImagePagerActivity;
import com.valbelix.xueba.ui.WebViewActivity;
import com.valbelix.xueba.util.ImageLoaderUtil;
import com.valbelix.xueba.util.DialogUtils;
import com.valbelix.xueba.util.PicUtils;
import com.valbelix.xueba.util.TextClickSpan;
import com.valbelix.xueba.util.TextInputHelper;
import com.valbelix.xueba.util.TimeUtil;
import com.valbelix.xueba.util.UiUtil;
import com.valbelix.xueba.view.EmotionPickerLayout;
import com.valbelix.xueba.view.EmotionView;
import com.valbelix.xueba.view.PatchedTextView;
import com.valbelix.xueba.view.QuestionHeadView;
import com.valbelix.xueba.view.TitleView;
import com.valbelix.xueba.view.VerifyCodeDialog;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Serves as the click listener for the reply bar, the title's right button and the list footer.
 * The emotion panel calls back onShow and onHide so the emotion button's icon can be swapped.
 */
public class AnswerListActivity extends BasePickImageActivity implements
        View.OnClickListener, EmotionView.EmotionPanelListener {

    private TitleView titleView;

    // 是否从消息进入
    protected boolean fromMessage = false;

    // 是否弹出键盘
    protected boolean openInputMethod;

    /**
     * Visible only to a logged-in asker or answerer. It is hidden (GONE) for anyone else, and
     * INVISIBLE while the question is still unknown.
     */
    protected View replyBar;
    EditText replyContent;
    /**
     * The image button's tag holds the picked image Uri, or null when none is attached. onClick
     * and sendAnswer read that tag to decide whether an image goes with the reply.
     */
    private ImageView emotionButton, imageButton;
    private TextView sendButton;
    EmotionPickerLayout emotionPicker;

    /**
     * Shows the adopt hint only to the asker of an unsolved question, and clicking it opens the
     * adopt dialog under the same conditions.
     */
    private TextView footerText;

    PullToRefreshListView pullRefreshList;
    ListView listView;
    AnswerAdapter adapter;

    /**
     * loadAnswers and loadMoreAnswers each check both tasks, so a refresh and a page load never
     * run at the same time.
     */
    private BaseApiTask loadTask, loadMoreTask;

    private PublishAnswerTask publishTask;
    // 待发送的答案
    protected PostPayload pendingAnswer;

    // 标识是否跳过求采纳
    protected boolean skipAskAdopt = false;

    private DiscussionLoadTask askAdoptTask;
    private AnswerLoadTask thankTask;

    // 加载条
    protected ProgressDialog progressDialog;

    // 问题
    Question question;

    // 问答组
    QaGroup qaGroup;

    // 回答者 uid
    private String answerUid;

    /**
     * -1 means none was found. onCreate needs a value above zero, so 0 from a deep link also
     * closes the screen.
     */
    private long questionId = -1;
    /**
     * Stays -1 until the intent or a first-page load provides a group. At -1, loadQaGroup and
     * thankAnswer do nothing.
     */
    private long qaGroupId = -1;

    private AnswerDetailTask qaGroupTask;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The theme is set after super.onCreate but before initViews calls setContentView, so the
        // layout inflates with the chosen theme. A launch without ids finishes before any content
        // view exists.
        super.onCreate(savedInstanceState);
        parseIntent();
        if (questionId > 0 && answerUid != null) {
            Intent intent = getIntent();
            fromMessage = intent.getBooleanExtra("extra_from_msg", false);
            openInputMethod = intent.getBooleanExtra("extra_input_method", false);

            setTheme(ThemeManager.getInstance(this).getThemeResId());

            initViews();
        } else {
            finish();
        }
    }

    /**
     * A "valbelix" scheme takes its ids from the URI query. It never sets question or qaGroup, so
     * that path always begins with a null question. Any other launch reads the extras, where a
     * parcelled question or group takes precedence over the bare id extras.
     */
    private void parseIntent() {
        Intent intent = getIntent();

        if ("valbelix".equals(intent.getScheme())) {
            Uri data = intent.getData();
            if (data != null) {
                String qid = data.getQueryParameter("question_id");
                String uid = data.getQueryParameter("uid");

                if (qid != null && uid != null) {
                    // Long.valueOf throws on a non-numeric id, and both values are reset. For
                    // example, question_id=abc&uid=7 leaves questionId -1 and answerUid null, so
                    // onCreate finishes.
                    try {
                        questionId = Long.valueOf(qid);
                        answerUid = uid;
                    } catch (Exception e) {
                        questionId = -1;
                        answerUid = null;
                    }
                }
            }
        } else {
            question = intent.getParcelableExtra("extra_question");
            // Without a parcelled question, the id extra defaults to -1, which onCreate rejects.
            if (question == null) {
                questionId = intent.getLongExtra("extra_question_id", -1);
            } else {
                questionId = question.questionId;
            }

            answerUid = intent.getStringExtra("extra_answer_uid");

            qaGroup = intent.getParcelableExtra("extra_qa_group");
            if (qaGroup == null) {
                qaGroupId = intent.getLongExtra("extra_qa_group_id", -1);
            } else {
                qaGroupId = qaGroup.groupId;
            }
        }
    }

    /**
     * The order matters. The footer must exist before refreshViews, because updateTitleButton
     * writes footerText. It is also added before setAdapter, which older ListView versions require
     * for footer views.
     */
    private void initViews() {
        setContentView(R.layout.activity_answer_list);

        titleView = (TitleView) findViewById(R.id.title);

        replyBar = findViewById(R.id.item_comment_reply);
        replyContent = (EditText) findViewById(R.id.item_comment_reply_content);
        emotionButton = (ImageView) findViewById(R.id.item_comment_reply_emotion);
        imageButton = (ImageView) findViewById(R.id.item_comment_reply_image);
        emotionButton.setOnClickListener(this);
        imageButton.setOnClickListener(this);
        sendButton = (TextView) findViewById(R.id.item_comment_reply_send);
        sendButton.setOnClickListener(this);

        titleView = (TitleView) findViewById(R.id.title);
        titleView.setTitle("回答");
        titleView.rightText.setOnClickListener(this);

        emotionPicker = (EmotionPickerLayout) findViewById(R.id.widget_emotion);
        emotionPicker.setOnEmotionClickListener(this);

        // The touch, refresh, scroll, focus and prompt listeners all receive this activity, and
        // act through its public methods and package fields.
        replyContent.setOnTouchListener(new AnswerListTouchListener(this));

        pullRefreshList = (PullToRefreshListView) findViewById(R.id.listview);
        pullRefreshList.setPullToRefreshOverScrollEnabled(false);
        pullRefreshList.setScrollingWhileRefreshingEnabled(true);
        pullRefreshList.setOnRefreshListener(new AnswerListRefreshListener(this));

        listView = pullRefreshList.getRefreshableView();
        listView.setOnScrollListener(new AnswerListScrollListener(this));
        addFooter();

        adapter = new AnswerAdapter(this);

        listView.setAdapter(adapter);

        refreshViews();

        UiUtil.refreshDelayed(pullRefreshList);

        // The keyboard opens only for a question passed in the intent, when requested, and for a
        // logged-in asker or answerer. The focus runnable is posted so it runs from the input's
        // message queue instead of during view setup.
        if (question != null && openInputMethod && AccountManager.getInstance(this).isSessionValid()
                && (answerUid.equals(AccountManager.getInstance(this).getUser().uid)
                        || question.user.uid.equals(AccountManager.getInstance(this).getUser().uid))) {
            replyContent.post(new AnswerListFocusRunnable(this));
        }

        applyTheme();
    }

    /**
     * Runs at setup and after each successful reply. A null question hides the title button and
     * reserves the reply bar's space. Otherwise updateTitleButton decides both.
     */
    final void refreshViews() {
        if (question == null) {
            titleView.rightText.setVisibility(View.GONE);
            replyBar.setVisibility(View.INVISIBLE);
        } else {
            updateTitleButton();
        }
    }

    /**
     * Only the asker or the answerer gets a visible reply bar. For the asker, the title button
     * reads adopted (dimmed) or thanked (dimmed) once the question is solved, thank while neither
     * applies, hidden when no group is known, and adopt while unsolved. For the answerer, the
     * button shows ask-adopt only on an unsolved question whose group is not yet asked.
     */
    private void updateTitleButton() {
        if (AccountManager.getInstance(this).isSessionValid()
                && (answerUid.equals(AccountManager.getInstance(this)
                        .getUser().uid) || question.user.uid
                .equals(AccountManager.getInstance(this)
                        .getUser().uid))) {
            // Only the asker sees the footer hint, and the hint is cleared once the question is
            // solved.
            if (AccountManager.getInstance(this).getUser().uid.equals(question.user.uid)) {
                if (question != null && !question.solved) {
                    footerText.setText(Html.fromHtml(getString(R.string.qa_hint_answer)));
                } else {
                    footerText.setText("");
                }
            }

            replyBar.setVisibility(View.VISIBLE);

            if (question.user.uid.equals(AccountManager.getInstance(this).getUser().uid)) {
                if (question.solved) {
                    if (qaGroup == null) {
                        titleView.rightText.setVisibility(View.GONE);
                    } else {
                        // Disabled states drop the click listener and background and use 128
                        // alpha, so a tap does nothing and the button looks inactive.
                        if (qaGroup.adopted) { // 已采纳
                            titleView.rightText.setVisibility(View.VISIBLE);
                            titleView.rightText.setText("已采纳");
                            titleView.rightText.setOnClickListener(null);
                            titleView.rightText.setTextColor(Color.argb(128, 255, 255, 255));
                            titleView.rightText.setBackgroundResource(0);
                        } else {
                            if (qaGroup.thanked) { // 已感谢
                                titleView.rightText.setVisibility(View.VISIBLE);
                                titleView.rightText.setText("已感谢");
                                titleView.rightText.setOnClickListener(null);
                                titleView.rightText.setTextColor(Color.argb(128, 255, 255, 255));
                                titleView.rightText.setBackgroundResource(0);
                            } else { // 感谢
                                titleView.rightText.setVisibility(View.VISIBLE);
                                titleView.rightText.setText("感谢");
                                titleView.rightText.setOnClickListener(this);
                                titleView.rightText.setTextColor(Color.argb(255, 255, 255, 255));
                                titleView.rightText.setBackgroundResource(R.color.title_icon_bg_color);
                            }
                        }
                    }
                } else { // 采纳
                    titleView.rightText.setVisibility(View.VISIBLE);
                    titleView.rightText.setText("采纳");
                    titleView.rightText.setOnClickListener(this);
                    titleView.rightText.setTextColor(Color.argb(255, 255, 255, 255));
                    titleView.rightText.setBackgroundResource(R.color.title_icon_bg_color);
                }
            } else {
                if (question.solved) { // 这个问题已经采纳过答案了
                    titleView.rightText.setVisibility(View.GONE);
                } else {
                    // With a known group, ask-adopt is offered only to the group's own answerer,
                    // and only until askedAdopt is set.
                    if (qaGroup != null) { // 对特定的问答组回顾的时候
                        if (qaGroup.askedAdopt) { // 已经求过采纳了
                            titleView.rightText.setVisibility(View.GONE);
                        } else {
                            if (answerUid.equals(AccountManager.getInstance(this).getUser().uid)) { // 当前用户的问答组
                                titleView.rightText.setVisibility(View.VISIBLE);
                                titleView.rightText.setText("求采纳");
                                titleView.rightText.setOnClickListener(this);
                                titleView.rightText.setTextColor(Color.argb(255, 255, 255, 255));
                                titleView.rightText.setBackgroundResource(R.color.title_icon_bg_color);
                            } else { // 其他人的问答组
                                titleView.rightText.setVisibility(View.GONE);
                            }
                        }
                    } else {
                        // The question is known here, so the count includes the header row. A
                        // header plus one answer gives 2 and shows the button, while a header
                        // alone gives 1 and hides it.
                        if (adapter.getCount() > 1 && !skipAskAdopt) {
                            titleView.rightText.setVisibility(View.VISIBLE);
                            titleView.rightText.setText("求采纳");
                            titleView.rightText.setOnClickListener(this);
                            titleView.rightText.setTextColor(Color.argb(255, 255, 255, 255));
                            titleView.rightText.setBackgroundResource(R.color.title_icon_bg_color);
                        } else {
                            titleView.rightText.setVisibility(View.GONE);
                        }
                    }
                }
            }
        } else {
            // A logged-out user, or one who is neither asker nor answerer, can only read.
            titleView.rightText.setVisibility(View.GONE);
            replyBar.setVisibility(View.GONE);
        }
    }

    /**
     * Inflated against listView with attachToRoot false, so the layout params come from the list
     * while addFooterView does the attaching.
     */
    private void addFooter() {
        View view = LayoutInflater.from(this).inflate(R.layout.item_question_foot, listView, false);

        footerText = (TextView) view.findViewById(R.id.item_post_content);
        footerText.setOnClickListener(this);

        listView.addFooterView(view);
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.item_comment_reply_emotion:
                // Opening the panel hides the keyboard and closing it shows the keyboard again.
                // Focus is requested first so either way the input field is the target.
                if (emotionPicker.getVisibility() == View.GONE) {
                    replyContent.requestFocus();
                    emotionPicker.show(replyContent);
                    TextInputHelper.hideKeyboard(this, replyContent);
                } else {
                    replyContent.requestFocus();
                    emotionPicker.hide();
                    TextInputHelper.showKeyboard(this, replyContent);
                }
                break;
            case R.id.item_comment_reply_image:
                // A tagged button means an image is attached, so the dialog edits it instead of
                // adding one.
                if (imageButton.getTag() != null) {
                    showEditImageDialog();
                } else {
                    showAddImageDialog();
                }
                break;
            case R.id.item_comment_reply_send:
                sendAnswer();
                break;

            // Re-checks the same conditions updateTitleButton used, so a stale tap after the state
            // changes does nothing. A solved question thanks only a group that is neither adopted
            // nor thanked.
            case R.id.title_txt_right:
                if (question.user.uid.equals(AccountManager.getInstance(this).getUser().uid)) {
                    if (question.solved) {
                        if (qaGroup != null && !qaGroup.adopted && !qaGroup.thanked) {
                            thankAnswer();
                        }
                    } else {
                        showAdoptDialog();
                    }
                } else {
                    if (!question.solved) {
                        askAdopt();
                    }
                }
                break;

            case R.id.item_post_content:
                // The footer stays clickable even when its text is empty, so the asker, session
                // and unsolved conditions are tested again here.
                if (question != null && !question.solved
                        && AccountManager.getInstance(this).isSessionValid()
                        && question.user.uid.equals(AccountManager.getInstance(this).getUser().uid)) {
                    showAdoptDialog();
                }
                break;

            default:
                break;
        }

    }

    @Override
    public void onBackPressed() {
        // The first back press closes an open emotion panel, and only the next one leaves the
        // screen.
        if (emotionPicker.isShowing()) {
            emotionPicker.hide();
        } else {
            super.onBackPressed();
        }
    }

    @Override
    protected void onImageRemoved() {
        imageButton.setImageResource(R.drawable.ic_add_post_pick);
        imageButton.setTag(null);
    }

    @Override
    protected void onImagePicked(Uri uri) {
        // The thumbnail is decoded at about 150x150, and the full Uri is kept in the tag for
        // upload.
        imageButton.setImageBitmap(PicUtils.decodeSampledBitmap(this, uri, 150, 150, false));
        imageButton.setTag(uri);
    }

    @Override
    public void onShow() {
        // Resolving the icon from a theme attribute makes it follow the active theme. The
        // TypedArray must be recycled after reading index 0.
        TypedArray a = getTheme().obtainStyledAttributes(new int[] {
            R.attr.input_tools_keyboard
        });

        emotionButton.setBackgroundResource(a.getResourceId(0, 0));
        a.recycle();
    }

    @Override
    public void onHide() {
        // While the panel is hidden, the button shows the emotion icon again.
        TypedArray a = getTheme().obtainStyledAttributes(new int[] {
            R.attr.input_tools_emotion
        });

        emotionButton.setBackgroundResource(a.getResourceId(0, 0));
        a.recycle();
    }

    public void showAdoptDialog() {
        // 采纳需要检测一下用户登录状态
        if (!AccountManager.getInstance(this).isSessionValid()) {
            DialogUtils.showLoginHint(this);
        } else {
            DialogUtils.showTwoButtonHint(this, "采纳", getString(R.string.btn_cancel), "采纳答案", "确定采纳该答案？",
                    new AnswerListPromptListener(this));
        }
    }

    /**
     * Cached in each answer row's tag so getView avoids repeated findViewById calls.
     */
    static class AnswerViewHolder {
        View divider;
        PatchedTextView contentView;
        ImageView imageView;

        TextView timeView;
    }

    /**
     * When the question is known, position 0 is a QuestionHeadView and answers shift down by one.
     * For example, with 3 answers, getCount is 4 and position 2 maps to items[1]. Without a
     * question, positions map directly to items. Span clicks and image taps in the rows are
     * handled here.
     */
    class AnswerAdapter extends BaseListAdapter implements android.view.View.OnClickListener,
            TextClickSpan.SpanClickListener {

        private ImageLoaderUtil.FadeInImageListener imageListener = new ImageLoaderUtil.FadeInImageListener();

        public AnswerAdapter(Context context) {
            super(context, new ArrayList());
        }

        @Override
        public void refresh(List list) {
            // Replaces all answers. addItems is the path for appending pages and new replies.
            items.clear();
            addItems(list);
        }

        @Override
        public int getCount() {
            return question == null ? items.size() : items.size() + 1;
        }

        @Override
        public Object getItem(int position) {
            return getAnswer(position);
        }

        public Answer getAnswer(int position) {
            // Returns null for the header row, so callers such as loadMoreAnswers must check for
            // null.
            return question == null ? (Answer) items.get(position) : position == 0 ? null
                    : (Answer) items.get(position - 1);
        }

        @Override
        public int getItemViewType(int position) {
            // Type 0 is the header and type 1 an answer. The list reuses a convertView only for
            // the same type, so the casts in getView rely on this split.
            return question == null ? 1 : position == 0 ? 0 : 1;
        }

        @Override
        public int getViewTypeCount() {
            return 2;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            View view;
            AnswerViewHolder holder;
            int type = getItemViewType(position);
            if (convertView != null) {
                view = convertView;
            } else {
                switch (type) {
                    case 0:
                        view = new QuestionHeadView(context);
                        break;
                    case 1:
                    default:
                        holder = new AnswerViewHolder();
                        view = inflater.inflate(R.layout.item_answer, parent, false);
                        holder.divider = view.findViewById(R.id.item_question_divide_up);
                        holder.contentView = (PatchedTextView) view
                                .findViewById(R.id.item_comment_content);
                        holder.imageView = (ImageView) view
                                .findViewById(R.id.item_comment_image_1);
                        holder.timeView = (TextView) view.findViewById(R.id.item_comment_add_time);

                        holder.contentView.setMovementMethod(LinkMovementMethod.getInstance());
                        view.setTag(holder);
                        break;
                }
            }

            // The header is rebound on every call so it reflects the latest question object.
            switch (type) {
                case 0:
                    QuestionHeadView head = (QuestionHeadView) view;
                    head.setQuestion(question);
                    head.commentCount.setVisibility(View.GONE);
                    head.reportButton.setVisibility(View.GONE);
                    head.divider.setVisibility(View.GONE);

                    if (fromMessage) {
                        head.postContainer.setVisibility(View.VISIBLE);
                    } else {
                        head.postContainer.setVisibility(View.GONE);
                    }
                    break;
                case 1:
                    Answer answer = this.getAnswer(position);
                    holder = (AnswerViewHolder) view.getTag();
                    // getText receives this adapter as the span listener, so links inside an
                    // answer reach onSpanClick.
                    holder.contentView.setText(answer.getText(this.context, this));
                    holder.contentView.setMovementMethod(LinkMovementMethod.getInstance());

                    // Position 1 is the first answer under the header, and it draws no top
                    // divider.
                    if (position == 1) {
                        holder.divider.setVisibility(View.GONE);
                    } else {
                        holder.divider.setVisibility(View.VISIBLE);
                    }

                    // Only the first picture is shown, and a missing or empty pics array hides the
                    // image view.
                    if ((answer.pics == null) || (answer.pics.length <= 0)
                            || (answer.pics[0] == null)) {
                        holder.imageView.setVisibility(View.GONE);
                    } else {
                        holder.imageView.setVisibility(View.VISIBLE);
                        // The untyped tag holds the Image for the click handler. The keyed tag
                        // remembers the last thumbnail URL, so the view's layout is recalculated
                        // only when the picture changes.
                        holder.imageView.setTag(answer.pics[0]);
                        String tag = (String) holder.imageView.getTag(R.id.image_url_tag);
                        if (!answer.pics[0].thumbUrl.equals(tag)) {
                            CircleIcons.applyImageLayout(context, holder.imageView, answer.pics[0]);
                            holder.imageView.setTag(R.id.image_url_tag, answer.pics[0].thumbUrl);
                        }
                        ImageLoaderUtil.displayImage(answer.pics[0].thumbUrl, holder.imageView,
                                this.imageListener);
                        holder.imageView.setOnClickListener(this);
                    }
                    holder.timeView.setText(TimeUtil.formatRelativeTime(answer.addTime));
                    break;
            }
            return view;
        }

        @Override
        public void onSpanClick(int spanType, String spanText, View view) {
            // Every span type opens its text as a URL in WebViewActivity.
            WebViewActivity.startUrl(context, spanText);
        }

        @Override
        public void onClick(View view) {
            int id = view.getId();
            Object tag = view.getTag();
            switch (id) {
                case R.id.item_comment_image_1:
                    // Only an Image tag opens the pager, and other tag values are ignored.
                    if ((tag != null) && (tag instanceof Image)) {
                        Image image = (Image) tag;
                        ImagePagerActivity.start((Activity) context, image);
                    }
                    break;
            }
        }
    }

    public void loadAnswers() {
        if ((loadTask == null) || (!loadTask.isRunning())) {
            if ((loadMoreTask == null) || (!loadMoreTask.isRunning())) {
                // A null last id requests the first page, and LoadAnswersTask then also reads the
                // question and group from it.
                loadTask = new LoadAnswersTask(this, questionId, answerUid, null);
                loadTask.setResultCallback(new AnswerListRefreshCallback(this));
                loadTask.execute(new Void[0]);
            }
        }
    }

    public void loadMoreAnswers() {
        if ((loadTask == null) || (!loadTask.isRunning())) {
            if ((loadMoreTask == null) || (!loadMoreTask.isRunning())) {
                String anId = null;
                // The last adapter row provides the paging cursor. With a header and two answers,
                // the count is 3 and getAnswer(2) is items[1]. A header-only list returns null, so
                // anId stays null and this requests the first page again.
                if (adapter.getCount() > 0) {
                    Answer answer = adapter.getAnswer(adapter.getCount() - 1);
                    if (answer != null) {
                        anId = String.valueOf(answer.id);
                    }
                }
                loadMoreTask = new LoadAnswersTask(this, questionId, answerUid, anId);
                loadMoreTask.setResultCallback(new AnswerListMoreCallback(this));
                loadMoreTask.execute(new Void[0]);
            }
        }
    }

    public void sendAnswer() {
        // A publish already in progress, or an unknown question, ignores the tap.
        if (question != null && (this.publishTask == null || !this.publishTask.isRunning())) {
            String content = replyContent.getText().toString();
            if (TextUtils.isEmpty(content.trim())) {
                ToastHelper.show(this, R.string.qa_content_empty);
                return;
            }

            // The 500-character limit applies to the untrimmed text, while the empty check uses
            // the trimmed text.
            if (content.length() > 500) {
                ToastHelper.show(this, R.string.circle_post_content_exceed);
                return;
            }

            Uri[] images = null;
            if (imageButton.getTag() != null) {
                images = new Uri[] {
                    (Uri) imageButton.getTag()
                };
            }

            if (progressDialog == null) {
                progressDialog = new ProgressDialog(this);
                progressDialog.setMessage(getString(R.string.circle_posting));
            }

            // The second field is the other party: the asker's uid when the current user is the
            // answerer, and otherwise answerUid.
            pendingAnswer = new PostPayload(String.valueOf(questionId), answerUid
                    .equals(AccountManager.getInstance(this).getUser().uid) ? question.user.uid
                    : answerUid, replyContent.getText().toString(), images, null, null);
            publishAnswer(this.pendingAnswer);
        }
    }

    /**
     * Uploads any attached image, posts the reply, then updates the list and sends a
     * "qa_add_answer" analytics event with status and image presence.
     */
    class PublishAnswerTask extends ImageUploadTask {
        public PostPayload payload;

        @Override
        protected void onResult(ApiResult result) {
            super.onResult(result);

            DialogUtils.dismissDialog(progressDialog);

            HashMap<String, String> temp = new HashMap<>();
            int type = result.type;
            // On success, the new answer goes to the end of the list. The input, keyboard, emotion
            // panel and image are then reset, and refreshViews re-evaluates the title button.
            if (type == 0) { // 发表成功
                temp.put("状态", "成功");
                Answer answer = (Answer) result.data;
                List addList = new ArrayList(1);
                addList.add(answer);
                adapter.addItems(addList);
                ToastHelper.show(AnswerListActivity.this, R.string.http_publish_ok);

                replyContent.setText("");
                TextInputHelper.hideKeyboard(AnswerListActivity.this, replyContent);
                emotionPicker.hide();
                onImageRemoved();

                refreshViews();
            } else if (type == 1) { // 发表失败
                temp.put("状态", "失败");
                ToastHelper.show(AnswerListActivity.this, R.string.http_send_failed);
            } else if ((type == 4) || // 显示验证码输入框
                    (type == 5)) { // 验证码错误
                if (type == 4) {
                    temp.put("状态", "输入验证码");
                }
                if (type == 5) {
                    temp.put("状态", "验证码错误");
                }

                if ((type == 5)
                        && (!TextUtils.isEmpty(result.message))) {
                    ToastHelper.show(AnswerListActivity.this, result.message);
                }

                showMessage((String) result.data);
            } else if (type == 3) { // 服务器错误
                temp.put("状态", "（服务器）" + result.message);
            }

            // The image entry is recorded for every result type, including failures.
            if (payload.images == null) {
                temp.put("图", "无图");
            } else {
                temp.put("图", "有图");
            }

            Analytics.onEvent(AnswerListActivity.this, "qa_add_answer", temp);
        }

        @Override
        protected Object runInBackground() {
            return requestPublish();
        }

        public PublishAnswerTask(Context context, PostPayload payload) {
            super(context);
            this.payload = payload;
            category = "forum";
            setShowMessage(true);
            setCaptchaEnabled(true);
        }

        protected ApiResult requestPublish() {
            // Every failure path returns a typed result rather than throwing, so onResult always
            // receives one.
            if (!NetworkUtils.isNetworkAvailable(context)) {
                return ApiResult.of(2);
            }

            // Images upload only when tag is still empty. A payload that already carries image ids
            // from an earlier attempt is therefore posted without uploading again.
            if ((payload.images != null) && (TextUtils.isEmpty(payload.tag))) {
                String imageIds = uploadImages(payload.images);
                if (null == imageIds) {
                    return ApiResult.of(1);
                }

                payload.tag = imageIds;
            }

            try {
                QuestionApi api = new QuestionApi(context);
                HttpResponse response = api.addDiscussion(payload);
                if (response == null) {
                    return ApiResult.of(1);
                }

                JSONObject json = response.getJson();
                // A null from parseResponse marks success. A non-null result, such as an error or
                // captcha, is returned as it is.
                ApiResult result = parseResponse(json);

                if (result == null) {
                    JSONObject jsonData = json.getJSONObject("data");
                    jsonData = jsonData.getJSONObject("discussion");
                    return ApiResult.of(0, null, new Answer(jsonData));
                }

                return result;
            } catch (Exception e) {
                return ApiResult.of(1);
            }
        }

        @Override
        protected void onPublishStart() {
            super.onPublishStart();
            // Shows the shared dialog that sendAnswer created, and onResult dismisses it.
            DialogUtils.showDialog(progressDialog);
        }
    }

    /**
     * Does not check for a running publish itself, because sendAnswer does that before calling it.
     */
    public void publishAnswer(PostPayload payload) {
        publishTask = new PublishAnswerTask(this, payload);
        publishTask.execute(new Void[0]);
    }

    /**
     * Its own questionId and answerUid fields shadow the activity's, so a running request keeps
     * the ids it was created with.
     */
    class LoadAnswersTask extends BaseApiTask {

        private long questionId;
        private String answerUid;
        private String lastAnswerId;

        @Override
        protected Object runInBackground() {
            return requestAnswers();
        }

        public LoadAnswersTask(Context context, long qId, String uid, String lastId) {
            super(context);
            questionId = qId;
            answerUid = uid;
            lastAnswerId = lastId;

            setShowMessage(true);
        }

        protected ApiResult requestAnswers() {
            if (!NetworkUtils.isNetworkAvailable(context)) {
                return ApiResult.of(2);
            }

            QuestionApi api = new QuestionApi(context);
            try {
                HttpResponse response = api.getDiscussions(questionId, answerUid, lastAnswerId);
                if (response == null) {
                    return ApiResult.of(1);
                }

                JSONObject json = response.getJson();
                ApiResult result = parseResponse(json);
                if (result == null) {
                    JSONObject jsonData = json.getJSONObject("data");
                    // Only the first page carries the question and group. They replace the
                    // activity's fields, and the group id feeds loadQaGroup and thankAnswer. The
                    // question is set on the main thread, ahead of the result: the list's row
                    // count reads it, and a layout in between would find it changed unannounced.
                    if (lastAnswerId == null) {
                        JSONObject jsonQuestion = jsonData.optJSONObject("question");
                        if (jsonQuestion != null) {
                            final Question loaded = new Question(jsonQuestion, -1);
                            runOnUiThread(() -> AnswerListActivity.this.question = loaded);
                        }

                        JSONObject jsonGroup = jsonData.optJSONObject("discussion_group");
                        if (jsonGroup != null) {
                            AnswerListActivity.this.qaGroup = new QaGroup(jsonGroup, this.questionId);
                            // 获取问答组的id用于判断用户状态
                            qaGroupId = AnswerListActivity.this.qaGroup.groupId;
                        }
                    }

                    // The "discussions" array is required. Without it, getJSONArray throws and the
                    // catch returns type 1. An empty array gives type 0 with an empty list.
                    JSONArray jsonArray = jsonData.getJSONArray("discussions");
                    int length = jsonArray.length();
                    List list = new ArrayList();
                    for (int i = 0; i < length; i++) {
                        JSONObject jsonAnswer = jsonArray.optJSONObject(i);
                        list.add(new Answer(jsonAnswer));
                    }
                    return ApiResult.of(0, null, list);
                }

                return result;
            } catch (Exception e) {
                e.printStackTrace();
                return ApiResult.of(1);
            }
        }

    }

    public void askAdopt() {
        // The shared dialog is made ready before the task runs, and the reply callback receives
        // the result.
        if ((askAdoptTask == null) || (!askAdoptTask.isRunning())) {

            if (progressDialog == null) {
                this.progressDialog = new ProgressDialog(this);
                this.progressDialog.setMessage(getString(R.string.circle_posting));
            }

            askAdoptTask = new DiscussionLoadTask(this, questionId);
            askAdoptTask.setResultCallback(new AnswerListReplyCallback(this));
            askAdoptTask.execute(new Void[0]);
        }
    }

    public void loadQaGroup() {
        // Needs a group id from the intent or the first page, and otherwise does nothing.
        if (qaGroupId != -1) {
            if ((qaGroupTask == null) || (!qaGroupTask.isRunning())) {
                if (progressDialog == null) {
                    progressDialog = new ProgressDialog(AnswerListActivity.this);
                    progressDialog.setMessage(getString(R.string.circle_posting));
                }
                // 发送请求
                qaGroupTask = new AnswerDetailTask(this, String.valueOf(qaGroupId));
                qaGroupTask.setResultCallback(new AnswerListPostCallback(this));
                qaGroupTask.execute(new Void[0]);
            }
        }
    }

    public void thankAnswer() {
        // Thanking needs both the question id and a known group id.
        if (qaGroupId != -1) {
            if ((thankTask == null) || (!thankTask.isRunning())) {
                if (progressDialog == null) {
                    progressDialog = new ProgressDialog(this);
                    progressDialog.setMessage(getString(R.string.circle_posting));
                }

                thankTask = new AnswerLoadTask(this, questionId, qaGroupId);
                thankTask.setResultCallback(new AnswerListLoadCallback(this));
                thankTask.execute(new Void[0]);
            }
        }
    }

    public void showMessage(String message) {
        // The message is the captcha data from a type 4 or 5 publish result, and the text listener
        // handles what the user enters.
        new VerifyCodeDialog(this, new AnswerListTextListener(this)).showCode(message);
    }

    private void applyTheme() {
        // The binder re-themes views inside the list rows by id. It is added as a setter so the
        // rows are themed together with the fixed views below.
        ThemeAttrBinder binder = new ThemeAttrBinder(listView);
        binder.bindBackground(R.id.item_question_linear, R.attr.item_background_drawable);
        binder.bindTextColor(R.id.item_comment_content, R.attr.item_text_color);
        binder.bindBackground(R.id.qa_head_bottiom, R.attr.item_background_drawable);
        binder.bindBackground(R.id.item_question_divide_up, R.attr.dividing_line_color);
        binder.bindBackground(R.id.ll_item_answerlist_bg, R.attr.item_background_drawable);

        themeApplier = new ThemeBuilder(this)
                .backgroundColor(R.id.title, R.attr.title_background_color)
                .backgroundColor(R.id.listview, R.attr.page_background_color)
                .backgroundDrawable(R.id.item_comment_reply, R.attr.tools_view_bg_drawable)
                .backgroundDrawable(R.id.item_comment_reply_emotion, R.attr.input_tools_emotion)
                .backgroundDrawable(R.id.item_comment_reply_image, R.attr.input_tools_camera)
                .backgroundDrawable(R.id.item_comment_reply_send, R.attr.item_comment_reply_send)
                .textColor(R.id.item_comment_reply_send, R.attr.item_text_color)
                .textColor(R.id.item_comment_reply_content, R.attr.item_text_color)
                .backgroundDrawable(R.id.item_comment_reply_content, R.attr.item_comment_reply_input)
                .backgroundColor(R.id.widget_emotion, R.attr.item_background_drawable)
                .addSetter(binder)
                .build();
    }
}
