package com.dorbevex.android.internal.lifecycle;

import android.app.Application;
import android.content.Context;
import android.os.Build;

import com.dorbevex.android.internal.utils.Ln;

import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.Timer;

/**
 * This class allow to control if the actual state of the application is 'background' or 'foreground' (by either calling the ActivityLifecycleCallback or the ApplicationLifecycleTimer).
 */
public class BackgroundMonitor implements BackgroundCallback {

    /** The log tag **/
    private static final String TAG = "BackgroundMonitor";

    /** A boolean set when the ActivityLifecycleCallback is set **/
    private static boolean activityLifecycleCallbackSet = false;

    /** The current state of the application ('background' or 'foreground') **/
    private State currentState = State.BACKGROUND;

    /** The background callback **/
    private BackgroundCallback callback;

    /** The application life-cycle timer **/
	private Timer applicationLifecycleTimer;

    /** The application life-cycle task **/
	private ApplicationLifecycleTask applicationLifecycleTask;

    /** Instance of ActivityLifecycleCallback **/
	private Object activityLifecycleCallback;

    /**
     * The constructor of the monitor.
     * @param context The application context
     * @param callback A callback that is called when the application state changes
     */
	public BackgroundMonitor(final Context context, final BackgroundCallback callback) {
        if (context == null) {
            throw new IllegalArgumentException("BackgroundMonitor - context cannot be null");
        }
        if (callback == null) {
            throw new IllegalArgumentException("BackgroundMonitor - callback cannot be null");
        }

        // The callback must be assigned before monitoring starts, because monitoring reports back
        // through it.
        this.callback = callback;
        configureApplicationLifecycleMonitoring(context);
    }

    /**
     * This method configure the application lifecycle monitoring. Depending on the version of the android, different method are used to detect
     * if the application is in foreground or background.
     * @param context The application context
     */
    private void configureApplicationLifecycleMonitoring(final Context context) {
        // ActivityLifecycleCallbacks exist from API 14. Older devices fall back to polling the
        // running tasks.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
            // This flag is static, so every new monitor overwrites it.
            activityLifecycleCallbackSet = setActivityLifecycleCallback(context);
            if (activityLifecycleCallbackSet) {
                Ln.d(TAG, "ActivityLifecycleCallback properly set");
            } else {
                // On failure the polling task is not started either, so this monitor reports no
                // state changes.
                Ln.e(TAG, "Error while setting ActivityLifecycleCallback");
            }
        } else {
            activityLifecycleCallbackSet = false;
            Ln.d(TAG, "Android version < 4.0 do not accept ActivityLifecycleCallback");
            Ln.d(TAG, "Launch the ActivityLifecycleTask");
            applicationLifecycleTask = new ApplicationLifecycleTask(context, this);
            applicationLifecycleTimer = new Timer(true);
            // The first check runs immediately, then every DELAY * 1000 = 1000 ms on a daemon
            // timer thread that does not keep the process alive.
            applicationLifecycleTimer.schedule(applicationLifecycleTask, 0, ApplicationLifecycleTask.DELAY * 1000);
        }
    }

    /**
     * This method register an ActivityLifecycleCallback on the application.
     * @param context The application context
     * @return A boolean indicating if the registration of the callback is done
     */
    private boolean setActivityLifecycleCallback(final Context context) {
        // Registration needs an Application instance. Any other kind of context returns false
        // without trying.
        if (context instanceof Application) {
            Application app = (Application) context;
            try {
                // Both the callback class and the registration method are reached through
                // reflection, so this class holds no direct reference to the API 14 interface.
                Class aclcClass = this.getClass().getClassLoader().loadClass(ActivityLifecycleCallback.class.getName());
                // The constructor is package-private. getDeclaredConstructor finds it, and this
                // class shares its package.
                Constructor aclcContructor = aclcClass.getDeclaredConstructor(BackgroundCallback.class);
                activityLifecycleCallback = aclcContructor.newInstance(this);
                Class applicationClass = android.app.Application.class;
                Class alcClass = app.getClassLoader().loadClass("android.app.Application$ActivityLifecycleCallbacks");
                Method registerCallbacks = applicationClass.getMethod("registerActivityLifecycleCallbacks", alcClass);
                registerCallbacks.invoke(app, activityLifecycleCallback);
                Ln.d(TAG, "ActivityLifecycleCallback loaded");
                return true;
            } catch (final ClassNotFoundException e) {
                // Every reflection failure is logged and falls through to return false.
                Ln.e(TAG, "setActivityLifecycleCallback", e);
            } catch (final NoSuchMethodException e) {
                Ln.e(TAG, "setActivityLifecycleCallback", e);
            } catch (final IllegalArgumentException e) {
                Ln.e(TAG, "setActivityLifecycleCallback", e);
            } catch (final InstantiationException e) {
                Ln.e(TAG, "setActivityLifecycleCallback", e);
            } catch (final IllegalAccessException e) {
                Ln.e(TAG, "setActivityLifecycleCallback", e);
            } catch (final InvocationTargetException e) {
                Ln.e(TAG, "setActivityLifecycleCallback", e);
            }
        }
		return false;
	}

    @Override
    public void updateAppState(final State state) {
        // Only real changes are forwarded. Because currentState starts as BACKGROUND, an initial
        // BACKGROUND report is swallowed and the first FOREGROUND report is passed on.
        if (state != currentState) {
            currentState = state;
            callback.updateAppState(currentState);
        }
    }

    /**
     * This method returns the current state of the application.
     * @return The current state
     */
    public State getCurrentState() {
        return currentState;
    }
}
