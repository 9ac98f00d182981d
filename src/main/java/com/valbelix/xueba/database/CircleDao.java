/*
 * Declares, without implementing, read and save operations for posts, forums, comments and
 * messages, keyed by an int local type, forum id, post id or uid. List results are raw Lists, and
 * each save of a list takes an isAll flag whose effect is left to the implementation.
 */
package com.valbelix.xueba.database;

import com.valbelix.xueba.entity.circle.Comment;
import com.valbelix.xueba.entity.circle.Forum;
import com.valbelix.xueba.entity.circle.Post;

import java.util.List;

public interface CircleDao {

	Post getPost(long postId);

	Post getPostByType(long postId, int type);

	List getCategories(int localType);

	List getForums(int localType, int classId);

	List queryForums(int localType, String orderBy);

	List getComments(long postId, String orderBy);

	List queryMessages(String uid, String types);

	void saveForum(int localType, Forum forum);

	void saveForums(List forums, int localType, boolean isAll);

	void saveComments(List comments, long postId, boolean isAll);

	void saveMessages(List messages, String uid, String types, boolean isAll);

	Comment getComment(long commentId);

	Forum getForum(int forumId);

	List queryPosts(int localType, String orderBy);

	void savePosts(List posts, int forumId, boolean isAll);

	boolean isJoined(int localType, int forumId);

	List getPosts(int forumId);

	void updateLocalType(int localType, int forumId);

	void saveLocalPosts(List posts, int localType, boolean isAll);

	void deleteByType(int localType);
}
