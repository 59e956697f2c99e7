/*
 * Base class for the app's screens: subclasses supply a layout id and wire their views in
 * initFragment. The class forwards the fragment lifecycle to an optional Facebook
 * UiLifecycleHelper and handles user and share web service callbacks. The helper exists only
 * between initFacebookFragment and desinitFacebookFragment or view destruction, so each forward
 * first checks it for null. When a session opens, a me request fetches the Graph user and
 * userFbLoged builds and connects an app account. The user callbacks then update the host
 * GoldenBarreActivity, show popups and move between screens.
 */
package fr.quabelia.goldenbarre.fragments;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.facebook.Request;
import com.facebook.Session;
import com.facebook.SessionState;
import com.facebook.UiLifecycleHelper;
import com.facebook.model.GraphUser;
import com.facebook.widget.FacebookDialog;

import fr.quabelia.goldenbarre.R;
import fr.quabelia.goldenbarre.Utils.AccounUtils;
import fr.quabelia.goldenbarre.Utils.Constants;
import fr.quabelia.goldenbarre.Utils.CppBridge;
import fr.quabelia.goldenbarre.Utils.FollowAnalyticsUtils;
import fr.quabelia.goldenbarre.Utils.StorageUtils;
import fr.quabelia.goldenbarre.activities.GoldenBarreActivity;
import fr.quabelia.goldenbarre.fragments.popups.SimpleDialogFragment;
import fr.quabelia.goldenbarre.fragments.popups.UpdateAccountInfoPsgFragment;
import fr.quabelia.goldenbarre.fragments.popups.UpdateAccountInfoWithPasswordPsgFragment;
import fr.quabelia.goldenbarre.models.Share;
import fr.quabelia.goldenbarre.models.User;
import fr.quabelia.goldenbarre.network.webservices.generic.WebservicesFactory;
import fr.quabelia.goldenbarre.network.webservices.retrofit.WebserviceShareProcess;
import fr.quabelia.goldenbarre.network.webservices.retrofit.WebserviceUserProcess;
import fr.quabelia.goldenbarre.views.FacebookButton;

import retrofit.RetrofitError;
import retrofit.client.Response;

public abstract class GoldenBarreBaseFragment extends Fragment implements
    WebserviceUserProcess.IWebserviceListenerUser, FacebookButton.FacebookButtonListener,
    WebserviceShareProcess.IWebserviceListenerShare {

  public static final String MENU_FONT = "fonts/Dinl.TTF";

  /**
   * Saved state from the latest onCreateView, kept so that initFacebookFragment, which may run
   * later, can pass it to the helper's onCreate.
   */
  Bundle bundle;

  FacebookStatusCallback fbCallback;
  protected UiLifecycleHelper fbUiLifeCycle;

  @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup container,
      Bundle savedInstanceState) {
    View v = inflater.inflate(getLayoutId(), container, false);
    bundle = savedInstanceState;
    return initFragment(v);
  }

  /**
   * Layout resource inflated into the fragment root, without attaching it to the container, before
   * initFragment runs.
   */
  protected abstract int getLayoutId();

  /**
   * Receives the freshly inflated root and returns the view the fragment shows; HomeFragment and
   * LoadingFragment return it unchanged after wiring.
   */
  protected abstract View initFragment(View v);

  protected abstract void detachFragment();

  protected abstract void destroyFragment();

  @Override
  public void onDestroyView() {
    super.onDestroyView();
    destroyFragment();

    // Destroys the Facebook helper together with the view, if one was created.
    if (fbUiLifeCycle != null) {
      fbUiLifeCycle.onDestroy();
    }
  }

  @Override
  public void initFacebookFragment() {
    // A fresh status callback and helper are built on each call, and the helper receives the
    // bundle kept from onCreateView.
    fbCallback = new FacebookStatusCallback();
    fbUiLifeCycle = new UiLifecycleHelper(getActivity(), fbCallback);
    fbUiLifeCycle.onCreate(bundle);
  }

  @Override
  public void desinitFacebookFragment() {
    // After the fields are nulled, the null checks in the lifecycle forwards below turn them into
    // no-ops until initFacebookFragment runs again.
    if (fbUiLifeCycle != null) {
      fbUiLifeCycle.onDestroy();
    }
    fbCallback = null;
    fbUiLifeCycle = null;
  }

  @Override
  public void onDetach() {
    // Subclass cleanup runs before the framework's own onDetach handling.
    detachFragment();
    super.onDetach();
  }

  @Override
  public void onSaveInstanceState(Bundle outState) {
    super.onSaveInstanceState(outState);
    if (fbUiLifeCycle != null) {
      fbUiLifeCycle.onSaveInstanceState(outState);
    }

  }

  @Override
  public void onActivityResult(int requestCode, int resultCode, Intent data) {
    if (fbUiLifeCycle != null) {
      // Activity results from Facebook login or share screens go through the helper, which reports
      // native share dialog outcomes to a new FacebookDialogCallBack.
      fbUiLifeCycle.onActivityResult(requestCode, resultCode, data,
          new FacebookDialogCallBack());
    }

  }

  @Override
  public void onPause() {

    super.onPause();
    if (fbUiLifeCycle != null) {
      fbUiLifeCycle.onPause();
    }
  }

  @Override
  public void onResume() {

    super.onResume();
    if (fbUiLifeCycle != null) {
      fbUiLifeCycle.onResume();
    }
  }

  /**
   * Empty hook; HomeFragment overrides it to refresh its jokers counter.
   */
  public void updateJokersDisplay(int jokers) {

  }

  public void authenticationDone(User user) {

  }

  /**
   * Registers the user id with analytics, passes the jokers count and user to the host activity,
   * then picks the popup and screen that follow.
   */
  @Override
  public void readUserSuccess(User user, Response response) {
    FollowAnalyticsUtils.registerUserId(user.getId());
    updateGoldenBarreActivity(user);
    fillMissingInformation(user);
  }

  /**
   * A user without first name and surname gets an information popup and an update form: the form
   * with a password field when hasValidPassword is false, the plain one otherwise. A complete user
   * gets a success popup, and the current screen is popped unless it is HomeFragment.
   */
  private void fillMissingInformation(User user) {

    if (!user.hasNameAndSurname()) {

      SimpleDialogFragment dialog = null;

      if (!user.hasValidPassword()) {

        dialog =
            new SimpleDialogFragment(
                getString(R.string.popup_update_info_information_message), null);

        // Popping before pushing makes the form replace this screen in the back stack rather than
        // stack above it.
        removeFragment();
        simpleDisplayFragment(UpdateAccountInfoWithPasswordPsgFragment.class);

      } else {
        dialog =
            new SimpleDialogFragment(
                getString(R.string.popup_update_info_information_message), null);
        removeFragment();
        simpleDisplayFragment(UpdateAccountInfoPsgFragment.class);
      }

      dialog.show(getFragmentManager(), null);
    } else {

      SimpleDialogFragment dialog =
          new SimpleDialogFragment(
              getString(R.string.popup_connection_success), null);
      dialog.show(getFragmentManager(), null);

      if (!(this instanceof HomeFragment)) {
        removeFragment();
      }
    }
  }

  /**
   * Casts without an instanceof check, so the host must be a GoldenBarreActivity here, unlike the
   * navigation helpers further down.
   */
  private void updateGoldenBarreActivity(User user) {
    GoldenBarreActivity goldenBarreActivity =
        (GoldenBarreActivity) getActivity();
    goldenBarreActivity.updateJokersInFragments(user.getJokers());
    goldenBarreActivity.authenticationDone(user);
  }

  @Override
  public void readUserFailure(RetrofitError error) {
    // Only a not-found status shows a popup. Any other failure, including one with no response at
    // all, just closes the active Facebook session and clears its token.
    if (error.getResponse() != null
        && error.getResponse().getStatus() == Constants.SERVER_RESPONSE_NOT_FOUND) {
      displayUserNotFoundPopup();
    }
    Session openSession = Session.getActiveSession();
    if (openSession != null) {
      openSession.closeAndClearTokenInformation();
    }
  }

  private void displayUserNotFoundPopup() {
    SimpleDialogFragment dialog =
        new SimpleDialogFragment(
            getString(R.string.popup_connection_error_account), null);
    dialog.show(getFragmentManager(), null);
  }

  private void displayUserAlreadyInGBPopup() {
    SimpleDialogFragment dialog =
        new SimpleDialogFragment(
            getString(R.string.popup_registration_error_already_gb_user), null);
    dialog.show(getFragmentManager(), null);
  }

  @Override
  public void createUserSuccess(User user, Response response) {
    GoldenBarreActivity goldenBarreActivity =
        (GoldenBarreActivity) getActivity();
    goldenBarreActivity.updateJokersInFragments(user.getJokers());
    goldenBarreActivity.authenticationDone(user);
  }

  /**
   * Every creation failure is reported as an existing account, then the user is disconnected
   * through AccounUtils.
   */
  @Override
  public void createUserFailed(RetrofitError error) {
    displayUserAlreadyInGBPopup();
    AccounUtils.disconnectUser(getActivity());

  }

  @Override
  public void updateUserSuccess(User user, Response response) {
    SimpleDialogFragment dialog =
        new SimpleDialogFragment(
            getString(R.string.popup_update_info_success_message), null);
    dialog.show(getFragmentManager(), null);

    // HomeFragment is never popped, so the menu stays on screen after a successful update.
    if (!(this instanceof HomeFragment)) {
      removeFragment();
    }

  }

  @Override
  public void updateUserFailure(RetrofitError error) {
    if (error.getResponse() != null
        && error.getResponse().getStatus() == Constants.SERVER_RESPONSE_NOT_FOUND) {
      displayUserNotFoundPopup();
    }
    Session openSession = Session.getActiveSession();
    if (openSession != null) {
      openSession.closeAndClearTokenInformation();
    }

  }

  /** Facebook Callbacks **/
  protected void userFbLoginFailed() {
    // Reached from the status callback when a closed session's state name matches the login-failed
    // constant.
    String message = getString(R.string.popup_connection_error_account);
    String title = getString(R.string.popup_error);
    SimpleDialogFragment diag = new SimpleDialogFragment(message, title);

    diag.show(getFragmentManager(), null);
  }

  /**
   * Acts only when no account is stored locally. It then builds a User from the Graph profile and
   * asks the web services to connect it, with this fragment as the result listener. The Facebook
   * id is used as both fbid and password, and the nickname is the first name, a dot and the last
   * name's initial; first name "X" and last name "Yz" give "X.Y".
   */
  protected void userFbLoged(GraphUser user) {
    User goldenBarreUser = StorageUtils.getCurrentUser(getActivity());

    if (goldenBarreUser != null) {
      Log.v("tru", "");
    } else {

      goldenBarreUser = new User();
      goldenBarreUser.setEmail(user.getProperty("email").toString());
      goldenBarreUser.setFbid(user.getId());
      goldenBarreUser.setPassword(user.getId());
      goldenBarreUser.setNickname(user.getFirstName() + "."
          + user.getLastName().charAt(0));
      goldenBarreUser.setFirstname(user.getFirstName());
      goldenBarreUser.setLastname(user.getLastName());
      // The choice goes by device country, not language: country "FR" in any case gives "fr",
      // while "BE" or "CA" gives "en".
      String locale = "fr";
      if (!getResources().getConfiguration().locale.getCountry().toLowerCase()
          .equalsIgnoreCase("fr")) {
        locale = "en";
      }
      goldenBarreUser.setLocale(locale);
      goldenBarreUser.setPushtoken("");

      WebservicesFactory.connectFacebookUser(getActivity(), goldenBarreUser,
          this, getActivity());
    }
  }

  /**
   * Credit is requested only with a stored user: a Share carrying the user id and the value 1 is
   * sent, and the reply arrives in sharedSuccess or sharedFailure.
   */
  @Override
  public void sharingComplete() {
    User user = StorageUtils.getCurrentUser(getActivity());
    if (user != null) {
      FollowAnalyticsUtils.shareFacebook();
      Share share = new Share(user.getId(), 1);
      WebservicesFactory.share(getActivity(), share, this, getActivity());
    }
  }

  @Override
  public void sharedSuccess(Share share, Response response) {
    Log.d("shadredSuccess", "" + share);
    if (!share.isJokerEarned()) {

      // The remaining time is treated as seconds and split into whole hours and leftover minutes;
      // 5000 gives 1 hour and 23 minutes (5000 % 3600 = 1400, 1400 / 60 = 23), and leftover
      // seconds are dropped.
      long second = share.getRemaining();

      int heures = (int) (second / 3600);
      int minutes = (int) ((second % 3600) / 60);

      String message =
          String.format(
              getString(R.string.popup_error_sharing_time_remaining), heures,
              minutes);

      SimpleDialogFragment dialog =
          new SimpleDialogFragment(message, getString(R.string.popup_error));
      dialog.show(getFragmentManager(), null);

    } else {
      // When a joker was earned, the stored user's count is replaced by the server's value, saved,
      // and passed to the activity so the screens can refresh.
      User user = StorageUtils.getCurrentUser(getActivity());
      user.setJokers(share.getJokers());
      StorageUtils.setCurrentUser(getActivity(), user);
      ((GoldenBarreActivity) getActivity()).updateJokersInFragments(share
          .getJokers());
    }
  }

  @Override
  public void sharedFailure(RetrofitError error) {

  }

  /**
   * Receives the outcome of native Facebook share dialogs, routed here through the helper's
   * onActivityResult.
   */
  public class FacebookDialogCallBack implements FacebookDialog.Callback {

    @Override
    public void onError(FacebookDialog.PendingCall pendingCall, Exception error, Bundle data) {
      Log.d("FB onError", String.format("Error: %s", error.toString()));
    }

    @Override
    public void onComplete(FacebookDialog.PendingCall pendingCall, Bundle data) {

      boolean complete = FacebookDialog.getNativeDialogDidComplete(data);
      String postID = FacebookDialog.getNativeDialogPostId(data);
      // A share counts as done when the dialog returns a post id or reports completion. If no app
      // account is stored, the Facebook session is then closed and its token cleared.
      if (postID != null || complete) {
        sharingComplete();
        if (StorageUtils.getCurrentUser(getActivity()) == null) {

          Session openSession = Session.getActiveSession();
          if (openSession != null) {
            openSession.closeAndClearTokenInformation();
          }
        }
      }
    }
  }

  public class FacebookStatusCallback implements Session.StatusCallback {
    @Override
    public void call(Session session, SessionState state, Exception exception) {
      onSessionStateChange(session, state, exception);
    }

    private void onSessionStateChange(final Session session,
        final SessionState state, Exception exception) {
      // An opened session starts an asynchronous me request, and userFbLoged runs from its
      // callback only when a Graph user came back. A closed session reacts only to the
      // login-failed state.
      if (state.isOpened()) {
        Log.v("FB onSessionStateChange", "FB session opened");
        Request.newMeRequest(session, new Request.GraphUserCallback() {
          @Override
          public void onCompleted(GraphUser user, com.facebook.Response response) {
            if (user != null) {
              userFbLoged(user);
            }
          }
        }).executeAsync();

      } else if (state.isClosed()) {
        Log.v("FB onSessionStateChange", "FB session closed");
        if (state.name() == Constants.FB_STATE_LOGIN_FAILED) {
          userFbLoginFailed();
        }
      }
    }
  }

  public UiLifecycleHelper getFbUiLifeCycle() {
    return fbUiLifeCycle;
  }

  /**
   * Pops the current screen, then pushes HomeFragment into the full-size container.
   */
  protected void goToHome() {

    if (getActivity() instanceof GoldenBarreActivity) {
      removeFragment();
      ((GoldenBarreActivity) getActivity()).displayFragment(
          HomeFragment.class, R.id.full_size_fragment);
    }

  }

  /**
   * Does nothing when the host is another activity type; the two display helpers below use the
   * same guard.
   */
  public void removeFragment() {
    if (getActivity() instanceof GoldenBarreActivity) {
      ((GoldenBarreActivity) getActivity()).popFragment();
    }
  }

  public <T extends Fragment> void simpleDisplayFragment(Class<T> fragmentClass) {
    if (getActivity() instanceof GoldenBarreActivity) {
      ((GoldenBarreActivity) getActivity()).displayFragment(fragmentClass,
          R.id.full_size_fragment);
    }
  }

  /**
   * Popping first makes the new screen take this one's place in the back stack.
   */
  protected <T extends Fragment> void removeAndDisplayFragment(
      Class<T> fragmentClass) {
    if (getActivity() instanceof GoldenBarreActivity) {
      removeFragment();
      ((GoldenBarreActivity) getActivity()).displayFragment(fragmentClass,
          R.id.full_size_fragment);
    }
  }

  /**
   * Shows the loading fragment at once, then 1500 ms later pops back to the root and restarts the
   * game through CppBridge. The Handler binds to the calling thread's looper, so the runnable runs
   * on the UI thread when called from there.
   */
  protected void startGame(final GoldenBarreBaseFragment frag) {

    ((GoldenBarreActivity) getActivity()).showLoadingFragment();
    final Handler handler = new Handler();
    handler.postDelayed(new Runnable() {
      public void run() {
        if (getActivity() == null) {
          return; // the fragment has left its activity meanwhile (another start came first)
        }
        if (!isResumed()) {
          handler.postDelayed(this, 1500); // the app is in the background: the game starts once it is back
          return;
        }
        ((GoldenBarreActivity) getActivity()).popToRoot();

        CppBridge.restartGame(getActivity());

      }
    }, 1500);
  }
}
