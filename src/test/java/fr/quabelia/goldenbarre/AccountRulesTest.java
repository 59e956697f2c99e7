/*
 * Checks the account form rules and server refusals one dialog at a time, reusing
 * AccountJobsTest's helpers. These cover empty, malformed and short inputs, a taken email or
 * nickname, unknown accounts, logins that lack names or have a short password, and the update
 * form. They also cover a dialog across rotation, how a server user fills an empty local one, and
 * an empty period list. Most steps send the form, check the message and close the dialog before
 * changing one field, so the form keeps every value typed so far.
 */
package fr.quabelia.goldenbarre;

import static fr.quabelia.goldenbarre.AccountJobsTest.fill;
import static fr.quabelia.goldenbarre.AccountJobsTest.login;
import static fr.quabelia.goldenbarre.AccountJobsTest.shows;
import static fr.quabelia.goldenbarre.AccountJobsTest.stored;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.dorbevex.android.AnalyticsJobsTest;

import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import fr.quabelia.goldenbarre.Utils.StorageUtils;
import fr.quabelia.goldenbarre.models.User;
import standin.GameServer;
import standin.Host;

/** The form rules and server answers that the account jobs rest on. */
@RunWith(RobolectricTestRunner.class)
public class AccountRulesTest {

    @BeforeClass
    public static void servers() throws Exception {
        Host.startServers();
    }

    @Before
    public void reset() throws Exception {
        GameServer.reset();
        AnalyticsJobsTest.freshAnalytics();
    }

    /** Sends the form and checks the dialog it shows, then closes it. */
    private static void refused(String button, int message) {
        Host.tap(button);
        assertTrue(shows(message));
        Host.answer(true);
    }

    @Test
    public void registrationFormRulesAndServerRefusals() {
        Host.launch();
        Host.tap("home_pref_btn");
        Host.tap("btn_log");
        Host.link("text_no_account", 1);
        // An empty form is refused before the email format is checked.
        refused("btn_validate", R.string.popup_registration_fill_all_fields);
        fill("bad", "Bob", "secret1");
        // "bad" is not an email address.
        refused("btn_validate", R.string.popup_connection_error_email);
        Host.type("registration_email", "bob@ex.com");
        // Five characters are refused; the six typed below pass this check.
        Host.type("registration_password", "12345");
        refused("btn_validate", R.string.popup_registration_password_must_be_longer);
        GameServer.addUser("bob@ex.com", "secret1");
        Host.type("registration_password", "123456");
        // The form is now valid locally, so this refusal comes from the server, which already
        // knows the email.
        refused("btn_validate", R.string.popup_registration_error_user_already_exist);
        GameServer.addUser("ann@ex.com", "secret1");
        Host.type("registration_email", "bob2@ex.com");
        // The email is new, so this refusal comes from the nickname, which matches an existing
        // account's email.
        Host.type("nickname", "ann@ex.com");
        refused("btn_validate", R.string.popup_registration_error_nickname_already_exist);
        assertNull(stored());
    }

    @Test
    public void loginFormRulesAndUnknownAccount() {
        Host.launch();
        login("", "");
        assertTrue(shows(R.string.popup_connection_error_email_empty));
        Host.answer(true);
        Host.type("connection_email", "bob");
        refused("btn_validate", R.string.popup_connection_error_email);
        Host.type("connection_email", "bob@ex.com");
        refused("btn_validate", R.string.popup_connection_error_password_empty);
        Host.type("connection_password", "secret1");
        // The form passes its checks, but no such account exists on the reset server.
        refused("btn_validate", R.string.popup_connection_error_account);
        Host.type("connection_email", "");
        // A lost-password request with an empty email is refused before anything is sent.
        Host.link("text_forgotten_password", 1);
        assertTrue(shows(R.string.popup_connection_error_email_empty));
        assertNull(stored());
    }

    @Test
    public void loginWithoutNamesAsksForThemThenUpdates() {
        GameServer.addUser("ann@ex.com", "secret1");
        Host.launch();
        login("ann@ex.com", "secret1");
        assertTrue(shows(R.string.popup_update_info_information_message));
        assertTrue(Host.screen().contains("UpdateAccountInfoPsgFragment"));
        Host.answer(true);
        refused("btn_validate", R.string.popup_update_info_fill_all_fields);
        Host.type("update_info_first_name", "Anne");
        Host.type("update_info_last_name", "Martin");
        // With both names filled, the update succeeds and the last name is stored.
        refused("btn_validate", R.string.popup_update_info_success_message);
        assertEquals("Martin", stored().getLastname());
    }

    @Test
    public void loginWithShortPasswordAsksForNamesAndPassword() {
        // "abc" is shorter than the six characters the update form asks for.
        GameServer.addUser("ann@ex.com", "abc");
        Host.launch();
        login("ann@ex.com", "abc");
        assertTrue(Host.screen().contains("UpdateAccountInfoWithPasswordPsgFragment"));
        Host.answer(true);
        Host.type("update_info_first_name", "Anne");
        Host.type("update_info_last_name", "Martin");
        Host.type("update_info_password", "abcde");
        refused("btn_validate", R.string.popup_update_info_password_must_be_longer);
        Host.type("update_info_password", "abcdef");
        // Clicking directly lets the stored name be checked before Host.settle() brings in the
        // server's answer and the success dialog.
        Host.view("btn_validate").performClick();
        assertEquals("Anne", stored().getFirstname());
        Host.settle();
        assertTrue(shows(R.string.popup_update_info_success_message));
        assertEquals("abcdef", stored().getPassword());
        assertEquals("Anne", stored().getFirstname());
    }

    @Test
    public void updateNamesNeedsAUserAndBothNames() {
        Host.launch();
        Host.tap("home_pref_btn");
        // Without a stored user, the update button only shows this message.
        refused("btn_update_account", R.string.popup_update_info_connection_needed);
        Host.back();
        Host.tap("btn_log");
        Host.link("text_no_account", 1);
        fill("bob@ex.com", "Bob", "secret1");
        refused("btn_validate", R.string.popup_registration_success);
        Host.tap("btn_update_account");
        // Clearing the last name must be refused and must leave the stored "Dupont" from fill
        // unchanged.
        Host.type("update_info_last_name", "");
        refused("btn_validate", R.string.popup_update_info_fill_all_fields);
        assertEquals("Dupont", stored().getLastname());
    }

    @Test
    public void dialogKeepsItsMessageWhenTheDeviceTurns() {
        Host.launch();
        login("", "");
        Host.rotate();
        assertTrue(shows(R.string.popup_connection_error_email_empty));
    }

    @Test
    public void updateAnswerFillsWhatTheStoredUserLacks() {
        User local = new User();
        User server = new User("ann@ex.com", "Ann", "Lee", "secret1", "ann", "", "en", "", "0600000000", false);
        server.setAuthtoken("t1");
        // The local user has no fields set, so the token, phone and first name are all taken from
        // the server user.
        local.updateUserFieldToUpdate(server);
        assertEquals("t1", local.getAuthtoken());
        assertEquals("0600000000", local.getPhone());
        assertEquals("Ann", local.getFirstname());
    }

    @Test
    public void noCurrentPeriodStoresNone() throws Exception {
        // An empty period list; the ws.periods property points the game server at this file.
        Path none = Files.createTempFile("periods", ".json");
        Files.write(none, "[]".getBytes());
        System.setProperty("ws.periods", none.toString());
        try {
            Host.launch();
            // A period stored beforehand must be cleared when coming back finds no current period.
            StorageUtils.setCurrentPeriod(Host.app(), new fr.quabelia.goldenbarre.models.Period());
            Host.leave();
            Host.comeBack();
            assertNull(StorageUtils.getCurrentPeriod(Host.app()));
        } finally {
            // Cleared in finally, so later tests get the default periods even if an assertion
            // fails.
            System.clearProperty("ws.periods");
            Files.delete(none);
        }
    }
}
