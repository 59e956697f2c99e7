/*
 * Shows two player rankings, per period and general, in one list whose adapter is given one list
 * or the other by tapping the two titles. Each onResume shows the loading screen and sends both
 * webservice requests with the current user's id, or 0 when there is none. Every success or
 * failure callback counts down webservicesResultCount, so the loading screen is removed only after
 * both requests have answered. The period response fills the adapter first if it is still empty,
 * which matches the period title styled as selected in initFragment. When a current period is
 * stored, a Handler re-runs mUpdateTime to refresh the remaining-time text, and onDetach cancels
 * it.
 */
package fr.quabelia.goldenbarre.fragments;

import android.os.Handler;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.facebook.model.GraphUser;

import fr.quabelia.goldenbarre.R;
import fr.quabelia.goldenbarre.Utils.FollowAnalyticsUtils;
import fr.quabelia.goldenbarre.Utils.StorageUtils;
import fr.quabelia.goldenbarre.activities.GoldenBarreActivity;
import fr.quabelia.goldenbarre.adapters.PlayerArrayAdapter;
import fr.quabelia.goldenbarre.models.Period;
import fr.quabelia.goldenbarre.models.Player;
import fr.quabelia.goldenbarre.models.User;
import fr.quabelia.goldenbarre.network.webservices.generic.WebservicesFactory;
import fr.quabelia.goldenbarre.network.webservices.retrofit.WebservicePlayerPeriodProcess;
import fr.quabelia.goldenbarre.network.webservices.retrofit.WebservicePlayerProcess;
import fr.quabelia.goldenbarre.views.FacebookButton;

import java.util.List;

import retrofit.RetrofitError;
import retrofit.client.Response;

/**
 * Ranking fragment showing the general and period rankings of players.
 *
 */
public class RankingFragment extends GoldenBarreBaseFragment implements View.OnClickListener,
        WebservicePlayerProcess.IWebserviceListenerPlayer,
        WebservicePlayerPeriodProcess.IWebserviceListenerPlayerPeriod {
    public static final String PAUSE_FRAGMENT_TAG = "pause";
    /**
     * Static, so it is shared by every instance; it is the postDelayed delay in milliseconds.
     */
    private static int mInterval = 30000; // 30 seconds between period time refreshes
    private Handler mHandler;
    TextView titleGeneral, titlePeriod, noRanking;
    TextView periodTime;
    ListView generalList;
    Period currentPeriod;
    PlayerArrayAdapter mAdapter;
    /**
     * Cache the last responses: null until the matching request succeeds, and kept across title
     * taps so switching tabs sends no new request.
     */
    private List<Player> mPlayerGeneral;
    private List<Player> mPlayerPeriod;
    private FacebookButton fbBtn;
    /**
     * Requests still unanswered in the current round; reset to 2 in onResume and decremented by
     * each of the four callbacks.
     */
    private int webservicesResultCount;
    Runnable mUpdateTime = new Runnable() {
        public void run() {

            // Runs once directly from initFragment, then re-posts itself every mInterval until
            // onDetach removes the callback; it relies on mHandler and currentPeriod being set
            // first.
            periodTime.setText(currentPeriod.getStringLeftTimeToEnd(getActivity()));
            mHandler.postDelayed(mUpdateTime, mInterval);
        }
    };

    public RankingFragment() {


    }

    @Override
    public void onDetach() {

        // mHandler is created only when a current period was stored, hence the null check.
        if (mHandler != null) {
            mHandler.removeCallbacks(mUpdateTime);
        }
        super.onDetach();
    }

    @Override
    protected int getLayoutId() {
        return R.layout.fragment_ranking;
    }

    @Override
    protected View initFragment(View v) {

        v.findViewById(R.id.btn_home).setOnClickListener(this);

        User user = StorageUtils.getCurrentUser(getActivity());

        // The share button is shown and wired only for a logged-in user; otherwise it is GONE and
        // fbBtn stays null.
        if (user != null) {
            v.findViewById(R.id.btn_share).setVisibility(View.VISIBLE);

            fbBtn = (FacebookButton) v.findViewById(R.id.btn_share);
            fbBtn.setFBShareButtonLook();
            fbBtn.setOwnerFragment(this);
            fbBtn.setListener(this);
            fbBtn.setSharing(true);
        } else {
            v.findViewById(R.id.btn_share).setVisibility(View.GONE);
        }

        titleGeneral = (TextView) v.findViewById(R.id.title_general);
        titleGeneral.setOnClickListener(this);
        titleGeneral.setClickable(true);
        titlePeriod = (TextView) v.findViewById(R.id.title_period);
        titlePeriod.setOnClickListener(this);
        titlePeriod.setClickable(true);
        // The period title starts out selected to match readPlayerPeriodSuccess, which loads the
        // period list into the empty adapter.
        titlePeriod.setTextAppearance(getActivity(), R.style.ranking_title_selected);
        titleGeneral.setTextAppearance(getActivity(), R.style.ranking_title_normal);

        noRanking = (TextView) v.findViewById(R.id.no_ranking);
        generalList = (ListView) v.findViewById(R.id.list_general);
        mAdapter = new PlayerArrayAdapter(getActivity());
        generalList.setAdapter(mAdapter);

        periodTime = (TextView) v.findViewById(R.id.period_time);
        currentPeriod = StorageUtils.getCurrentPeriod(getActivity());
        // Without a stored period, no Handler is created and the remaining-time line is hidden.
        if (currentPeriod != null) {

            mHandler = new Handler();
            mUpdateTime.run();
        } else {
            periodTime.setVisibility(View.GONE);

        }

        return v;

    }

    @Override
    protected void userFbLoged(GraphUser user) {
        // After the Facebook login completes, the pending share goes on through fbBtn, which is
        // set only when a user was stored at initFragment.
        fbBtn.processSharing(getActivity());
    }

    @Override
    public void onResume() {
        FollowAnalyticsUtils.goToRankingPeriodic();
        User user = StorageUtils.getCurrentUser(getActivity());
        // Reset before both requests are sent. For example, a success then a failure takes it 2 ->
        // 1 -> 0, and the second answer removes the loading screen. The cast needs the host
        // activity to be a GoldenBarreActivity.
        webservicesResultCount = 2;
        ((GoldenBarreActivity) getActivity()).showLoadingFragment();

        WebservicesFactory.getPlayer(getActivity(), user != null ? user.getId() : 0, this,
                getActivity());
        WebservicesFactory.getPlayerPeriod(getActivity(), user != null ? user.getId() : 0, this,
                getActivity());

        super.onResume();
    }

    @Override
    protected void destroyFragment() {
    }

    @Override
    protected void detachFragment() {
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.btn_home:
                goToHome();
                break;

            // Each tab hands its cached list to the adapter, restyles both titles, then shows
            // either the list or the empty message; a list still null shows the message.
            case R.id.title_period:
                FollowAnalyticsUtils.goToRankingPeriodic();
                mAdapter.addPlayers(mPlayerPeriod);

                titlePeriod.setTextAppearance(getActivity(), R.style.ranking_title_selected);
                titleGeneral.setTextAppearance(getActivity(), R.style.ranking_title_normal);
                setNoRankingMessage(mPlayerPeriod);

                break;

            case R.id.title_general:
                FollowAnalyticsUtils.goToRankingGeneral();
                mAdapter.addPlayers(mPlayerGeneral);

                titleGeneral.setTextAppearance(getActivity(), R.style.ranking_title_selected);
                titlePeriod.setTextAppearance(getActivity(), R.style.ranking_title_normal);
                setNoRankingMessage(mPlayerGeneral);
                break;

            default:
                break;

        }
    }

    /**
     * Exactly one of the empty message and the list is visible. The message shows when there are
     * no players, or no list yet (its request still pending or failed).
     */
    private void setNoRankingMessage(List<Player> players) {
        if (players == null || players.isEmpty()) {
            noRanking.setVisibility(View.VISIBLE);
            generalList.setVisibility(View.GONE);
        } else {
            noRanking.setVisibility(View.GONE);
            generalList.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public void readPlayerSuccess(List<Player> player, Response response) {
        mPlayerGeneral = player;
        destroyLoadingFragment();
    }

    @Override
    public void readPlayerFailure(RetrofitError error) {
        destroyLoadingFragment();
    }

    @Override
    public void readPlayerPeriodSuccess(List<Player> player, Response response) {
        mPlayerPeriod = player;
        destroyLoadingFragment();
        // Fills the adapter only while it holds no rows, so a general list already shown by a tap
        // is not replaced; the general response is only cached.
        if (mAdapter.getCount() <= 0) {
            mAdapter.addPlayers(mPlayerPeriod);
            setNoRankingMessage(mPlayerPeriod);
        }
    }

    @Override
    public void readPlayerPeriodFailure(RetrofitError error) {
        destroyLoadingFragment();
    }

    /**
     * With the count at 2 per round, the first answer only decrements and the second removes the
     * loading screen.
     */
    private void destroyLoadingFragment() {
        webservicesResultCount--;
        if (webservicesResultCount == 0) {
            ((GoldenBarreActivity) getActivity()).removeLoadingFragment();
        }
    }
}
