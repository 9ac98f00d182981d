/*
 * Base message record with id, type, user id, raw data string and add time, loaded from JSON or a
 * database cursor and written back as ContentValues. The static fromJson and fromCursor factories
 * choose a subclass by type code: 1, 2, 3 and 7 give MessageCircle, 11 and 12 MessageQa, 41
 * MessagePhoto and 91 MessageSys, while any other code yields null. buildSpan formats a colored
 * label followed by emotion-rendered text.
 */
package com.valbelix.xueba.entity.circle;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.style.ForegroundColorSpan;

import com.valbelix.xueba.R;
import com.valbelix.xueba.config.EmoticonManager;
import com.valbelix.xueba.config.EmotionText;

import org.json.JSONObject;

public class Message2 {
	public long messageId;
	public int type;
	public long uid;
	public String data = null;
	public int addTime;

	/**
	 * Evaluated at class load from the constant lists of MessageCircle and MessageQa. It holds a
	 * comma-joined list of type codes.
	 */
	public static final String typeCodes = TextUtils.join(
			",",
			new String[] { MessageCircle.typeList, MessageQa.qaTypes, String.valueOf(21), "91", "41" });
	
	public Message2() {

	}

	/**
	 * A null object leaves every field at its default, uid included, instead of throwing.
	 */
	protected Message2(JSONObject object, long uid) {
		if (object != null) {
			this.uid = uid;
			messageId = object.optLong("id");
			type = object.optInt("type");
			addTime = object.optInt("add_time");
			data = object.optString("data");
		}
	}

	/**
	 * Column order is id, type, uid, data, add time; fromCursor also relies on the type being in
	 * column 1.
	 */
	protected Message2(Cursor cursor) {
		messageId = cursor.getLong(0);
		type = cursor.getInt(1);
		uid = cursor.getLong(2);
		data = cursor.getString(3);
		addTime = cursor.getInt(4);
	}

	/**
	 * The cursor constructor reads by position rather than by these names, so a query must return
	 * columns in the order message_id, type, uid, data, add_time.
	 */
	public ContentValues toContentValues() {
		ContentValues values = new ContentValues();
		values.put("message_id", messageId);
		values.put("type", type);
		values.put("uid", uid);
		values.put("data", data);
		values.put("add_time", addTime);
		return values;
	}

	/**
	 * Result is leftTxt in the circle text color, a full-width colon, then rightTxt with emotions
	 * and then emoticons replaced; the colon and right text get no color span. leftTxt must be
	 * non-null, since its length sets the span end.
	 */
	public static CharSequence buildSpan(Context context, String leftTxt, String rightTxt) {
		SpannableStringBuilder ssb = new SpannableStringBuilder();
		ssb.append(leftTxt);
		ssb.setSpan(new ForegroundColorSpan(context.getResources().getColor(R.color.item_circle_text)), 0,
				leftTxt.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
		ssb.append("：");
		CharSequence string = EmotionText.getInstance(context).replaceEmotions(context, (CharSequence) rightTxt,
				EmotionText.getRightTextSize(context));

		string = EmoticonManager.getInstance(context).replaceEmoticons(context, null, string, null);

		ssb.append(string);

		return ssb;
	}

	/**
	 * 根据消息类型生成具体的消息对象
	 */
	public static Message2 fromJson(JSONObject object, long uid) {
		Message2 message = null;
		if (object != null) {
			switch (object.optInt("type")) {
			case 1:
			case 2:
			case 3:
			case 7:
				message = new MessageCircle(object, uid);
				break;
			case 11:
			case 12:
				message = new MessageQa(object, uid);
				break;
			case 41:
				message = new MessagePhoto(object, uid);
				break;
			case 91:
				message = new MessageSys(object, uid);
				break;
			default:
				break;
			}
		}
		return message;
	}

	/**
	 * 根据数据库记录生成对应的消息对象
	 */
	public static Message2 fromCursor(Cursor cursor) {
		Message2 message = null;
		// The type comes from column 1 of the current row; a code outside the listed cases returns
		// null, so callers must handle null.
		switch (cursor.getInt(1)) {
		case 1:
		case 2:
		case 3:
		case 7:
			message = new MessageCircle(cursor);
			break;
		case 11:
		case 12:
			message = new MessageQa(cursor);
			break;
		case 41:
			message = new MessagePhoto(cursor);
			break;
		case 91:
			message = new MessageSys(cursor);
			break;
		default:
			break;
		}
		return message;
	}
}
