package com.valbelix.xueba.api;

import android.content.Context;

import com.valbelix.lib.net.HttpResponse;
import com.valbelix.xueba.request.loader.PostDraft;
import com.valbelix.xueba.request.loader.TextUpload;
import com.valbelix.xueba.request.loader.ThreadPayload;

import java.io.IOException;

/**
 * Circle endpoints: circles, posts, comments, moderation, messages and VIP emoji groups. The
 * create calls send the captcha code the user typed (null until the server asked for one).
 */
public class ForumApi extends BaseApi {

	public ForumApi(Context context) {
		super(context);
	}

	/** A circle page of the host that identifies the signed-in user (applications for circles). */
	public static String buildUrl(Context context, String path) {
		return buildAuthUrl(context, path);
	}

	public static String getRanklistUrl(Context context, int forumId) {
		return buildAuthUrl(context, "/forum/ranklist?forum_id=" + forumId);
	}

	/** The public address of a post, for sharing. */
	public static String getForumUrl(Context context, long postId) {
		return getHost(context) + "/forum/post/" + postId;
	}

	/** All circles, grouped by class. */
	public HttpResponse getForums() throws IOException {
		return get("/v1/forum/classes");
	}

	/** The signed-in user's circles and the recommended ones. */
	public HttpResponse getUserForums() throws IOException {
		return get("/v1/forum/my");
	}

	public HttpResponse getUserForumsOf(String uid) throws IOException {
		return get("/v1/forum/user_forums", "uid", uid);
	}

	public HttpResponse getForum(int forumId) throws IOException {
		return get("/v1/forum/detail", "forum_id", forumId);
	}

	public HttpResponse searchForums(String keyword) throws IOException {
		return get("/v1/forum/search", "keyword", keyword);
	}

	public HttpResponse addUserForum(int forumId) throws IOException {
		return post("/v1/forum/join", "forum_id", forumId);
	}

	public HttpResponse removeUserForum(int forumId) throws IOException {
		return post("/v1/forum/quit", "forum_id", forumId);
	}

	public HttpResponse signIn(int forumId) throws IOException {
		return post("/v1/forum/sign_in", "forum_id", forumId);
	}

	/**
	 * A circle's posts ("elite" for the elite list), newest reply first; cursor: the last post's
	 * last_comment_time (elite_add_time for the elite list), null for the first page.
	 */
	public HttpResponse getPosts(String forumId, String type, String sort, String cursor) throws IOException {
		return get("/v1/forum/posts", "forum_id", forumId, "type", type, "sort", sort, "cursor", cursor);
	}

	/** cursor: the last post's id - 1 (null for the first page). */
	public HttpResponse getUserPosts(String uid, String cursor) throws IOException {
		return get("/v1/forum/user_posts", "uid", uid, "cursor", cursor);
	}

	public HttpResponse getHotPosts() throws IOException {
		return get("/v1/forum/hot_posts");
	}

	/**
	 * order "2" lists newest first (cursor: last id - 1), otherwise oldest first (cursor: last
	 * id); floor jumps to a floor; filter "host" keeps the author's comments only.
	 */
	public HttpResponse getCommentList(String postId, String floor, String cursor, String order, String filter)
			throws IOException {
		return get("/v1/forum/comments", "post_id", postId, "floor", floor, "cursor", cursor, "order", order,
				"filter", filter);
	}

	public HttpResponse getSubComments(String postId, String commentId, String cursor) throws IOException {
		return get("/v1/forum/sub_comments", "post_id", postId, "comment_id", commentId, "cursor", cursor);
	}

	/** A new post: name = circle id, subject = title, body = text, tag = images, extra = mentioned uids. */
	public HttpResponse addPost(ThreadPayload post) throws IOException {
		return post("/v1/forum/post", "forum_id", post.name, "title", post.subject, "content", post.body,
				"pics", post.tag, "mention", post.extra, "verify_code", post.link);
	}

	/** A new floor of a post: title = post id, body = text, tag = images, link = mentioned uids. */
	public HttpResponse addPost(PostDraft comment) throws IOException {
		return post("/v1/forum/comment", "post_id", comment.title, "content", comment.body, "pics", comment.tag,
				"mention", comment.link, "verify_code", comment.extra);
	}

	/**
	 * A reply inside a floor: name = post id, subject = comment id, body = the sub-comment replied
	 * to (or null), tag = text, link = mentioned uids.
	 */
	public HttpResponse addComment(TextUpload reply) throws IOException {
		return post("/v1/forum/sub_comment", "post_id", reply.name, "comment_id", reply.subject,
				"reply_to", reply.body, "content", reply.tag, "mention", reply.link, "verify_code", reply.extra);
	}

	public HttpResponse likePost(long postId) throws IOException {
		return post("/v1/forum/like", "post_id", postId);
	}

	public HttpResponse deletePost(long postId) throws IOException {
		return post("/v1/forum/delete_post", "post_id", postId);
	}

	public HttpResponse deleteComment(long postId, long commentId) throws IOException {
		return post("/v1/forum/delete_comment", "post_id", postId, "comment_id", commentId);
	}

	public HttpResponse deleteSubComment(long postId, long subCommentId) throws IOException {
		return post("/v1/forum/delete_sub_comment", "post_id", postId, "sub_comment_id", subCommentId);
	}

	public HttpResponse lockPost(long postId) throws IOException {
		return post("/v1/forum/lock", "post_id", postId);
	}

	public HttpResponse unlockPost(long postId) throws IOException {
		return post("/v1/forum/unlock", "post_id", postId);
	}

	public HttpResponse addElitePost(long postId) throws IOException {
		return post("/v1/forum/elite", "post_id", postId);
	}

	public HttpResponse removeElitePost(long postId) throws IOException {
		return post("/v1/forum/unelite", "post_id", postId);
	}

	public HttpResponse addTopPost(long postId, int forumId) throws IOException {
		return post("/v1/forum/top", "post_id", postId, "forum_id", forumId);
	}

	public HttpResponse removeTopPost(long postId, int forumId) throws IOException {
		return post("/v1/forum/untop", "post_id", postId, "forum_id", forumId);
	}

	/** Bans the user from posting, for days, in the circles the signed-in user runs. */
	public HttpResponse banUser(String uid, int days) throws IOException {
		return post("/v1/forum/ban", "uid", uid, "days", days);
	}

	public HttpResponse unbanUser(String uid) throws IOException {
		return post("/v1/forum/unban", "uid", uid);
	}

	/** commentId "0" reports the post itself. */
	public HttpResponse reportPost(String postId, String commentId) throws IOException {
		return post("/v1/forum/report", "post_id", postId, "comment_id", commentId);
	}

	/** The VIP emoji groups, each with whether the user owns it. */
	public HttpResponse getFaces() throws IOException {
		return get("/v1/forum/faces");
	}

	/** Unread message counts of the comma separated types. */
	public HttpResponse getUnreadCount(String types) throws IOException {
		return get("/v1/forum/unread", "types", types);
	}

	/** Messages of the types, newest first; cursor: the last message's id - 1 (null: first page). */
	public HttpResponse getMessages(String cursor, String types) throws IOException {
		return get("/v1/forum/messages", "cursor", cursor, "types", types);
	}

	public HttpResponse getMessages(String cursor, String types, int count) throws IOException {
		return get("/v1/forum/messages", "cursor", cursor, "types", types, "count", count);
	}
}
