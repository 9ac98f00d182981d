/*
 * Base activity for screens that join or quit a forum. Each action runs a ForumJoinTask with code
 * 1 to join or 2 to quit, and a callback built on this activity receives the outcome. Joining
 * requires a valid session and shows a login prompt otherwise; quitting has no such check.
 * onJoinStart and onQuitStart are empty hooks that subclasses can override.
 */
package com.valbelix.xueba.ui.circle;

import android.app.ProgressDialog;

import com.valbelix.xueba.config.AccountManager;
import com.valbelix.xueba.entity.circle.Forum;
import com.valbelix.xueba.request.task.ForumJoinTask;
import com.valbelix.xueba.ui.BaseFragmentActivity;
import com.valbelix.xueba.util.DialogUtils;

public class BaseForumActionActivity extends BaseFragmentActivity {

	protected ProgressDialog progressDialog;

	/**
	 * Holds only the latest task. A new join or quit replaces this reference.
	 */
	protected ForumJoinTask forumTask;

	public void joinForum(Forum forum) {
		if (!AccountManager.getInstance(this).isSessionValid()) {
			DialogUtils.showLoginHint(this);
			return;
		}

		// 1: 加入
		forumTask = new ForumJoinTask(this, forum, 1);
		forumTask.setListener(new CreateForumCallback(this));
		forumTask.execute(new Void[0]);
	}

	protected void onJoinStart() {}

	public void quitForum(Forum forum) {
		// 2: 退出
		forumTask = new ForumJoinTask(this, forum, 2);
		forumTask.setListener(new DeleteForumCallback(this));
		forumTask.execute(new Void[0]);
	}

	protected void onQuitStart() {}
}
