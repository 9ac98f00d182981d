/*
 * A drop-down panel with three order choices, reported as 1, 2 and 3, whose icons mark the current
 * choice. selectOrder marks an order and toggles the panel open or closed. Clicking a choice marks
 * it, reports its value to the listener if one is set, and closes the panel. Clicking the root
 * area closes the panel only while it is showing. The showing flag records whether show or hide
 * ran last. hide slides the inner panel up by its measured height over 250 ms and passes the
 * animation end to HideAnimatorListener.
 */
package com.valbelix.xueba.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.nineoldandroids.animation.ObjectAnimator;
import com.valbelix.xueba.R;

public class CommentSelectView extends RelativeLayout implements View.OnClickListener{
	/**
	 * The inner panel that hide moves; the root click target is a separate view.
	 */
	View topLinear;
	
	private OrderSelectListener orderListener;
	private ImageView allIcon, reverseIcon, hostIcon;
	
	/**
	 * True between show and hide. It decides whether selectOrder opens or closes the panel and
	 * whether a root tap does anything.
	 */
	private boolean showing = false;
	
	public CommentSelectView(Context context) {
		super(context);
		initViews(context);
	}
	
	public CommentSelectView(Context context, AttributeSet attrs) {
		super(context, attrs);
		initViews(context);
	}
	
	private void initViews(Context context) {
		View rootView = LayoutInflater.from(context).inflate(R.layout.dialog_comment_top_select, this);
		topLinear = rootView.findViewById(R.id.item_comment_top_linear);
		rootView.findViewById(R.id.linear_home_todo).setOnClickListener(this);
		rootView.findViewById(R.id.linear_home_monitor).setOnClickListener(this);
		rootView.findViewById(R.id.linear_home_study).setOnClickListener(this);
		rootView.findViewById(R.id.root).setOnClickListener(this);
		
		allIcon = (ImageView)rootView.findViewById(R.id.item_comment_top_all);
		reverseIcon = (ImageView)rootView.findViewById(R.id.item_comment_top_reverse);
		hostIcon = (ImageView)rootView.findViewById(R.id.item_comment_top_host);
	}
	
	public void setOnCommentOrderSelectListener(OrderSelectListener listener) {
		orderListener = listener;
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		// Each choice sets its own icon to selected and the other two to unselected, so exactly
		// one icon looks selected after any choice.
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
			
		case R.id.linear_home_study:
			allIcon.setImageResource(R.drawable.ic_post_top_all_unselected);
			reverseIcon.setImageResource(R.drawable.ic_post_top_reverse_unselected);
			hostIcon.setImageResource(R.drawable.ic_post_top_host_selected);
			if(orderListener != null) {
				orderListener.onOrderSelected(3);
			}
			break;
			
		case R.id.root:
			// A root tap while the panel is hidden returns early and skips hide. While it is
			// showing, the tap falls through to hide like the choices do.
			if(!showing)
				return;
			break;

		default:
			break;
		}
		
		// Reached by the three choices, by a root tap while showing, and by any other clicked id.
		hide();
	}
	
	/**
	 * Unlike onClick, this does not notify the listener. An order outside 1–3 leaves the icons
	 * unchanged but still toggles the panel.
	 */
	public void selectOrder(int order) {
		switch (order) {
		case 1:
			allIcon.setImageResource(R.drawable.ic_post_top_all_selected);
			reverseIcon.setImageResource(R.drawable.ic_post_top_reverse_unselected);
			hostIcon.setImageResource(R.drawable.ic_post_top_host_unselected);
			break;

		case 2:
			allIcon.setImageResource(R.drawable.ic_post_top_all_unselected);
			reverseIcon.setImageResource(R.drawable.ic_post_top_reverse_selected);
			hostIcon.setImageResource(R.drawable.ic_post_top_host_unselected);
			break;
			
		case 3:
			allIcon.setImageResource(R.drawable.ic_post_top_all_unselected);
			reverseIcon.setImageResource(R.drawable.ic_post_top_reverse_unselected);
			hostIcon.setImageResource(R.drawable.ic_post_top_host_selected);
			break;

		default:
			break;
		}
		
		// Two calls in a row open the panel and then close it again.
		if(showing) {
			hide();
		} else {
			show();
		}
	}
	
	private void show() {
		showing = true;
		this.setVisibility(View.VISIBLE);
		// ShowRunnable is posted rather than run directly, so it executes later on the UI thread
		// and not inside this call.
		this.post(new ShowRunnable(this));
	}
	
	private void hide() {
		showing = false;
		
		// slide the panel up out of view
		ObjectAnimator animator = ObjectAnimator.ofFloat(topLinear, "y", new float[]{0.0F, -topLinear.getMeasuredHeight()});
		// The animation runs from y 0 to minus the measured height, so the panel must already have
		// been measured; with a height of 0 it would not move.
		animator.setDuration(250L);
		animator.addListener(new HideAnimatorListener(this));
		animator.start();
	}
	
	/**
	 * Receives 1, 2 or 3, matching the choice that was clicked.
	 */
	public interface OrderSelectListener {
		public void onOrderSelected(int order);
	}
}
