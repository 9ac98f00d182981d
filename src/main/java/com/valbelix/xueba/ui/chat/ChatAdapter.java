/*
 * Backs a chat list view with an in-memory copy of one conversation's messages. It picks one of
 * five row layouts per message from its body type and direction, and binds text, image, avatar,
 * headwear and timestamp into recycled rows. Outgoing messages without a final status are sent
 * from row binding itself: text goes through EaseMobHelper.loginEaseMob, while images are first
 * uploaded by ImageSendTask on one background thread and then sent with the uploaded URLs. Click
 * and long-click handlers read per-view tags set during binding (row position, message, user or
 * image URI) to open viewers, retry, copy or delete.
 */
package com.valbelix.xueba.ui.chat;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ContentValues;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.text.TextUtils;
import android.text.method.LinkMovementMethod;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.easemob.EMCallBack;
import com.easemob.chat.EMChatManager;
import com.easemob.chat.EMConversation;
import com.easemob.chat.EMMessage;
import com.easemob.chat.EMMessage.Direct;
import com.easemob.chat.EMMessage.Status;
import com.easemob.chat.EMMessage.Type;
import com.easemob.chat.MessageBody;
import com.easemob.chat.MessageEncoder;
import com.easemob.chat.TextMessageBody;
import com.easemob.chat.core.EMDBManager;
import com.easemob.exceptions.EaseMobException;
import com.easemob.util.DateUtils;
import com.valbelix.lib.util.Logger;
import com.valbelix.lib.util.ToastHelper;
import com.valbelix.xueba.R;
import com.valbelix.xueba.config.AccountManager;
import com.valbelix.xueba.config.BitmapCache;
import com.valbelix.xueba.config.EmotionText;
import com.valbelix.xueba.entity.User;
import com.valbelix.xueba.task.ImageUploadTask;
import com.valbelix.xueba.request.loader.ApiResult;
import com.valbelix.xueba.ui.ImagePagerActivity;
import com.valbelix.xueba.ui.WebViewActivity;
import com.valbelix.xueba.ui.user.UserDetailActivity;
import com.valbelix.xueba.util.DialogUtils;
import com.valbelix.xueba.util.ImageLoaderUtil;
import com.valbelix.xueba.util.NinePatchLoader;
import com.valbelix.xueba.util.PicUtils;
import com.valbelix.xueba.util.TextClickSpan;
import com.valbelix.xueba.util.TextInputHelper;
import com.valbelix.xueba.util.TimeUtil;
import com.valbelix.xueba.view.PatchedTextView;
import com.valbelix.xueba.view.imageview.CircleImageView;

import java.util.ArrayList;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Timer;
import java.util.concurrent.Executor;
import java.util.concurrent.Executors;

/**
 * 聊天消息列表的适配器
 */
public class ChatAdapter extends BaseAdapter implements View.OnClickListener,
		View.OnLongClickListener, TextClickSpan.SpanClickListener {
	/**
	 * Keyed by message ID, one Timer per sent image shown as in progress, so rebinding the same
	 * row does not start a second progress poller.
	 */
	private Map messageTimers = new Hashtable();
	Activity activity;
	private List messages;
	private EMConversation conversation;
	/**
	 * Screen width minus 104 dp, fixed at construction; if dip2px turns 104 dp into 312 px, a 1080
	 * px wide screen gives 768 px.
	 */
	private int maxBubbleWidth;
	private LayoutInflater inflater;
	private User selfUser;
	private User otherUser;
	int selectedIndex = 0;

	@Override
	public Object getItem(int position) {
		return getMessage(position);
	}

	/**
	 * The list is a separate ArrayList filled from the conversation, so later changes to the
	 * conversation show only after refresh(EMConversation), appendMessage or prependMessages;
	 * selfUser is read once here.
	 */
	public ChatAdapter(Activity activity, EMConversation conversation,
			User user) {
		this.inflater = LayoutInflater.from(activity);
		this.activity = activity;
		messages = new ArrayList();
		this.conversation = conversation;
		messages.addAll(conversation.getAllMessages());
		this.otherUser = user;
		this.selfUser = AccountManager.getInstance(activity).getUser();
		this.maxBubbleWidth = ToastHelper.getScreenWidth(activity)
				- ToastHelper.dip2px(activity, 104.0F);
	}

	/**
	 * Fits the image view into a 160 dp box keeping the aspect ratio, with the short side at least
	 * a quarter of the box. With a 480 px box, height 800 and width 400 give 480x240; height 2000
	 * and width 100 give a width of 24, clamped to 120. A zero or negative dimension gives a
	 * 480x480 square.
	 */
	public static void applyImageSize(Context context, ImageView imageView,
			int height, int width) {
		int largeSize = ToastHelper.dip2px(context, 160.0F);
		int smallSize = largeSize / 4;
		ViewGroup.LayoutParams params = imageView.getLayoutParams();
		if (height > 0 && width > 0) {
			if (height > width) {
				params.height = largeSize;
				params.width = largeSize * width / height;
				if (params.width < smallSize) {
					params.width = smallSize;
				}
			} else {
				params.width = largeSize;
				params.height = largeSize * height / width;
				if (params.height < smallSize) {
					params.height = smallSize;
				}
			}
		} else {
			params.height = largeSize;
			params.width = largeSize;
		}

		imageView.setLayoutParams(params);

		// The placeholder is bounded to the computed size so the row keeps this size until the
		// real image is set.
		Drawable image_loading_holder = context.getResources().getDrawable(
				R.drawable.ic_image_loading_bg);
		image_loading_holder.setBounds(0, 0, params.width, params.height);
		imageView.setImageDrawable(image_loading_holder);
	}

	@Override
	public int getCount() {
		return messages.size();
	}

	/**
	 * Only re-renders the current list; it does not re-read the conversation.
	 */
	public void refresh() {
		notifyDataSetChanged();
	}

	/**
	 * Replaces the list with the conversation's messages, dropping anything added through
	 * prependMessages or appendMessage that the conversation does not hold.
	 */
	public void refresh(EMConversation conversation) {
		this.conversation = conversation;
		messages.clear();
		messages.addAll(conversation.getAllMessages());
		notifyDataSetChanged();
	}

	/**
	 * Inserts at index 0 in the given order with no duplicate check; every existing row shifts by
	 * the collection size, and the position tags on views are reset on the next bind.
	 */
	public void prependMessages(List collection) {
		messages.addAll(0, collection);
		notifyDataSetChanged();
	}

	/**
	 * A null message is ignored. A match with the last item's ID returns early; otherwise the loop
	 * below scans the whole list, so a message whose ID already sits at any index leaves the list
	 * unchanged and sends no notification.
	 */
	public void appendMessage(EMMessage message) {
		if (message == null) {
			return;
		}
		if (messages.size() > 0) {
			EMMessage last = (EMMessage) messages.get(messages.size() - 1);
			if (message.getMsgId() != null && last.getMsgId() != null
					&& message.getMsgId().equals(last.getMsgId())) {
				return;
			}
		}
		boolean isNew = true;
		Iterator iterator = messages.iterator();
		do {
			if (!iterator.hasNext()) {
				break;
			}
			EMMessage msg = (EMMessage) iterator.next();
			if (msg.getMsgId().equals(message.getMsgId())) {
				isNew = false;
				break;
			}
		} while (true);
		if (isNew) {
			messages.add(message);
			notifyDataSetChanged();
		}
	}

	public void setUser(User user) {
		this.otherUser = user;
		notifyDataSetChanged();
	}

	/**
	 * The returned message comes from the adapter's own list, so position must lie in
	 * 0..getCount()-1, or ArrayList.get throws IndexOutOfBoundsException.
	 */
	public EMMessage getMessage(int position) {
		try {
			conversation.getMessage(position);
		} catch (Exception e) {
			e.printStackTrace();
		}
		return (EMMessage) messages.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	/**
	 * Image rows are text-body messages that MessageTypeUtil classifies as 1. Received text gives
	 * 0 and sent text 1; a sent image gives 2 and a received image 3. Every other message falls
	 * back to 4, so a sent text message classified as 1 gets the sent-image layout, 2.
	 */
	@Override
	public int getItemViewType(int position) {
		EMMessage message = getMessage(position);
		if (message.getType() == Type.TXT) {
			switch (MessageTypeUtil.getMessageType(message)) {
			case 0:
				return message.direct == Direct.RECEIVE ? 0 : 1;
			case 1:
				return message.direct == Direct.RECEIVE ? 3 : 2;
			}
		}
		return 4;
	}

	@Override
	public int getViewTypeCount() {
		// Must equal the number of values getItemViewType can return (0 to 4), or the list view's
		// recycle pools would mix layouts.
		return 5;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		int type = getItemViewType(position);
		ViewHolder holder;
		// Layouts, listeners and bubbles are set up only when a view is inflated. A recycled view
		// always comes from the same type pool, so its holder's non-null fields match; per-row
		// data goes through tags set on each bind.
		if (convertView == null) {
			holder = new ViewHolder();
			switch (type) {
			case 0:
				convertView = inflater.inflate(R.layout.item_chat_received_txt,
						parent, false);
				holder.contentText = (PatchedTextView) convertView
						.findViewById(R.id.item_chat_txt_content);
				// The bubble is applied at inflate time only, so a later setUser changes avatars
				// but not the bubbles of rows already inflated.
				applyTextBubble(otherUser, holder.contentText);
				holder.contentText.setOnLongClickListener(this);
				holder.contentText.setOnClickListener(this);
				holder.contentText.setMaxWidth(maxBubbleWidth);
				holder.contentText.setMovementMethod(LinkMovementMethod
						.getInstance());
				break;

			case 1:
				convertView = inflater.inflate(R.layout.item_chat_send_txt,
						parent, false);
				holder.contentText = (PatchedTextView) convertView
						.findViewById(R.id.item_chat_txt_content);
				applyTextBubble(selfUser, holder.contentText);
				holder.contentText.setMaxWidth(maxBubbleWidth);
				// failedIcon and progressBar exist only in the sent layouts; received layouts
				// leave them null.
				holder.failedIcon = (ImageView) convertView
						.findViewById(R.id.item_chat_failed);
				holder.progressBar = (ProgressBar) convertView
						.findViewById(R.id.item_chat_progress);
				holder.failedIcon.setOnClickListener(this);
				holder.contentText.setOnLongClickListener(this);
				holder.contentText.setOnClickListener(this);
				holder.contentText.setMovementMethod(LinkMovementMethod
						.getInstance());
				break;

			case 2:
				convertView = inflater.inflate(R.layout.item_chat_send_image,
						parent, false);
				holder.sendLayout = (RelativeLayout) convertView
						.findViewById(R.id.item_chat_rl);
				applyLayoutBubble(selfUser, holder.sendLayout);
				holder.imageContent = (ImageView) convertView
						.findViewById(R.id.item_chat_image_content);
				holder.progressBar = (ProgressBar) convertView
						.findViewById(R.id.item_chat_progress);
				holder.failedIcon = (ImageView) convertView
						.findViewById(R.id.item_chat_failed);
				holder.coverView = convertView.findViewById(R.id.item_chat_cover);
				holder.progressText = (TextView) convertView.findViewById(R.id.item_chat_progress_txt);
				holder.failedIcon.setOnClickListener(this);
				holder.imageContent.setOnLongClickListener(this);
				holder.imageContent.setOnClickListener(this);
				break;

			case 3:
				convertView = inflater.inflate(
						R.layout.item_chat_received_image, parent, false);
				// The received-image holder has no cover, progress or failed views; the receive
				// branch of bindImageMessage never touches them.
				holder.receiveLayout = (RelativeLayout) convertView
						.findViewById(R.id.receive_chat_rl);
				applyLayoutBubble(otherUser, holder.receiveLayout);
				holder.imageContent = (ImageView) convertView
						.findViewById(R.id.item_chat_image_content);
				holder.imageContent.setOnLongClickListener(this);
				holder.imageContent.setOnClickListener(this);
				break;

			default:
				// Type 4 reuses the received-text layout without a link movement method and only
				// shows a fixed placeholder text.
				convertView = inflater.inflate(
						R.layout.item_chat_received_txt, parent, false);
				holder.contentText = (PatchedTextView) convertView
						.findViewById(R.id.item_chat_txt_content);
				applyTextBubble(otherUser, holder.contentText);
				holder.contentText.setMaxWidth(maxBubbleWidth);
				holder.contentText.setOnLongClickListener(this);
				holder.contentText.setOnClickListener(this);
				break;
			}
			// These views are looked up for every layout, so each layout must contain them.
			holder.divider = convertView.findViewById(R.id.divide);
			holder.timeText = (TextView) convertView
					.findViewById(R.id.item_chat_time);
			holder.avatar = (CircleImageView) convertView
					.findViewById(R.id.item_chat_user_icon);
			holder.avatar.setOnClickListener(this);
			holder.headwearIcon = (ImageView) convertView.findViewById(R.id.iv_headwear);
			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}
		EMMessage message = getMessage(position);
		switch (type) {
		case 0:
		case 1:
			bindTextMessage(message, holder);
			// onLongClick reads this position tag to find the message again.
			holder.contentText.setTag(position);
			break;

		case 2:
		case 3:
			bindImageMessage(message, holder);
			holder.imageContent.setTag(position);
			break;

		case 4:
			holder.contentText.setText("未知类型的消息");
			holder.contentText.setTag(position);
			break;

		default:
			break;
		}

		if (message.direct == Direct.SEND) {
			// A sent message of type 4 is bound with the received-text layout, which has no failed
			// icon, hence the null check.
			if (holder.failedIcon != null) {
				holder.failedIcon.setTag(message);
			}
			if (selfUser != null) {
				ImageLoaderUtil.displayImage(selfUser.avatarTiny, holder.avatar);
				// The User tag lets an avatar click open that user's detail page.
				holder.avatar.setTag(selfUser);
				if (selfUser.headwear != null) {
					ImageLoaderUtil.displayImage(selfUser.headwear.picUrl, holder.headwearIcon);
					holder.headwearIcon.setVisibility(View.VISIBLE);
				} else {
					holder.headwearIcon.setVisibility(View.GONE);
				}
			} else {
				holder.avatar.setImageResource(R.drawable.ic_avatar_default);
			}
		} else {
			if (otherUser != null) {
				ImageLoaderUtil.displayImage(otherUser.avatarTiny, holder.avatar);
				holder.avatar.setTag(otherUser);
				if (otherUser.headwear != null) {
					ImageLoaderUtil.displayImage(otherUser.headwear.picUrl, holder.headwearIcon);
					holder.headwearIcon.setVisibility(View.VISIBLE);
				} else {
					holder.headwearIcon.setVisibility(View.GONE);
				}
			} else {
				holder.avatar.setImageResource(R.drawable.ic_avatar_default);
			}
		}

		// Row 0 always shows its time and the divider; later rows hide the divider and show the
		// time only when the gap to the previous message is not close enough.
		if (position == 0) {
			holder.timeText.setText(TimeUtil.formatDateTime(message
					.getMsgTime()));
			holder.timeText.setVisibility(View.VISIBLE);
			holder.divider.setVisibility(View.VISIBLE);
		} else {
			holder.divider.setVisibility(View.GONE);
			// 两条消息时间离得如果稍长，显示时间
			EMMessage preMessage = getMessage(position - 1);
			if (DateUtils.isCloseEnough(message.getMsgTime(),
					preMessage.getMsgTime())) {
				holder.timeText.setVisibility(View.GONE);
			} else {
				holder.timeText.setText(TimeUtil.formatDateTime(
						message.getMsgTime()));
				holder.timeText.setVisibility(View.VISIBLE);
			}
		}

		return convertView;
	}

	/**
	 * Without a custom bubble, minimum sizes are reset to 0 and the layout's own background stays.
	 * With one, the bubble gets a minimum of 60x90 dp and its text color unless that color is 0.
	 * The nine-patch is decoded at once from a cached file; otherwise it is downloaded and
	 * ImageLoadCallback sets it when loading completes.
	 */
	public void applyTextBubble(User user, TextView textBubble) {
		if (user == null || user.forumBubble == null) {
			textBubble.setMinHeight(0);
			textBubble.setMinWidth(0);
			return;
		} else {
			textBubble.setMinHeight(ToastHelper.dip2px(activity, 60.0F));
			textBubble.setMinWidth(ToastHelper.dip2px(activity, 90.0F));
			if (user.forumBubble.bubbleColor != 0) {
				textBubble.setTextColor(user.forumBubble.bubbleColor);
			}
		}

		if (TextUtils.isEmpty(ImageLoaderUtil.getCachedFilePath(activity, user.forumBubble.url))) {
			ImageLoaderUtil.displayImage(activity, user.forumBubble.url,
					new ImageLoadCallback(this, user, textBubble));
		} else {
			textBubble.setBackgroundDrawable(NinePatchLoader.loadNinePatch(activity,
					ImageLoaderUtil.getCachedFilePath(activity, user.forumBubble.url)));
		}
	}

	/**
	 * Same cached-or-download choice as applyTextBubble, but for image rows, with no size or color
	 * changes; without a custom bubble the layout is left as is.
	 */
	public void applyLayoutBubble(User user, RelativeLayout layoutBubble) {
		if (user != null && user.forumBubble != null) {
			if (TextUtils.isEmpty(ImageLoaderUtil.getCachedFilePath(activity, user.forumBubble.url))) {
				ImageLoaderUtil.displayImage(activity, user.forumBubble.url,
						new AvatarLoadListener(this, user, layoutBubble));
			} else {
				layoutBubble.setBackgroundDrawable(NinePatchLoader.loadNinePatch(activity,
						ImageLoaderUtil.getCachedFilePath(activity, user.forumBubble.url)));
			}
		}
	}

	@Override
	public void onClick(View v) {
		Object tag = v.getTag();
		switch (v.getId()) {
		case R.id.item_chat_image_content:
			tag = v.getTag(R.id.view_first_tag);
			if (tag != null && tag instanceof String) {
				ImagePagerActivity.start(activity, (String) tag, null);
			}
			break;

		case R.id.item_chat_failed:
			// The failed icon carries the EMMessage itself; MessageRetryCallback receives it once
			// the retry dialog is confirmed.
			if (tag != null && tag instanceof EMMessage) {
				DialogUtils.showTwoButtonHint(activity, "确定", "取消", "消息发送失败",
						"确定重新发送消息？", new MessageRetryCallback(this, tag));
			}
			break;

		case R.id.item_chat_user_icon:
			if (tag != null && tag instanceof User) {
				UserDetailActivity.start(activity, null, (User) tag);
			}
		}
	}

	@Override
	public void onSpanClick(int location, String url, View widget) {
		if (widget.getTag(R.id.click_span_tag) != null) {
			widget.setTag(R.id.click_span_tag, null);
			return;
		}
		WebViewActivity.startUrl(activity, url);
	}

	@Override
	public boolean onLongClick(View v) {
		Object tag = v.getTag();
		if (tag == null || !(tag instanceof Integer)) {
			return false;
		}

		int location = ((Integer) tag).intValue();
		EMMessage message = getMessage(location);
		if (message == null) {
			return false;
		}
		switch (v.getId()) {
		case R.id.item_chat_txt_content:
			showTextMenu(message, location);
			break;

		case R.id.item_chat_image_content:
			showImageMenu(message, location);
			break;

		default:
			break;
		}
		// The marker only has to be non-null; ClickSpanTagClearer is posted for 800 ms later.
		v.setTag(R.id.click_span_tag, "");
		v.postDelayed(new ClickSpanTagClearer(this, v), 800L);
		return true;
	}

	/**
	 * Item 0 is copy and item 1 is delete; MessageOptionsListener gets the message and its row
	 * position.
	 */
	private void showTextMenu(EMMessage message, int location) {
		String[] items = new String[] { "复制", "删除" };
		AlertDialog dialog = new AlertDialog.Builder(activity).setItems(items,
				new MessageOptionsListener(this, message, location)).create();
		dialog.show();
	}

	private void showImageMenu(EMMessage message, int location) {
		String[] items = new String[] { "删除" };
		AlertDialog dialog = new AlertDialog.Builder(activity).setItems(items,
				new MessageResendListener(this, message, location)).create();
		dialog.show();
	}

	/**
	 * location must still index this message in the adapter list, because the conversation removes
	 * by ID while the list removes by position.
	 */
	public void removeMessage(EMMessage message, int location) {
		conversation.removeMessage(message.getMsgId());
		messages.remove(location);
		notifyDataSetChanged();
	}

	/**
	 * Only text bodies are copied; any other body is ignored without feedback.
	 */
	public void copyText(EMMessage message) {
		MessageBody body = message.getBody();
		if (body instanceof TextMessageBody) {
			TextInputHelper.copyToClipboard(activity,
					((TextMessageBody) body).getMessage(), true);
		}
	}

	/**
	 * The cast holds because only view types 0 and 1 reach here. For sent rows the status sets the
	 * spinner and failed icon; any status other than these three starts a send from this bind.
	 */
	private void bindTextMessage(EMMessage message, ViewHolder holder) {
		TextMessageBody content = (TextMessageBody) message.getBody();
		CharSequence spannableString = formatText(content);
		holder.contentText.setText(spannableString);

		if (message.direct == Direct.SEND) {
			switch (message.status) {
			case SUCCESS: // 发送成功
				holder.progressBar.setVisibility(View.INVISIBLE);
				holder.failedIcon.setVisibility(View.INVISIBLE);
				break;

			case FAIL: // 发送失败
				holder.progressBar.setVisibility(View.INVISIBLE);
				holder.failedIcon.setVisibility(View.VISIBLE);
				break;

			case INPROGRESS: // 发送中
				holder.progressBar.setVisibility(View.VISIBLE);
				holder.failedIcon.setVisibility(View.INVISIBLE);
				break;

			default:
				sendTextMessage(message, holder);
				break;
			}
		}
	}

	/**
	 * Two passes: links become spans that call back onSpanClick, then emoticon codes are replaced
	 * at the size EmotionText.getTextSize gives.
	 */
	public CharSequence formatText(TextMessageBody content) {
		CharSequence spannableString = EmotionText.getInstance(activity)
				.linkify(activity, content.getMessage(), this);
		return EmotionText.getInstance(activity).replaceEmotions(activity,
				spannableString, EmotionText.getTextSize(activity));
	}

	/**
	 * Width and height default to 0, which gives the square placeholder. Received rows show the
	 * thumbnail and tag the full URL for the viewer. Sent rows show and tag the local URI; if it
	 * is null, nothing is loaded and the status views stay as the recycled row left them.
	 */
	private void bindImageMessage(EMMessage message, ViewHolder holder) {
		int width = message.getIntAttribute("width", 0);
		int height = message.getIntAttribute("height", 0);
		applyImageSize(activity, holder.imageContent, height, width);
		String thumbUrl = message.getStringAttribute("thumb_url", null);
		String imageUrl = message.getStringAttribute("url", null);

		if (message.direct == Direct.RECEIVE) {
			if (thumbUrl != null) {
				ImageLoaderUtil.displayImage(thumbUrl, holder.imageContent);
			}

			holder.imageContent.setTag(R.id.view_first_tag, imageUrl);
		} else {
			String localUri = message.getStringAttribute("local_uri", null);
			holder.imageContent.setTag(R.id.view_first_tag, localUri);

			if (localUri != null) {
				loadImage(holder.imageContent, localUri, thumbUrl);

				switch (message.status) {
				case SUCCESS:
					holder.coverView.setVisibility(View.GONE);
					holder.failedIcon.setVisibility(View.INVISIBLE);
					break;

				case FAIL:
					holder.coverView.setVisibility(View.GONE);
					holder.failedIcon.setVisibility(View.VISIBLE);
					break;

				case INPROGRESS:
					holder.coverView.setVisibility(View.VISIBLE);
					holder.failedIcon.setVisibility(View.INVISIBLE);
					holder.progressText.setText(message.progress + "%");
					// The progress text shows message.progress, which ImageSendTask.onProgress
					// keeps updated. Timers are deduplicated by message ID; ProgressUpdateTask
					// gets its own timer, polling every 500 ms.
					if (!messageTimers.containsKey(message.getMsgId())) {
						Timer timer = new Timer();
						messageTimers.put(message.getMsgId(), timer);
						timer.schedule(
								new ProgressUpdateTask(this, holder, message,
										timer), 0L, 500L);
					}
					break;

				default:
					// Any other status means the image has not been handled yet, so binding starts
					// the upload.
					uploadImage(message, holder);
				}
			}
		}
	}

	/**
	 * Shows the spinner, then hands the send to SendCallback through EaseMobHelper.loginEaseMob;
	 * the holder captured here is the one later updates reach.
	 */
	public void sendTextMessage(final EMMessage message,
			final ViewHolder holder) {
		holder.progressBar.setVisibility(View.VISIBLE);
		holder.failedIcon.setVisibility(View.INVISIBLE);
		Logger.log("TAG", "send text in background");
		EaseMobHelper.loginEaseMob(activity,
				new SendCallback(this, message, holder));
	}

	/**
	 * Called once the image already has a URL, so the cover shows 100% while the chat message
	 * itself is sent, with SendResultCallback getting the result.
	 */
	public void sendImageMessage(final EMMessage message,
			final ViewHolder holder) {
		holder.failedIcon.setVisibility(View.INVISIBLE);
		holder.progressBar.setVisibility(View.VISIBLE);
		holder.coverView.setVisibility(View.VISIBLE);
		holder.progressText.setText("100%");
		EMChatManager.getInstance().sendMessage(message,
				new SendResultCallback(this, holder, message));
	}

	/**
	 * Which fields are set depends on the layout. Received text has only contentText and the
	 * common views; sent text adds failedIcon and progressBar; sent image adds sendLayout,
	 * imageContent, coverView, progressText, progressBar and failedIcon; received image adds
	 * receiveLayout and imageContent.
	 */
	public static class ViewHolder {
		TextView timeText;
		View coverView;
		PatchedTextView contentText;
		RelativeLayout sendLayout;
		RelativeLayout receiveLayout;
		ImageView imageContent;
		ImageView failedIcon;
		ProgressBar progressBar;
		TextView progressText;
		CircleImageView avatar;
		ImageView headwearIcon;
		View divider;
	}

	/**
	 * Resets the row to 0% with the cover shown. A message that already has a url attribute skips
	 * the upload; otherwise ImageSendTask uploads first and SendCallback2.onSuccess calls
	 * sendImageMessage. An exception here is only printed, leaving the row at 0%.
	 */
	private void uploadImage(final EMMessage message, final ViewHolder holder) {
		try {
			holder.failedIcon.setVisibility(View.INVISIBLE);
			holder.progressBar.setVisibility(View.VISIBLE);
			holder.coverView.setVisibility(View.VISIBLE);
			holder.progressText.setText("0%");

			String url = message.getStringAttribute("url", null);
			if (url != null) { // 如果已经上传了图片，就直接发送消息
				sendImageMessage(message, holder);
			} else {
				ImageSendTask.send(activity, message,
						new SendCallback2(this, message, holder));
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Can be called off the UI thread; MessageStatusRunnable is posted to run on it.
	 */
	final void notifyMessageChanged(EMMessage message, final ViewHolder holder) {
		activity.runOnUiThread(new MessageStatusRunnable(this, message));
	}

	/**
	 * The cache key is the local URI string. A miss decodes a bitmap sampled for about 120x120 and
	 * caches it. If decoding fails, the remote thumbnail is used if present, else the placeholder
	 * from applyImageSize stays. The result is true in every case.
	 */
	private boolean loadImage(ImageView iv, String fileUri, String thumbUrl) {
		Bitmap image = BitmapCache.getInstance().get(fileUri);
		if (image != null) {
			iv.setImageBitmap(image);
		} else {
			image = PicUtils.decodeSampledBitmap(activity,
					Uri.parse(fileUri), 120, 120, false);
			if (image != null) {
				Logger.info("uri:" + fileUri);
				BitmapCache.getInstance().put(fileUri, image);
				iv.setImageBitmap(image);
			} else if (thumbUrl != null) {
				ImageLoaderUtil.displayImage(thumbUrl, iv);
			}
		}
		return true;
	}

	/**
	 * Uploads a message's local image through ImageUploadTask with category "im". The shared
	 * single-thread executor runs uploads one at a time in submission order; instances are made
	 * only through send.
	 */
	public static class ImageSendTask extends ImageUploadTask {
		private EMMessage message;
		private EMCallBack callback;
		private static final Executor EXECUTOR = Executors
				.newSingleThreadExecutor();

		@Override
		protected Object doInBackground() {
			return sendInBackground();
		}

		private ImageSendTask(Context context, EMMessage message,
				EMCallBack callback) {
			super(context);
			this.message = message;
			this.callback = callback;
			this.category = "im";
			this.setUseListener(true);
		}

		public static void send(Context context, EMMessage message,
				EMCallBack callback) {
			new ImageSendTask(context, message, callback).executeOnExecutor(EXECUTOR, new Void[0]);
		}

		/**
		 * INPROGRESS is set first, so a rebind during upload shows the progress cover instead of
		 * starting a second upload. A null result or an EaseMobException gives type 1. On success
		 * the url, thumb_url, width and height attributes are written, and the message is marked
		 * SUCCESS and saved before it is sent.
		 */
		protected ApiResult sendInBackground() {
			message.status = EMMessage.Status.INPROGRESS;

			try {
				UploadResult result = uploadImage(Uri.parse(message
						.getStringAttribute("local_uri")));
				if (result == null) {
					return ApiResult.of(1);
				}

				message.setAttribute("url", result.getUrl());
				message.setAttribute("thumb_url", result.getUrlWithSuffix());
				message.setAttribute("width", result.width);
				message.setAttribute("height", result.height);

				message.status = EMMessage.Status.SUCCESS;
				saveMessageStatus(message);
				return ApiResult.of(0);
			} catch (EaseMobException e) {
				e.printStackTrace();
			}
			return ApiResult.of(1);
		}

		@Override
		protected void onResult(ApiResult result) {
			super.onResult(result);
			switch (result.type) {
			case 0:
				if (callback != null) {
					callback.onSuccess();
				}
				break;

			case 1:
				message.status = EMMessage.Status.FAIL;
				saveMessageStatus(message);
				if (callback != null) {
					callback.onError(0, null);
				}
				break;

			default:
				break;
			}
		}

		@Override
		public void onProgress(int progress) {
			message.progress = progress;
			if (callback != null) {
				callback.onProgress(progress, null);
			}
		}
		
		private void saveMessageStatus(EMMessage message) {
			// The status is stored as the enum ordinal in text form, and the body is re-encoded to
			// JSON so the new attributes persist with it, keyed by message ID.
			ContentValues values = new ContentValues();
			values.put("status", "" + message.status.ordinal());
			values.put("msgbody",
					MessageEncoder.getJSONMsg(message, true));
			EMDBManager.a().a(message.getMsgId(),
					values);
		}
	}

}
