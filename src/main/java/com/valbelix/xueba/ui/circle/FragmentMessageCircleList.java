/*
 * Lists the user's circle messages and inserts a header row that splits messages newer than the
 * last question update from older ones; the header leads to the Q&A message list. Loading and
 * paging come from FragmentMessageList with the type set to MessageCircle.typeList, and this class
 * supplies the adapter, click handling and theme. Tapping the header opens MessageQaListActivity.
 * Tapping any other message shows a two-item menu handled by MessageMenuClickListener, which is
 * given this fragment and the tapped position. MessageCircleAdapter also serves as the Drawable
 * callback for GIF emoticons and forwards redraw and scheduling calls to the views that host them.
 */
package com.valbelix.xueba.ui.circle;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.TextView;

import com.valbelix.xueba.R;
import com.valbelix.xueba.adapter.BaseListAdapter;
import com.valbelix.xueba.common.AppUtils;
import com.valbelix.xueba.config.EmotionText;
import com.valbelix.xueba.config.EmoticonManager;
import com.valbelix.xueba.config.MessageCountManager;
import com.valbelix.xueba.entity.User;
import com.valbelix.xueba.entity.circle.Message2;
import com.valbelix.xueba.entity.circle.MessageCircle;
import com.valbelix.xueba.theme.ThemeAttrBinder;
import com.valbelix.xueba.theme.ThemeManager;
import com.valbelix.xueba.ui.MainActivity;
import com.valbelix.xueba.ui.qa.MessageQaListActivity;
import com.valbelix.xueba.ui.user.UserDetailActivity;
import com.valbelix.xueba.util.ImageLoaderUtil;
import com.valbelix.xueba.util.StringUtils;
import com.valbelix.xueba.util.TimeUtil;
import com.valbelix.xueba.util.ViewGifDrawable;
import com.valbelix.xueba.view.imageview.CircleImageView;

import java.util.ArrayList;
import java.util.List;

import pl.droidsonroids.gif.GifDrawable;

public class FragmentMessageCircleList extends FragmentMessageList implements AdapterView.OnItemClickListener {
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Same value as the base default, set again after super.onCreate.
		this.type = MessageCircle.typeList;
	}
	
	@Override
	protected void onAdapterReady() {
		super.onAdapterReady();
		// By this point super.onAdapterReady has already set the empty view and started loading
		// the stored messages.
		listView.setOnItemClickListener(FragmentMessageCircleList.this);
		applyTheme();
	}
	
	@Override
	public void onItemClick(AdapterView<?> arg0, View view, int position,
			long arg3) {
		// The splitter row has type -1 and leads to the Q&A list. Every other message opens the
		// options menu with the raw list position, and replyToItem and openComments subtract the
		// header count themselves.
		MessageCircle message = (MessageCircle) adapter.getItem(position - listView.getHeaderViewsCount());
		if(message != null){
			if(message.type == -1){
				startActivity(new Intent(context, MessageQaListActivity.class));
			}else{
				showItemOptions(position);
			}
		}
	}
	
	@Override
	public void notifyDataChanged() {
		// Only redraws the rows, which is enough for the header to pick up a new question count
		// because it reads the count at bind time; does nothing before the adapter exists.
		if(adapter != null){
			adapter.notifyDataSetChanged();
		}
	}
	
	@Override
	public void onResume() {
		super.onResume();
		// The flag is cleared before posting so the deep-link refresh runs once, 500 ms later.
		if(MainActivity.deepLinkTab == 1){
			MainActivity.deepLinkTab = 0;
			pullToRefreshList.postDelayed(new MessageCircleRefreshRunnable(this), 500);
		}
	}
	
	@Override
	protected BaseListAdapter createAdapter() {
		return new MessageCircleAdapter(context);
	}
	
	private void showItemOptions(final int position) {
		// The listener receives the tapped position together with these two choices, in this
		// order.
		String[] items = new String[] { "快速回复", "查看原文" };
		new AlertDialog.Builder(context).setItems(items,
				new MessageMenuClickListener(this, position)).create().show();
	}
	
	/**
	 * Opens ReplyActivity with the whole message as an extra; the header offset is removed from
	 * the raw position first.
	 */
	final void replyToItem(int position){
		MessageCircle message = (MessageCircle) adapter.getItem(position - listView.getHeaderViewsCount());
		if(message != null){
			Intent replyIntent = new Intent(context, ReplyActivity.class);
			replyIntent.putExtra("extra_message", message);
			startActivity(replyIntent);
		}
	}
	
	final void openComments(int position){
		MessageCircle message = (MessageCircle) adapter.getItem(position - listView.getHeaderViewsCount());
		if(message != null){
			// A positive commentId opens that comment's sub-comment thread with the post shown;
			// otherwise the post's full comment list opens.
			if(message.commentId > 0){
				Intent intent = new Intent(context, SubCommentListActivity.class);
				intent.putExtra("extra_comment_id", message.commentId);
				intent.putExtra("extra_post_id", message.postId);
				intent.putExtra("extra_reply", false);
				intent.putExtra("extra_show_post", true);
				startActivity(intent);
			}else{
				CommentListActivity.launch(context, null, message.postId, null, null);
			}
		}
	}
	
	private void applyTheme(){
		ThemeAttrBinder backgroundApplier = new ThemeAttrBinder((ViewGroup)contentView);
		backgroundApplier.bindBackground(R.id.root, R.attr.page_background_color);
		backgroundApplier.bindBackground(R.id.listview, R.attr.page_background_color);
		
		ThemeAttrBinder listApplier = new ThemeAttrBinder(listView);
		listApplier.bindBackgroundDrawable(R.id.ll_item_bg, R.attr.item_list_bg_color);
		listApplier.bindTextColor(R.id.item_message_content, R.attr.item_text_color);
		listApplier.bindBackground(R.id.ll_message_post_bg, R.attr.item_message_post_background);
		listApplier.bindTextColor(R.id.item_message_target_content, R.attr.item_text_color);
		listApplier.bindTextColor(R.id.item_qa_text, R.attr.item_text_color);
		listApplier.bindBackgroundDrawable(R.id.item_circle_head_root, R.attr.item_list_bg_color);
		
		themeApplier = new ThemeManager.ThemeBuilder(FragmentMessageCircleList.this)
			.add(listApplier)
			.add(backgroundApplier)
			.build();
	}
	
	static class MessageCircleAdapter extends BaseListAdapter implements Drawable.Callback, View.OnClickListener, EmoticonManager.ImageLoadCallback{
		/**
		 * Holds an addTime threshold from MessageCountManager, not a message id; it is read again
		 * on every refresh.
		 */
		private int lastReadId;
		
		public MessageCircleAdapter(Context context) {
			super(context, new ArrayList<Message2>());
			lastReadId = MessageCountManager.getInstance(context).getQuestionUpdateTime();
		}
		
		/**
		 * Changes the list it is given by inserting the splitter before passing that list to the
		 * base refresh.
		 */
		@Override
		public void refresh(List moreList) {
			lastReadId = MessageCountManager.getInstance(context).getQuestionUpdateTime();
			if(lastReadId > 0){
				// Insert a header row after the messages newer than the last question update
				int index = 0;
				final int size = moreList.size();
				// Scans from the top for the first message whose addTime is at or before
				// lastReadId. Example: addTimes 50, 40, 30 with lastReadId 40 stop the scan at
				// index 1, which gives 50, splitter, 40, 30. An empty list gets only the splitter,
				// at index 0.
				for(; index < size; index++){
					Message2 message = (Message2) moreList.get(index);
					if(message.addTime <= lastReadId){
						break;
					}
				}
				MessageCircle splitter = new MessageCircle();
				splitter.type = -1;
				// When every message is newer, the splitter lands last and copies the last
				// message's messageId, because onLoadFinished pages from the last item's
				// messageId.
				if(moreList.size() > 0 && index == moreList.size()){
					splitter.messageId = ((Message2) moreList.get(index - 1)).messageId;
				}
				moreList.add(index, splitter);
			}
			super.refresh(moreList);
		}
		
		@Override
		public int getViewTypeCount() {
			// Two row layouts: messages use type 0 and the splitter (message type -1) uses type 1,
			// so recycled views always match their row kind.
			return 2;
		}
		
		@Override
		public int getItemViewType(int position) {
			Message2 message = (Message2) this.getItem(position);
			if (message.type == -1) {
				return 1;
			}
			return 0;
		}
		
		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			int type = getItemViewType(position);
			MessageCircleViewHolder holder;
			if(convertView == null){
				holder = new MessageCircleViewHolder();
				// Each view type inflates its own layout and fills only its own holder fields; the
				// header reuses nameView as the unread badge.
				switch (type) {
				case 0:
					convertView = inflater.inflate(R.layout.item_message_circle, parent, false);
					holder.avatar = (CircleImageView) convertView.findViewById(R.id.item_message_user_icon);
					holder.circleImageView = (ImageView) convertView
							.findViewById(R.id.item_message_circle_imageview);
					holder.nameView = (TextView) convertView.findViewById(R.id.item_message_user_name);
					holder.levelView = (TextView) convertView.findViewById(R.id.item_message_user_level);
					holder.timeView = (TextView) convertView.findViewById(R.id.item_message_add_time);
					holder.contentView = (TextView) convertView.findViewById(R.id.item_message_content);
					holder.contentSpanView = (TextView) convertView.findViewById(R.id.item_message_content_span);
					holder.targetContentView = (TextView) convertView.findViewById(R.id.item_message_target_content);
					holder.postView = (TextView) convertView.findViewById(R.id.item_message_post);
					holder.footMarginView = convertView.findViewById(R.id.item_message_foot_margin);
					break;
					
				case 1:
					convertView = inflater.inflate(R.layout.item_message_head, parent, false);
					holder.nameView = (TextView) convertView.findViewById(R.id.item_chat_msg_new);
					break;
				}
				convertView.setTag(holder);
			}else{
				holder = (MessageCircleViewHolder) convertView.getTag();
			}
			
			switch (type) {
			case 0:
				final MessageCircle message = (MessageCircle) getItem(position);
				// Resets to the default avatar first so a recycled row does not show the previous
				// author while the new image loads.
				holder.avatar.setImageDrawable(AppUtils.getDefaultAvatar(context));
				if (message.author != null) {
					ImageLoaderUtil.displayImage(message.author.avatarTiny,
							holder.avatar);
					holder.nameView.setText(StringUtils.ellipsize(
							message.author.nickname, 8));
					if (message.author.vip != null) {
						holder.nameView.setTextColor(context.getResources()
								.getColorStateList(R.color.item_circle_vip_name));
						holder.circleImageView.setVisibility(View.VISIBLE);
					} else {
						holder.nameView.setTextColor(context
								.getResources().getColorStateList(
										R.color.item_circle_text));
						holder.circleImageView.setVisibility(View.GONE);
					}
					// The author is stored as the tag so onClick can open that user's detail page.
					holder.avatar.setTag(message.author);
					holder.nameView.setTag(message.author);
					holder.avatar.setOnClickListener(this);
					holder.nameView.setOnClickListener(this);
					if (message.author.sex == 1) {
						holder.nameView
								.setCompoundDrawablesWithIntrinsicBounds(0, 0,
										R.drawable.ic_circle_sex_boy, 0);
					} else if (message.author.sex == 2) {
						holder.nameView
								.setCompoundDrawablesWithIntrinsicBounds(0, 0,
										R.drawable.ic_circle_sex_girl, 0);
					} else {
						// Passing nulls clears any sex icon left over from a recycled row.
						holder.nameView.setCompoundDrawables(null, null, null,
								null);
					}
					if (message.author.exp == null) {
						holder.levelView.setVisibility(View.GONE);
					} else {
						holder.levelView.setText(String
								.valueOf(message.author.exp.level));
						holder.levelView.setVisibility(View.VISIBLE);
					}
				} else {
					// With no author, every author-bound field is cleared, and the null tags make
					// onClick ignore taps on the avatar and name.
					holder.nameView.setText("");
					holder.nameView.setTextColor(context
							.getResources().getColorStateList(
									R.color.item_circle_text));
					holder.circleImageView.setVisibility(View.GONE);
					holder.avatar.setTag(null);
					holder.nameView.setTag(null);
					holder.nameView.setCompoundDrawables(null, null, null,
							null);
					holder.levelView.setVisibility(View.GONE);
				}
				holder.timeView.setText(TimeUtil.formatRelativeTime(message.addTime));
				// checkContent picks the text view. When it is true, the span view is used and is
				// passed to buildDisplayText; otherwise the plain view is used and null is passed.
				// The adapter is the emoticon load callback in both cases.
				if(!message.checkContent(context)){
					holder.contentView.setText(message.buildDisplayText(context, null, this));
					holder.contentView.setVisibility(View.VISIBLE);
					holder.contentSpanView.setVisibility(View.GONE);
				}else{
					holder.contentSpanView.setText(message.buildDisplayText(context, holder.contentSpanView, this));
					holder.contentSpanView.setVisibility(View.VISIBLE);
					holder.contentView.setVisibility(View.GONE);
				}
				// Type 1, and type 7 with type2 "post" or "comment", show the post title as the
				// target line and hide the post line. Types 2 and 3, and type 7 with
				// "sub_comment", quote the target user's text and show the post title below it.
				if(message.type == 1 || (message.type == 7
						&& ("post".equals(message.type2) || "comment".equals(message.type2)))){
					holder.postView.setVisibility(View.GONE);
					holder.targetContentView.setText(Message2.buildSpan(context, "话题", 
							message.postTitle == null ? "" : message.postTitle));
				}else if(message.type == 2 || message.type == 3 
						|| (message.type == 7 && "sub_comment".equals(message.type2))){
					holder.postView.setVisibility(View.VISIBLE);
					// The quote needs both a target user and target content; otherwise an empty
					// span is built.
					if(message.targetUser != null && message.targetContent != null){
						holder.targetContentView.setText(Message2.buildSpan(context, 
								StringUtils.ellipsize(message.targetUser.nickname, 8), message.targetContent));
					}else
						holder.targetContentView.setText(Message2.buildSpan(context, "", ""));
					EmotionText emotionText = EmotionText.getInstance(context);
					holder.postView.setText(emotionText.replaceEmotions(context,
							(CharSequence) ("话题：" + (message.postTitle == null ? "" : message.postTitle)),
							EmotionText.getRightTextSize(context)));
				}
				
				// The bottom spacer is hidden only on the last row.
				if(position == getCount() - 1){
					holder.footMarginView.setVisibility(View.GONE);
				}else{
					holder.footMarginView.setVisibility(View.VISIBLE);
				}
				break;
				
			case 1:
				// The count is read at bind time, so redrawing the list is enough to update the
				// badge.
				int questionCount = MessageCountManager.getInstance(context).getQuestionCount();
				if(questionCount > 0){
					holder.nameView.setVisibility(View.VISIBLE);
					holder.nameView.setText(StringUtils.formatUnreadBadge(questionCount));
				} else{
					// INVISIBLE keeps the badge's space in the header layout.
					holder.nameView.setVisibility(View.INVISIBLE);
				}
				break;
			}
			return convertView;
		}
		
		@Override
		public void onClick(View view) {
			// Untagged views, such as those in rows with no author, are ignored.
			Object object = view.getTag();
			if(object == null){
				return;
			}
			
			switch (view.getId()) {
			case R.id.item_message_user_icon:
			case R.id.item_message_user_name:
				UserDetailActivity.start(context, null, (User)object);
				break;
			}
		}
		
		@Override
		public void onGifLoaded(GifDrawable gifDrawable) {
			// Setting this adapter as the GIF's callback lets the three Drawable.Callback methods
			// below drive its frames.
			gifDrawable.setCallback(this);
		}
		
		@Override
		public void invalidateDrawable(Drawable d) {
			// Only a ViewGifDrawable knows its host view; calls for any other drawable are
			// dropped, here and in the two methods below.
			if(d instanceof ViewGifDrawable){
				((ViewGifDrawable) d).invalidateView();
			}
		}
		
		@Override
		public void scheduleDrawable(Drawable d, Runnable what, long when) {
			if(d instanceof ViewGifDrawable){
				((ViewGifDrawable) d).postViewDelayed(what, when);
			}
		}
		
		@Override
		public void unscheduleDrawable(Drawable d, Runnable what) {
			if(d instanceof ViewGifDrawable){
				((ViewGifDrawable) d).removeViewCallbacks(what);
			}
		}
		
		static class MessageCircleViewHolder {
			public CircleImageView avatar;
			public TextView nameView;
			public TextView levelView;
			public TextView timeView;
			public TextView contentView;
			public TextView contentSpanView;
			public TextView targetContentView;
			public TextView postView;
			public View footMarginView;
			public ImageView circleImageView;
		}
		
	}
	
}
