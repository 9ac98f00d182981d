package com.valbelix.xueba.database;

import com.valbelix.xueba.entity.circle.Comment;
import com.valbelix.xueba.entity.circle.Forum;
import com.valbelix.xueba.entity.circle.Post;

import java.util.List;

/**
 * Access to cached circle data. The entity types handled are Post, Comment and Forum.
 */
public interface CircleDao {

	Post getPost(long postId);

	Post getPostByType(long postId, int type);

	List getCategories(int dataFid);

	List getForums(int dataFid, int page);

	List queryForums(int dataFid, String user);

	List getComments(long dataTid, String quoteUser);

	List queryMessages(String user, String fidList);

	void saveForum(int fid, Forum forum);

	void saveForums(List posts, int page, boolean isSave);

	void saveComments(List comments, long dataTid, boolean isAppend);

	void saveMessages(List posts, String keyword, String type, boolean isSave);

	Comment getComment(long replyId);

	Forum getForum(int dataFid);

	List queryPosts(int dataFid, String userId);

	void savePosts(List posts, int page, boolean isAppend);

	boolean isJoined(int user, int dataTid);

	List getPosts(int dataFid);

	void updateLocalType(int user, int dataTid);

	void saveLocalPosts(List posts, int page, boolean isAppend);

	void deleteByType(int user);
}
