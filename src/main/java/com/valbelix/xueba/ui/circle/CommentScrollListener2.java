/*
 * Watches scroll state on the fragment's list. When scrolling stops near the bottom, it tells the
 * fragment that loading has finished. It also saves the post's scroll position to the database so
 * the position can be restored later. Starting a touch scroll hides the activity's emotion and
 * tools panels.
 */
package com.valbelix.xueba.ui.circle;

import android.view.View;
import android.widget.AbsListView;

import com.valbelix.xueba.database.DaoProvider;

class CommentScrollListener2 implements AbsListView.OnScrollListener {

	final FragmentCommentList fragment;

	CommentScrollListener2(FragmentCommentList frag) {
		fragment = frag;
	}

	@Override
	public void onScrollStateChanged(AbsListView view, int scrollState) {
		fragment.log.debug("scrollState=" + scrollState);

		if (scrollState == SCROLL_STATE_IDLE) {
			// Example: first visible 10, 8 children and a count of 19 give 18 ≥ 18, so the call
			// fires on the last or second-to-last row.
			if (fragment.listView.getFirstVisiblePosition()
					+ fragment.listView.getChildCount() >= fragment.listView
						.getAdapter().getCount() - 1) {
				fragment.onLoadFinished();
			}
			// remember the scroll position of the post
			if (fragment.activity.post != null
					&& fragment.order == 1
					&& fragment.activity.spareCount <= 0) {
				// The position is saved only in order 1 when spareCount is not above zero. It
				// stores the first visible index plus the top pixel offset of the first child,
				// which is 0 when no child exists.
				fragment.activity.post.itemPosition = fragment.listView
						.getFirstVisiblePosition();
				View firstChild = fragment.listView.getChildAt(0);
				fragment.activity.post.itemOffset = firstChild == null ? 0 : firstChild
						.getTop();
				// Posts with localType 1 are updated in the "post" table by id alone. Any other
				// type goes to "post_local", matched on both id and local type.
				if (fragment.activity.post.localType == 1) {
					DaoProvider.getDatabaseAccess(fragment.context).update(
							"post",
							fragment.activity.post.toContentValues(), "post_id = ?",
							new String[] { String
									.valueOf(fragment.activity.post.postId) });
				} else {
					DaoProvider.getDatabaseAccess(fragment.context).update(
							"post_local",
							fragment.activity.post.toContentValues(),
							"post_id = ? AND local_type = ?",
							new String[] {
									String.valueOf(fragment.activity.post.postId),
									String.valueOf(fragment.activity.post.localType) });
				}
			}
		} else if (scrollState == SCROLL_STATE_TOUCH_SCROLL) {
			fragment.activity.hideEmotionAndTools();
		}
	}

	@Override
	public void onScroll(AbsListView view, int firstVisibleItem,
			int visibleItemCount, int totalItemCount) {
	}

}
