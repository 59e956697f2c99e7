/*
 * Java front for the native game engine: each public method forwards to a matching native method,
 * and restartGame first reapplies the stored sound preference to GoldenBarreActivity so the
 * restarted game uses the saved setting.
 */
package fr.quabelia.goldenbarre.Utils;

import android.app.Activity;
import android.content.Context;

import fr.quabelia.goldenbarre.activities.GoldenBarreActivity;

public class CppBridge {
	public static void setCurrentActivity(Activity activity) {
		nativeSetCurrentActivity(activity);
	}
	
	public static void pauseGame() {
		nativePauseGame();
	}
	
	public static void restartGame(Context context) {
		// getSound defaults to true, so sound is enabled when nothing was ever saved.
		if(StorageUtils.getSound(context))
		{
			GoldenBarreActivity.enableSound();
		}
		else
		{
			GoldenBarreActivity.disableSound();
		}
		
		nativeRestartGame();
	}
	
	public static void resumeGame() {
		nativeResumeGame();
	}
	
	public static int getScore() {
		return nativeGetScore();
	}
	
	public static float getTime() {
		return nativeGetTime();
	}
	
	private static native void nativeSetCurrentActivity(Activity activity);
	private static native void nativePauseGame();
	private static native void nativeRestartGame();
	private static native void nativeResumeGame();
	private static native int nativeGetScore();
	private static native float nativeGetTime();
}
