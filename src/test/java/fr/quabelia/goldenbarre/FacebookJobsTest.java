/*
 * Drives the Facebook sign-in, share and sponsorship screens, with fb.user and fb.friends set
 * before each launch. The tests read the game server's recorded requests to check what was sent.
 * fresh resets the server, starts recording, drops any active Facebook Session and launches. clear
 * undoes the properties, the output and the Session after each test, so no test sees another
 * test's sign-in.
 */
package fr.quabelia.goldenbarre;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.widget.TextView;

import com.facebook.Session;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.lang.reflect.Field;

import org.junit.After;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import fr.quabelia.goldenbarre.Utils.StorageUtils;
import fr.quabelia.goldenbarre.models.User;
import standin.GameServer;
import standin.Host;
import standin.StubHttps;

/** The Facebook jobs, signed in as the fb.user account with two fb.friends. */
@RunWith(RobolectricTestRunner.class)
public class FacebookJobsTest {

    /**
     * Id, first name, last name and email, separated by bars; the tests expect 1001 and this email
     * in the stored user.
     */
    static final String ANA = "1001|Ana|Lima|ana@example.com";

    /** What the game server received during the test. */
    static ByteArrayOutputStream requests;

    @BeforeClass
    public static void servers() throws Exception {
        Host.startServers();
    }

    @Before
    public void setUp() throws Exception {
        System.setProperty("fb.user", ANA);
        // Friends are separated by semicolons, each with its id and names; the first friend, 2002,
        // is the one sponsored below.
        System.setProperty("fb.friends", "2002|Bo|Ng;2003|Cy|Do");
        fresh();
    }

    @After
    public void tearDown() throws Exception {
        clear();
    }

    /** A new app on a new server, its requests recorded. */
    static void fresh() throws Exception {
        GameServer.reset();
        // A new buffer per test, so each check sees only that test's requests.
        requests = new ByteArrayOutputStream();
        StubHttps.out = new PrintStream(requests, true);
        dropSession();
        Host.launch();
    }

    static void clear() throws Exception {
        System.clearProperty("fb.user");
        System.clearProperty("fb.friends");
        // Sends request output back to the console for the next tests.
        StubHttps.out = System.out;
        dropSession();
    }

    /**
     * The stand-in Session, with the callbacks of this test's screens, lives in a static of the
     * class loader that all tests share: a new process has none.
     */
    private static void dropSession() throws Exception {
        Field active = Session.class.getDeclaredField("activeSession");
        active.setAccessible(true);
        // The field is static, so set takes null as its instance.
        active.set(null, null);
    }

    static boolean shows(int string) {
        return Host.screen().contains(Host.app().getString(string));
    }

    static User stored() {
        return StorageUtils.getCurrentUser(Host.app());
    }

    /** Home "referral" without a user: the login popup, whose Facebook button signs in. */
    static void connect() {
        Host.tap("home_referal_btn");
        Host.tap("btn_fbconnect");
    }

    @Test
    public void sponsorshipByEmailAfterLogin() {
        // Signs in first so the referral button opens the sponsorship form instead of the login
        // popup.
        connect();
        Host.tap("home_referal_btn");
        Host.type("edit_email", "friend@example.com");
        Host.tap("btn_validate");
        assertTrue(shows(R.string.sponsorship_result_ok));
        // An email sponsorship is sent with type 0; a Facebook friend is sent with type 1, as the
        // last test checks.
        assertTrue(requests.toString().contains("\"recipient\":\"friend@example.com\",\"type\":0"));
    }

    @Test
    public void facebookConnectFromLoginPopupStoresTheUser() {
        Host.tap("home_referal_btn");
        Host.tap("btn_fbconnect");
        assertTrue(requests.toString().contains("POST /api/facebookuser/"));
        assertEquals("ana@example.com", stored().getEmail());
        assertEquals("1001", stored().getFbid());
        assertEquals(Host.app().getString(R.string.home_joker_nb, stored().getJokers()),
                ((TextView) Host.view("joker_text")).getText().toString());
    }

    @Test
    public void shareFromHomeEarnsAJoker() {
        connect();
        int jokers = stored().getJokers();
        Host.tap("facebook_button");
        assertTrue(Host.screen().contains("-- facebook share"));
        Host.answer(true);
        assertTrue(requests.toString().contains("POST /api/share/"));
        // The share adds one joker to the stored user and to the home counter.
        assertEquals(jokers + 1, stored().getJokers());
        assertEquals(Host.app().getString(R.string.home_joker_nb, jokers + 1),
                ((TextView) Host.view("joker_text")).getText().toString());
    }

    @Test
    public void sponsorshipOfAFacebookFriend() {
        // Registers Zoe by email first, so a user exists before the Facebook sign-in used for
        // sponsorship.
        Host.tap("home_referal_btn");
        Host.link("text_no_account", 1);
        String[][] form = {{"registration_email", "zoe@example.com"}, {"registration_password", "secret1"},
                {"nickname", "Zoe"}, {"surname", "Zoe"}, {"name", "Kay"}, {"phone", "0600000000"}};
        for (String[] field : form) {
            Host.type(field[0], field[1]);
        }
        Host.tap("btn_validate");
        Host.answer(true);
        Host.tap("home_referal_btn");
        // The Facebook tab of the sponsorship form, then sign-in, which lists the friends from
        // fb.friends.
        Host.tap("title_facebook");
        Host.tap("btn_fbconnect");
        assertTrue(Host.screen().contains("0: Bo Ng |"));
        assertEquals(Host.app().getColor(R.color.gb_dark_alpha), GameJobsTest.rowColour("friends_list", 0));
        // Tapping the first row opens a dialog addressed to friend 2002; button1 confirms it.
        Host.item("friends_list", 0);
        assertTrue(Host.screen().contains("To: 2002"));
        Host.tap("button1");
        assertTrue(shows(R.string.sponsorship_result_ok));
        // The friend is sent by Facebook id with type 1.
        assertTrue(requests.toString().contains("\"recipient\":\"2002\",\"type\":1"));
    }
}
