package com.valbelix.xueba.adapter;

import android.content.Context;
import android.text.SpannableStringBuilder;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.easemob.chat.EMConversation;
import com.easemob.chat.EMMessage;
import com.easemob.chat.TextMessageBody;
import com.valbelix.xueba.R;
import com.valbelix.xueba.config.EmotionText;
import com.valbelix.xueba.config.MessageCountManager;
import com.valbelix.xueba.entity.Session;
import com.valbelix.xueba.ui.chat.MessageTypeUtil;
import com.valbelix.xueba.util.ImageLoaderUtil;
import com.valbelix.xueba.util.StringUtils;
import com.valbelix.xueba.util.TimeUtil;
import com.valbelix.xueba.view.imageview.CircleImageView;

import java.util.ArrayList;
import java.util.List;

/**
 * Rows are recycled through ViewHolder, so each branch must set every view it shows, or a reused
 * row keeps the previous session's state.
 */
public class ChatListAdapter extends BaseListAdapter {
	
	private static class ViewHolder {
		CircleImageView avatar;
		TextView name;
		TextView time;
		TextView unread;
		TextView content;
		ImageView failed;
		ImageView vipIcon;
		View divider;
	}
	
	private int margin;
	
	public ChatListAdapter(Context context) {
		super(context, new ArrayList<Session>());
		margin = context.getResources().getDimensionPixelOffset(R.dimen.activity_horizontal_margin);
	}
	
	/**
	 * Replaces the whole list in place and redraws; values must be non-null, since addAll throws
	 * on null.
	 */
	@Override
	public void refresh(List values) {
		items.clear();
		items.addAll(values);
		this.notifyDataSetChanged();
	}
	
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder holder;
		if (convertView == null) {
			convertView = inflater.inflate(R.layout.item_message_chat, parent, false);
			holder = new ViewHolder();
			holder.avatar = (CircleImageView) convertView.findViewById(R.id.item_chat_user_icon);
			holder.name = (TextView) convertView.findViewById(R.id.item_chat_user_name);
			holder.time = (TextView) convertView.findViewById(R.id.item_chat_time);
			holder.content = (TextView) convertView.findViewById(R.id.item_chat_txt_content);
			holder.unread = (TextView) convertView.findViewById(R.id.item_chat_msg_new);
			holder.failed = (ImageView) convertView.findViewById(R.id.item_chat_failed);
			holder.vipIcon = (ImageView) convertView.findViewById(R.id.item_message_chat_iamgeview);
			holder.divider = convertView.findViewById(R.id.divide);
			
			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}
		
		Session session = (Session) getItem(position);
		// state 1: chat conversation, state 2: system notification entry
		if (session.state == 1) {
			EMConversation conversation = session.conversation;
			String userId = conversation.getUserName();
			// Without a loaded user profile, the row falls back to the default avatar and the raw
			// conversation user name.
			if (session.user == null) {
				holder.avatar.setImageResource(R.drawable.ic_avatar_default);
				holder.name.setText(userId);
			} else {
				ImageLoaderUtil.displayImage(session.user.avatar, holder.avatar);
				holder.name.setText(session.user.nickname);
				if(session.user.vip != null && session.state == 1) {
					holder.vipIcon.setVisibility(View.VISIBLE);
					holder.name.setTextColor(context.getResources().getColorStateList(R.color.item_circle_vip_name));
				} else {
					holder.vipIcon.setVisibility(View.GONE);
					holder.name.setTextColor(context.getResources().getColorStateList(R.color.item_circle_text));
				}
			}
			
			// The unread badge is hidden with GONE when the count is zero, so the row collapses
			// around it.
			if (conversation.getUnreadMsgCount() > 0) {
				holder.unread.setText(StringUtils.formatUnreadBadge(conversation.getUnreadMsgCount()));
				holder.unread.setVisibility(View.VISIBLE);
			} else {
				holder.unread.setVisibility(View.GONE);
			}
			// getLastMessage is only read when the conversation holds at least one message; an
			// empty conversation shows blank content.
			if (conversation.getMsgCount() != 0) {
				EMMessage message = conversation.getLastMessage();
				CharSequence content = buildSummary(session, message);
				holder.content.setText(content);
				holder.time.setText(TimeUtil.formatDateShort(session.lastMessageTime));
				// The failure icon appears only for outgoing messages whose send failed, never for
				// incoming ones.
				if (message.direct == EMMessage.Direct.SEND && message.status == EMMessage.Status.FAIL) {
					holder.failed.setVisibility(View.VISIBLE);
				} else {
					holder.failed.setVisibility(View.GONE);
				}
			} else {
				holder.failed.setVisibility(View.GONE);
				holder.content.setText("");
			}
		} else if (session.state == 2) {
			holder.name.setText(R.string.item_more_notification);
			holder.vipIcon.setVisibility(View.GONE);
			holder.avatar.setImageResource(R.drawable.ic_item_chat_system);
			holder.failed.setVisibility(View.GONE);
			// A timestamp of zero or less means there is no notification time, so the time field
			// is cleared.
			if (session.lastMessageTime > 0) {
				holder.time.setText(TimeUtil.formatDateShort(session.lastMessageTime));
			} else {
				holder.time.setText("");
			}
			holder.content.setText("点击查看");
			
			// The system entry's unread count comes from MessageCountManager, not from a chat
			// conversation.
			int msgCount = MessageCountManager.getInstance(context).getSystemCount();
			if (msgCount > 0) {
				holder.unread.setText(StringUtils.formatUnreadBadge(msgCount));
				holder.unread.setVisibility(View.VISIBLE);
			} else {
				// INVISIBLE keeps the badge's space, unlike GONE in the chat branch.
				holder.unread.setVisibility(View.INVISIBLE);
			}
		}
		
		// the last row has no divider
		RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) holder.divider.getLayoutParams();
		// Margins are applied only when the divider is shown; with 5 rows, positions 0 to 3 get
		// one and position 4 does not.
		if(position < getCount() - 1) {
			params.leftMargin = margin;
			params.rightMargin = margin;
			holder.divider.requestLayout();
			holder.divider.setVisibility(View.VISIBLE);
		} else {
			holder.divider.setVisibility(View.GONE);
		}
		holder.divider.requestLayout();
		
		return convertView;
	}
	
	// Preview text of the last message, or the unsent draft if there is one
	private CharSequence buildSummary(Session session, EMMessage message) {
		SpannableStringBuilder builder = new SpannableStringBuilder();
		if (TextUtils.isEmpty(session.draftText)) {
			// The sending prefix is added only for outgoing messages still in progress.
			builder.append((message.status == EMMessage.Status.INPROGRESS && 
		        message.direct == EMMessage.Direct.SEND)
				? "[发送中]" : "");
			switch (message.getType()) {
			case TXT:
				// Text type 0 shows the body with emotions replaced; type 1 shows the image label;
				// any other value leaves only the prefix.
				int type = MessageTypeUtil.getMessageType(message);
				if (type == 0) {
					TextMessageBody body = (TextMessageBody) message.getBody();
					builder.append(EmotionText.getInstance(context).replaceEmotions(
					        context, 
							body.getMessage(),
							EmotionText.getRightTextSize(context)));
				} else if (type == 1) {
					builder.append("[图片]");
				}
				break;
			case IMAGE:
				builder.append("[图片]");
				break;
			default:
				// Unhandled message types return an empty summary, which also drops any sending
				// prefix.
				return"";
			}
		} else {
			// A non-empty draft takes priority over the last message, whatever its type or status.
			builder.append("[草稿]").append(session.draftText);
		}
		
		return builder;
	}
	
}
