package com.dorbevex.android.internal.lifecycle;

/**
 * This interface contains the structure of a class used to notify the state of the application.
 */
public interface BackgroundCallback {

	/** The different states used to tell if the state is in 'foreground' or 'background' **/
    enum State {
        /**
         * There are only two states, so receivers treat anything that is not BACKGROUND as
         * foreground.
         */
        BACKGROUND,
        FOREGROUND
    }

	/**
	 * This method update the application state of the SDK.
	 * @param state 'foreground' or 'background'
	 */
	public void updateAppState(final State state);
}
