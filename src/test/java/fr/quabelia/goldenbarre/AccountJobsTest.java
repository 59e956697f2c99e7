/*
 * Drives the game app's account screens through Host taps and typing, against a game server reset
 * before each test. The tests cover launch refreshing the stored period and user, registration,
 * login, lost password, logout, account updates, the terms page, the sound toggle, the back key
 * and an expired token. Every test starts with Host.launch(), and the static helpers walk the
 * settings popups and read the stored user. AccountRulesTest reuses these helpers by static
 * import.
 */
package fr.quabelia.goldenbarre;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.widget.ImageView;
import android.widget.TextView;

import com.dorbevex.android.AnalyticsJobsTest;
import com.dorbevex.android.DorbeVex;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import fr.quabelia.goldenbarre.Utils.StorageUtils;
import fr.quabelia.goldenbarre.models.User;
import standin.GameServer;
import standin.Host;

/** The account jobs run through the app as the user would. */
@RunWith(RobolectricTestRunner.class)
public class AccountJobsTest {

    @BeforeClass
    public static void servers() throws Exception {
        Host.startServers();
    }

    @Before
    public void reset() throws Exception {
        // Each test starts from a reset game server and fresh analytics state, so users added or
        // registered in one test are gone in the next.
        GameServer.reset();
        AnalyticsJobsTest.freshAnalytics();
    }

    /**
     * True when the screen text that Host renders holds the given string resource; dialogs and
     * messages are checked this way.
     */
    static boolean shows(int string) {
        return Host.screen().contains(Host.app().getString(string));
    }

    /**
     * Null when no user is stored, as after a logout.
     */
    static User stored() {
        return StorageUtils.getCurrentUser(Host.app());
    }

    /** Home > settings > login popup > its "no account" link > registration form, filled and sent. */
    static void register(String email, String nickname, String password) {
        Host.tap("home_pref_btn");
        Host.tap("btn_log");
        Host.link("text_no_account", 1);
        fill(email, nickname, password);
        Host.tap("btn_validate");
    }

    /** Fills the registration form. */
    static void fill(String email, String nickname, String password) {
        Host.type("registration_email", email);
        Host.type("registration_password", password);
        Host.type("nickname", nickname);
        // Surname, name and phone get fixed values, which later tests expect back as "Jean" and
        // "Dupont".
        Host.type("surname", "Jean");
        Host.type("name", "Dupont");
        Host.type("phone", "0600000000");
    }

    /** Settings > login popup, filled and sent. */
    static void login(String email, String password) {
        Host.tap("home_pref_btn");
        Host.tap("btn_log");
        Host.type("connection_email", email);
        Host.type("connection_password", password);
        Host.tap("btn_validate");
    }

    /**
     * The home joker counter as displayed, formatted with home_joker_nb.
     */
    static String jokers() {
        return ((TextView) Host.view("joker_text")).getText().toString();
    }

    @Test
    public void launchStoresPeriodAndRefreshesStoredUser() {
        Host.launch();
        assertNotNull(StorageUtils.getCurrentPeriod(Host.app()));
        GameServer.addUser("ann@ex.com", "secret1");
        // This stored user has no token. Calling onCreate again reruns the app's launch work,
        // which must replace it with the server's copy.
        User old = new User("ann@ex.com", "", "", "secret1", "ann", "", "en", "", "", false);
        StorageUtils.setCurrentUser(Host.app(), old);
        Host.app().onCreate();
        Host.settle();
        // The jokers and the token come from the refresh, since the user stored above had no
        // token.
        assertEquals(3, stored().getJokers());
        assertNotNull(stored().getAuthtoken());
    }

    @Test
    public void registrationByEmailStoresUserAndShowsSuccess() {
        Host.launch();
        register("bob@ex.com", "Bob", "secret1");
        assertTrue(shows(R.string.popup_registration_success));
        assertEquals("Bob", stored().getNickname());
        // Closing the success dialog leaves settings, where btn_log now offers logout.
        Host.answer(true);
        assertEquals(Host.app().getString(R.string.prefs_logout), ((TextView) Host.view("btn_log")).getText());
        assertEquals(Host.app().getString(R.string.home_joker_nb, 3), jokers());
    }

    @Test
    public void loginByEmailStoresUserAndSaysConnected() {
        Host.launch();
        register("bob@ex.com", "Bob", "secret1");
        Host.answer(true);
        // With a user stored, btn_log logs out before the login below.
        Host.tap("btn_log");
        Host.back();
        assertNull(stored());
        login("bob@ex.com", "secret1");
        assertTrue(shows(R.string.popup_connection_success));
        assertEquals("bob@ex.com", stored().getEmail());
        // Login also sets the analytics identifier.
        assertEquals("1", DorbeVex.getCurrentIdentifier());
    }

    @Test
    public void lostPasswordFromLoginPopupAnswersMailSentOrUnknown() {
        GameServer.addUser("ann@ex.com", "secret1");
        Host.launch();
        Host.tap("home_pref_btn");
        Host.tap("btn_log");
        Host.type("connection_email", "ann@ex.com");
        // The link sends a lost-password request for the email typed in the popup; the answer
        // differs for a known and an unknown account.
        Host.link("text_forgotten_password", 1);
        assertTrue(shows(R.string.popup_lost_password_mail_sent));
        Host.answer(true);
        Host.type("connection_email", "nobody@ex.com");
        Host.link("text_forgotten_password", 1);
        assertTrue(shows(R.string.popup_lost_password_account_unknwon));
    }

    @Test
    public void logoutClearsStoredUserAndAnalyticsId() {
        Host.launch();
        register("bob@ex.com", "Bob", "secret1");
        Host.answer(true);
        assertNotNull(stored());
        // With a user stored, this tap logs out; it clears both the stored user and the analytics
        // identifier.
        Host.tap("btn_log");
        assertNull(stored());
        assertNull(DorbeVex.getCurrentIdentifier());
        assertEquals(Host.app().getString(R.string.prefs_login), ((TextView) Host.view("btn_log")).getText());
    }

    @Test
    public void updateAccountNamesPatchesStoredUser() {
        Host.launch();
        register("bob@ex.com", "Bob", "secret1");
        Host.answer(true);
        Host.tap("btn_update_account");
        assertEquals("Jean", ((TextView) Host.view("update_info_first_name")).getText().toString());
        Host.type("update_info_first_name", "Paul");
        // Clicking directly lets the stored name be checked before Host.settle() lets the server's
        // answer in, which shows the name is written locally first and kept after the answer.
        Host.view("btn_validate").performClick();
        assertEquals("Paul", stored().getFirstname());
        Host.settle();
        assertTrue(shows(R.string.popup_update_info_success_message));
        assertEquals("Paul", stored().getFirstname());
    }

    @Test
    public void termsShowTheHtmlAsset() throws Exception {
        Host.launch();
        Host.tap("home_pref_btn");
        Host.tap("btn_cgu");
        // The WebView's last loadDataWithBaseURL content must equal the asset named by
        // prefs_credits, read as UTF-8.
        String page = shadowOf((android.webkit.WebView) Host.view("webview_popup")).getLastLoadDataWithBaseURL().data;
        String asset = new String(Host.app().getAssets().open(Host.app().getString(R.string.prefs_credits)).readAllBytes(),
                java.nio.charset.StandardCharsets.UTF_8);
        assertEquals(asset, page);
        Host.tap("btn_close");
        assertFalse(Host.screen().contains("webview_popup"));
    }

    /**
     * The resource id the sound button's drawable was made from, which tells the selected icon
     * from the normal one.
     */
    static int icon() {
        return shadowOf(((ImageView) Host.view("btn_sound")).getDrawable()).getCreatedFromResId();
    }

    @Test
    public void soundTogglesInPreferencesAndPausePopup() {
        Host.launch();
        Host.tap("home_pref_btn");
        // Sound starts on, with the selected icon.
        assertEquals(R.drawable.btn_sound_selected, icon());
        Host.tap("btn_sound");
        assertFalse(StorageUtils.getSound(Host.app()));
        assertEquals(R.drawable.btn_sound_normal, icon());
        Host.back();
        StorageUtils.setFirstLaunch(Host.app());
        Host.tap("home_training_btn");
        Host.waitFor(1600);
        Host.back();
        // The pause popup's sound button shows the setting turned off earlier in preferences.
        assertEquals(R.drawable.btn_sound_normal, icon());
        Host.tap("btn_sound");
        assertTrue(StorageUtils.getSound(Host.app()));
        assertEquals(R.drawable.btn_sound_selected, icon());
    }

    @Test
    public void backKeyQuitsClosesPausesAndGoesHome() throws Exception {
        Host.launch();
        Host.back();
        // Back on the home screen asks whether to quit; answering no stays in the app.
        assertTrue(shows(R.string.home_alert_quit_message));
        Host.answer(false);
        Host.tap("home_pref_btn");
        Host.tap("btn_log");
        Host.back();
        // Back closes the login popup and leaves home with preferences.
        assertTrue(Host.screen().contains("fragments: HomeFragment, PreferencesFragment\n"));
        Host.back();
        StorageUtils.setFirstLaunch(Host.app());
        Host.tap("home_training_btn");
        Host.waitFor(1600);
        Host.back();
        // Back during the game opens the pause popup.
        assertTrue(Host.screen().contains("fragments: PauseFragment\n"));
        Host.tap("btn_resume");
        // Host.call runs openEndGamePopup with no argument; back from that popup returns home.
        Host.call("openEndGamePopup", null);
        Host.back();
        assertTrue(Host.screen().contains("fragments: HomeFragment\n"));
    }

    @Test
    public void expiredTokenReloadsUserAndRetriesUpdate() throws Exception {
        Host.launch();
        register("bob@ex.com", "Bob", "secret1");
        Host.answer(true);
        String token = stored().getAuthtoken();
        GameServer.expireToken("bob@ex.com");
        Host.tap("btn_update_account");
        Host.type("update_info_first_name", "Paul");
        Host.tap("btn_validate");
        assertTrue(shows(R.string.popup_update_info_success_message));
        assertEquals("Paul", stored().getFirstname());
        // A new token shows that the user was reloaded before the update was retried.
        assertFalse(token.equals(stored().getAuthtoken()));
        Host.answer(true);
        User stale = stored(); // the password changed elsewhere: the reload is refused and nothing is retried
        stale.setPassword("secret0");
        StorageUtils.setCurrentUser(Host.app(), stale);
        GameServer.expireToken("bob@ex.com");
        // Records the requests so the reloads can be counted.
        java.io.ByteArrayOutputStream requests = new java.io.ByteArrayOutputStream();
        standin.StubHttps.out = new java.io.PrintStream(requests, true);
        try {
            Host.tap("btn_update_account");
            Host.view("btn_validate").performClick();
            // Fifty rounds of idling with 20 ms sleeps, about one second, give any retry time to
            // arrive before the count.
            for (int i = 0; i < 50; i++) {
                shadowOf(android.os.Looper.getMainLooper()).idle();
                Thread.sleep(20);
            }
        } finally {
            standin.StubHttps.out = System.out;
        }
        // Exactly one GET /api/user/ request is allowed: the refused reload, with no retry after
        // it. The -1 limit keeps trailing empty pieces, so a request at the very end of the output
        // still counts.
        assertEquals(1, requests.toString().split("ws: GET /api/user/", -1).length - 1);
    }
}
