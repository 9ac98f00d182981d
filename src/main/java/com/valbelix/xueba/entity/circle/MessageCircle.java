/*
 * Represents a forum notification on top of Message2. Each constructor lets the superclass fill
 * the common fields and the data string, then parseExtra pulls the forum, post, comment, author,
 * content and target fields out of that JSON. For the created content it prepares a spannable with
 * mentions colored and, for type 7, a colored prefix. buildDisplayText turns this into display
 * text with emotions replaced. When checkContent finds emoticons it also inserts emoticon images;
 * checkContent caches its answer in cachedState.
 */
package com.valbelix.xueba.entity.circle;

import android.content.Context;
import android.database.Cursor;
import android.os.Parcel;
import android.os.Parcelable;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.style.ForegroundColorSpan;
import android.widget.TextView;

import com.valbelix.xueba.config.EmotionText;
import com.valbelix.xueba.config.EmoticonManager;
import com.valbelix.xueba.entity.User;

import java.util.regex.Matcher;

import org.json.JSONObject;

/**
 * 每个圈子消息的对象，和数据库一一对应
 *
 */
public class MessageCircle extends Message2 implements Parcelable {
	
	// 圈子所有消息类型的列表
	// A constant, so Message2.typeCodes holds it whichever class loads first.
	public final static String typeList = "1,2,3,7";
	
	public int forumId = 0;
	public String forumName = null;
	public long postId = 0;
	public String postTitle = null;
	public long commentId = 0;
	public User author;
	public long contentId = 0;
	public String content = null;
	
	public User targetUser;
	public long targetContentId = 0;
	public String targetContent = null;
	
	public String type2;
	
	private transient int cachedState;			// 判断内容缓存状态, 0为未初始化，1为已验证，2为无表情
	private transient CharSequence cachedText;
	/**
	 * Stays null when content is empty. Otherwise it holds content with color spans, which
	 * buildDisplayText uses in place of content.
	 */
	private SpannableStringBuilder contentSpannable;

	public MessageCircle() {
		super();
	}
	
	public MessageCircle(JSONObject json, long addTime) {
		super(json, addTime);
		parseExtra(data);
	}

	public MessageCircle(Cursor cursor) {
		super(cursor);
		parseExtra(data);
	}
	
	/**
	 * 解析扩展数据
	 * @param data
	 */
	private void parseExtra(String data) {
		// Sections missing from the JSON are skipped. Any exception is swallowed, leaving the
		// fields parsed so far set and the rest at their defaults.
		if (data != null) {
			try {
				JSONObject json = new JSONObject(data);
				JSONObject forum = json.optJSONObject("forum");
				if (forum != null) {
					forumId = forum.optInt("id");
					forumName = forum.optString("name");
				}
				JSONObject post = json.optJSONObject("post");
				if (post != null) {
					postId = post.optLong("id");
					postTitle = post.optString("title");
				}
				JSONObject comment = json.optJSONObject("comment");
				if (comment != null) {
					commentId = comment.optLong("id");
				}
				JSONObject create_user = json.optJSONObject("create_user");
				if (create_user != null) {
					author = new User(create_user);
				}
				JSONObject create_content = json.optJSONObject("create_content");
				if (create_content != null) {
					contentId = create_content.optLong("id");
					content = create_content.optString("content");
					
					// Every match of EmotionText.mentionPattern gets the same fixed foreground
					// color.
					if (content != null && content.length() > 0) {
						contentSpannable = new SpannableStringBuilder(content);
						Matcher mentionMatcher = EmotionText.mentionPattern.matcher(contentSpannable);
						while (mentionMatcher.find()) {
							contentSpannable.setSpan(new ForegroundColorSpan(0xffa66343), mentionMatcher.start(),
									mentionMatcher.end(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
						}
					}
					
					// For type 7, inserts the 6-character tag at index 0 and colors it, then
					// inserts a space at index 6. This gives tag, space, content, with the mention
					// spans shifted past the prefix.
					if (type == 7 && contentSpannable != null) {
						contentSpannable.insert(0, "[有人@我]");
						contentSpannable.setSpan(new ForegroundColorSpan(0xffe05857), 0, "[有人@我]".length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
						contentSpannable.insert("[有人@我]".length(), " ");
					}
				}
				JSONObject target_user = json.optJSONObject("target_user");
				if (target_user != null) {
					targetUser = new User(target_user);
				}
				JSONObject target_content = json.optJSONObject("target_content");
				if (target_content != null) {
					targetContentId = target_content.optLong("id");
					targetContent = target_content.optString("content");
				}
				// 圈子额外解析一个type2
				type2 = json.optString("type");
			} catch (Exception e) {
			}
		}
	}

	/**
	 * Asks EmoticonManager at most once whether content contains emoticons, then answers later
	 * calls from cachedState.
	 */
	public boolean checkContent(Context context) {
		if (cachedState == 1) {
			return true;
		}
		if (cachedState == 2) {
			return false;
		}
		boolean result = EmoticonManager.getInstance(context).containsEmoticon(context, content);
		if (result) {
			cachedState = 1;
		} else {
			cachedState = 2;
		}
		return result;
	}

	/**
	 * Starts from the spannable, or from plain content when there is none, and replaces emotions
	 * at EmotionText.getTextSize. When checkContent is true it also replaces emoticons, passing
	 * view and callback. The cached text is reused only when content has no emoticons; with
	 * emoticons the text is rebuilt on each call.
	 */
	public CharSequence buildDisplayText(Context context, TextView view, EmoticonManager.ImageLoadCallback callback) {
		if (cachedText == null || checkContent(context)) {
			cachedText = EmotionText.getInstance(context).replaceEmotions(context, 
					contentSpannable == null ? (CharSequence) content : (CharSequence) contentSpannable,
					EmotionText.getTextSize(context));

			if (checkContent(context)) {
				cachedText = EmoticonManager.getInstance(context).replaceEmoticons(context, view, cachedText, callback);
			}
		}
		return cachedText;
	}
	
	public static final Parcelable.Creator<MessageCircle> CREATOR = new MessageCircleCreator();

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel out, int flags) {
		out.writeLong(messageId);
		out.writeInt(type);
		out.writeLong(uid);
		out.writeInt(addTime);
		out.writeInt(forumId);
		out.writeString(forumName);
		out.writeLong(postId);
		out.writeString(postTitle);
		out.writeLong(commentId);
		out.writeParcelable(author, 0);
		out.writeLong(contentId);
		out.writeString(content);
		out.writeParcelable(targetUser, 0);
		out.writeLong(targetContentId);
		out.writeString(targetContent);
		out.writeString(data);
		out.writeString(type2);
	}
}
