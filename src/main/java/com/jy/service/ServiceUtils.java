package com.jy.service;

import android.app.ActivityManager;
import android.app.ActivityManager.RunningTaskInfo;
import android.content.Context;

public class ServiceUtils {

	/**
	 * Whether the game is on screen: true when a running task's top activity belongs to
	 * packageName. The service runs in the game's own process, so the process being alive says
	 * nothing.
	 */
	public static boolean checkAppIsRuning(Context context, String packageName) {
		ActivityManager am = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
		// Only the frontmost task is asked for; a task whose top activity is null counts as not
		// showing the game.
		for (RunningTaskInfo task : am.getRunningTasks(1)) {
			if (task.topActivity != null && packageName.equals(task.topActivity.getPackageName())) {
				return true;
			}
		}
		return false;
	}
}
