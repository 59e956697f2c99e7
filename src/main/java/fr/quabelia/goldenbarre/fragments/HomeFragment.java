/*
 * Main menu screen with a Facebook button set up for sharing, five menu buttons sharing one click
 * listener, and a jokers counter read from the stored user. The buttons lead either to a game
 * start or to another full-size screen through the base class helpers. Opening the menu marks the
 * next game as unranked, and a Facebook login here only resumes the share instead of creating an
 * account.
 */
package fr.quabelia.goldenbarre.fragments;

import android.view.View;
import android.widget.TextView;

import com.facebook.model.GraphUser;

import fr.quabelia.goldenbarre.R;
import fr.quabelia.goldenbarre.Utils.FollowAnalyticsUtils;
import fr.quabelia.goldenbarre.Utils.StorageUtils;
import fr.quabelia.goldenbarre.activities.GoldenBarreActivity;
import fr.quabelia.goldenbarre.fragments.popups.InformationFragment;
import fr.quabelia.goldenbarre.fragments.popups.LoginFragment;
import fr.quabelia.goldenbarre.models.User;
import fr.quabelia.goldenbarre.views.FacebookButton;

public class HomeFragment extends GoldenBarreBaseFragment {

  public static final String HOME_FRAGMENT_TAG = "home";

  private FacebookButton fbBtn;

  private TextView jokersText;

  @Override
  public void onResume() {
    super.onResume();
    FollowAnalyticsUtils.homeAppears();
  }

  @Override
  protected int getLayoutId() {
    return R.layout.fragment_home;
  }

  @Override
  protected View initFragment(View v) {
    // The button gets this fragment as owner and listener, so login and sharing results come back
    // through the overrides here and in the base class.
    fbBtn = ((FacebookButton) v.findViewById(R.id.facebook_button));
    fbBtn.setOwnerFragment(HomeFragment.this);
    fbBtn.setListener(this);
    fbBtn.setSharing(true);


    MenuClickListener listener = new MenuClickListener();
    v.findViewById(R.id.home_play_btn).setOnClickListener(listener);
    v.findViewById(R.id.home_training_btn).setOnClickListener(listener);
    v.findViewById(R.id.home_highscores_btn).setOnClickListener(listener);
    v.findViewById(R.id.home_pref_btn).setOnClickListener(listener);
    v.findViewById(R.id.home_referal_btn).setOnClickListener(listener);

    ((GoldenBarreActivity) getActivity()).setRankedGame(false);

    User user = StorageUtils.getCurrentUser(getActivity());

    jokersText = (TextView) v.findViewById(R.id.joker_text);

    // Without a stored user the counter shows 0 jokers.
    if (user != null) {
      jokersText.setText(getString(R.string.home_joker_nb,
          user.getJokers()));
    }else{
      jokersText.setText(getString(R.string.home_joker_nb,
          0));
    }
    return v;
  }

  @Override
  protected void detachFragment() {
    // Nothing to do
  }

  @Override
  protected void destroyFragment() {
    // Nothing to do
  }

  /**
   * Relies on initFragment having set jokersText; before that the field is null.
   */
  @Override
  public void updateJokersDisplay(int jokers) {
    jokersText.setText(getString(R.string.home_joker_nb,
        jokers));
  }

  public class MenuClickListener implements View.OnClickListener {

    @Override
    public void onClick(View v) {

      switch (v.getId()) {
        case R.id.home_play_btn:
          if (getActivity() instanceof GoldenBarreActivity) {

            // When getFirstRanked is false the game starts directly through postStartGame and is
            // flagged as ranked. When it is true, LoginFragment opens without a stored user and
            // InformationFragment opens with one.
            if (!StorageUtils.getFirstRanked(getActivity())) {
              ((GoldenBarreActivity) getActivity()).postStartGame();
              ((GoldenBarreActivity) getActivity()).setRankedGame(true);
            } else {
              User currentUser = StorageUtils.getCurrentUser(getActivity());
              if (currentUser == null) {
                simpleDisplayFragment(LoginFragment.class);
              } else {
                simpleDisplayFragment(InformationFragment.class);
              }
            }
          }

          break;
        case R.id.home_training_btn:
            FollowAnalyticsUtils.playArcade();
          ((GoldenBarreActivity) getActivity()).setRankedGame(false);
          // On first launch the tutorial replaces the menu; otherwise startGame shows the loading
          // screen and restarts the game after its delay.
          if (StorageUtils.getFirstLaunch(getActivity())) {
            removeAndDisplayFragment(TutorialFragment.class);
          } else {
            startGame(HomeFragment.this);
          }
          break;
        case R.id.home_highscores_btn:
          simpleDisplayFragment(RankingFragment.class);
          break;
        case R.id.home_pref_btn:
            FollowAnalyticsUtils.goToSettings();
          simpleDisplayFragment(PreferencesFragment.class);
          break;
        case R.id.home_referal_btn:
          // Referral needs an account: without a stored user the login screen opens instead of the
          // sponsorship screen.
          User currentUser = StorageUtils.getCurrentUser(getActivity());
          if (currentUser == null) {
            simpleDisplayFragment(LoginFragment.class);
          } else {
            simpleDisplayFragment(SponsorshipFragment.class);
          }
          break;

        default:
          break;
      }
    }
  }

  /**
   * Overrides the base behavior: a Facebook login on the menu creates or connects no app account,
   * it only continues sharing through the button.
   */
  @Override
  protected void userFbLoged(GraphUser user) {
    fbBtn.processSharing(getActivity());
  }

}
