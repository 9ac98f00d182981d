/*
 * Shows the user's own posts as type 3 in the shared post-list fragment, keeping the base view
 * setup and adding an empty-state text.
 */
package com.valbelix.xueba.ui.circle;

import com.valbelix.xueba.R;
import com.valbelix.xueba.adapter.BasePostAdapter;
import com.valbelix.xueba.adapter.PostListAdapter;
import com.valbelix.xueba.view.EmptyView;

public class FragmentMyPost extends FragmentPostsBase {

	@Override
	protected void initConfig() {
		setType(3);
	}
	
	@Override
	protected void initViews() {
		super.initViews();
		EmptyView emptyView = new EmptyView(context);
		emptyView.setText(R.string.empty_text_my_post);
		pullListView.setEmptyView(emptyView);
	}
	
	@Override
	protected BasePostAdapter createAdapter() {
		return new PostListAdapter(context);
	}
	
}
