/*
 * Robolectric tests that drive the app's Facebook features from the screen, using the Host helpers
 * to tap, type and answer popups. The servers start once per class, and each test re-enters a
 * fresh state through the helpers shared with FacebookJobsTest. Each test checks the request log
 * that those helpers expose, the popups shown and the user that was stored. The fb.user system
 * property picks the Facebook account that sign-in sees; with no value set, sign-in must fail.
 */
package fr.quabelia.goldenbarre;

import static fr.quabelia.goldenbarre.FacebookJobsTest.connect;
import static fr.quabelia.goldenbarre.FacebookJobsTest.requests;
import static fr.quabelia.goldenbarre.FacebookJobsTest.shows;
import static fr.quabelia.goldenbarre.FacebookJobsTest.stored;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import standin.Host;

/** The rules behind the Facebook jobs: share cooldown, sponsorship results, sign-in failure. */
@RunWith(RobolectricTestRunner.class)
public class FacebookRulesTest {

    @BeforeClass
    public static void servers() throws Exception {
        // The servers live for the whole class; only their state is reset per test.
        Host.startServers();
    }

    @Before
    public void setUp() throws Exception {
        // The account is set before fresh() so that the state it prepares already sees Ana as the
        // Facebook user; the sign-in test clears it again.
        System.setProperty("fb.user", FacebookJobsTest.ANA);
        FacebookJobsTest.fresh();
    }

    @After
    public void tearDown() throws Exception {
        FacebookJobsTest.clear();
    }

    private static int count(String text) {
        // Splitting with limit -1 keeps trailing empty pieces, so the piece count minus one is the
        // number of occurrences, even when the text ends the log: "aXbX" split on "X" gives "a",
        // "b" and "" (three pieces), so the count is 2. Pattern.quote makes characters such as "/"
        // and "." match literally.
        return requests.toString().split(java.util.regex.Pattern.quote(text), -1).length - 1;
    }

    private static String remaining(int hours, int minutes) {
        // The expected text comes from the same resource the app formats, so the check holds in
        // any locale.
        return String.format(Host.app().getString(R.string.popup_error_sharing_time_remaining), hours, minutes);
    }

    @Test
    public void cancelledShareSendsNothingAndASecondShareTheSameDayTellsTheTimeLeft() {
        connect();
        Host.tap("facebook_button");
        // Refusing the confirmation popup must send no share request.
        Host.answer(false);
        assertEquals(0, count("POST /api/share/"));
        Host.tap("facebook_button");
        Host.answer(true);
        int jokers = stored().getJokers();
        // A second confirmed share on the same day still reaches the server, so the count below is
        // 2; the refusal comes back in the answer.
        Host.tap("facebook_button");
        Host.answer(true);
        assertEquals(2, count("POST /api/share/"));
        String screen = Host.screen();
        // Either 24h00 or 23h59 is accepted, because a minute boundary may pass between the
        // accepted share and the refused one.
        assertTrue(screen.contains(remaining(24, 0)) || screen.contains(remaining(23, 59)));
        assertTrue(shows(R.string.popup_error));
        // The jokers read after the accepted share must not change when the share is refused.
        assertEquals(jokers, stored().getJokers());
    }

    @Test
    public void sponsorshipByEmailChecksTheAddressAndShowsEachResult() {
        connect();
        Host.tap("home_referal_btn");
        Host.type("edit_email", "not-an-email");
        // A malformed address is rejected in the app before any request is made.
        Host.tap("btn_validate");
        assertTrue(shows(R.string.popup_connection_error_email));
        assertEquals(0, count("POST /api/sponsorship/"));
        // Each answer(true) dismisses the popup left by the previous attempt before the field is
        // typed into again.
        Host.answer(true);
        Host.type("edit_email", "friend@example.com");
        Host.tap("btn_validate");
        Host.answer(true);
        Host.type("edit_email", "friend@example.com");
        Host.tap("btn_validate");
        // The same friend sent twice gets the already-sponsored result.
        assertTrue(shows(R.string.sponsorship_result_already_sponsored));
        Host.answer(true);
        Host.type("edit_email", "ana@example.com");
        Host.tap("btn_validate");
        // Ana sponsoring her own address gets the already-has-an-account result, and the field is
        // emptied afterwards.
        assertTrue(shows(R.string.sponsorship_result_already_account));
        assertEquals("", ((TextView) Host.view("edit_email")).getText().toString());
    }

    @Test
    public void signInFailsWithoutAccountThenRegistersWithOne() {
        // With no Facebook account, both the plain connect and the connect after the no-account
        // link must fail without storing a user or calling the Facebook user endpoint.
        System.clearProperty("fb.user");
        Host.tap("home_referal_btn");
        Host.tap("btn_fbconnect");
        assertTrue(shows(R.string.popup_connection_error_account));
        assertTrue(shows(R.string.popup_error));
        Host.answer(true);
        Host.link("text_no_account", 1);
        Host.tap("btn_fbconnect");
        assertTrue(shows(R.string.popup_connection_error_account));
        Host.answer(true);
        assertNull(stored());
        assertFalse(requests.toString().contains("/api/facebookuser/"));
        // Once the account exists, the same button registers the user, and the stored nickname
        // comes from the account.
        System.setProperty("fb.user", FacebookJobsTest.ANA);
        Host.tap("btn_fbconnect");
        assertTrue(shows(R.string.popup_registration_success));
        assertEquals("Ana.L", stored().getNickname());
    }
}
