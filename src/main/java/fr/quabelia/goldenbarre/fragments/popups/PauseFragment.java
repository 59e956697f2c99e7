/*
 * In-game pause popup that shows the current score and time, with buttons to resume, replay, quit
 * or toggle sound. Score and time come from the inherited getScore, getTime and getTimeDisplay. In
 * a ranked game, replay and quit both build an EndGame from those values and hand it to
 * GoldenBarreActivity to post. A training replay just restarts. detachFragment calls
 * CppBridge.resumeGame, so resuming is tied to the popup detaching, not only to the resume button.
 */
package fr.quabelia.goldenbarre.fragments.popups;

import android.view.View;
import android.widget.ImageButton;
import android.widget.TextView;

import fr.quabelia.goldenbarre.R;
import fr.quabelia.goldenbarre.Utils.CppBridge;
import fr.quabelia.goldenbarre.Utils.FollowAnalyticsUtils;
import fr.quabelia.goldenbarre.Utils.StorageUtils;
import fr.quabelia.goldenbarre.activities.GoldenBarreActivity;
import fr.quabelia.goldenbarre.models.EndGame;

public class PauseFragment extends AbstractGamePopupFragment
        implements View.OnClickListener {
    public static final String PAUSE_FRAGMENT_TAG = "pause";
    /**
     * Kept as a field so onClick can swap its image when sound is toggled.
     */
    ImageButton soundBtn;

    @Override
    public void onDetach(){
        super.onDetach();
    }

    @Override
    protected int getLayoutId() {
        return R.layout.fragment_pause;
    }

    @Override
    protected View initFragment(View v) {
        ((TextView) v.findViewById(R.id.text_result)).setText(""+getScore());
        ((TextView) v.findViewById(R.id.text_time)).setText(getTimeDisplay());
        v.findViewById(R.id.btn_quit).setOnClickListener(this);
        v.findViewById(R.id.btn_resume).setOnClickListener(this);
        v.findViewById(R.id.btn_replay).setOnClickListener(this);

        soundBtn = (ImageButton) v.findViewById(R.id.btn_sound);
        soundBtn.setOnClickListener(this);

        // The icon mirrors the stored sound flag: the selected image means sound is on, the normal
        // image means off.
        if (StorageUtils.getSound(getActivity())) {
            soundBtn.setImageResource(R.drawable.btn_sound_selected);
        } else {
            soundBtn.setImageResource(R.drawable.btn_sound_normal);
        }
        return v;
    }

    @Override
    protected void destroyFragment() {
    }

    @Override
    protected void detachFragment() {
        CppBridge.resumeGame();
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.btn_replay:
                // Analytics gets the ranked flag before the branch, so both kinds of replay are
                // counted.
                FollowAnalyticsUtils.replayGame(((GoldenBarreActivity) getActivity()).isRankedGame());
                // A ranked replay posts the run's result through the activity, which also handles
                // the restart; a training game restarts without posting anything.
                if (((GoldenBarreActivity) getActivity()).isRankedGame()) {
                    ((GoldenBarreActivity) getActivity()).postEndGameAndRestart(
                            createEndgame());
                } else {
                    restartTrainingGame();
                }
                break;
            case R.id.btn_quit:
                goToHome();
                // Quitting a training game posts nothing, while a ranked one posts the EndGame
                // with null as the second argument.
                if (((GoldenBarreActivity) getActivity()).isRankedGame()) {
                    final EndGame endGame = createEndgame();
                    ((GoldenBarreActivity) getActivity()).postEndGame(endGame, null);
                }
                break;
            case R.id.btn_resume:
                resumeGame();
                break;
            // The stored flag is read fresh on each click rather than cached, and storage and icon
            // are changed together so they stay in step.
            case R.id.btn_sound:
                if (StorageUtils.getSound(getActivity())) {
                    StorageUtils.setSoundOff(getActivity());
                    soundBtn.setImageResource(R.drawable.btn_sound_normal);
                } else {
                    StorageUtils.setSoundOn(getActivity());
                    soundBtn.setImageResource(R.drawable.btn_sound_selected);
                }
                break;
        }
    }

    /**
     * Treats getTime as seconds and converts to whole milliseconds by multiplying by 1000 and
     * truncating, so 12.3456 becomes 12345 ms; the first EndGame argument is always false here.
     */
    private EndGame createEndgame() {
        final long ms = (long) (getTime() * 1000);
        return new EndGame(false, getScore(), ms);
    }

}
