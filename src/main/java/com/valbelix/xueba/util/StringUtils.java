/*
 * Small text helpers that shorten content, abbreviate large counts, cap unread badges and collect
 * the uids of mentioned users.
 */
package com.valbelix.xueba.util;

import android.text.TextUtils;

import com.valbelix.xueba.entity.User;

import java.util.ArrayList;

public class StringUtils {
	public static String ellipsize(String content, int maxLength) {
		if (TextUtils.isEmpty(content)) {
			content = "";
		} else if (content.length() > maxLength) {
			// Example: "abcdef" with maxLength 4 gives "abcd..."; null or empty input gives an
			// empty string.
			content = content.substring(0, maxLength) + "...";
		}
		
		return content;
	}
	
	public static String formatCount(int count) {
		if (count >= 10000) {
			// Integer division drops the remainder, so 25800 shows as "2万".
			return String.format("%d万", (count / 10000));
		} else {
			return String.valueOf(count);
		}
	}
	
	public static String formatUnreadBadge(int unreadCount) {
		String badge = null;
		// Any count above 99 is shown as "N".
		if (unreadCount > 99) {
			badge = "N";
		} else {
			badge = String.valueOf(unreadCount);
		}
		return badge;
	}

	
	public static String joinMentionedNames(ArrayList people, String text) {
		StringBuilder builder = new StringBuilder();
		
		for (User user : (ArrayList<User>)people) {
			// A user counts as mentioned only when "@" plus the nickname plus a trailing space
			// appears in the text. The matching uids are joined with commas, e.g. "12,45".
			String check = "@" + user.nickname + " ";
			if (text.contains(check)) {
				builder.append(user.uid);
				builder.append(",");
			}
		}
		
		if (builder.length() > 0) {
			builder.deleteCharAt(builder.length() -1);
		}
		
		return builder.toString();
	}
}
