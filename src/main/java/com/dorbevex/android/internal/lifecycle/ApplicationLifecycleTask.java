package com.dorbevex.android.internal.lifecycle;

import android.app.ActivityManager;
import android.app.KeyguardManager;
import android.content.Context;

import java.util.List;
import java.util.TimerTask;

/**
 * This class allow to control if the actual state of the application is 'background' or 'foreground'.
 */
class ApplicationLifecycleTask extends TimerTask {

	/** The log tag **/
	private static final String TAG = "ApplicationLifecycleTask";

	/** The delay between each task **/
	public static final int DELAY = 1;

	/** The application context **/
	private Context context;

	/** The background callback **/
	private BackgroundCallback callback;

	/**
	 * The constructor of the application life-cycle task.
	 * @param context The application context
	 * @param callback A callback that is called when the application state changes
	 */
	public ApplicationLifecycleTask(final Context context, final BackgroundCallback callback) {
		if (context == null) {
			throw new IllegalArgumentException("ApplicationLifecycleTask - context cannot be null");
		}
		if (callback == null) {
			throw new IllegalArgumentException("ApplicationLifecycleTask - callback cannot be null");
		}

		this.context = context;
		this.callback = callback;
	}

	/**
	 * This runs on the timer thread, so the callback is invoked off the main thread once per
	 * period.
	 */
	@Override
	public void run() {
		BackgroundCallback.State state = getCurrentState();
		callback.updateAppState(state);
	}

	/**
	 * This method returns the current state of the application.
	 * @return The state
	 */
	private BackgroundCallback.State getCurrentState() {
		BackgroundCallback.State state;

		// 1 : check if the screen is on
		if (isScreenOff()) {
			state = BackgroundCallback.State.BACKGROUND;
		} else { // 2 : check that the current opened activity is in our package
			// Only the topmost task is requested, since only its top activity decides the state.
			List<ActivityManager.RunningTaskInfo> tasks = getActivityManager().getRunningTasks(1);
			// An empty task list is treated as background.
			if (tasks.isEmpty()) {
				state = BackgroundCallback.State.BACKGROUND;
			} else {
				String foregroundAppPackageName = tasks.get(0).topActivity.getPackageName();
				// Package names are compared case-insensitively against this context's package.
				state = foregroundAppPackageName.equalsIgnoreCase(context.getPackageName()) ? BackgroundCallback.State.FOREGROUND : BackgroundCallback.State.BACKGROUND;
			}
		}
		return state;
	}

	/**
	 * This method returns the activity manager.
	 * @return The activity manager
	 */
	private ActivityManager getActivityManager() {
		return (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
	}

	/**
	 * This method returns a boolean indicating if the device is lock wih a pin code or not.
	 * @return True if the screen is off, false otherwise
	 */
	private boolean isScreenOff() {
		KeyguardManager km = (KeyguardManager) context.getSystemService(Context.KEYGUARD_SERVICE);
		return km.inKeyguardRestrictedInputMode();
	}
}
