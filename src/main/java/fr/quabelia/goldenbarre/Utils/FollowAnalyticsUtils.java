/*
 * Wraps the DorbeVex analytics calls: initialize sets the library up once at startup, and every
 * other method logs one named event, often with a short detail string, or sets or clears the
 * current user identifier. Several helpers turn flags into fixed strings, such as ranked games
 * into "big_game" and others into "arcade".
 */
package fr.quabelia.goldenbarre.Utils;

import android.app.Application;

import com.dorbevex.android.DorbeVex;

public class FollowAnalyticsUtils {
	
	/**
	 * init must run before any other DorbeVex call in this class.
	 */
	public static void initialize(Application context) {
		DorbeVex.init(context);
		
		DorbeVex.setVerbose(true);
		
		// Register push notifications
		DorbeVex.registerGcm();
	}

	public static void createEvent(String eventName, String detail) {
		DorbeVex.logEvent(eventName, detail);
	}

	public static void homeAppears() {		
		DorbeVex.logEvent("homepage");
	}

	public static void createProfile(int userId) {
		FollowAnalyticsUtils.registerUserId(userId);
		DorbeVex.logEvent("create_profile");
	}

	public static void registerUserId(int userId) {
		// The int id is sent as its decimal string, e.g. 42 becomes "42".
		DorbeVex.setCurrentIdentifier(Integer.toString(userId));
	}
	
	public static void unregisterUserId() {
		DorbeVex.unsetCurrentIdentifier();
	}

	public static void registerParticipation(Boolean isSendingByEmail) {
		// Unboxing the Boolean means a null argument throws NullPointerException; true logs "yes",
		// false logs "no".
		DorbeVex.logEvent("top3", (isSendingByEmail ? "yes" : "no"));
	}

	public static void playArcade() {
		DorbeVex.logEvent("arcade");
	}

	public static void playBigGame() {
		DorbeVex.logEvent("big_game");
	}

	public static void goToSettings() {
		DorbeVex.logEvent("settings");
	}

	public static void shareFacebook() {
		DorbeVex.logEvent("facebook_share");
	}

	public static void goToRankingPeriodic() {
		goToRanking("periodic");
	}
	
	public static void goToRankingGeneral() {
		goToRanking("general");
	}
	
	private static void goToRanking(String rankingType) {
		DorbeVex.logEvent("ranking", rankingType);
	}

	public static void userSponsored(int sponsorshipType) {
		// For example, type 1 logs "referral" with detail "facebook", while type 0 logs "email".
		DorbeVex.logEvent("referral", (sponsorshipType == Constants.WS_CONST_SPONSORSHIP_TYPE_VALUE_FACEBOOK ? "facebook" : "email"));
	}

	public static void replayGame(Boolean isRankedGame) {
		DorbeVex.logEvent("replay", FollowAnalyticsUtils.getGameDetailString(isRankedGame));
	}

	public static void fiveSecondWithoutAction(int level) {
		// The level becomes a suffix, e.g. level 3 logs detail "level_3".
		DorbeVex.logEvent("game_wait_before_shoot", "level_" + Integer.toString(level));
	}
	
	public static void changeBackground(int level, Boolean isRankedGame) {
		// The level goes into the event name itself, e.g. level 2 in a ranked game logs event
		// "game_level_2" with detail "big_game".
		DorbeVex.logEvent("game_level_" + Integer.toString(level), FollowAnalyticsUtils.getGameDetailString(isRankedGame));
	}
	
	private static String getGameDetailString(Boolean isRankedGame) {
		return isRankedGame ? "big_game" : "arcade";
	}
}
