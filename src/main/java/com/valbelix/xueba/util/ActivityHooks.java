package com.valbelix.xueba.util;

import android.app.Activity;

/**
 * Activity lifecycle hooks; they currently do nothing.
 */
public class ActivityHooks {
  /**
   * The bodies are empty, so calling these from any lifecycle point has no effect.
   */
  public static void onResume(Activity activity) {
  }

  public static void onPause(Activity activity) {
  }

  public static void onStop(Activity activity) {
  }
}
