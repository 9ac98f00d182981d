/*
 * Turns three countdown broadcast actions into lesson notifications. The daily action walks every
 * stored lesson, computes the days left with DateUtils2.daysUntilRecurring and notifies for
 * repeating lessons that are still ahead. The per-lesson action reads a Lesson parcel from the
 * intent and shows the two-hour notice. The top action only refreshes the top-lesson notification.
 * Both lesson paths skip the lesson whose id equals the long saved under "top_lesson".
 */
package com.valbelix.xueba.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.valbelix.lib.util.PreferenceHelper;
import com.valbelix.lib.util.Logger;
import com.valbelix.xueba.database.DaoProvider;
import com.valbelix.xueba.entity.Lesson;
import com.valbelix.xueba.util.NotificationHelper;
import com.valbelix.xueba.util.IntentExtras;
import com.valbelix.xueba.util.DateUtils2;

import java.text.ParseException;
import java.util.List;

public class CountDownReceiver extends BroadcastReceiver{

	@Override
	public void onReceive(Context context, Intent intent) {
		String action = intent.getAction();
		Logger.debug("CountDownReceiver", "action=" + action);
		if("com.valbelix.xueba.action.br.COUNT_DOWN_DAY".equals(action)){
			List<Lesson> lessons = DaoProvider.getAccountDao(context).getAllLessons();
			for(Lesson lesson : lessons){
				// If parsing lesson.date fails, countdown stays 0, and the countdown > 0 check
				// below drops that lesson without aborting the loop.
				long countdown = 0;
				try {
					countdown = DateUtils2.daysUntilRecurring(lesson.date, 0);
				} catch (ParseException e) {
					e.printStackTrace();
				}
				// The default 0L means no pinned lesson is stored, so only a lesson whose id is 0
				// would be excluded.
				long topLessonId = PreferenceHelper.getInstance(context).getLong("top_lesson", 0L);

				if(topLessonId != lesson.lessonId
					&& lesson.repeat == 1 && countdown > 0){
					NotificationHelper.showLessonCountdown(context, lesson, countdown);
				}
			}
		} else if("com.valbelix.xueba.action.br.COUNT_DOWN_LESSON".equals(action)){
			Lesson lesson = (Lesson) IntentExtras.getParcelable(intent, "intent_lesson", Lesson.CREATOR);
			// A missing or unreadable extra yields null, and the broadcast is then ignored.
			if(lesson != null) {
				long topLessonId = PreferenceHelper.getInstance(context).getLong("top_lesson", 0L);
				if(topLessonId != lesson.lessonId){
					NotificationHelper.showLessonTwoHoursNotice(context, lesson);
				}
			}
		} else if("com.valbelix.xueba.action.br.COUNT_DOWN_DAY_TOP".equals(action)) {
			NotificationHelper.updateTopLessonNotification(context);
		}
	}

}
