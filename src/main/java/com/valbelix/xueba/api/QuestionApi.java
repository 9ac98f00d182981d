package com.valbelix.xueba.api;

import android.content.Context;

import com.valbelix.lib.net.HttpResponse;
import com.valbelix.xueba.request.loader.ImageUpload;
import com.valbelix.xueba.request.loader.PostPayload;

import java.io.IOException;

/**
 * Q&A endpoints: categories, questions, discussion groups (one per answerer) and discussions.
 */
public class QuestionApi extends BaseApi {

	public QuestionApi(Context context) {
		super(context);
	}

	/** Questions of a grade and course (0: all), newest first; cursor: the last question's id. */
	public HttpResponse getQuestions(int gradeId, int courseId, String cursor, String order) throws IOException {
		return get("/v1/qa/questions", "grade_id", gradeId, "course_id", courseId, "cursor", cursor,
				"order", order);
	}

	public HttpResponse getQaCategories() throws IOException {
		return get("/v1/qa/categories");
	}

	public HttpResponse getUserQuestions(String uid, String cursor) throws IOException {
		return get("/v1/qa/user_questions", "uid", uid, "cursor", cursor);
	}

	public HttpResponse getUserAnsweredQuestions(String uid, String cursor) throws IOException {
		return get("/v1/qa/user_answered", "uid", uid, "cursor", cursor);
	}

	/** cursor: the last group's id (null for the first page, which also brings the question). */
	public HttpResponse getDiscussionGroups(long questionId, String cursor) throws IOException {
		return get("/v1/qa/groups", "question_id", questionId, "cursor", cursor);
	}

	/** The discussion between the asker and one answerer; cursor: the last discussion's id. */
	public HttpResponse getDiscussions(long questionId, String answerUid, String cursor) throws IOException {
		return get("/v1/qa/discussions", "question_id", questionId, "answer_uid", answerUid, "cursor", cursor);
	}

	/** name = grade id, subject = course id, body = text, tag = images, link = captcha code. */
	public HttpResponse addQuestion(ImageUpload question) throws IOException {
		return post("/v1/qa/question", "grade_id", question.name, "course_id", question.subject,
				"content", question.body, "pics", question.tag, "verify_code", question.link);
	}

	/**
	 * name = question id, description = the other party's uid, category = text, tag = images,
	 * link = captcha code.
	 */
	public HttpResponse addDiscussion(PostPayload discussion) throws IOException {
		return post("/v1/qa/discussion", "question_id", discussion.name, "to_uid", discussion.description,
				"content", discussion.category, "pics", discussion.tag, "verify_code", discussion.link);
	}

	/** The answerer asks the asker to adopt their answer to the question. */
	public HttpResponse askAdopt(long questionId) throws IOException {
		return post("/v1/qa/ask_adopt", "question_id", questionId);
	}

	/** The asker adopts a group's answer; code 7122 when that answer is already adopted. */
	public HttpResponse adoptAnswer(String groupId) throws IOException {
		return post("/v1/qa/adopt", "group_id", groupId);
	}

	public HttpResponse thankAnswer(long questionId, long groupId) throws IOException {
		return post("/v1/qa/thank", "question_id", questionId, "group_id", groupId);
	}

	public HttpResponse deleteQuestion(long questionId) throws IOException {
		return post("/v1/qa/delete_question", "question_id", questionId);
	}

	public HttpResponse deleteDiscussionGroup(long groupId) throws IOException {
		return post("/v1/qa/delete_group", "group_id", groupId);
	}

	/** groupId "0" reports the question itself. */
	public HttpResponse reportQuestion(String questionId, String groupId) throws IOException {
		return post("/v1/qa/report", "question_id", questionId, "group_id", groupId);
	}

	public HttpResponse getQaAlerts() throws IOException {
		return get("/v1/qa/alerts");
	}
}
