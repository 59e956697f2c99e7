/*
 * A single Robolectric test that launches the app through Host, with its servers started once for
 * the class, and checks that the home fragment shows a joker count of 0, formatted from the app's
 * own home_joker_nb resource.
 */
package fr.quabelia.goldenbarre;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.widget.TextView;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import fr.quabelia.goldenbarre.fragments.HomeFragment;
import standin.Host;

@RunWith(RobolectricTestRunner.class)
public class LaunchTest {

    @BeforeClass
    public static void servers() throws Exception {
        Host.startServers();
    }

    @Test
    public void launchShowsHomeWithJokerCount() {
        Host.launch();
        // The screen's fragments line must include HomeFragment once launch completes.
        assertTrue(Host.screen().contains("fragments: " + HomeFragment.class.getSimpleName()));
        String jokers = ((TextView) Host.view("joker_text")).getText().toString();
        assertEquals(Host.app().getString(R.string.home_joker_nb, 0), jokers);
    }
}
