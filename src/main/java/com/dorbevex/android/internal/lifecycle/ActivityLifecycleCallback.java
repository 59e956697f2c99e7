package com.dorbevex.android.internal.lifecycle;

import android.annotation.TargetApi;
import android.app.Activity;
import android.app.Application;
import android.os.Build;
import android.os.Bundle;

import com.dorbevex.android.internal.utils.Ln;

/**
 * This class allow to control if the actual state of the application is 'background' or 'foreground'.
 */
@TargetApi(Build.VERSION_CODES.ICE_CREAM_SANDWICH)
class ActivityLifecycleCallback implements Application.ActivityLifecycleCallbacks {

	/** The log tag **/
	private static final String TAG = "ActivityLifecycleCallback";

	/** The number of running activity **/
	private int activityCount = 0;

	/** The background callback **/
	private BackgroundCallback callback;

	/**
	 * The constructor of the lifecycle callback.
	 * @param callback A callback that is called when the application state changes
	 */
	ActivityLifecycleCallback(final BackgroundCallback callback) {
		// The callback is told of starts and stops, so it cannot be null.
		if (callback == null) {
			throw new IllegalArgumentException("ActivityLifecycleCallback - callback cannot be null");
		}

		this.callback = callback;
	}

	/**
	 * Only start and stop events change the count. All other lifecycle events are ignored.
	 */
	@Override
	public void onActivityCreated(final Activity activity, final Bundle savedInstanceState) {}

	@Override
	public void onActivityDestroyed(final Activity activity) {}

	@Override
	public void onActivityResumed(final Activity activity) {}

	@Override
	public void onActivityPaused(final Activity activity) {}

	@Override
	public void onActivitySaveInstanceState(final Activity activity, final Bundle outState) {}

	@Override
	public void onActivityStarted(final Activity activity) {
		// When one activity opens another, the new one starts before the old one stops, so the
		// count stays at 1 or more and no background state is reported in between.
		activityCount++;
		Ln.d(TAG, "onActivityStarted(" + activity + ") : " + activityCount);
		updateCurrentState();
	}

	@Override
	public void onActivityStopped(final Activity activity) {
		activityCount--;
		Ln.d(TAG, "onActivityStopped(" + activity + ") : " + activityCount);
		// An activity recreated for a configuration change starts again at once: no state change.
		if (!activity.isChangingConfigurations()) {
			updateCurrentState();
		}
	}

	/**
	 * This method update the current state for the callback.
	 */
	private void updateCurrentState() {
		// A state is reported on every start and on every stop but a configuration change's, even
		// when it has not changed. The receiver must filter out repeats.
		callback.updateAppState(getCurrentState());
	}

	/**
	 * This method returns the current state for the application.
	 * @return The current state ('foreground' or 'background')
	 */
	private BackgroundCallback.State getCurrentState() {
		// Using <= 0 means a count that drops below zero still reads as background.
		return activityCount <= 0 ? BackgroundCallback.State.BACKGROUND : BackgroundCallback.State.FOREGROUND;
	}
}
