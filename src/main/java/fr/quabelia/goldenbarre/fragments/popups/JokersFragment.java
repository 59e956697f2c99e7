/*
 * Joker popup that offers a Facebook share, a return to the previous screen, or a switch to a
 * training game. A share that succeeds and one that fails both end with the popup removed, after
 * the base class has handled the result. The close and training buttons act only when the host is
 * GoldenBarreActivity.
 */
package fr.quabelia.goldenbarre.fragments.popups;

import android.view.View;

import fr.quabelia.goldenbarre.R;
import fr.quabelia.goldenbarre.Utils.CppBridge;
import fr.quabelia.goldenbarre.activities.GoldenBarreActivity;
import fr.quabelia.goldenbarre.fragments.GoldenBarreBaseFragment;
import fr.quabelia.goldenbarre.models.Share;
import fr.quabelia.goldenbarre.views.FacebookButton;

import retrofit.RetrofitError;
import retrofit.client.Response;

public class JokersFragment extends GoldenBarreBaseFragment implements View.OnClickListener {

    public static final String PAUSE_FRAGMENT_TAG = "pause";

    public void onDetach() {
        super.onDetach();
    };

    @Override
    protected int getLayoutId() {
        return R.layout.fragment_joker;
    }

    @Override
    protected View initFragment(View v) {
        v.findViewById(R.id.btn_training).setOnClickListener(this);
        v.findViewById(R.id.btn_close).setOnClickListener(this);
        // The button shares and reports to this fragment, which is also its owner.
        FacebookButton fbBtn = (FacebookButton) v.findViewById(R.id.btn_fbconnect);
        fbBtn.setOwnerFragment(this);
        fbBtn.setSharing(true);
        fbBtn.setListener(this);
        return v;
    }

    @Override
    protected void destroyFragment() {
        
        
    }

    @Override
    protected void detachFragment() {
    }

    @Override
    public void sharedSuccess(Share share, Response response) {
        super.sharedSuccess(share, response);
        removeFragment();
    }

    @Override
    public void sharedFailure(RetrofitError error) {
        super.sharedFailure(error);
        removeFragment();
    }
    
    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.btn_close:
                // Close pops only the top fragment, returning to whatever was below this popup.
                if (getActivity() instanceof GoldenBarreActivity) {
                    ((GoldenBarreActivity) getActivity()).popFragment();
                }
                break;
            case R.id.btn_training:
                // The ranked flag is cleared first, then the fragment stack is popped to its root
                // so this popup is gone before the native game restarts.
                if (getActivity() instanceof GoldenBarreActivity) {
                    ((GoldenBarreActivity) getActivity()).setRankedGame(false);
                    ((GoldenBarreActivity) getActivity()).popToRoot();
                    CppBridge.restartGame(getActivity());
                }
                break;
            default:
                break;
        }
    }

  

}
