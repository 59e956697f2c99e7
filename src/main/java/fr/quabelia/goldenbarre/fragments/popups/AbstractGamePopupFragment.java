/*
 * Base class for in-game popups: score and time are read from the native game through CppBridge,
 * with the time formatted by StringUtils, and subclasses close either to resume or to restart an
 * unranked game.
 */
package fr.quabelia.goldenbarre.fragments.popups;

import fr.quabelia.goldenbarre.Utils.CppBridge;
import fr.quabelia.goldenbarre.Utils.StringUtils;
import fr.quabelia.goldenbarre.activities.GoldenBarreActivity;
import fr.quabelia.goldenbarre.fragments.GoldenBarreBaseFragment;

public abstract class AbstractGamePopupFragment extends GoldenBarreBaseFragment {

	/**
	 * Clears the activity's ranked flag before the native restart, then removes the popup.
	 */
	protected void restartTrainingGame() {
		((GoldenBarreActivity) getActivity()).setRankedGame(false);
		CppBridge.restartGame(getActivity());
		removeFragment();
	}
	
	protected void resumeGame() {
		removeFragment();
	}
	
	protected int getScore() {
		return CppBridge.getScore();
	}
	
	protected float getTime() {
		return CppBridge.getTime();
	}
	
	protected String getTimeDisplay() {
		return StringUtils.getTimeToString(getTime());
	}
}
