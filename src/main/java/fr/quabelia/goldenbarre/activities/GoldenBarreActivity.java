/*
 * Hosts a Cocos2d-x native game in an Android activity and stacks fragments (home, pause, login,
 * tutorial, jokers, end game, participation) over it in one full-size container. Both
 * displayFragment overloads add rather than replace, each with its own back-stack entry, so stack
 * depth tells which screen shows: zero entries means the game itself is visible. A ranked game
 * runs postStartGame, then a start callback, and later postEndGame, which needs the stored start
 * game's id, then an end callback that picks the next screen. A "CLOSE_ALL" broadcast and the
 * static fromBackground flag send the task to the background and make the next restart refresh
 * period and user data.
 */
package fr.quabelia.goldenbarre.activities;

import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import fr.quabelia.goldenbarre.R;
import fr.quabelia.goldenbarre.Utils.Constants;
import fr.quabelia.goldenbarre.Utils.CppBridge;
import fr.quabelia.goldenbarre.Utils.FollowAnalyticsUtils;
import fr.quabelia.goldenbarre.Utils.StorageUtils;
import fr.quabelia.goldenbarre.fragments.GoldenBarreBaseFragment;
import fr.quabelia.goldenbarre.fragments.HomeFragment;
import fr.quabelia.goldenbarre.fragments.LoadingFragment;
import fr.quabelia.goldenbarre.fragments.TutorialFragment;
import fr.quabelia.goldenbarre.fragments.popups.EndGameFragment;
import fr.quabelia.goldenbarre.fragments.popups.JokersFragment;
import fr.quabelia.goldenbarre.fragments.popups.LoginFragment;
import fr.quabelia.goldenbarre.fragments.popups.ParticipationFragment;
import fr.quabelia.goldenbarre.fragments.popups.PauseFragment;
import fr.quabelia.goldenbarre.fragments.popups.SimpleDialogFragment;
import fr.quabelia.goldenbarre.models.EndGame;
import fr.quabelia.goldenbarre.models.StartGame;
import fr.quabelia.goldenbarre.models.User;
import fr.quabelia.goldenbarre.network.webservices.generic.WebservicesFactory;
import fr.quabelia.goldenbarre.network.webservices.retrofit.WebserviceEndGameProcess;
import fr.quabelia.goldenbarre.network.webservices.retrofit.WebserviceStartGameProcess;
import fr.quabelia.goldenbarre.services.LocalNotifReceiver;
import fr.quabelia.goldenbarre.views.GoldenBarreGLSurfaceView;

import java.util.List;

import org.cocos2dx.lib.Cocos2dxActivity;
import org.cocos2dx.lib.Cocos2dxGLSurfaceView;

import retrofit.RetrofitError;
import retrofit.client.Response;

public class GoldenBarreActivity extends Cocos2dxActivity implements WebserviceEndGameProcess.IWebserviceListenerEndGame, WebserviceStartGameProcess.IWebserviceListenerStartGame, GoldenBarreGLSurfaceView.GoldenBarreGLSurfaceViewListener {

    public static final String LOG_TAG = GoldenBarreActivity.class.getSimpleName();
    /**
     * Static and assigned in onCreate, so it is shared by every instance; onResume, onPause and
     * all display and pop methods need onCreate to have run.
     */
    protected static FragmentManager fragmentManager;

    /**
     * Set true by myFinish and onStop, cleared by finish; onRestart reads it to decide whether to
     * refresh server data.
     */
    private static boolean fromBackground;

    private BroadcastReceiver mBroadcastReceiver;

    private LoadingFragment loadingFragment;


    /**
     * StartGame returned by the server; postEndGame reads its id, so a game can only be ended
     * after startGameSuccess has set it. Every end or start outcome resets it to null.
     */
    private StartGame startgame;
    /**
     * Set by postEndGameAndRestart so that a successful, non-selected end result immediately
     * starts a new game.
     */
    private boolean restartgame;
    /**
     * Decides in openEndGamePopup whether the result goes to the server or straight to the score
     * screen, and is passed to analytics.
     */
    private boolean rankedGame;



    static {
        // Loads the native library when the class is loaded, before disableSound, enableSound or
        // any native game code can be called.
        System.loadLibrary("goldenbarre");
    }

    /**
     * Creates the game's own GLSurfaceView.
     *
     * @return Cocos2dxGLSurfaceView
     * @see Cocos2dxGLSurfaceView
     */
    @Override
    public Cocos2dxGLSurfaceView onCreateView() {
        return new GoldenBarreGLSurfaceView(this, this);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        IntentFilter intentFilter = new IntentFilter();
        // The same action is broadcast by the quit alert, so every activity registered for it
        // moves its task back at once.
        intentFilter.addAction("CLOSE_ALL");
        mBroadcastReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                myFinish();
            }
        };

        registerReceiver(mBroadcastReceiver, intentFilter);

        // The container is inflated without a parent and added over the content root, so fragments
        // draw above the GL surface; it must be attached before the home fragment is added into
        // it.
        View v = LayoutInflater.from(this).inflate(R.layout.full_size_fragment, null);


        ViewGroup root = (ViewGroup) findViewById(android.R.id.content);

        // Fragment
        fragmentManager = getSupportFragmentManager();

        root.addView(v);


        // Home becomes the first back-stack entry, so one entry with Home present means the root
        // screen.
        displayFragment(HomeFragment.class, R.id.full_size_fragment);

        restartgame = false;
        rankedGame = false;

        CppBridge.setCurrentActivity(this);

    }

    /**
     * Does not finish the activity: it moves the whole task back and flags it, so the next
     * onRestart refreshes period and user.
     */
    protected void myFinish() {
        fromBackground = true;
        moveTaskToBack(true);
    }

    @Override
    protected void onDestroy() {
        if (mBroadcastReceiver != null) {
            this.unregisterReceiver(mBroadcastReceiver);
            mBroadcastReceiver = null;
        }
        super.onDestroy();
    }

    @Override
    public void finish() {
        // A real finish clears the flag, so a new instance does not treat its restart as a return
        // from background.
        fromBackground = false;
        super.finish();
    }


    @Override
    protected void onStart() {
        LocalNotifReceiver.cancelPreviousNotification(this);
        super.onStart();
    }


    @Override
    protected void onRestart() {
        if (fromBackground) {
            // Refreshes the period and, when a user is stored, reloads it with its saved email and
            // password; both calls pass null listeners.
            WebservicesFactory.getPeriod(this, null, null);

            User currentUser = StorageUtils.getCurrentUser(this);
            if (currentUser != null) {
                WebservicesFactory.getUser(this, currentUser.getEmail(), currentUser.getPassword(), null, null);
            }
        }
        super.onRestart();
    }

    @Override
    protected void onStop() {
        LocalNotifReceiver.notifyUser(this);
        // Any stop, not only myFinish, counts as going to the background.
        fromBackground = true;
        super.onStop();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // If the first fragment in the manager's list is the pause popup, the native game is
        // paused again after resume so it does not run behind the popup.
        if (fragmentManager.getFragments().get(0) instanceof PauseFragment) {
            CppBridge.pauseGame();
        }
    }

    @Override
    protected void onPause() {
        // No back-stack entries means the game is on screen, so the pause popup is opened before
        // the activity leaves the foreground.
        if (fragmentManager.getBackStackEntryCount() == 0) {
            openPausePopup();
        }
        super.onPause();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Walks the list from the end and stops at the first non-null slot; the result is
        // forwarded only if that topmost fragment is a GoldenBarreBaseFragment, otherwise nothing
        // gets it.
        int index = fragmentManager.getFragments().size() - 1;
        List<Fragment> fragments = fragmentManager.getFragments();
        Fragment currentFragment = null;

        while (index >= 0 && currentFragment == null) {
            currentFragment = fragments.get(index);
            index--;
        }

        if (currentFragment != null && currentFragment instanceof GoldenBarreBaseFragment) {
            ((GoldenBarreBaseFragment) currentFragment).onActivityResult(requestCode, resultCode, data);
        }
    }

    @Override
    public void onBackPressed() {
        boolean hasToPop = false;
        // One entry is the root screen; the list is scanned in order, and the first Home or
        // EndGameFragment found decides: Home asks to quit, the end screen is popped and Home
        // added again.
        if (fragmentManager.getBackStackEntryCount() == 1) {
            for (Fragment f : fragmentManager.getFragments()) {
                if (f instanceof HomeFragment) { //we want to show quitAlert
                    showQuitAlert();
                    break;
                } else if (f instanceof EndGameFragment) { //we are on end game screen when pressing back before root : we go back to home
                    fragmentManager.popBackStack();
                    goBackToHome();
                    break;
                }
            }
        } else if (fragmentManager.getBackStackEntryCount() == 0) {
            // Zero entries means the game, so back pauses instead of leaving.
            openPausePopup(); // we are on game
        } else {
            // Deeper stacks simply pop their top entry, one per press.
            hasToPop = true;
        }
        if (hasToPop) {
            fragmentManager.popBackStack();
        }
    }


    /**
     * Call this on user action pause.
     * openPausePopup display the pause popup fragment.
     */
    public void openPausePopup() {
        CppBridge.pauseGame(); // the popup holds a paused game; PauseFragment resumes it when it goes
        displayFragment(PauseFragment.class, R.id.full_size_fragment);
    }


    /**
     * Call this on game ending.
     * For a ranked game, openEndGamePopup posts the result to the webservice;
     * otherwise it displays the game score fragment.
     */
    public void openEndGamePopup() {
        // A ranked result is posted first; the next screen is chosen later by endGameSuccess or
        // endGameFailure.
        if (isRankedGame()) {
            int score = CppBridge.getScore();
            // The native time is multiplied by 1000 and truncated, e.g. 12.3456 gives 12345.
            long time = (long) (CppBridge.getTime() * 1000);
            EndGame endGame = new EndGame(true, score, time);

            postEndGame(endGame, this);
        } else {
            displayFragment(EndGameFragment.class, R.id.full_size_fragment);
        }
    }

    /**
     * open the main menu fragment
     */
    public void goBackToHome() {
        displayFragment(HomeFragment.class, R.id.full_size_fragment);
    }


    /**
     * Reports the reached level to analytics.
     *
     * @param numberReached The level we reached
     */
    public void changeBackground(final int numberReached) {
        FollowAnalyticsUtils.changeBackground(numberReached, isRankedGame());
    }

    /**
     * Reports to analytics that the player stayed idle for five seconds.
     *
     * @param level The current level
     */
    public void fiveSecondWithoutAction(int level) {
        FollowAnalyticsUtils.fiveSecondWithoutAction(level);
    }

    /**
     * The loader is pushed as its own back-stack entry.
     */
    public void showLoadingFragment() {
        loadingFragment = new LoadingFragment();
        displayFragment(loadingFragment, R.id.full_size_fragment);
    }

    public void removeLoadingFragment() {
        // Pops whatever entry is on top, so it removes the loader only if nothing was added after
        // it.
        popFragment();
    }


    /**
     * The finally block adds the back-stack entry and commits on every path, including when
     * instantiation throws and no fragment was added.
     */
    public <T extends Fragment> void displayFragment(Class<T> fragmentClass, int id) {
        FragmentTransaction fragTrans = fragmentManager.beginTransaction();
        Fragment frag;
        fragTrans.setCustomAnimations(R.animator.fade_in, R.animator.fade_out);
        try {
            frag = fragmentClass.newInstance();
            fragTrans.add(id, frag);
            return;
        } catch (InstantiationException e) {
            e.printStackTrace();
            return;
        } catch (IllegalAccessException e) {
            e.printStackTrace();
            return;
        } finally {
            fragTrans.addToBackStack(null);
            fragTrans.commit();
        }
    }

    public void removeHome() {
        // Pops the top entry; it removes Home only when Home is the top entry.
        popFragment();
    }

    public void displayFragment(Fragment frag, int id) {

        FragmentTransaction fragTrans = fragmentManager.beginTransaction();

        fragTrans.setCustomAnimations(R.animator.fade_in, R.animator.fade_out);
        fragTrans.add(id, frag);
        fragTrans.addToBackStack(null);
        fragTrans.commit();
    }

    public void popFragment() {
        fragmentManager.popBackStack();
    }

    public void popToRoot() {
        if (fragmentManager.getBackStackEntryCount() > 0) {
            // Pops up to and including the first entry, emptying the stack so only the game shows;
            // e.g. Home then Login, 2 entries, becomes 0.
            fragmentManager.popBackStack(fragmentManager.getBackStackEntryAt(0).getId(), FragmentManager.POP_BACK_STACK_INCLUSIVE);
        }
    }


    public void updateJokersInFragments(final int jokers) {
        // Pushes the new joker count to every base fragment currently held by the manager,
        // skipping null slots.
        for (Fragment f : fragmentManager.getFragments()) {
            if (f != null & f instanceof GoldenBarreBaseFragment) {
                ((GoldenBarreBaseFragment) f).updateJokersDisplay(jokers);
            }
        }
    }

    public void authenticationDone(User user) {
        // Notifies every base fragment held by the manager, skipping null slots, that a user has
        // logged in.
        for (Fragment f : fragmentManager.getFragments()) {
            if (f != null & f instanceof GoldenBarreBaseFragment) {
                ((GoldenBarreBaseFragment) f).authenticationDone(user);
            }
        }
    }





    /**
     * Native: disables the game sound.
     */
    public static native void disableSound();

    /**
     * Native: enables the game sound.
     */
    public static native void enableSound();

    @Override
    public boolean handleOnKeyDown(final int pKeyCode, final KeyEvent pKeyEvent) {
        // Back is routed to onBackPressed and consumed; any other key goes to the default
        // onKeyDown.
        switch (pKeyCode) {
            case KeyEvent.KEYCODE_BACK:
                onBackPressed();

                return true;
        }
        return super.onKeyDown(pKeyCode, pKeyEvent);
    }

    private void showQuitAlert() {
        AlertDialog.Builder builder;

        builder = new AlertDialog.Builder(this);
        builder
                .setTitle(R.string.home_alert_quit_title)
                .setMessage(R.string.home_alert_quit_message)
                .setPositiveButton(R.string.popup_yes, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        // Closes every activity registered for this action, then moves this one
                        // back even if its own receiver has not run yet.
                        Intent intent = new Intent("CLOSE_ALL");
                        sendBroadcast(intent);
                        myFinish();
                    }
                })
                .setNegativeButton(R.string.popup_no, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        dialog.dismiss();
                    }
                });

        AlertDialog alert = builder.create();
        alert.show();
    }


    @SuppressWarnings("UnusedDeclaration")
    public void sayPlop() {
        Log.d("plop", "plop");
    }

    @SuppressWarnings("UnusedDeclaration")
    public static void sayPlopStatic() {
        Log.d("plop", "plop");
    }

    /***
     * WEBSERVICES CALLS
     */

    public void setStartgame(StartGame startgame) {
        this.startgame = startgame;
    }

    public void setRankedGame(boolean rankedGame) {
        this.rankedGame = rankedGame;
    }

    public boolean isRankedGame() {
        return rankedGame;
    }

    /**
     * Call this on user start game.
     * postStartGame inform the webservice that a game is starting.
     */
    public void postStartGame() {
        User currentUser = StorageUtils.getCurrentUser(this);
        // Without a stored user the login popup is shown and no game is requested.
        if (currentUser == null) {
            displayFragment(LoginFragment.class, R.id.full_size_fragment);
        } else {
            StartGame startGame = new StartGame();
            startGame.setUser(currentUser.getId());
            startGame.setJokers(currentUser.getJokers());

            // This activity is both context and listener, so the outcome arrives through
            // startGameSuccess, startGameFailure, startGameNoJokers or startGameNoPeriod.
            WebservicesFactory.startGame(this, currentUser, startGame, this, this);
        }
    }

    public void postEndGameAndRestart(EndGame endGame) {
        postEndGame(endGame, this);
        // Set after postEndGame because postEndGame resets the flag to false.
        restartgame = true;
    }


    /**
     * Call this on game ending.
     * postEndGame informs the webservice that a game ended, with the result of the game.
     */
    public void postEndGame(EndGame endGame, WebserviceEndGameProcess.IWebserviceListenerEndGame listener) {
        restartgame = false;
        // Requires startgame to be set by a previous startGameSuccess.
        endGame.setStartgame(startgame.getId());
        User currentUser = StorageUtils.getCurrentUser(this);
        WebservicesFactory.endGame(this, currentUser, endGame, listener, this);
    }

    /***
     * Webservices events
     */

    @Override
    public void endGameSuccess(EndGame endGame, Response response) {
        setStartgame(null);

        // A selected result shows the participation popup ahead of any restart; otherwise a
        // pending restart starts a new game, else the score screen shows.
        if (endGame.isSelected()) {
            displayFragment(ParticipationFragment.class, R.id.full_size_fragment);
        } else if (restartgame) {
            restartgame = false;
            postStartGame();
        } else {
            displayFragment(EndGameFragment.class, R.id.full_size_fragment);
        }
    }

    @Override
    public void endGameFailure(RetrofitError error) {
        setStartgame(null);
        // The score screen is shown even on failure; a response status equal to
        // SERVER_RESPONSE_FORBIDDEN also shows a non-cancelable alert whose OK only closes it.
        displayFragment(EndGameFragment.class, R.id.full_size_fragment);
        if (error.getResponse() != null && error.getResponse().getStatus() == Constants.SERVER_RESPONSE_FORBIDDEN) { //The score seems cheated.
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setMessage(R.string.popup_score_seems_cheated_message)
                    .setTitle(R.string.popup_score_seems_cheated_title)
                    .setCancelable(false)
                    .setPositiveButton("OK", new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {


                        }
                    });
            AlertDialog dialog = builder.create();
            dialog.show();
        }
    }

    @Override
    public void startGameSuccess(StartGame startGame, Response response) {
        setStartgame(startGame);
        User currentUser = StorageUtils.getCurrentUser(this);
        // The server's joker count replaces the stored user's and is pushed to the fragments;
        // popToRoot then clears every popup before play.
        currentUser.setJokers(startgame.getJokers());
        StorageUtils.setCurrentUser(this, currentUser);

        updateJokersInFragments(startgame.getJokers());
        popToRoot();

        FollowAnalyticsUtils.playBigGame();

        // On first launch the tutorial is shown instead of restarting the native game.
        if (StorageUtils.getFirstLaunch(this)) {
            displayFragment(TutorialFragment.class, R.id.full_size_fragment);
        } else {
            CppBridge.restartGame(this);
        }

    }

    @Override
    public void startGameFailure(RetrofitError error) {
        // A failed start only forgets the pending start game; no screen changes.
        setStartgame(null);
    }

    @Override
    public void startGameNoJokers() {
        // With no jokers left the jokers popup is shown and no game starts.
        displayFragment(JokersFragment.class, R.id.full_size_fragment);
        setStartgame(null);
    }

    @Override
    public void startGameNoPeriod() {
        // The period error is shown as a dialog, not through the back stack, so stack depth is
        // unchanged.
        SimpleDialogFragment popup = new SimpleDialogFragment(getString(R.string.popup_period_error_no_period), getString(R.string.popup_error));
        popup.show(fragmentManager, null);

        setStartgame(null);
    }
}
