/*
 * Information popup with closing as its only action. Closing calls StorageUtils.setFirstRanked,
 * asks the activity to start a game, sets the ranked flag and removes the popup.
 */
package fr.quabelia.goldenbarre.fragments.popups;

import android.view.View;

import fr.quabelia.goldenbarre.R;
import fr.quabelia.goldenbarre.Utils.StorageUtils;
import fr.quabelia.goldenbarre.activities.GoldenBarreActivity;
import fr.quabelia.goldenbarre.fragments.GoldenBarreBaseFragment;

public class InformationFragment extends GoldenBarreBaseFragment implements View.OnClickListener {

    public static String LOG_TAG = InformationFragment.class.getSimpleName();


    @Override
    protected int getLayoutId() {
        return R.layout.fragment_information;
    }

    @Override
    protected View initFragment(View v) {
        v.findViewById(R.id.btn_close).setOnClickListener(this);
        return v;
    }

    @Override
    public void onResume() {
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
        case R.id.btn_close: {
                // The ranked flag is set after postStartGame is called. removeFragment comes last,
                // after every getActivity call.
                StorageUtils.setFirstRanked(getActivity());
                 ((GoldenBarreActivity)getActivity()).postStartGame();
                 ((GoldenBarreActivity)getActivity()).setRankedGame(true);
                removeFragment();
                break;
            }
            default:
                break;
        }
    }

}
