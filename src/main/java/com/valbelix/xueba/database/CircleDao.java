package com.valbelix.xueba.database;

import com.valbelix.xueba.entity.circle.Comment;
import com.valbelix.xueba.entity.circle.Forum;
import com.valbelix.xueba.entity.circle.Post;

import java.util.List;

/**
 * Access to cached circle data. The entity types handled are Post, Comment and Forum.
 */
public interface CircleDao {

	Post findPost(long postId);

	Post findPostByIdAndType(long postId, int type);

	List findPostsByForum(int dataFid);

	List findPostsPage(int dataFid, int page);

	List findPostsByForumAndUser(int dataFid, String user);

	List findRepliesByPost(long dataTid, String quoteUser);

	List findPostsByUser(String user, String fidList);

	void updateForum(int fid, Forum forum);

	void savePosts(List posts, int page, boolean isSave);

	void saveComments(List comments, long dataTid, boolean isAppend);

	void savePostsByKeyword(List posts, String keyword, String type, boolean isSave);

	Comment findComment(long replyId);

	Forum findForum(int dataFid);

	List findPostsByCategory(int dataFid, String userId);

	void updatePosts(List posts, int page, boolean isAppend);

	boolean isPostMarked(int user, int dataTid);

	List findDrafts(int dataFid);

	void markPostRead(int user, int dataTid);

	void updateStatus(List posts, int page, boolean isAppend);

	void deleteForum(int user);
}
