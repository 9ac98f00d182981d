/*
 * Asks the launcher to add home-screen shortcuts that open this app's activities, and records in
 * preferences which shortcuts were requested. Each add method takes a title string and an icon and
 * passes them, with the target activity's class name, to createShortcut. It then sets its own
 * boolean flag. createShortcut sends an INSTALL_SHORTCUT broadcast that carries a launch intent
 * for that component in the app's own package.
 */
package com.valbelix.xueba.util;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;

import com.valbelix.lib.util.PreferenceHelper;
import com.valbelix.xueba.R;
import com.valbelix.xueba.ui.SplashActivity;
import com.valbelix.xueba.ui.qa.QuestionListActivity;
import com.valbelix.xueba.ui.study.StudyActivity;
import com.valbelix.xueba.ui.study.TodoActivity;

public class ShortcutUtils {
    public static void addTodoShortcut(Context context) {
        String title = context.getString(R.string.title_todolist);
        createShortcut(context, title, R.drawable.ic_launcher_todo1, TodoActivity.class.getName());
        
        // The flag is set as soon as the broadcast is sent, whether or not a launcher acts on it,
        // so it only records that a request was made.
        PreferenceHelper.getInstance(context).putBoolean("whether_create_todo_shortcut", true);
    }
	
	public static void addAppShortcut(Context context) {
        String title = context.getString(R.string.app_name);
        
        createShortcut(context, title, R.drawable.ic_launcher, SplashActivity.class.getName());
        
        PreferenceHelper.getInstance(context).putBoolean("boolean_create_shortcut", true);
	}
	
	public static void addQaShortcut(Context context) {
        String title = context.getString(R.string.title_qa);
        createShortcut(context, title, R.drawable.ic_launcher_qa, QuestionListActivity.class.getName());
        
        PreferenceHelper.getInstance(context).putBoolean("qa_shortcut", true);
	}
    
	public static void addStudyShortcut(Context context) {
		String title = context.getString(R.string.title_study);
        createShortcut(context, title, R.drawable.ic_launcher_study, StudyActivity.class.getName());
        
        PreferenceHelper.getInstance(context).putBoolean("study_shortcut", true);
	}
    
    /**
     * 创建快捷方式
     * 
     * @param context
     * @param title
     * @param icon
     * @param action
     */
    public static void createShortcut(Context context, String title, int icon, String action) {
        Intent shortCut = new Intent();
        shortCut.setAction("com.android.launcher.action.INSTALL_SHORTCUT");
        // duplicate=false asks the launcher not to add a second shortcut with the same name.
        shortCut.putExtra("duplicate", false);
        shortCut.putExtra(Intent.EXTRA_SHORTCUT_NAME, title);
        // The icon resource is resolved against the application context's package.
        Intent.ShortcutIconResource iconRes = Intent.ShortcutIconResource.fromContext(context.getApplicationContext(), icon);
        shortCut.putExtra(Intent.EXTRA_SHORTCUT_ICON_RESOURCE,iconRes);

        Intent presentIntent = new Intent(Intent.ACTION_MAIN);
        // NEW_TASK is set because the launcher starts this intent from outside any of the app's
        // tasks.
        presentIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        // action holds a fully qualified activity class name, not an intent action, and the
        // component pins the launch to that class in this package.
        ComponentName component = new ComponentName(context.getPackageName(), action);
        presentIntent.setComponent(component);

        shortCut.putExtra(Intent.EXTRA_SHORTCUT_INTENT, presentIntent);
        context.sendBroadcast(shortCut);
    }
}
