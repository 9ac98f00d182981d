/*
 * Favorite of type 3 whose subject is a question's JSON. The cursor constructor parses the stored
 * subject text, and the JSON constructor reads the "subject" object; both build the Question with
 * 0 as the second argument. A parse failure is logged and leaves question null.
 */
package com.valbelix.xueba.entity.favor;

import android.database.Cursor;

import com.valbelix.xueba.entity.circle.Question;

import org.json.JSONException;
import org.json.JSONObject;

public class FavorQuestion extends Favor {
	public Question question = null;

	public FavorQuestion() {
	}
	
	public FavorQuestion(Cursor cursor) {
		super(cursor);
		try {
			JSONObject json = new JSONObject(super.subject);
			question = new Question(json, 0);
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	/**
	 * subjectId is the question id as a string; subject and createTime are filled in later by
	 * toContentValues.
	 */
	public FavorQuestion(Question question, long uid) {
		this.question = question;
		type = 0x03;
		subjectId = String.valueOf(question.questionId);
		this.uid = uid;
	}

	public FavorQuestion(JSONObject json) {
		super(json);
		JSONObject subjectJson;
		try {
			subjectJson = json.getJSONObject("subject");
			question = new Question(subjectJson, 0);
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	/**
	 * toContentValues calls this to fill an empty subject, and a null question gives a null
	 * subject.
	 */
	@Override
	public String getSubjectText() {
		return question != null ? question.toJsonString() : null;
	}

	@Override
	public JSONObject getSubjectJson() {
		return question != null ? question.toJson() : null;
	}
	
}
