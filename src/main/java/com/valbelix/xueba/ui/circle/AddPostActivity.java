/*
 * Screen for writing a new post in a forum: a title, content, at most one picked image, emoticons
 * from a panel, and friends mentioned as "@nickname " text. Typing "@" at the end of the content
 * or tapping the mention button opens the friend picker. Its result is merged into the content and
 * into selectedUsers, which later yields the mention string. Submitting validates the text, builds
 * a ThreadPayload and runs PublishPostTask. That task uploads the image, posts the thread, and
 * then finishes the screen, shows a toast, or asks for a captcha through VerifyCodeDialog.
 */
package com.valbelix.xueba.ui.circle;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.res.TypedArray;
import android.net.Uri;
import android.os.Bundle;
import android.text.Editable;
import android.text.SpannableStringBuilder;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;

import com.valbelix.lib.net.HttpResponse;
import com.valbelix.lib.net.NetworkUtils;
import com.valbelix.lib.util.Analytics;
import com.valbelix.lib.util.ToastHelper;
import com.valbelix.xueba.R;
import com.valbelix.xueba.api.ForumApi;
import com.valbelix.xueba.config.ThemeManager;
import com.valbelix.xueba.entity.User;
import com.valbelix.xueba.entity.circle.Forum;
import com.valbelix.xueba.receiver.RefreshVipEmotionReceiver;
import com.valbelix.xueba.task.ImageUploadTask;
import com.valbelix.xueba.request.loader.ApiResult;
import com.valbelix.xueba.request.loader.ThreadPayload;
import com.valbelix.xueba.theme.ThemeManager.ThemeBuilder;
import com.valbelix.xueba.theme.ThemeAttrBinder;
import com.valbelix.xueba.ui.BasePickImageActivity;
import com.valbelix.xueba.util.DialogUtils;
import com.valbelix.xueba.util.PicUtils;
import com.valbelix.xueba.util.StringUtils;
import com.valbelix.xueba.util.TextInputHelper;
import com.valbelix.xueba.view.VerifyCodeDialog;
import com.valbelix.xueba.view.EmotionView;
import com.valbelix.xueba.view.TitleView;
import com.valbelix.xueba.view.imageview.CircleImageView;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * 发帖子
 */
public class AddPostActivity extends BasePickImageActivity
        implements TextWatcher, View.OnClickListener, View.OnFocusChangeListener, View.OnTouchListener,
        EmotionView.EmotionPanelListener {

	/**
	 * The target forum, read from the launching intent. The screen closes at once if it is
	 * missing.
	 */
	protected Forum forum;

	protected TitleView titleView;

	protected ProgressDialog progressDialog;

	protected EditText titleInput;
	protected EditText contentInput;
	protected CircleImageView pickImageView;
	protected ImageView emotionButton;
	protected CircleImageView aiteButton;

    protected EmotionView emotionView;

	/**
	 * The last payload built by submitPost. publishPost stores the uploaded image ids in its tag,
	 * so running the same payload again skips the upload.
	 */
	protected ThreadPayload publishRequest;
	/**
	 * The current publish task; submitPost ignores taps while it is still running.
	 */
	protected PublishPostTask publishTask;
	private ArrayList<User> selectedUsers;
	private RefreshVipEmotionReceiver emotionReceiver;
    /**
     * A working copy of the content, edited while mentions are added or removed and then written
     * back into contentInput.
     */
    private SpannableStringBuilder contentBuilder;

	@Override
	protected void onCreate(Bundle savedInstance) {
		super.onCreate(savedInstance);

		// Without a forum there is nowhere to post, so the activity finishes before any view is
		// built.
		forum = getIntent().getParcelableExtra("extra_forum");
		if (forum == null) {
			finish();
			return;
		}

        // The theme is set before initViews inflates the layout, so that the layout's theme
        // attributes resolve against it.
        setTheme(ThemeManager.getInstance(this).getThemeResId());

		initViews();

		// The receiver is given the emotion panel, so it has to be created after initViews.
		// onDestroy unregisters it.
		emotionReceiver = new RefreshVipEmotionReceiver(this, emotionView);
		emotionReceiver.register();
	}

	@Override
	protected void onDestroy() {
	    super.onDestroy();

	    // The receiver is null when onCreate returned early because the forum was missing.
	    if (emotionReceiver != null) {
	        emotionReceiver.unregister();
	        emotionReceiver = null;
        }
    }

	private void initViews() {
		setContentView(R.layout.activity_post_add);
		titleView = (TitleView) findViewById(R.id.title);
		// The right title button submits through AddPostClickListener; the left one is handled by
		// this activity's onClick.
		titleView.setOnRightClickListener(new AddPostClickListener(this));
		titleView.setOnLeftClickListener(this);

		titleInput = (EditText) findViewById(R.id.item_post_input_title);
		contentInput = (EditText) findViewById(R.id.item_post_input_content);
		pickImageView = (CircleImageView) findViewById(R.id.item_post_input_image);
		pickImageView.setOnClickListener(this);
		emotionButton = (ImageView) findViewById(R.id.item_comment_reply_emotion);
        emotionView = (EmotionView) findViewById(R.id.widget_emotion);
        aiteButton = (CircleImageView) findViewById(R.id.item_post_input_aite);
        emotionButton.setOnClickListener(this);
		// Touching either input hides an open emotion panel through onTouch.
		titleInput.setOnTouchListener(this);
		contentInput.setOnTouchListener(this);
		contentInput.addTextChangedListener(this);
		emotionView.setOnEmotionClickListener(this);
        titleInput.setOnFocusChangeListener(this);
        aiteButton.setOnClickListener(this);

        setupTheme();
	}

    @Override
	public void onClick(View view) {
		switch (view.getId()) {
        case R.id.item_comment_reply_emotion:

            // Emoticons and mentions go only into the content, so this button does nothing while
            // the title has focus. onFocusChange shows it greyed out during that time.
            if (titleInput.isFocused()) {
                return;
            }
            // Toggles between the emoticon panel and the keyboard. Showing the panel hides the
            // keyboard first, and hiding it brings the keyboard back; the content field is focused
            // each time.
            if (emotionView.getVisibility() == View.GONE) {
                contentInput.requestFocus();
                TextInputHelper.hideKeyboard(this, contentInput);
                emotionView.show(contentInput);
            } else {
                emotionView.hide();
                contentInput.requestFocus();
                TextInputHelper.showKeyboard(this, contentInput);
            }
            break;
		case R.id.item_post_input_image:
			// A tag on the image button means an image is attached, because onImagePicked stores
			// its Uri there. Tapping then offers editing instead of adding.
			if (pickImageView.getTag() != null) {
				showEditImageDialog();
			} else {
				showAddImageDialog();
			}
			break;
		case R.id.title_icon:
		    tryClose();
			break;
		case R.id.item_post_input_aite:
		    if (titleInput.isFocused()) {
                return;
            }
			openAiteSelect();

			break;
		default:
			break;
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Request code 1 is the friend picker started by openAiteSelect; only result code 20 from
		// it is handled.
		if (requestCode == 1 && resultCode == 20) {

            contentBuilder = new SpannableStringBuilder(contentInput.getText());
			// A trailing "@" left from opening the picker is removed before the new selection is
			// applied.
			if (contentBuilder.length() > 0) {
				String last = contentBuilder.toString().substring(contentBuilder.length() - 1);
				if (last.equals("@")) {
                    contentBuilder.replace(contentBuilder.length() - 1, contentBuilder.length(), "");
				}
			}

            ArrayList<String> deleteNames = new ArrayList<String>();

			if (selectedUsers == null) {
				selectedUsers = new ArrayList<User>();
			}

            // The picker returns the whole new selection rather than the changes, so the old and
            // new lists are compared in both directions.
            ArrayList<User> newUsers = (ArrayList<User>) data.getSerializableExtra("selected");

            // Names to delete are gathered first and removed in the next loop. For example, old
            // {A, B} and new {B, C} removes "@A " and then inserts C.
            for (User oldUser : selectedUsers) {
                if (!newUsers.contains(oldUser)) {
                    deleteNames.add(oldUser.nickname);
                }
            }

            for (String deleteName : deleteNames) {
                String delString = "@" + deleteName + " ";
				// Only the first occurrence of "@name " in the working text is removed.
				int start = contentBuilder.toString().indexOf(delString);
                contentBuilder.replace(start, start + delString.length(), "");
			}

            // Users who were not selected before are inserted at the field's current cursor
            // position, into the working builder.
            for (User newUser : newUsers) {
                if (!selectedUsers.contains(newUser)) {
                    TextInputHelper.insertMention(this, contentInput.getSelectionStart(), newUser.nickname, contentBuilder);
                }
            }

            // 更新数据
            selectedUsers = newUsers;
            // The rebuilt text replaces the field, the cursor moves to its end, and
            // AddPostFocusRunnable runs 200 ms later.
            contentInput.setText(contentBuilder);
            contentInput.setSelection(contentBuilder.length());
            contentInput.postDelayed(new AddPostFocusRunnable(this), 200);
		}
	}

	/**
	 * 退出时向下滑出
	 */
	@Override
	public void finish() {
		// The transition is set after super.finish() so it replaces the default close animation.
		// Every close path comes here, including a successful post.
		super.finish();
		overridePendingTransition(R.anim.activity_stay, R.anim.activity_out_to_bottom);
	}

    @Override
	public boolean onTouch(View v, MotionEvent event) {
		if (emotionView.getVisibility() == View.VISIBLE) {
			emotionView.hide();
		}
        // Returning false lets the EditText still handle the touch, so focus and cursor placement
        // keep working.
        return false;
	}

    @Override
    public void onShow() {
        // While the panel is open, the button shows the keyboard image, matching onClick, where
        // the next tap brings the keyboard back. onHide restores the emoticon image.
        TypedArray a = getTheme().obtainStyledAttributes(new int[]{R.attr.input_tools_keyboard});
        emotionButton.setBackgroundResource(a.getResourceId(0, 0));
        a.recycle();
    }

    @Override
    public void onHide() {
        TypedArray a = getTheme().obtainStyledAttributes(new int[]{R.attr.input_tools_emotion});
        emotionButton.setBackgroundResource(a.getResourceId(0, 0));
        a.recycle();
    }

    @Override
	public void onFocusChange(View v,  boolean hasFocus) {
		if (v == titleInput) {
		    if (hasFocus) {
                // Indices 0 and 1 follow the order of the attributes in the array, giving the
                // emotion and mention buttons their unclickable images while the title is focused.
                TypedArray a = getTheme().obtainStyledAttributes(new int[]{R.attr.input_tools_emotion_unclickable, R.attr.input_tools_aite_unclickable});
                emotionButton.setBackgroundResource(a.getResourceId(0, 0));
                aiteButton.setBackgroundResource(a.getResourceId(1, 0));
                a.recycle();
            } else {
                TypedArray a = getTheme().obtainStyledAttributes(new int[]{R.attr.input_tools_emotion, R.attr.input_tools_aite});
                emotionButton.setBackgroundResource(a.getResourceId(0, 0));
                aiteButton.setBackgroundResource(a.getResourceId(1, 0));
                a.recycle();
            }
		}
	}

	@Override
	public void onBackPressed() {
	    // Back first closes an open emoticon panel; only the next press goes through the discard
	    // check.
	    if (emotionView.isShowing()) {
	        emotionView.hide();
        } else {
            tryClose();
        }
	}

	@Override
	protected void onImageRemoved() {
		pickImageView.setImageResource(R.drawable.ic_add_post_pick);
		pickImageView.setTag(null);
	}

	@Override
	protected void onImagePicked(Uri imagePath) {
		// An 80 by 80 sampled thumbnail is shown, while the tag keeps the full Uri that submitPost
		// sends.
		pickImageView.setImageBitmap(PicUtils.decodeSampledBitmap(this, imagePath, 80, 80, false));
		pickImageView.setTag(imagePath);
	}

	public void submitPost() {
		if (publishTask != null && publishTask.isRunning()) {
			return;
		}

		String title = titleInput.getText().toString();
        String content = contentInput.getText().toString();
		// Text that is blank after trimming is rejected, but the length limits count untrimmed
		// text: up to 50 characters for the title and 500 for the content. A 51-character title
		// stops at the next check.
		if (TextUtils.isEmpty(title.trim()) || TextUtils.isEmpty(content.trim())) {
            ToastHelper.show(AddPostActivity.this, R.string.circle_post_empty);
			return;
		}
		if (title.length() > 50) {
            ToastHelper.show(AddPostActivity.this, R.string.circle_post_title_exceed);
			return;
		}
        if (content.length() > 500) {
            ToastHelper.show(AddPostActivity.this, R.string.circle_post_content_exceed);
            return;
        }

		// At most one image is sent. The array stays null when nothing is attached, and both
		// publishPost and the analytics read null as no image.
		Uri[] images = null;
		if (pickImageView.getTag() != null) {
			images = new Uri[1];
			images[0] = (Uri) pickImageView.getTag();
		}

        // The dialog is created once and reused. PublishPostTask shows it before running and
        // dismisses it when done.
        if (progressDialog == null) {
            progressDialog = new ProgressDialog(this);
            progressDialog.setMessage(getString(R.string.circle_posting));
        }

        String mention = "";
        // The mention string stays empty if the picker was never used.
        if (selectedUsers != null) {
            mention = StringUtils.joinMentionedNames(selectedUsers, content);
        }
		// The forum id is sent as a string, and the title and content are read again untrimmed.
		publishRequest = new ThreadPayload(String.valueOf(forum.forumId), titleInput.getText().toString(), contentInput.getText().toString(), images, null, null, mention);
		executePublish(publishRequest);
	}

	public void executePublish(ThreadPayload request) {
		// Each call creates a new task. Passing the same payload again reuses any image ids
		// already stored in its tag.
		publishTask = new PublishPostTask(this, request);
		publishTask.execute(new Void[0]);
	}

	public void showCaptchaDialog(String url) {
		// Loads the captcha from the given url. The code the user enters goes to
		// AddPostTextCallback.
		VerifyCodeDialog captchaDialog = new VerifyCodeDialog(this, new AddPostTextCallback(this));
		captchaDialog.showCode(url);
	}

	public void tryClose() {
		String title = titleInput.getText().toString().trim();
		String content = contentInput.getText().toString().trim();

		// The screen closes without asking only when the title, content and image are all empty;
		// whitespace alone counts as empty.
		if (TextUtils.isEmpty(title) && TextUtils.isEmpty(content) && pickImageView.getTag() == null) {
			finish();
		} else {
			showDiscardDialog();
		}
	}

	public void showDiscardDialog() {
		// AddPostFinishCallback receives the user's answer to this two-button dialog.
		DialogUtils.showTwoButtonHint(this, "放弃", "否", getString(R.string.app_name), "是否放弃发布？", new AddPostFinishCallback(this));
	}

    @Override
    public void beforeTextChanged(CharSequence charSequence, int i, int i2, int i3) {

    }

    @Override
    public void onTextChanged(CharSequence charSequence, int start, int before, int count) {
        // Only text inserted at the end is tested, so a deletion that leaves a trailing "@" or an
        // edit elsewhere does not reopen the picker, which drops only a trailing "@" on return.
        if (count > 0 && start + count == charSequence.length()) {
            // Only the last inserted character is checked. Typing "hi@" triggers when the "@" is
            // added at the end, but pasting "a@b" at the end does not, because its last character
            // is "b".
            String last = charSequence.toString().substring(start + count - 1, start + count);
            if ("@".equals(last)) {
                openAiteSelect();
            }
        }
    }

    @Override
    public void afterTextChanged(Editable editable) {

    }

    private void openAiteSelect() {
        contentBuilder = new SpannableStringBuilder(contentInput.getText());
        if (selectedUsers != null) {
            // Before the picker opens, users whose "@nickname " text is gone from the content are
            // dropped. The loop runs backwards so removals do not shift indices it has not yet
            // visited.
            for (int i = selectedUsers.size() - 1; i >= 0; i--) {
                if (!contentBuilder.toString().contains("@" + selectedUsers.get(i).nickname + " ")) {
                    selectedUsers.remove(i);
                }
            }
        }
        Intent intent = new Intent(this, SelectAiteFriendActivity.class);
        intent.putParcelableArrayListExtra("selected", selectedUsers);
        // The pruned list goes to the picker as its preselection, and request code 1 routes the
        // answer to onActivityResult.
        startActivityForResult(intent, 1);
    }

	@Override
	protected void onResume() {
        super.onResume();
    }

    private void setupTheme() {
        // The binder covers views inside the emotion panel. It is added to the builder so that one
        // applyTheme call recolors the panel together with the page.
        ThemeAttrBinder binder = new ThemeAttrBinder(emotionView);
        binder.textColor(R.id.tv_vipemotion_name, R.attr.item_text_color);
        binder.backgroundResource(R.id.emotion_view_recyclerview, R.attr.emotion_menu_bg);
        binder.backgroundResource(R.id.item_emotion_menu_bg, R.attr.emotion_menu_selected);
        binder.backgroundResource(R.id.emotion_view_buy, R.attr.emotion_menu_buy);

        // themeApplier is not declared in this class. setNightMode depends on this assignment
        // having run first.
        themeApplier = new ThemeBuilder(this)
                .backgroundColor(R.id.title, R.attr.title_background_color)
                .backgroundColor(R.id.root, R.attr.page_background_color)
                .backgroundResource(R.id.item_post_input_title, R.attr.item_background_drawable)
                .textColor(R.id.item_post_input_title, R.attr.item_text_color)
                .backgroundResource(R.id.item_post_input_content, R.attr.item_background_drawable)
                .textColor(R.id.item_post_input_content, R.attr.item_text_color)
                .backgroundResource(R.id.ll_add_post_tools, R.attr.add_post_tools)
                .backgroundColor(R.id.widget_emotion, R.attr.item_background_drawable)
                .backgroundResource(R.id.item_comment_reply_emotion, R.attr.input_tools_emotion)
                .backgroundResource(R.id.item_post_input_image, R.attr.input_tools_camera)
                .backgroundResource(R.id.item_post_input_aite, R.attr.input_tools_aite)
                .hintTextColor(R.id.item_post_input_title, R.attr.item_text_hint)
                .hintTextColor(R.id.item_post_input_content, R.attr.item_text_hint)
                .addBinder(binder)
                .build();
    }

    @Override
    public void setNightMode(boolean nightMode) {
        if (nightMode) {
            themeApplier.applyTheme(R.style.NightTheme);
            // Both branches set the same 10 dp horizontal padding after applying the theme,
            // because a new background drawable can replace a view's padding.
            titleInput.setPadding(ToastHelper.dpToPx(this, 10.0F), 0, ToastHelper.dpToPx(this, 10.0F), 0);
            contentInput.setPadding(ToastHelper.dpToPx(this, 10.0F), 0, ToastHelper.dpToPx(this, 10.0F), 0);
        } else {
            themeApplier.applyTheme(R.style.DayTheme);
            titleInput.setPadding(ToastHelper.dpToPx(this, 10.0F), 0, ToastHelper.dpToPx(this, 10.0F), 0);
            contentInput.setPadding(ToastHelper.dpToPx(this, 10.0F), 0, ToastHelper.dpToPx(this, 10.0F), 0);
        }
    }

    /**
     * doInBackground calls publishPost off the UI thread, and onPostExecute maps the ApiResult
     * type to toasts, dialogs and analytics.
     */
    class PublishPostTask extends ImageUploadTask {
		ThreadPayload request;

		public PublishPostTask(Context context, ThreadPayload request) {
			super(context);

			this.request = request;
			// The category, captcha support and message display are set on the ImageUploadTask
			// base before the task runs.
			category = "forum";
			setCaptchaEnabled(true);
			setShowMessage(true);
		}
		@Override
		protected void onPostExecute(ApiResult result) {
			super.onPostExecute(result);
			DialogUtils.dismissDialog(progressDialog);

			HashMap<String, String> param = new HashMap<String, String>();
			// Handled types are 0 success, 1 failure, 4 captcha needed, 5 wrong captcha and 3
			// server message. Types 2 (no network) and 6 (no response) get no status entry and are
			// logged only with the image flag.
			if (result.type == 0) {
				param.put("状态", "成功");
				ToastHelper.show(AddPostActivity.this, R.string.http_publish_ok);

                if (selectedUsers != null && selectedUsers.size() > 0) {
                    Analytics.onEvent(AddPostActivity.this, "action_at");
                    selectedUsers.clear();
                }
				finish();
			} else if (result.type == 1) {
				param.put("状态", "失败");
				ToastHelper.show(AddPostActivity.this, R.string.http_send_failed);
			} else if (result.type == 4 || result.type == 5) {
                if (result.type == 4) {
                    param.put("状态", "输入验证码");
                }
                if (result.type == 5) {
                    param.put("状态", "验证码错误");
                }
                if (result.type == 5 && !TextUtils.isEmpty(result.message)) {
                    ToastHelper.show(AddPostActivity.this, result.message);
				}
				// For both captcha types, result.data holds the string passed to showCaptchaDialog
				// as its url.
				String captchaId = (String) result.data;
				showCaptchaDialog(captchaId);
			} else if (result.type == 3){
				param.put("状态", "（服务器）" + result.message);
			}
			// Every outcome is logged with whether an image was attached.
			if (request.images == null) {
				param.put("图", "无图");
			} else {
				param.put("图", "有图");
			}
			Analytics.onEvent(AddPostActivity.this, "click_add_post", param);
		}

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			DialogUtils.showDialog(progressDialog);
		}

		@Override
		protected void onPostExecute(Object result) {
			// Bridges the base class's Object result to the typed overload above; the result must
			// be an ApiResult for the cast.
			onPostExecute((ApiResult) result);
		}

		@Override
		protected Object doInBackground() {
			return publishPost();
		}

		protected ApiResult publishPost() {
			// 无网络
			if (!NetworkUtils.isConnected(context)) {
				return 	ApiResult.of(2);
			}

			// 先上传图片, 得到图片标识
			if (request.images != null && TextUtils.isEmpty(request.tag)) {
				// Images are uploaded only while the payload's tag is empty. The returned ids are
				// stored there, so a retry with the same payload goes straight to posting. A null
				// upload result yields type 1.
				String idsTag = uploadImages(request.images);
				if (idsTag == null) {
					return ApiResult.of(1);
				}
				request.tag = idsTag;
			}

			try {
				ForumApi api = new ForumApi(context);
				HttpResponse response = api.addPost(request);
				if (response == null) {
					return ApiResult.of(6);
				}

				// A non-null result from parseResponse is returned as it is; only null counts as
				// success, type 0.
				ApiResult result = parseResponse(response.getContent());
				if (result != null) {
					return result;
				}

				return ApiResult.of(0);
			} catch (Exception e) {
				// Any exception from the API call or from parsing is reported as a plain failure,
				// type 1.
				return ApiResult.of(1);
			}
		}
	}

}
