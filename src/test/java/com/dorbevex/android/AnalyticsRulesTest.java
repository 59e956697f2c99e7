/*
 * Checks, under Robolectric, the limits the analytics code keeps. These cover how a flush splits a
 * session's logs into batches, which campaigns a launch shows and marks viewed, and that
 * recreating the activity logs no trip to the background. They also cover how the service domain
 * and a hung request are retried, and that location, user attributes and foreign or refused pushes
 * stay out of what is sent. Each test starts from a reset analytics server, no campaigns file
 * property and fresh analytics state. It then drives the app through Host and reads what the
 * server received or what the database kept.
 */
package com.dorbevex.android;

import static com.dorbevex.android.AnalyticsJobsTest.await;
import static com.dorbevex.android.AnalyticsJobsTest.dialogTitle;
import static com.dorbevex.android.AnalyticsJobsTest.sent;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;

import com.dorbevex.android.internal.Hub;
import com.dorbevex.android.internal.network.RequestManager;
import com.dorbevex.android.internal.object.FALog;
import com.dorbevex.android.internal.object.FASession;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;

import java.io.File;
import java.io.PrintStream;
import java.net.InetSocketAddress;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.Executors;
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.BooleanSupplier;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import fr.quabelia.goldenbarre.activities.GoldenBarreActivity;
import standin.AnalyticsServer;
import standin.Host;
import standin.StubHttps;

/** The rules that the analytics jobs rest on: log batching limits, campaign filters, authorization gates. */
@RunWith(RobolectricTestRunner.class)
public class AnalyticsRulesTest {

    /**
     * Runs once for the class, so the servers outlive each test and only their recorded state is
     * reset before every test.
     */
    @BeforeClass
    public static void servers() throws Exception {
        Host.startServers();
    }

    @Before
    public void setUp() throws Exception {
        AnalyticsServer.reset();
        // Without this, a campaigns file set by one test would still feed the launch of the next
        // one.
        System.clearProperty("analytics.campaigns");
        AnalyticsJobsTest.freshAnalytics();
    }

    @Test
    public void aFlushSendsAtMostAHundredLogsOfASessionUnder65000BytesAndTooBigLogsAreDropped() throws Exception {
        Host.launch(); // three logs: session start, foreground, home page
        // These 100 logs and the three from the launch make 103 small logs, so the first batch,
        // capped at 100 logs, leaves three of them for the next batch.
        for (int i = 0; i < 100; i++) {
            DorbeVex.logEvent("small");
        }
        // Each big log carries 25,000 characters. Two of them fit with the three leftover small
        // logs under 65,000 bytes, but a third would bring that batch to about 75,000 bytes, so it
        // moves to a third batch.
        String big = "x".repeat(25_000);
        for (int i = 0; i < 3; i++) {
            DorbeVex.logEvent("big", big);
        }
        DorbeVex.logEvent("huge", "x".repeat(60_000)); // over the limit of a log: not stored
        sent("2 big " + big + ", 2 big " + big + ", 2 big " + big);
        List<String> batches = AnalyticsServer.logBatches();
        assertEquals(3, batches.size());
        // Expected log counts per batch: 100 small logs; the 3 leftover small logs plus 2 big
        // ones; then the last big log.
        int[] logs = {100, 5, 1};
        for (int i = 0; i < 3; i++) {
            assertEquals(logs[i], new JSONObject(batches.get(i)).getJSONArray("sessions").getJSONObject(0).getJSONArray("logs").length());
            // The limit is checked on the UTF-8 byte length, not on the character count.
            assertTrue(batches.get(i).getBytes(StandardCharsets.UTF_8).length < 65_000);
        }
        // The 60,000-character log was dropped when it was logged, so no batch names it.
        assertFalse(String.join("", batches).contains("huge"));
    }

    /**
     * Copies the first entry of the campaigns.json fixture and gives it start and end dates in
     * Unix seconds, shifted by whole days from now. For example, (-1, 1) runs from 86,400 s before
     * now to 86,400 s after. The title is set to the identifier so the dialog on screen can be
     * matched to its campaign.
     */
    private static JSONObject campaign(String identifier, long startDays, long endDays) throws Exception {
        JSONObject c = new JSONArray(Files.readString(Path.of("stubs/data/campaigns.json"))).getJSONObject(0);
        long now = System.currentTimeMillis() / 1000;
        c.put("identifier", identifier).put("start_date", now + startDays * 86400).put("end_date", now + endDays * 86400);
        c.getJSONObject("contents").put("message_title", identifier);
        return c;
    }

    @Test
    public void onlyCampaignsWithinTheirDatesAndNotYetViewedShow() throws Exception {
        // Of the three campaigns, only "current" has dates around the launch time.
        File file = File.createTempFile("campaigns", ".json");
        Files.writeString(file.toPath(), new JSONArray().put(campaign("past", -10, -1)).put(campaign("current", -1, 1))
                .put(campaign("future", 1, 10)).toString());
        System.setProperty("analytics.campaigns", file.getPath());
        Host.launch();
        assertTrue(await(() -> "current".equals(dialogTitle())));
        Host.tap("button3");
        DorbeVex.setCurrentIdentifier("a");
        DorbeVex.setCurrentIdentifier("b"); // a new session fetches the campaigns again
        // the service handles its requests in turn: a session id request after them marks their end
        Hub.getApiRequest().getSessionId(Hub.getSessionManager().getCurrentSession());
        assertTrue(await(() -> AnalyticsServer.sessionIds().size() == 3));
        Host.settle();
        // No campaign came to the front after the later fetches, so "current" was not shown a
        // second time.
        assertTrue(Host.front() instanceof GoldenBarreActivity);
        // Only the campaign that was shown is marked viewed; the ones outside their dates stay
        // unviewed.
        assertFalse(Hub.getDatabase().getCampaign("past").isAlreadyViewed());
        assertTrue(Hub.getDatabase().getCampaign("current").isAlreadyViewed());
        assertFalse(Hub.getDatabase().getCampaign("future").isAlreadyViewed());
    }

    @Test
    public void campaignButtonsTakeTheSlotOfTheirActionAndTheRateButtonOpensTheStore() throws Exception {
        JSONObject c = campaign("buttons", -1, 1);
        c.getJSONObject("contents").put("buttons", new JSONArray() // a slot shows the last of its buttons
                .put(new JSONObject().put("identifier", "play").put("text", "Play").put("action", "positive"))
                .put(new JSONObject().put("identifier", "no").put("text", "No").put("action", "negative"))
                .put(new JSONObject().put("identifier", "rate").put("text", "Rate").put("action", "rate_app")));
        File file = File.createTempFile("campaigns", ".json");
        Files.writeString(file.toPath(), new JSONArray().put(c).toString());
        System.setProperty("analytics.campaigns", file.getPath());
        Host.launch();
        assertTrue(await(() -> "buttons".equals(dialogTitle())));
        AlertDialog dialog = (AlertDialog) Host.dialog();
        // The positive slot shows Play, the only button with that action.
        assertEquals("Play", dialog.getButton(AlertDialog.BUTTON_POSITIVE).getText().toString());
        // Clicking the negative slot is expected to open the store, so the rate_app button, listed
        // after No, is the one that holds that slot.
        dialog.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        // Runs the work the click queued on the main looper before the started intent is read.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("market://details?id=fr.quabelia.goldenbarre", shadowOf(Host.app()).getNextStartedActivity().getDataString());
    }

    @Test
    public void aConfigurationChangeIsNoTripToTheBackground() throws Exception {
        // setup() takes the activity through create, start and resume, as a launch would.
        ActivityController<GoldenBarreActivity> game = Robolectric.buildActivity(GoldenBarreActivity.class).setup();
        Host.settle();
        // The current configuration is copied and only its locale is changed.
        android.content.res.Configuration french = new android.content.res.Configuration(game.get().getResources().getConfiguration());
        french.setLocale(Locale.FRANCE);
        game.configurationChange(french); // the activity is recreated
        Host.settle();
        List<String> logs = Hub.getDatabase().getLogsForSession(Hub.getSessionManager().getCurrentSession()).stream().map(FALog::getName).toList();
        // The failure message prints every stored log name of the current session.
        assertFalse(logs.toString(), logs.contains("FALogNameEnterBackground"));
    }

    @Test
    public void whileClosedSessionsWaitTheServiceDomainIsFetchedAgainAfter30s() throws Exception {
        // Captures what StubHttps prints for each request, so the deployment requests can be
        // counted.
        ByteArrayOutputStream requests = new ByteArrayOutputStream();
        StubHttps.out = new PrintStream(requests, true);
        try {
            Host.launch();
            for (int i = 0; i < 4; i++) { // closed sessions without logs: they stay stored
                FASession closed = new FASession();
                closed.setStartDate(new Date());
                closed.setClosed(true);
                closed.setDatabaseId(Hub.getDatabase().insertSession(closed));
                assertEquals(0, Hub.getDatabase().updateSession(closed)); // no id yet: nothing to write
            }
            // split gives more than two pieces only when "/api/deployment" appears at least twice.
            // Two occurrences give three pieces, which means the domain was fetched again after
            // the first fetch.
            BooleanSupplier fetchedAgain = () -> requests.toString().split("/api/deployment").length > 2;
            assertTrue(await(fetchedAgain) || await(fetchedAgain)); // the flush runs every 10 s
        } finally {
            // Done in finally, so later tests print to the console even if an assertion fails.
            StubHttps.out = System.out;
        }
    }

    @Test
    public void aServerThatNeverAnswersIsLeftAtTheTimeoutAndTheRequestTriedAgain() throws Exception {
        // Port 0 lets the system pick a free port; it is read back below to build the URL.
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        // A cached pool lets the retried request be answered while the first handler thread is
        // still blocked on the latch.
        server.setExecutor(Executors.newCachedThreadPool());
        // Holds the first exchange open without an answer until the test ends.
        CountDownLatch end = new CountDownLatch(1);
        AtomicInteger calls = new AtomicInteger();
        server.createContext("/", exchange -> {
            if (calls.incrementAndGet() == 1) { // no answer to the first request
                try {
                    end.await();
                } catch (InterruptedException e) {
                    Thread.currentThread().interrupt();
                }
                return;
            }
            // Every later request gets a successful deployment answer naming the "app" domain.
            byte[] answer = "{\"success\":true,\"result\":{\"service_domain\":\"app\"}}".getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(200, answer.length);
            exchange.getResponseBody().write(answer);
            exchange.close();
        });
        server.start();
        try {
            URL url = new URL("http://127.0.0.1:" + server.getAddress().getPort() + "/api/deployment");
            // The request runs on its own daemon thread, so a hung call cannot keep the JVM alive.
            // The FutureTask lets the test wait with a time bound.
            FutureTask<String> domain = new FutureTask<>(() -> new RequestManager().getUrlSubdomain("faid", url));
            Thread request = new Thread(domain);
            request.setDaemon(true);
            request.start();
            // Within 45 s the first request must reach its timeout and the retry must return
            // "app".
            assertEquals("app", domain.get(45, TimeUnit.SECONDS));
        } finally {
            // Releasing the latch before stopping the server lets the blocked handler thread
            // return.
            end.countDown();
            server.stop(0);
        }
    }

    @Test
    public void unauthorizedOrUnidentifiedDataIsKeptFromTheServer() throws Exception {
        Host.launch();
        // A location with only its provider set is enough to feed a location update.
        Location here = new Location(LocationManager.PASSIVE_PROVIDER);
        shadowOf((LocationManager) Host.app().getSystemService(Context.LOCATION_SERVICE)).simulateLocation(here); // not authorized by default
        DorbeVex.addUserAttribute("team", "blue"); // no identifier yet
        Host.leave();
        Host.app().sendOrderedBroadcast(new Intent("com.google.android.c2dm.intent.RECEIVE").setPackage(Host.app().getPackageName())
                .putExtra("from", "another-sender").putExtra("message",
                "{\"aps\":{\"alert\":\"Hello\",\"sound\":\"default\",\"other\":{\"FA\":{\"i\":\"classic-1\"}}}}"), null); // not the app's sender
        // Answering no to this dialog refuses notifications before the push below arrives.
        DorbeVex.pushAuthorization("Notifications", "Receive our news?", "Yes", "No", Host.front());
        Host.answer(false);
        Host.push("classic-1", "Winter is here"); // refused push: no notification
        assertTrue(shadowOf((NotificationManager) Host.app().getSystemService(Context.NOTIFICATION_SERVICE)).getAllNotifications().isEmpty());
        // The marker is logged last, so once it has been sent, the absence checks below are made
        // on a flush that has already happened.
        DorbeVex.logEvent("marker");
        String sent = sent("2 marker").toString();
        assertTrue(sent, sent.contains("2 marker"));
        // Nothing from the location, the user attribute or the notifications is in what was sent.
        assertFalse(sent.contains("FALogNameLocation") || sent.contains("UserAttribute") || sent.contains("Notification"));
    }
}
