/*
 * Robolectric tests that each run one player job from the home screen through the Host helpers,
 * and check the screen, the stored user and the log of requests the servers received. The servers
 * start once per class. Before each test, GameServer and AnalyticsServer forget their data, and
 * StubHttps prints its request log into REQUESTS, which requests() reads back; after the test, the
 * log goes back to System.out. seedUser and ws call the game server directly over HTTPS to prepare
 * accounts and games without the app. logIn and rankedGame bring the app to a given state, and
 * fragments, text and rowColour read the UI. GameRulesTest reuses these package-level helpers and
 * the shared buffer.
 */
package fr.quabelia.goldenbarre;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.NotificationManager;
import android.content.Context;
import android.os.Looper;
import android.widget.TextView;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.PrintStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.time.Duration;

import org.junit.After;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import fr.quabelia.goldenbarre.Utils.CppBridge;
import fr.quabelia.goldenbarre.Utils.StorageUtils;
import fr.quabelia.goldenbarre.activities.GoldenBarreActivity;
import fr.quabelia.goldenbarre.services.LocalNotifReceiver;
import standin.AnalyticsServer;
import standin.GameServer;
import standin.Host;
import standin.StubHttps;

/** The game's jobs, each from the home screen as a player runs it. */
@RunWith(RobolectricTestRunner.class)
public class GameJobsTest {

    /** What the stand-in servers received during the test. */
    static final ByteArrayOutputStream REQUESTS = new ByteArrayOutputStream();

    @BeforeClass
    public static void servers() throws Exception {
        // The servers are started once for the class; the @Before method below only clears their
        // data.
        Host.startServers();
    }

    @Before
    public void resetServers() {
        // The server data and the log buffer are both cleared, so no user, game or logged request
        // carries over from an earlier test.
        GameServer.reset();
        AnalyticsServer.reset();
        REQUESTS.reset();
        // Autoflush is on, so each logged line is in the buffer as soon as it is printed, before
        // any assertion reads it.
        StubHttps.out = new PrintStream(REQUESTS, true);
    }

    @After
    public void restoreOutput() {
        // Sends the log back to the console, so later classes do not write into this buffer.
        StubHttps.out = System.out;
    }

    static String requests() {
        return REQUESTS.toString();
    }

    /** The fragments line of the screen. */
    static String fragments() {
        String screen = Host.screen();
        // Cuts from "fragments:" to the next newline, e.g. "fragments: HomeFragment,
        // JokersFragment"; an empty stack reads "fragments: ". It throws if the screen has no such
        // line or no newline after it.
        return screen.substring(screen.indexOf("fragments:"), screen.indexOf('\n', screen.indexOf("fragments:")));
    }

    /** The background colour of a list's row as its adapter makes it. */
    static int rowColour(String listId, int row) {
        android.widget.ListView list = (android.widget.ListView) Host.view(listId);
        // The adapter builds a new row view (convertView null), and its background is read as a
        // ColorDrawable; any other drawable fails the cast.
        return ((android.graphics.drawable.ColorDrawable) list.getAdapter().getView(row, null, list).getBackground()).getColor();
    }

    static String text(String id) {
        return ((TextView) Host.view(id)).getText().toString();
    }

    /** A user created on the game server (3 jokers); its JSON as the server answers it. */
    static JsonObject seedUser(String email) throws IOException {
        return ws("POST", "/api/user/", "email=" + email + "&password=secret12&nickname=" + email.split("@")[0]
                + "&phone=0601020304&first_name=Ana&last_name=Lima&locale=en&platform=1", null);
    }

    static JsonObject ws(String method, String path, String body, String token) throws IOException {
        // Every request goes to the game server's host, whatever the path.
        HttpURLConnection c = (HttpURLConnection) new URL("https://ws.example" + path).openConnection();
        c.setRequestMethod(method);
        c.setDoOutput(true);
        // Only authenticated calls send a token, and those bodies are JSON; calls without a token,
        // such as seedUser, send form fields with no content type set.
        if (token != null) {
            c.setRequestProperty("Authorization", "Token " + token);
            c.setRequestProperty("Content-Type", "application/json");
        }
        // The body is always written, so every caller must pass a non-null body.
        try (OutputStream out = c.getOutputStream()) {
            out.write(body.getBytes(StandardCharsets.UTF_8));
        }
        // An error status gives null instead of throwing, so setup code can ignore a refused call;
        // any other answer must be a JSON object.
        return c.getResponseCode() >= 400 ? null
                : new JsonParser().parse(new InputStreamReader(c.getInputStream(), StandardCharsets.UTF_8)).getAsJsonObject();
    }

    /** Launches the app and logs the user in through the login popup that a first ranked game opens. */
    static void logIn(String email) {
        // Without a logged-in user, the play button opens the login popup rather than a game.
        Host.launch();
        Host.tap("home_play_btn");
        Host.type("connection_email", email);
        Host.type("connection_password", "secret12");
        Host.tap("btn_validate");
        // Dismisses the popup the app shows after the login.
        Host.answer(true);
    }

    /** A logged-in user in a ranked game (information popup and tutorial already seen). */
    static void rankedGame(String email) throws IOException {
        // The account is created before logging in so that the credentials exist on the server.
        seedUser(email);
        logIn(email);
        // Both flags are set after login, so the next tap skips the information popup and the
        // tutorial and starts the ranked game directly.
        StorageUtils.setFirstRanked(Host.app());
        StorageUtils.setFirstLaunch(Host.app());
        Host.tap("home_play_btn");
    }

    @Test
    public void trainingShowsTheTutorialOnFirstLaunchThenRestartsTheGame() {
        // With the first-launch flag unset, training opens the tutorial. Closing it and waiting 2
        // s starts the game, where each touch scores one point, and no start is ever posted for
        // training.
        Host.launch();
        Host.tap("home_training_btn");
        assertEquals("fragments: TutorialFragment", fragments());
        Host.tap("tuto");
        Host.waitFor(2000);
        assertEquals("fragments: ", fragments());
        Host.touch();
        Host.touch();
        assertEquals(2, CppBridge.getScore());
        assertFalse(((GoldenBarreActivity) Host.front()).isRankedGame());
        assertFalse(requests().contains("/api/startgame/"));
    }

    @Test
    public void rankedGameShowsInformationThenPostsTheStartAndUpdatesJokers() throws Exception {
        // The seeded user starts with 3 jokers; the start is posted only when the information
        // popup closes, which takes one joker (3 to 2). The tutorial still follows because the
        // first-launch flag was never set.
        seedUser("ana@example.com");
        logIn("ana@example.com");
        assertEquals(Host.app().getString(R.string.home_joker_nb, 3), text("joker_text"));
        Host.tap("home_play_btn");
        assertTrue(fragments().contains("InformationFragment"));
        Host.tap("btn_close");
        assertTrue(requests().contains("ws: POST /api/startgame/"));
        assertEquals(2, StorageUtils.getCurrentUser(Host.app()).getJokers());
        assertEquals("fragments: TutorialFragment", fragments());
        assertTrue(((GoldenBarreActivity) Host.front()).isRankedGame());
    }

    @Test
    public void pauseShowsScoreAndTimeThenResumesWithSoundToggled() {
        // Skipping the tutorial and waiting 1.6 s lets the training game begin, so the single
        // touch scores 1 before back opens the pause popup.
        StorageUtils.setFirstLaunch(Host.app());
        Host.launch();
        Host.tap("home_training_btn");
        Host.waitFor(1600);
        Host.touch();
        Host.back();
        assertEquals("fragments: PauseFragment", fragments());
        assertEquals("1", text("text_result"));
        // The time shows as seconds with two decimals, e.g. "3.21".
        assertTrue(text("text_time").matches("\\d+\\.\\d\\d"));
        float time = CppBridge.getTime();
        Host.waitFor(500);
        assertEquals(time, CppBridge.getTime(), 0.05f); // the game clock stands still behind the popup
        // The sound starts on, so one tap turns it off, and the button then shows the
        // btn_sound_normal drawable.
        Host.tap("btn_sound");
        assertFalse(StorageUtils.getSound(Host.app()));
        assertEquals(R.drawable.btn_sound_normal,
                shadowOf(((android.widget.ImageButton) Host.view("btn_sound")).getDrawable()).getCreatedFromResId());
        Host.tap("btn_resume");
        assertEquals("fragments: ", fragments());
        // After resuming, touches score again, from 1 to 2.
        Host.touch();
        assertEquals(2, CppBridge.getScore());
    }

    @Test
    public void endOfRefusedRankedGameShowsScoreAndCheatAlertThenBackGoesHome() throws Exception {
        rankedGame("ana@example.com");
        Host.touch();
        GameServer.reset(); // the server knows the game no longer: its result is refused (403)
        // The end-of-game popup is opened by calling the activity method directly instead of
        // playing to the end.
        Host.call("openEndGamePopup", null);
        assertEquals("fragments: EndGameFragment", fragments());
        assertEquals("1", text("text_result"));
        assertTrue(Host.screen().contains(Host.app().getString(R.string.popup_score_seems_cheated_message)));
        // Dismisses the cheat alert; back then leaves the result and returns home.
        Host.answer(true);
        Host.back();
        assertEquals("fragments: HomeFragment", fragments());
    }

    @Test
    public void endOfTrainingGameShowsScoreThenTimeLeadsToRanking() throws Exception {
        StorageUtils.setFirstLaunch(Host.app());
        Host.launch();
        Host.tap("home_training_btn");
        Host.waitFor(1600);
        Host.touch();
        // A training game posts no result; tapping the time on its score popup opens the ranking.
        Host.call("openEndGamePopup", null);
        assertEquals("fragments: EndGameFragment", fragments());
        assertEquals("1", text("text_result"));
        assertFalse(requests().contains("/api/endgame/"));
        Host.tap("text_time");
        assertEquals("fragments: RankingFragment", fragments());
    }

    @Test
    public void participationWithChangedPhoneUpdatesUserAndPostsIt() throws Exception {
        rankedGame("ana@example.com");
        Host.touch();
        Host.call("openEndGamePopup", null);
        // A ranked game with one point posts its result as ended with score 1, and this is
        // followed by the participation offer.
        assertTrue(requests().contains("\"ended\":true,\"score\":1"));
        assertEquals("fragments: ParticipationFragment", fragments());
        Host.tap("btn_yes");
        // The phone field is prefilled with the number seedUser registered.
        assertEquals("0601020304", text("phone"));
        Host.type("phone", "0699999999");
        Host.tap("btn_yes");
        // A changed number is patched on the user before the participation is posted, and the
        // stored user takes the new number.
        assertTrue(requests().contains("ws: PATCH /api/userupdate/1/ phone=0699999999"));
        assertTrue(requests().contains("ws: POST /api/participation/ {\"user\":1,\"nextmatch\":true"));
        assertEquals("0699999999", StorageUtils.getCurrentUser(Host.app()).getPhone());
        assertEquals("fragments: EndGameFragment", fragments());
    }

    @Test
    public void jokersPopupSwitchesToTrainingGame() throws Exception {
        // Three starts posted directly use up the 3 seeded jokers, so play opens the jokers popup
        // over home, and its training button runs an unranked game instead.
        JsonObject user = seedUser("ana@example.com");
        for (int i = 0; i < 3; i++) {
            // The id element is written as-is, so a numeric id stays a JSON number in the body.
            ws("POST", "/api/startgame/", "{\"user\":" + user.get("id") + "}", user.get("authtoken").getAsString());
        }
        logIn("ana@example.com");
        StorageUtils.setFirstRanked(Host.app());
        StorageUtils.setFirstLaunch(Host.app());
        Host.tap("home_play_btn");
        assertEquals("fragments: HomeFragment, JokersFragment", fragments());
        Host.tap("btn_training");
        assertEquals("fragments: ", fragments());
        assertFalse(((GoldenBarreActivity) Host.front()).isRankedGame());
        Host.touch();
        assertEquals(1, CppBridge.getScore());
    }

    @Test
    public void rankingListsPeriodAndGeneralPlayersAndRefreshesTimeLeft() throws Exception {
        // One finished game is seeded with score 7 and time 4560, which the ranking shows as
        // "4.56". Row 0 reads "rank | nickname | score | time".
        JsonObject user = seedUser("ana@example.com");
        String token = user.get("authtoken").getAsString();
        JsonObject start = ws("POST", "/api/startgame/", "{\"user\":" + user.get("id") + "}", token);
        ws("POST", "/api/endgame/", "{\"startgame\":" + start.get("id") + ",\"score\":7,\"time\":4560,\"ended\":true}", token);
        Host.launch();
        Host.tap("home_highscores_btn");
        assertTrue(requests().contains("GET /api/playerperiod/") && requests().contains("GET /api/player/"));
        assertTrue(Host.screen().contains("0: 1 | ana | 7 | 4.56 |"));
        // The first row of the general list uses the gb_dark_alpha background.
        assertEquals(Host.app().getColor(R.color.gb_dark_alpha), rowColour("list_general", 0));
        Host.tap("title_general");
        assertTrue(Host.screen().contains("0: 1 | ana | 7 | 4.56 |"));
        ((TextView) Host.view("period_time")).setText("");
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(30));
        assertTrue(text("period_time").matches("\\d+ .*min"));
        Host.tap("btn_home");
        // With the server emptied, opening the ranking again finds no players and shows the
        // no-ranking label.
        GameServer.reset();
        Host.tap("home_highscores_btn");
        assertEquals(Host.app().getString(R.string.label_no_ranking), text("no_ranking"));
    }

    @Test
    public void localNotificationIsScheduledOnLeavingCancelledOnReturnShownWhenDue() throws Exception {
        Host.launch();
        AlarmManager alarms = (AlarmManager) Host.app().getSystemService(Context.ALARM_SERVICE);
        NotificationManager notifications = (NotificationManager) Host.app().getSystemService(Context.NOTIFICATION_SERVICE);
        Host.leave();
        // Leaving the app schedules exactly one alarm, and coming back cancels it.
        assertEquals(1, shadowOf(alarms).getScheduledAlarms().size());
        Host.comeBack();
        assertTrue(shadowOf(alarms).getScheduledAlarms().isEmpty());
        Host.leave();
        // Waiting one millisecond past the delay lets the alarm fire and post the reminder
        // notification.
        Host.waitFor(LocalNotifReceiver.NOTIF_DELAY_MS + 1);
        assertTrue(Host.screen().contains("notification: " + Host.app().getString(R.string.app_name) + " / "
                + Host.app().getString(R.string.local_notif_message)));
        Host.notification(1);
        // Acting on the notification clears it and brings the app back to home.
        assertTrue(shadowOf(notifications).getAllNotifications().isEmpty());
        assertEquals("fragments: HomeFragment", fragments());
    }

    @Test
    public void playEventsReachTheAnalyticsServer() throws Exception {
        StorageUtils.setFirstLaunch(Host.app());
        Host.launch();
        Host.tap("home_training_btn");
        Host.waitFor(1600);
        // Both activity methods are called directly with level 2 to produce the level-change and
        // idle events.
        Host.call("changeBackground", 2);
        Host.call("fiveSecondWithoutAction", 2);
        Host.back();
        Host.tap("btn_replay");
        // The 10 s wait lets the analytics library upload its batch. The first assertion passes
        // the logs as its message, so a failure prints what arrived.
        Host.waitFor(10000);
        String logs = String.join("\n", AnalyticsServer.logBatches());
        assertTrue(logs, logs.contains("\"logName\":\"arcade\""));
        assertTrue(logs.contains("\"logDetails\":\"arcade\",\"logName\":\"game_level_2\""));
        assertTrue(logs.contains("\"logDetails\":\"level_2\",\"logName\":\"game_wait_before_shoot\""));
        assertTrue(logs.contains("\"logDetails\":\"arcade\",\"logName\":\"replay\""));
    }
}
