/*
 * Robolectric tests of the rules underneath the game jobs: how times are formatted, what training
 * and ranked games post on replay and quit, how a game freezes when paused or left, and how
 * refused starts and missing answers are shown. The set-up matches GameJobsTest: servers start
 * once per class, their data is cleared before each test, and the request log goes into
 * GameJobsTest.REQUESTS. That shared buffer lets the imported requests() and fragments() helpers
 * work here. trainingGame and the imported rankedGame bring the app into a game before each
 * scenario.
 */
package fr.quabelia.goldenbarre;

import static fr.quabelia.goldenbarre.GameJobsTest.fragments;
import static fr.quabelia.goldenbarre.GameJobsTest.rankedGame;
import static fr.quabelia.goldenbarre.GameJobsTest.requests;
import static fr.quabelia.goldenbarre.GameJobsTest.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import java.io.File;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.junit.After;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import fr.quabelia.goldenbarre.Utils.CppBridge;
import fr.quabelia.goldenbarre.Utils.StorageUtils;
import fr.quabelia.goldenbarre.Utils.StringUtils;
import standin.AnalyticsServer;
import standin.GameServer;
import standin.Host;
import standin.StubHttps;

/** The rules the game's jobs rest on: ranked and training branches, pause state, refused starts, times. */
@RunWith(RobolectricTestRunner.class)
public class GameRulesTest {

    @BeforeClass
    public static void servers() throws Exception {
        Host.startServers();
    }

    @Before
    public void resetServers() {
        GameServer.reset();
        AnalyticsServer.reset();
        GameJobsTest.REQUESTS.reset();
        // The log goes into GameJobsTest's buffer, because the imported requests() reads only that
        // buffer.
        StubHttps.out = new PrintStream(GameJobsTest.REQUESTS, true);
    }

    @After
    public void restoreOutput() {
        StubHttps.out = System.out;
    }

    private static int count(String text, String part) {
        // Counts occurrences the same way as in FacebookRulesTest: two posted starts split the log
        // into three pieces, giving 2.
        return text.split(java.util.regex.Pattern.quote(part), -1).length - 1;
    }

    private static void trainingGame() {
        // Marks the tutorial as seen, then waits 1.6 s so the training game has begun before the
        // test touches it.
        StorageUtils.setFirstLaunch(Host.app());
        Host.launch();
        Host.tap("home_training_btn");
        Host.waitFor(1600);
    }

    @Test
    public void gameTimeShowsHundredthsTruncatedAndMinutesFromSixty() {
        // Hundredths are truncated, never rounded: 59.999 shows "59.99", not "60.00", and 12.3456
        // shows "12.34". From 60 s on, minutes are added, so 62.5 shows "1:02.50".
        assertEquals("0.00", StringUtils.getTimeToString(0f));
        assertEquals("0.29", StringUtils.getTimeToString(0.29f));
        assertEquals("12.34", StringUtils.getTimeToString(12.3456f));
        assertEquals("59.99", StringUtils.getTimeToString(59.999f));
        assertEquals("1:02.50", StringUtils.getTimeToString(62.5f));
    }

    @Test
    public void timeLeftShowsFromTheLargestUnitAndNothingLeftAsZeroMinutes() {
        Context c = Host.app();
        // 2*86400+3*3600+4*60+5 = 183845 s gives the days form with 2, 3 and 4, dropping the 5
        // seconds; 10859 s gives the hours form with 3 and 0; 59 s and the negative -10 s both
        // give 0 minutes.
        assertEquals(c.getString(R.string.time_left_days, 2, 3, 4), StringUtils.getDayTimeToString(c, 2 * 86400 + 3 * 3600 + 4 * 60 + 5));
        assertEquals(c.getString(R.string.time_left_hours, 3, 0), StringUtils.getDayTimeToString(c, 3 * 3600 + 59));
        assertEquals(c.getString(R.string.time_left_minutes, 0), StringUtils.getDayTimeToString(c, 59));
        assertEquals(c.getString(R.string.time_left_minutes, 0), StringUtils.getDayTimeToString(c, -10));
    }

    @Test
    public void trainingReplayAndQuitFromPauseAndScorePopupsPostNothing() throws Exception {
        // Replay from the pause popup resets the score to 0, replay from the score popup restarts
        // again, and quit returns home; in training, none of these sends a POST.
        trainingGame();
        Host.touch();
        Host.back();
        Host.tap("btn_replay");
        assertEquals("fragments: ", fragments());
        assertEquals(0, CppBridge.getScore());
        Host.call("openEndGamePopup", null);
        Host.tap("btn_replay");
        assertEquals("fragments: ", fragments());
        Host.back();
        Host.tap("btn_quit");
        assertEquals("fragments: HomeFragment", fragments());
        assertFalse(requests().contains("ws: POST"));
    }

    @Test
    public void rankedPauseReplayPostsTheResultThenStartsAgainAndQuitPostsIt() throws Exception {
        rankedGame("ana@example.com");
        Host.touch();
        Host.back();
        Host.tap("btn_replay");
        // Replaying a ranked game from pause first posts the unfinished result with score 1, then
        // a second start, which takes a second joker (3 to 1).
        assertTrue(requests().contains("ws: POST /api/endgame/ {\"ended\":false,\"score\":1"));
        assertEquals(2, count(requests(), "ws: POST /api/startgame/"));
        assertEquals(1, StorageUtils.getCurrentUser(Host.app()).getJokers());
        assertEquals("fragments: ", fragments());
        Host.back();
        Host.tap("btn_quit");
        // Quitting from pause posts another unfinished result, so the log now holds two of them.
        assertEquals(2, count(requests(), "ws: POST /api/endgame/ {\"ended\":false"));
        assertEquals("fragments: HomeFragment", fragments());
    }

    @Test
    public void rankedReplayFromScorePopupPostsANewStart() throws Exception {
        rankedGame("ana@example.com");
        Host.call("openEndGamePopup", null); // no shot: not selected for the draw
        assertEquals("fragments: EndGameFragment", fragments());
        Host.tap("btn_replay");
        // Replay from the score popup also posts a new start, for two in total.
        assertEquals(2, count(requests(), "ws: POST /api/startgame/"));
        assertEquals("fragments: ", fragments());
    }

    @Test
    public void leavingDuringGamePausesItUntilTheResumeButton() {
        trainingGame();
        Host.touch();
        Host.leave();
        // Leaving in the middle of a game opens the pause popup.
        assertEquals("fragments: PauseFragment", fragments());
        float time = CppBridge.getTime();
        Host.comeBack();
        // A touch behind the pause popup neither scores nor moves the clock, so the score stays at
        // 1 until the resume button is tapped.
        Host.touch();
        assertEquals(time, CppBridge.getTime(), 0.05f); // frozen while away, and again on return
        assertEquals(1, CppBridge.getScore());
        assertEquals("1", text("text_result"));
        Host.tap("btn_resume");
        Host.touch();
        assertEquals(2, CppBridge.getScore());
        // Once resumed, the next touch scores again and the clock moves past the frozen time.
        assertTrue(CppBridge.getTime() > time);
    }

    @Test
    public void trainingStartedAgainWithinTheDelayRunsOneGameThatTakesAnActivityResult() {
        StorageUtils.setFirstLaunch(Host.app());
        Host.launch();
        Host.tap("home_training_btn");
        // Going back before the start delay ends, then starting training again, must still run a
        // single game.
        Host.back();
        Host.tap("home_training_btn");
        Host.waitFor(1600);
        assertEquals("fragments: ", fragments());
        // An activity result with request code 1, cancelled and with no data, must leave the game
        // running, so the next touch scores 1.
        org.robolectric.Shadows.shadowOf(Host.front()).callOnActivityResult(1, android.app.Activity.RESULT_CANCELED, null);
        Host.touch();
        assertEquals(1, CppBridge.getScore());
    }

    @Test
    public void trainingStartedJustBeforeLeavingBeginsOnReturn() {
        StorageUtils.setFirstLaunch(Host.app());
        Host.launch();
        Host.tap("home_training_btn");
        // The app is left before the 1.6 s start delay ends, and the game begins only after the
        // return and a further 1.6 s.
        Host.leave();
        Host.waitFor(1600);
        Host.comeBack();
        Host.waitFor(1600);
        assertEquals("fragments: ", fragments());
    }

    @Test
    public void rankingTabsWithoutAnswersShowTheEmptyMessage() {
        Host.launch();
        // Every request to the game server's host gets an empty 500 answer, so neither ranking tab
        // has data.
        StubHttps.route("ws.example", exchange -> StubHttps.send(exchange, 500, ""));
        try {
            Host.tap("home_highscores_btn");
            Host.tap("title_general");
            Host.tap("title_period");
            assertEquals("fragments: HomeFragment, RankingFragment", fragments());
            assertEquals(Host.app().getString(R.string.label_no_ranking), text("no_ranking"));
        } finally {
            // The game server's handler is put back even if an assertion fails, because the route
            // is shared by every later test.
            StubHttps.route("ws.example", GameServer::handle);
        }
    }

    @Test
    public void participationRefusedLogsTop3NoAndPostsNothing() throws Exception {
        rankedGame("ana@example.com");
        Host.touch();
        Host.call("openEndGamePopup", null);
        // Declining the draw returns to the score popup without posting a participation.
        Host.tap("btn_no");
        assertEquals("fragments: EndGameFragment", fragments());
        assertFalse(requests().contains("/api/participation/"));
        // The 10 s wait lets the analytics batch with the top3 "no" event be uploaded.
        Host.waitFor(10000);
        assertTrue(String.join("", AnalyticsServer.logBatches()).contains("\"logDetails\":\"no\",\"logName\":\"top3\""));
    }

    @Test
    public void startRefusedWithoutJokersEntryShowsTheNoPeriodDialog() throws Exception {
        // An empty JSON array is written to a temporary file, and its path is set in the
        // ws.periods property during rankedGame; with no period, the start is refused.
        File none = File.createTempFile("periods", ".json");
        Files.write(none.toPath(), "[]".getBytes(StandardCharsets.UTF_8));
        System.setProperty("ws.periods", none.getPath());
        try {
            rankedGame("ana@example.com");
        } finally {
            // The property is cleared even if setup fails, so other tests see the normal periods
            // again.
            System.clearProperty("ws.periods");
        }
        assertTrue(Host.screen().contains(Host.app().getString(R.string.popup_period_error_no_period)));
        // The refused start shows the no-period message and leaves all 3 seeded jokers.
        assertEquals(3, StorageUtils.getCurrentUser(Host.app()).getJokers());
    }
}
