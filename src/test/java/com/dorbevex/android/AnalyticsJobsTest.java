/*
 * Robolectric tests that drive the analytics SDK end to end. Servers start once per class. Before
 * each test, setUp clears what the server recorded and rebinds the SDK's singletons to the current
 * application. Each test launches the game through Host, makes SDK or user calls, then reads what
 * the server received through sent or await. Both of those pump Host.settle and sleep in real
 * time, because the SDK's flush, session timers and service thread run on real time. The
 * analytics.campaigns property names the campaign JSON file for a run.
 */
package com.dorbevex.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.HandlerThread;

import com.dorbevex.android.internal.Configuration;
import com.dorbevex.android.internal.Hub;
import com.dorbevex.android.internal.activities.DialogActivity;
import com.dorbevex.android.internal.activities.DorbeVexActivity;
import com.dorbevex.android.internal.activities.RichCampaignActivity;
import com.dorbevex.android.internal.crash.CrashHandler;
import com.dorbevex.android.internal.lifecycle.SessionManager;
import com.dorbevex.android.internal.logger.FALogger;
import com.dorbevex.android.internal.object.FASession;
import com.google.android.gms.gcm.GoogleCloudMessaging;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Instant;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TimeZone;
import java.util.Timer;
import java.util.function.BooleanSupplier;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowNetworkInfo;

import fr.quabelia.goldenbarre.Utils.FollowAnalyticsUtils;
import fr.quabelia.goldenbarre.activities.GoldenBarreActivity;
import standin.AnalyticsServer;
import standin.Host;

/** The analytics SDK's jobs, through the game's calls or as a caller calls DorbeVex. */
@RunWith(RobolectricTestRunner.class)
public class AnalyticsJobsTest {

    @BeforeClass
    public static void servers() throws Exception {
        Host.startServers();
    }

    @Before
    public void setUp() throws Exception {
        // Drops the logs, tokens and session ids from earlier tests, so each test's assertions see
        // only its own traffic.
        AnalyticsServer.reset();
        // Unset here so that a campaign file chosen by an earlier test does not carry over.
        System.clearProperty("analytics.campaigns");
        freshAnalytics();
    }

    /**
     * The SDK keeps its state in process-wide singletons, which outlive the application of an
     * earlier test in this JVM: they are set up again for this test's application, as
     * GoldenBarreApplication does when it starts (the earlier service thread and session end timer stop).
     */
    public static void freshAnalytics() throws Exception {
        // If the singletons are already bound to this test's application, nothing needs resetting.
        // The teardown below runs only after the runner has made a new application.
        if (field(Configuration.class, "context").get(Configuration.INSTANCE) == Host.app()) {
            return;
        }
        // The earlier service thread is found by its name among all live threads and quit, so it
        // stops handling requests for the old application.
        for (Thread t : Thread.getAllStackTraces().keySet()) {
            if (t instanceof HandlerThread && t.getName().equals("DorbeVexServiceThread")) {
                ((HandlerThread) t).quit();
            }
        }
        // The end timer is reached by reflection, through SessionManager's endSessionTimer field
        // and then that object's timer field. Cancelling it keeps its thread from outliving the
        // old application.
        if (Hub.getSessionManager() != null) {
            Object end = field(SessionManager.class, "endSessionTimer").get(Hub.getSessionManager());
            ((Timer) field(end.getClass(), "timer").get(end)).cancel();
        }
        Thread.UncaughtExceptionHandler handler = Thread.getDefaultUncaughtExceptionHandler();
        // A CrashHandler left from the earlier setup is unwound to the handler it wrapped, so
        // setting up again does not wrap one CrashHandler inside another.
        if (handler instanceof CrashHandler) {
            Thread.setDefaultUncaughtExceptionHandler((Thread.UncaughtExceptionHandler) field(CrashHandler.class, "previousHandler").get(handler));
        }
        // Clearing all three init flags lets the initialize call below run the SDK's setup against
        // this application. sessionDuration goes back to 120 so that a background time set by an
        // earlier test does not carry over.
        field(DorbeVex.class, "initDone").set(null, false);
        field(Hub.class, "init").set(Hub.INSTANCE, false);
        field(Configuration.class, "init").set(Configuration.INSTANCE, false);
        field(Configuration.class, "sessionDuration").set(Configuration.INSTANCE, 120);
        FollowAnalyticsUtils.initialize(Host.app());
    }

    private static Field field(Class<?> type, String name) throws Exception {
        // getDeclaredField finds only fields declared on that exact class, not inherited ones.
        // setAccessible opens private ones.
        Field f = type.getDeclaredField(name);
        f.setAccessible(true);
        return f;
    }

    /**
     * The logs that the server received, by session id, one "type name [details] [@user]" a log,
     * once each of the expected texts shows in them (the flush runs every 10 s of real time), or after
     * 40 s.
     */
    static Map<String, List<String>> sent(String... expected) throws Exception {
        Map<String, List<String>> sessions = new HashMap<>();
        // Each pass rebuilds the map from every batch received so far, so it holds a full picture
        // rather than a delta. The loop ends on a match or after 40 s and returns whatever it has,
        // even if the expected texts never showed.
        for (long end = System.currentTimeMillis() + 40_000; System.currentTimeMillis() < end; Thread.sleep(250)) {
            Host.settle();
            sessions.clear();
            for (String batch : AnalyticsServer.logBatches()) {
                JSONArray array = new JSONObject(batch).getJSONArray("sessions");
                for (int i = 0; i < array.length(); i++) {
                    JSONObject session = array.getJSONObject(i);
                    // Several batches can carry the same session id; their logs are appended under
                    // that one key in batch order.
                    List<String> logs = sessions.computeIfAbsent(session.getString("sessionId"), k -> new ArrayList<>());
                    JSONArray entries = session.getJSONArray("logs");
                    for (int j = 0; j < entries.length(); j++) {
                        JSONObject log = entries.getJSONObject(j);
                        // Example: logType 2, logName tap, logDetails menu and no user give "2 tap
                        // menu". Details that are a JSON object print as their JSON text.
                        String line = log.getInt("logType") + " " + log.getString("logName")
                                + (log.has("logDetails") ? " " + log.get("logDetails") : "")
                                + (log.has("logUserId") ? " @" + log.getString("logUserId") : "");
                        logs.add(line);
                    }
                }
            }
            boolean done = true;
            for (String e : expected) {
                // The check is a substring search over the whole map's text, so an expected string
                // can span a key and its list. "session-2=[" uses this to require that the session
                // exists.
                done &= sessions.toString().contains(e);
            }
            if (done) {
                break;
            }
        }
        return sessions;
    }

    /** Lets the app work, with real time passing, until done (at most 30 s); tells whether it is. */
    static boolean await(BooleanSupplier done) throws Exception {
        // The condition is checked before each settle, so one that is already true returns at
        // once. The last call reports the state at the timeout.
        for (long end = System.currentTimeMillis() + 30_000; !done.getAsBoolean() && System.currentTimeMillis() < end; ) {
            Host.settle();
            Thread.sleep(100);
        }
        return done.getAsBoolean();
    }

    static String dialogTitle() {
        // Returns null when no dialog shows, else the title as text. The cast means the dialog
        // shown must be an AlertDialog.
        return Host.dialog() == null ? null : String.valueOf(shadowOf((AlertDialog) Host.dialog()).getTitle());
    }

    @Test
    public void sessionsGetServerIdsCloseAfterTheBackgroundTimeAndAreFlushed() throws Exception {
        Host.launch();
        // One second of background time is enough to end the session.
        DorbeVex.setMaximumBackgroundTimeWithinSession(1);
        Host.leave();
        Thread.sleep(1500); // the session end timer runs on real time
        Host.comeBack();
        // Waits for the end log and for a second session. Session ids come from the server in
        // request order, session-1 then session-2.
        Map<String, List<String>> sent = sent("0 FALogNameEndSession", "session-2=[");
        assertTrue(sent.toString(), sent.get("session-1").containsAll(List.of("0 FALogNameStartSession", "3 FALogNameEnterForeground",
                "2 homepage", "3 FALogNameEnterBackground", "0 FALogNameEndSession")));
        assertTrue(sent.get("session-1").stream().anyMatch(l -> l.startsWith("0 FALogNameSessionDuration ")));
        assertTrue(sent.get("session-2").contains("0 FALogNameStartSession"));
        // Exactly two session id requests were made, and in this order.
        assertEquals(List.of("session-1", "session-2"), AnalyticsServer.sessionIds());
    }
    @Test
    public void eventsAndErrorsInTheirThreeFormsAreStoredThenSent() throws Exception {
        Host.launch();
        DorbeVex.logEvent("tap");
        DorbeVex.logEvent("tap", "menu");
        DorbeVex.logEvent("tap", Map.of("where", "menu"));
        DorbeVex.logError("oops");
        DorbeVex.logError("oops", "disk");
        DorbeVex.logError("oops", Map.of("code", "7"));
        // Before any flush, all six logs sit in the database as not sent for the current session;
        // the filter skips the SDK's own logs. In the sent lines, 2 marks an event and 1 an error.
        assertEquals(6, Hub.getDatabase().getNotSentLogsForSession(Hub.getSessionManager().getCurrentSession(), 100).stream()
                .filter(l -> l.getName().equals("tap") || l.getName().equals("oops")).count());
        assertTrue(sent("1 oops {\"code\":\"7\"}").get("session-1").containsAll(List.of("2 tap", "2 tap menu",
                "2 tap {\"where\":\"menu\"}", "1 oops", "1 oops disk", "1 oops {\"code\":\"7\"}")));
    }

    @Test
    public void identifierChangesTheSessionUserAndGoesOutWithTheLogs() throws Exception {
        Host.launch();
        DorbeVex.logEvent("before");
        DorbeVex.setCurrentIdentifier("42"); // first identifier: same session, its stored logs take it
        assertEquals("42", DorbeVex.getCurrentIdentifier());
        DorbeVex.setCurrentIdentifier("43"); // another user: a new session
        DorbeVex.logEvent("second");
        DorbeVex.unsetCurrentIdentifier(); // no user: a new session again
        DorbeVex.logEvent("third");
        assertEquals(null, DorbeVex.getCurrentIdentifier());
        Map<String, List<String>> sent = sent("2 third");
        assertTrue(sent.toString(), sent.get("session-1").contains("2 before @42"));
        assertTrue(sent.get("session-2").contains("2 second @43"));
        assertTrue(sent.get("session-3").contains("2 third"));
        Configuration.setCurrentIdentifier("44"); // a next start restores the stored user, then another is set before any session
        // Builds a new SessionManager over the same database and request objects to play the role
        // of the next start. Updating it to 45 must succeed and read back.
        SessionManager next = new SessionManager(Host.app(), Hub.getDatabase(), Hub.getLogger(), new FALogger(Hub.getDatabase()), Hub.getApiRequest());
        assertTrue(next.updateCurrentSessionIdentifier("45"));
        assertEquals("45", next.getCurrentSessionIdentifier());
    }

    @Test
    public void userAttributesAndAgeGoToTheIdentifiedSession() throws Exception {
        Host.launch();
        DorbeVex.setCurrentIdentifier("42");
        DorbeVex.addUserAttribute("team", "blue");
        DorbeVex.removeUserAttribute("team", "blue");
        DorbeVex.setUserAge(30);
        // setUserAge(30) goes out as age range "30 0", and setUserAgeRange(30, 5) goes out as "30
        // 5".
        DorbeVex.setUserAgeRange(30, 5);
        assertTrue(sent("30 5").get("session-1").containsAll(List.of("0 FALogNameAddUserAttribute {\"team\":\"blue\"} @42",
                "0 FALogNameRemoveUserAttribute {\"team\":\"blue\"} @42",
                "0 FALogNameSetUserAttribute {\"FAUserAttributeAgeRange\":\"30 0\"} @42",
                "0 FALogNameSetUserAttribute {\"FAUserAttributeAgeRange\":\"30 5\"} @42")));
    }

    @Test
    public void verboseBackgroundTimeAndSenderId() throws Exception {
        Host.launch();
        // The sender id read back is the literal placeholder text.
        assertEquals("YOUR_GCM_SENDER_ID", DorbeVex.getGcmSenderId());
        DorbeVex.setVerbose(false);
        DorbeVex.logEvent("quiet");
        DorbeVex.setVerbose(true);
        DorbeVex.logEvent("loud");
        // Only the event logged while verbose appears in the FALogger debug output.
        String debug = ShadowLog.getLogsForTag("FALogger").toString();
        assertTrue(debug.contains("name='loud'") && !debug.contains("name='quiet'"));
        // With 3 s of background time, coming back in time keeps the same FASession object, while
        // coming back after 3.5 s closes it and starts another.
        DorbeVex.setMaximumBackgroundTimeWithinSession(3);
        FASession session = Hub.getSessionManager().getCurrentSession();
        Host.leave();
        Host.comeBack(); // back within 3 s: the same session
        assertEquals(session, Hub.getSessionManager().getCurrentSession());
        Host.leave();
        Thread.sleep(3500);
        Host.comeBack();
        assertTrue(session.isClosed() && session != Hub.getSessionManager().getCurrentSession());
    }

    @Test
    public void gcmTokenIsSentOnce() throws Exception {
        Host.launch(); // the game registers at its start
        // The token obtained for the same sender id is the one the server should hold.
        String token = GoogleCloudMessaging.getInstance(Host.app()).register(DorbeVex.getGcmSenderId());
        DorbeVex.registerGcm();
        // the service handles its requests in turn: a session id request after them marks their end
        Hub.getApiRequest().getSessionId(Hub.getSessionManager().getCurrentSession());
        // Polls until the server has seen two session id requests, the launch's and the one above.
        for (long end = System.currentTimeMillis() + 30_000; AnalyticsServer.sessionIds().size() < 2 && System.currentTimeMillis() < end; ) {
            Thread.sleep(200);
        }
        // Although both the launch and registerGcm register, the token reached the server exactly
        // once.
        assertEquals(List.of(token), AnalyticsServer.tokens());
    }
    @Test
    public void pushIsLoggedInTheForegroundAndNotifiedInTheBackground() throws Exception {
        File one = File.createTempFile("campaign", ".json");
        // Builds a one-campaign file from the first entry of the shared campaign data. The object
        // is written first, then wrapped in brackets to make a one-element array.
        Files.writeString(one.toPath(), new JSONArray(Files.readString(Path.of("stubs/data/campaigns.json"))).getJSONObject(0).toString(), StandardCharsets.UTF_8);
        Files.writeString(one.toPath(), "[" + Files.readString(one.toPath()) + "]");
        Host.launch();
        System.setProperty("analytics.campaigns", one.getPath());
        Host.push("classic-1", "Winter is here"); // in the foreground: logged, campaigns fetched and shown
        assertTrue(await(() -> "Winter tournament".equals(dialogTitle())));
        // button3 dismisses the dialog; the campaign test below logs this same button as
        // FACancelBtn.
        Host.tap("button3");
        Host.leave();
        Host.push("classic-1", "Winter is here"); // in the background: a notification
        assertTrue(Host.screen().contains("notification: Golden Barre / Winter is here"));
        // Tapping the notification opens the campaign through DialogActivity; dismissing it
        // returns to the game activity.
        Host.notification(1);
        assertTrue(await(() -> Host.front() instanceof DialogActivity && "Winter tournament".equals(dialogTitle())));
        Host.tap("button3");
        assertTrue(Host.front() instanceof GoldenBarreActivity);
        Host.app().getApplicationInfo().labelRes = 0; // the app's label given as literal text
        Host.app().getApplicationInfo().nonLocalizedLabel = "Barre";
        Host.leave();
        Host.push("classic-1", "Spring is here");
        // The title follows the changed label, so it is read from the application at push time
        // rather than kept from earlier.
        assertTrue(Host.screen().contains("notification: Barre / Spring is here"));
        Host.app().startActivity(new Intent(Host.app(), DorbeVexActivity.class).putExtra(DorbeVex.EXTRA_FA_SECTION, "1")
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)); // the trampoline opened with no campaign id
        // With no campaign id, the trampoline leads straight back to the game activity.
        assertTrue(Host.front() instanceof GoldenBarreActivity);
        // The foreground push is logged as a type 3 log that carries the campaign id.
        assertTrue(sent("3 FALogNameReceivedRemoteNotification classic-1").get("session-1").contains("3 FALogNameReceivedRemoteNotification classic-1"));
    }

    @Test
    public void campaignsOfTheThreeKindsShowOnceWithTheirButtonsLogged() throws Exception {
        // The full campaign file is set before launch, so the launch shows all three kinds in
        // turn.
        System.setProperty("analytics.campaigns", "stubs/data/campaigns.json");
        Host.launch();
        assertTrue(await(() -> Host.front() instanceof RichCampaignActivity)); // the newest first
        Host.back();
        // Backing out of the rich campaign brings up the evaluation dialog next.
        assertTrue(await(() -> "Do you like the game?".equals(dialogTitle())));
        // Yes leads to a second dialog, whose yes is the rate button and is logged as FARateBtn.
        Host.answer(true);
        assertEquals("Thank you!", dialogTitle());
        Host.answer(true); // rate
        assertTrue(await(() -> "Winter tournament".equals(dialogTitle())));
        Dialog shown = Host.dialog();
        Host.leave();
        Host.comeBack(); // the same dialog, none over it
        assertTrue(Host.dialog() == shown && ShadowDialog.getShownDialogs().stream().filter(Dialog::isShowing).count() == 1);
        Host.tap("button3"); // later
        assertTrue(Host.front() instanceof GoldenBarreActivity);
        assertTrue(Hub.getDatabase().getCurrentCampaigns().isEmpty()); // each is marked viewed
        // Each button is logged as a campaign id mapped to a button name, and the rich campaign as
        // displayed with FASDK.
        assertTrue(sent("FALogNameDismissedClassicCampaign").get("session-1").containsAll(List.of(
                "3 FALogNameDisplayedConversationRichCampaign {\"rich-1\":\"FASDK\"}",
                "3 FALogNameDismissedConversationCampaignGlobal {\"evaluation-1\":\"FAPosBtn\"}",
                "3 FALogNameDismissedConversationCampaignPos {\"evaluation-1\":\"FARateBtn\"}",
                "3 FALogNameDismissedClassicCampaign {\"classic-1\":\"FACancelBtn\"}")));
    }

    @Test
    public void authorizationAnswersAreStoredAndActedOn() throws Exception {
        Host.launch();
        assertTrue(await(() -> AnalyticsServer.tokens().size() == 1 && Configuration.isDeviceTokenSend())); // the first send has ended
        DorbeVex.pushAuthorization("Notifications", "Receive our news?", "Yes", "No", Host.front());
        Host.answer(false);
        assertFalse(Configuration.getPushAuthorization());
        assertTrue(await(() -> AnalyticsServer.tokens().size() == 2)); // the token again, with the answer
        DorbeVex.sendLocationAuthorization("Location", "Share where you play?", "Yes", "No", Host.front());
        Host.answer(true);
        // After location is granted, a passive-provider fix at 48.85, 2.35 is simulated; it is
        // logged as "48.85,2.35".
        Location here = new Location(LocationManager.PASSIVE_PROVIDER);
        here.setLatitude(48.85);
        here.setLongitude(2.35);
        shadowOf((LocationManager) Host.app().getSystemService(Context.LOCATION_SERVICE)).simulateLocation(here);
        DorbeVex.sendLogAuthorization("Statistics", "Send usage statistics?", "Yes", "No", Host.front());
        Host.answer(false);
        DorbeVex.logEvent("kept");
        // With logs refused, "kept" is stored but held back: 11 s is longer than one 10 s flush,
        // yet no batch contains it.
        Thread.sleep(11_000); // a flush time passes: nothing goes out
        assertFalse(String.join("", AnalyticsServer.logBatches()).contains("kept"));
        DorbeVex.sendLogAuthorization("Statistics", "Send usage statistics?", "Yes", "No", Host.front());
        // Accepting again releases it, and the opt-out and opt-in logs go out with it.
        Host.answer(true);
        assertTrue(sent("2 kept").get("session-1").containsAll(List.of("3 FALogNameLocation 48.85,2.35",
                "3 FALogNameUserOptedOut", "2 kept", "3 FALogNameUserOptedIn")));
    }

    @Test
    public void crashIsLoggedAndSentAtTheNextFlushThenPassedOn() throws Exception {
        Host.launch();
        Runnable boom = () -> {
            throw new IllegalStateException("boom"); // this class's frame counts as the SDK's
        };
        // The first thread crashes into the process default handler that the SDK installed. The
        // second has its own CrashHandler wrapping a collector, so whatever it passes on is
        // counted.
        Thread crashing = new Thread(boom);
        Thread another = new Thread(boom); // in an app that had its own handler
        List<Throwable> passedOn = new ArrayList<>();
        another.setUncaughtExceptionHandler(new CrashHandler((t, e) -> passedOn.add(e), Host.app(), Hub.getLogger()));
        TimeZone zone = TimeZone.getDefault();
        // With the default zone at GMT+05:00, a timestamp still written in UTC parses as an
        // instant within an hour of now. A five-hour shift would fail that check.
        TimeZone.setDefault(TimeZone.getTimeZone("GMT+05:00"));
        try {
            crashing.start();
            crashing.join();
            another.start();
            another.join();
        } finally {
            // Restored in finally so that other tests in the JVM keep the original zone.
            TimeZone.setDefault(zone);
        }
        String crash = sent("FALogNameCrash").get("session-1").stream().filter(l -> l.startsWith("0 FALogNameCrash ")).findFirst().orElse("");
        assertTrue(crash, crash.contains("boom - java.lang.IllegalStateException: boom") && crash.contains("\"system_name\":\"Android\""));
        String timestamp = new JSONObject(crash.substring("0 FALogNameCrash ".length())).getJSONObject("report").getString("timestamp");
        assertTrue(timestamp, Math.abs(Instant.parse(timestamp).toEpochMilli() - System.currentTimeMillis()) < 3_600_000); // in UTC
        // Only the second thread's handler passes on to the collector, so it holds exactly one
        // exception.
        assertEquals(1, passedOn.size());
    }

    @Test
    public void connectivityChangesAreLoggedAndQueuedRequestsSentWhenItReturns() throws Exception {
        Host.launch();
        // Waits for the launch's session id first, so any later increase can only come from the
        // new session.
        assertTrue(await(() -> AnalyticsServer.sessionIds().size() == 1));
        ConnectivityManager connectivity = (ConnectivityManager) Host.app().getSystemService(Context.CONNECTIVITY_SERVICE);
        // A null active network plus the connectivity broadcast makes the SDK see no connection,
        // which it logs as status None.
        shadowOf(connectivity).setActiveNetworkInfo(null);
        Host.app().sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        Host.settle();
        DorbeVex.setCurrentIdentifier("a");
        DorbeVex.setCurrentIdentifier("b"); // a new session, whose id request waits for the network
        DorbeVex.logEvent("offline");
        Thread.sleep(2000);
        // Still one id: the new session's request is queued while offline.
        assertEquals(1, AnalyticsServer.sessionIds().size());
        // A connected Wi-Fi network and a second broadcast release the queue, and status Wifi is
        // logged under the new user b.
        shadowOf(connectivity).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
        Host.app().sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        Host.settle();
        String sent = sent("2 offline @b", "Wifi").toString();
        assertTrue(sent, sent.contains("3 FALogNameConnectionStatus None") && sent.contains("3 FALogNameConnectionStatus Wifi @b"));
    }
}
