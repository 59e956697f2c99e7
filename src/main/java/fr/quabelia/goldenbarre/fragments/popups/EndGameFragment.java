/*
 * End-of-game popup that shows the score and formatted time from the native game. It offers quit,
 * replay, a jump to the ranking and Facebook sharing. Replay branches on the activity's ranked
 * flag: a ranked game is started again through the activity, a training game through
 * restartTrainingGame. Analytics first records which kind is replayed. Once the Facebook login
 * completes, userFbLoged starts the share.
 */
package fr.quabelia.goldenbarre.fragments.popups;

import android.view.View;
import android.widget.TextView;

import com.facebook.model.GraphUser;

import fr.quabelia.goldenbarre.R;
import fr.quabelia.goldenbarre.Utils.FollowAnalyticsUtils;
import fr.quabelia.goldenbarre.activities.GoldenBarreActivity;
import fr.quabelia.goldenbarre.fragments.RankingFragment;
import fr.quabelia.goldenbarre.views.FacebookButton;

public class EndGameFragment extends AbstractGamePopupFragment implements View.OnClickListener {

    public static final String  END_GAME_FRAGMENT_TAG   = "endgame";

    private FacebookButton              fbBtn;


    @Override
    protected int getLayoutId() {
        return R.layout.fragment_end_game;
    }

    @Override
    protected View initFragment(View v) {
        // The button is set to share rather than only connect, with this fragment as both its
        // listener and its owner.
        fbBtn = (FacebookButton) v.findViewById(R.id.facebook_button);
        fbBtn.setSharing(true);
        fbBtn.setListener(this);
        fbBtn.setOwnerFragment(this);
        
        // The failure text is hidden, and the score is shown as a plain integer string.
        v.findViewById(R.id.endgame_fail_text).setVisibility(View.GONE);
        ((TextView) v.findViewById(R.id.text_result)).setText(getScore() + "");
        TextView timeText = (TextView) v.findViewById(R.id.text_time);
        timeText.setText(getTimeDisplay());
        // The time label is clickable as well and leads to the ranking.
        timeText.setOnClickListener(this);
        v.findViewById(R.id.btn_quit).setOnClickListener(this);
        v.findViewById(R.id.btn_replay).setOnClickListener(this);
        return v;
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
            case R.id.btn_quit:
                goToHome();
                break;
            case R.id.btn_replay:
                FollowAnalyticsUtils.replayGame(((GoldenBarreActivity) getActivity()).isRankedGame());
                if(((GoldenBarreActivity) getActivity()).isRankedGame())
                    ((GoldenBarreActivity) getActivity()).postStartGame();
                else
                    restartTrainingGame();
                break;
            // Tapping the time replaces this popup with RankingFragment.
            case R.id.text_time:
            	removeAndDisplayFragment(RankingFragment.class);
            default:
                break;
        }
    }
    
    @Override
	protected void userFbLoged(GraphUser user) {
		fbBtn.processSharing(getActivity());
	}
}
