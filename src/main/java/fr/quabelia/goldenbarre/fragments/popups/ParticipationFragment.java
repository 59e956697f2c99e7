/*
 * Participation question popup. Yes replaces it with ParticipationPhoneFragment. No records a
 * refused participation in analytics and replaces it with EndGameFragment.
 */
package fr.quabelia.goldenbarre.fragments.popups;

import android.view.View;

import fr.quabelia.goldenbarre.R;
import fr.quabelia.goldenbarre.Utils.FollowAnalyticsUtils;
import fr.quabelia.goldenbarre.fragments.GoldenBarreBaseFragment;

public class ParticipationFragment extends GoldenBarreBaseFragment implements View.OnClickListener {



    public void onDetach() {
        super.onDetach();
    };

    @Override
    protected int getLayoutId() {
        return R.layout.fragment_participation;
    }

    @Override
    protected View initFragment(View v) {        
        // Both answers are routed to onClick; any other id is ignored.
        v.findViewById(R.id.btn_yes).setOnClickListener(this);
        v.findViewById(R.id.btn_no).setOnClickListener(this);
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
            case R.id.btn_yes:
            	removeAndDisplayFragment(ParticipationPhoneFragment.class);
                break;
            case R.id.btn_no:
                // Only the no branch reports to analytics here, and the refusal is logged before
                // the popup is swapped.
                FollowAnalyticsUtils.registerParticipation(false);
                removeAndDisplayFragment(EndGameFragment.class);
                break;
            default:
                break;
        }
    }

  

}
