/*
 * Renders one profile section: a header with a count, up to two question rows, and navigation when
 * one of them is tapped. The host calls bindUser to store the owner and the list kind, then
 * bindQuestions or bindAnswers to fill the rows. onClick dispatches only through the tags that
 * those calls put on the header and the rows, so an unbound part does nothing when tapped.
 */
package com.valbelix.xueba.view;

import android.content.Context;
import android.content.Intent;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.valbelix.xueba.R;
import com.valbelix.xueba.entity.User;
import com.valbelix.xueba.entity.circle.Post;
import com.valbelix.xueba.entity.circle.Question;
import com.valbelix.xueba.ui.circle.CommentListActivity;
import com.valbelix.xueba.ui.qa.QuestionDetailActivity;
import com.valbelix.xueba.ui.user.UserAnswerQuestionActivity;
import com.valbelix.xueba.ui.user.UserPostActivity;
import com.valbelix.xueba.ui.user.UserQuestionActivity;
import com.valbelix.xueba.util.TimeUtil;

public class UserItemView extends LinearLayout implements View.OnClickListener {
	private Context context;
	private User user;
	/**
	 * Chooses the screen opened from the header: 1 opens posts, 2 opens questions and 3 opens
	 * answered questions. Any other value makes a header tap do nothing.
	 */
	private int listType;

	private TextView titleView;
	private View headerView;
	private View firstItemView;
	private TextView firstNameView;
	private TextView firstCateView;
	private TextView firstTimeView;
	private TextView firstReplyView;
	private View dividerView;
	private View secondItemView;
	private TextView secondNameView;
	private TextView secondCateView;
	private TextView secondTimeView;
	private TextView secondReplyView;

	public UserItemView(Context context, AttributeSet attrs) {
		super(context, attrs);
		initView(context);
	}

	public UserItemView(Context context) {
		super(context);
		initView(context);
	}

	/**
	 * Inflates item_user_content straight into this layout, so the lookups below search this
	 * view's own children. The top and bottom padding reuse the item divider height.
	 */
	private void initView(Context context) {
		this.context = context;
		setOrientation(LinearLayout.VERTICAL);
		int padding = context.getResources().getDimensionPixelOffset(R.dimen.item_divide_height);
		this.setPadding(0, padding, 0, padding);
		
		View itemView = LayoutInflater.from(context).inflate(R.layout.item_user_content, this);
		titleView = (TextView) itemView.findViewById(R.id.user_item_title);
		headerView = itemView.findViewById(R.id.user_item);
		firstItemView = itemView.findViewById(R.id.user_item1);
		firstNameView = (TextView) itemView.findViewById(R.id.user_item_name1);
		firstCateView = (TextView) itemView.findViewById(R.id.user_item_cate1);
		firstReplyView = (TextView) itemView.findViewById(R.id.user_item_reply1);
		firstTimeView = (TextView) itemView.findViewById(R.id.user_item_time1);
		secondItemView = itemView.findViewById(R.id.user_item2);
		secondNameView = (TextView) itemView.findViewById(R.id.user_item_name2);
		secondCateView = (TextView) itemView.findViewById(R.id.user_item_cate2);
		secondReplyView = (TextView) itemView.findViewById(R.id.user_item_reply2);
		secondTimeView = (TextView) itemView.findViewById(R.id.user_item_time2);
		dividerView = itemView.findViewById(R.id.divide);
		headerView.setOnClickListener(this);
		firstItemView.setOnClickListener(this);
		secondItemView.setOnClickListener(this);
	}

	/**
	 * Stores state and tags the header without drawing anything. Until it has run with a non-null
	 * user, a header tap does nothing.
	 */
	public void bindUser(User user, int listType) {
		this.user = user;
		this.listType = listType;
		headerView.setTag(user);
	}
	
	/**
	 * quest1 must be non-null because it is read unconditionally. questionSize only feeds the
	 * title, so 5 gives 问题(5); it is not checked against how many rows are filled.
	 */
	public void bindQuestions(Question quest1, Question quest2,
			int questionSize) {
		titleView.setText(String.format("问题(%d)", questionSize));
		
		firstNameView.setText(quest1.getFormattedContent(context));
		firstCateView.setText(quest1.cateStr);
		firstTimeView.setText(TimeUtil.formatRelativeTime(quest1.addTime));
		firstReplyView.setVisibility(View.GONE);
		secondReplyView.setVisibility(View.GONE);
		firstItemView.setTag(quest1);
		// A null second question hides both its row and the divider above it. The else branch must
		// show both again, because an earlier bind on this view may have hidden them.
		if (quest2 == null) {
			dividerView.setVisibility(View.GONE);
			secondItemView.setVisibility(View.GONE);
		} else {
			dividerView.setVisibility(View.VISIBLE);
			secondItemView.setVisibility(View.VISIBLE);
			secondTimeView.setText(TimeUtil.formatRelativeTime(quest2.addTime));
			secondItemView.setTag(quest2);
			
			secondNameView.setText(quest2.getFormattedContent(context));
			secondCateView.setText(quest2.cateStr);
		}
	}
	
	/**
	 * Uses the same row logic as bindQuestions; only the title prefix differs, with 回答 in place of
	 * 问题.
	 */
	public void bindAnswers(Question quest1, Question quest2,
			int questionSize) {
		titleView.setText(String.format("回答(%d)", questionSize));
		firstNameView.setText(quest1.getFormattedContent(context));
		firstCateView.setText(quest1.cateStr);
		firstTimeView.setText(TimeUtil.formatRelativeTime(quest1.addTime));
		firstReplyView.setVisibility(View.GONE);
		secondReplyView.setVisibility(View.GONE);
		firstItemView.setTag(quest1);
		if (quest2 == null) {
			dividerView.setVisibility(View.GONE);
			secondItemView.setVisibility(View.GONE);
		} else {
			dividerView.setVisibility(View.VISIBLE);
			secondItemView.setVisibility(View.VISIBLE);
			secondTimeView.setText(TimeUtil.formatRelativeTime(quest2.addTime));
			secondItemView.setTag(quest2);
			
			secondNameView.setText(quest2.getFormattedContent(context));
			secondCateView.setText(quest2.cateStr);
		}
	}

	/**
	 * An untagged view is ignored. For the two rows, the tag's runtime type picks the screen: Post
	 * opens the comment list and Question opens the detail screen, while any other type does
	 * nothing.
	 */
	@Override
	public void onClick(View v) {
		Object obj = v.getTag();
		if (obj == null) {
			return;
		}
		switch (v.getId()) {
		case R.id.user_item:
			openUserList();
			break;
		case R.id.user_item1:
			if (obj instanceof Post) {
				openPost((Post) obj);
			} else if (obj instanceof Question) {
				openQuestion((Question) obj);
			}
			break;
		case R.id.user_item2:
			if (obj instanceof Post) {
				openPost((Post) obj);
			} else if (obj instanceof Question) {
				openQuestion((Question) obj);
			}
			break;
		}
	}
	
	private void openPost(Post post) {
		CommentListActivity.launch(context, post, -1, null, "个人页面");
	}
	
	private void openQuestion(Question question) {
		Intent intent = new Intent(context, QuestionDetailActivity.class);
		intent.putExtra("extra_question", question);
		context.startActivity(intent);
	}
	
	/**
	 * Puts the stored user under extra_user for the list screen that matches listType. It starts
	 * an activity only if a case matched.
	 */
	private void openUserList() {
		if (user == null) {
			return;
		}
		Intent intent = null;
		switch (listType) {
		case 1:
			intent = new Intent(context, UserPostActivity.class);
			intent.putExtra("extra_user", user);
			break;
		case 2:
			intent = new Intent(context, UserQuestionActivity.class);
			intent.putExtra("extra_user", user);
			break;
		case 3:
			intent = new Intent(context, UserAnswerQuestionActivity.class);
			intent.putExtra("extra_user", user);
			break;
		}
		if (intent != null) {
			context.startActivity(intent);
		}
	}

}
