/*
 * Shows a panel of three reply-order choices for comments. A tap on a row marks that row's icon as
 * selected and the other two as unselected. It then passes an order code to the registered
 * listener and slides the panel up. The expanded flag follows setVisibility and is cleared on
 * hide, and it decides whether a tap on the root area closes the panel.
 */
package com.valbelix.xueba.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.valbelix.xueba.R;

/**
 * 三个评论的回复顺序选择列表
 */
public class CommentSelectView extends RelativeLayout implements View.OnClickListener {
	
	public interface CommentOrderListener {
		void onOrderSelected(int order);
	}

	/**
	 * True only after setVisibility(VISIBLE) and until hidePanel runs.
	 */
	private boolean expanded = false;
	private View topLinear;
	private ImageView allIcon, reverseIcon, hostIcon;
	
	private CommentOrderListener orderListener;
	
	public CommentSelectView(Context context, AttributeSet attrs) {
		super(context, attrs);
		initView(context);
	}
	
	private void initView(Context context) {
		LayoutInflater inflater = LayoutInflater.from(context);
		View root = inflater.inflate(R.layout.dialog_comment_top_select, this);
		
		topLinear = root.findViewById(R.id.item_comment_top_linear);
		root.findViewById(R.id.linear_home_todo).setOnClickListener(this);
		root.findViewById(R.id.linear_home_monitor).setOnClickListener(this);
		root.findViewById(R.id.linear_home_study).setOnClickListener(this);
		// The root gets the same handler, so taps outside the three rows can close the panel.
		root.findViewById(R.id.root).setOnClickListener(this);
		
		allIcon = (ImageView) root.findViewById(R.id.item_comment_top_all);
		reverseIcon = (ImageView) root.findViewById(R.id.item_comment_top_reverse);
		hostIcon = (ImageView) root.findViewById(R.id.item_comment_top_host);
	}
	
	public void setOnCommentOrderSelectListener(CommentOrderListener listener) {
		orderListener = listener;
	}

	@Override
	public void setVisibility(int visibility) {
		super.setVisibility(visibility);
		expanded = visibility == VISIBLE;
	}

	@Override
	public void onClick(View v) {
		// Row to code: linear_home_todo sends 1 (all icon), linear_home_monitor sends 2 (reverse
		// icon), linear_home_study sends 3 (host icon); the listener may be null, in which case
		// only the icons change.
		switch (v.getId()) {
		case R.id.linear_home_study:
			allIcon.setImageResource(R.drawable.ic_post_top_all_unselected);
			reverseIcon.setImageResource(R.drawable.ic_post_top_reverse_unselected);
			hostIcon.setImageResource(R.drawable.ic_post_top_host_selected);
			if(orderListener != null) {
				orderListener.onOrderSelected(3);
			}
			break;
		case R.id.linear_home_todo:
			allIcon.setImageResource(R.drawable.ic_post_top_all_selected);
			reverseIcon.setImageResource(R.drawable.ic_post_top_reverse_unselected);
			hostIcon.setImageResource(R.drawable.ic_post_top_host_unselected);
			if(orderListener != null) {
				orderListener.onOrderSelected(1);
			}
			break;
		case R.id.linear_home_monitor:
			allIcon.setImageResource(R.drawable.ic_post_top_all_unselected);
			reverseIcon.setImageResource(R.drawable.ic_post_top_reverse_selected);
			hostIcon.setImageResource(R.drawable.ic_post_top_host_unselected);
			if(orderListener != null) {
				orderListener.onOrderSelected(2);
			}
			break;
		case R.id.root:
			// When expanded, this falls through to default and reaches hidePanel; when collapsed
			// it returns, so the slide-up is not replayed.
			if(!expanded) {
				return;
			}
		default:
			break;
		}
		hidePanel();
	}

	private void hidePanel() {
		expanded = false;
		// Animates y from 0 to minus the measured height, moving the row block fully above the
		// top; an unmeasured view (height 0) does not move.
		float value = topLinear.getMeasuredHeight();
		// 进行动画
		com.nineoldandroids.animation.ObjectAnimator ani = com.nineoldandroids.animation.ObjectAnimator.ofFloat(topLinear, "y", new float[]{0.0F, -value});
		ani.setDuration(250L);
		ani.addListener(new SlideOutListener(this));
		ani.start();
	}
	

}
