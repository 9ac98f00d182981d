/*
 * Holds a question with its author, text, images, solved flag and counters, and converts it
 * between the server JSON object, a database row read by Cursor index or written as ContentValues,
 * and a Parcel whose write and read orders must match. getFormattedContent builds the displayed
 * text once, with a solved badge in front when needed, and caches it in a transient field.
 */
package com.valbelix.xueba.entity.circle;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.os.Parcel;
import android.os.Parcelable;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.TextUtils;

import com.valbelix.xueba.config.CircleIcons;
import com.valbelix.xueba.config.EmotionText;
import com.valbelix.xueba.entity.User;
import com.valbelix.xueba.view.BaselineImageSpan;

import org.json.JSONObject;

import java.util.Arrays;

/**
 * 问题实体对象
 *
 */
public class Question implements Parcelable{
	
	public long questionId;
	public int gradeId;
	public int courseId;
	public User user;
	public String content;
	/**
	 * Cache for getFormattedContent; it is transient and not parceled, so it is rebuilt on first
	 * use after unparceling.
	 */
	private transient CharSequence formattedContent;
	public Image[] pics;
	public boolean solved;
	public int answerNum;
	public int discussionNum;
	public int lastDiscussTime;
	public int addTime;
	public int localType;
	public String cateStr;
	
	public static final int[] sequence = new int[]{1, 2, 3, 4, 5, 6, 7};
	
	/**
	 * Leaves every field at its Java default, including a null user and pics; CREATOR fills the
	 * fields afterwards.
	 */
	public Question() {
		
	}
	
	/**
	 * Reads columns by fixed index, question_id at 0 through cate_str at 12, with booleans taken
	 * as values above 0. A malformed stored user is logged and leaves user null while the
	 * remaining columns are still read.
	 */
	public Question(Cursor cursor){
		questionId = cursor.getLong(0);
		gradeId = cursor.getInt(1);
		courseId = cursor.getInt(2);
		try{
			String userJson = cursor.getString(3);
			if(!TextUtils.isEmpty(userJson)){
				user = new User(new JSONObject(userJson));
			}
		}catch(Exception e){
			e.printStackTrace();
		}
		content = cursor.getString(4);
		pics = Image.parseArray(cursor.getString(5));
		solved = cursor.getInt(6) > 0;
		answerNum = cursor.getInt(7);
		discussionNum = cursor.getInt(8);
		lastDiscussTime = cursor.getInt(9);
		addTime = cursor.getInt(10);
		localType = cursor.getInt(11);
		cateStr = cursor.getString(12);
	}
	
	/**
	 * localType is supplied by the caller and the id comes from the id key. Missing ints give 0, a
	 * missing content or cate_str gives an empty string, and pics stays null without a pics key.
	 */
	public Question(JSONObject jsonObject, int localType){
		this.localType = localType;
		questionId = jsonObject.optLong("id");
		gradeId = jsonObject.optInt("grade_id");
		courseId = jsonObject.optInt("course_id");
		if(jsonObject.has("user")){
			JSONObject jo = jsonObject.optJSONObject("user");
			if(jo != null){
				user = new User(jo);
			}
		}
		content = jsonObject.optString("content");
		if(jsonObject.has("pics")){
			pics = Image.parseArray(jsonObject.optString("pics"));
		}
		solved = jsonObject.optInt("solved") != 0;
		answerNum = jsonObject.optInt("answer_num");
		discussionNum = jsonObject.optInt("discussion_num");
		lastDiscussTime = jsonObject.optInt("last_discuss_time");
		addTime = jsonObject.optInt("add_time");
		cateStr = jsonObject.optString("cate_str");
	}
	
	/**
	 * A null user is left out of the values, so an update keeps the stored user.
	 */
	public ContentValues toContentValues(){
		ContentValues contentValues = new ContentValues();
		contentValues.put("question_id", questionId);
		contentValues.put("grade_id", gradeId);
		contentValues.put("course_id", courseId);
		if(user != null){
			contentValues.put("user", user.toJsonString());
		}
		contentValues.put("content", content);
		contentValues.put("pic", Image.arrayToJson(pics));
		contentValues.put("solved", solved ? 1 : 0);
		contentValues.put("answer_num", answerNum);
		contentValues.put("discussion_num", discussionNum);
		contentValues.put("last_discuss_time", lastDiscussTime);
		contentValues.put("add_time", addTime);
		contentValues.put("local_type", localType);
		contentValues.put("cate_str", cateStr);
		return contentValues;
	}
	
	/**
	 * Returns null whenever toJson fails.
	 */
	public String toJsonString(){
		JSONObject jsonObject = toJson();
		if (jsonObject != null)
			return jsonObject.toString();
		return null;
	}
	
	/**
	 * A null user makes user.toJson() throw, which the catch turns into a null result, so callers
	 * must handle null. localType is not written.
	 */
	public JSONObject toJson(){
		JSONObject jsonObject = null;
		try{
			jsonObject = new JSONObject();
			jsonObject.put("id", questionId);
			jsonObject.put("grade_id", gradeId);
			jsonObject.put("course_id", courseId);
			jsonObject.put("user", user.toJson());
			jsonObject.put("content", content);
			jsonObject.put("pics", Image.arrayToJson(pics));
			jsonObject.put("solved", solved ? 1 : 0);
			jsonObject.put("answer_num", answerNum);
			jsonObject.put("discussion_num", discussionNum);
			jsonObject.put("last_discuss_time", lastDiscussTime);
			jsonObject.put("add_time", addTime);
			jsonObject.put("cate_str", cateStr);
		}catch(Exception e){
			jsonObject = null;
		}
		return jsonObject;
	}
	
	/**
	 * Built on the first call and reused afterwards, so a later change to solved or content is not
	 * reflected. A solved question gets the placeholder word solved covered by an image span over
	 * [0,6) plus a space before the content, then emotions are replaced at the standard text size.
	 */
	public CharSequence getFormattedContent(Context context){
		if(formattedContent == null){
			SpannableStringBuilder contentBuilder = new SpannableStringBuilder();
			if(solved){
				BaselineImageSpan span = new BaselineImageSpan(context, CircleIcons.getSolvedBadge(context));
				contentBuilder.append("solved");
				contentBuilder.setSpan(span, 0, "solved".length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
				contentBuilder.append(" ");
			}
			contentBuilder.append(content);
			formattedContent = EmotionText.getInstance(context).replaceEmotions(context, contentBuilder, EmotionText.getTextSize(context));
		}
		return formattedContent;
	}

	@Override
	public int describeContents() {
		return 0;
	}

	/**
	 * Field order must match createFromParcel; the formatted-content cache is not written.
	 */
	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeLong(questionId);
		dest.writeInt(gradeId);
		dest.writeInt(courseId);
		dest.writeParcelable(user, 0);
		dest.writeString(content);
		dest.writeParcelableArray(pics, 0);
		dest.writeInt(solved ? 1 : 0);
		dest.writeInt(answerNum);
		dest.writeInt(discussionNum);
		dest.writeInt(lastDiscussTime);
		dest.writeInt(addTime);
		dest.writeInt(localType);
		dest.writeString(cateStr);
	}
	
	public static final Parcelable.Creator<Question> CREATOR = new Creator<Question>() {

		@Override
		public Question createFromParcel(Parcel source) {
			Question c = new Question();
			c.questionId = source.readLong();
			c.gradeId = source.readInt();
			c.courseId = source.readInt();
			c.user = source.readParcelable(User.class.getClassLoader());
			c.content = source.readString();
			// The read array's runtime type is Parcelable[], so its elements are copied into a new
			// Image[] rather than cast; a null array stays null.
			Parcelable[] parcelables = source.readParcelableArray(Image.class.getClassLoader());
			c.pics = parcelables == null ? null : Arrays.copyOf(parcelables, parcelables.length, Image[].class);
			c.solved = source.readInt() > 0;
			c.answerNum = source.readInt();
			c.discussionNum = source.readInt();
			c.lastDiscussTime = source.readInt();
			c.addTime = source.readInt();
			c.localType = source.readInt();
			c.cateStr = source.readString();
			return c;
		}

		@Override
		public Question[] newArray(int size) {
			return new Question[size];
		}
		
	};
	
}
