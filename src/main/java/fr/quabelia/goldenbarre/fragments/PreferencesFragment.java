/*
 * Shows the settings screen: a sound toggle, a login/logout button, and buttons for home, the
 * CGUFragment popup and account update. In initFragment, the stored sound flag and the stored
 * current user pick the starting icon and label. onClick then flips or clears that same stored
 * state and updates the widget, so the screen and storage stay in step. Logging in is handed to a
 * LoginFragment popup, and authenticationDone is the later callback that switches the label to
 * logout.
 */
package fr.quabelia.goldenbarre.fragments;

import android.view.View;
import android.widget.Button;
import android.widget.ImageButton;

import fr.quabelia.goldenbarre.R;
import fr.quabelia.goldenbarre.Utils.AccounUtils;
import fr.quabelia.goldenbarre.Utils.FollowAnalyticsUtils;
import fr.quabelia.goldenbarre.Utils.StorageUtils;
import fr.quabelia.goldenbarre.fragments.popups.CGUFragment;
import fr.quabelia.goldenbarre.fragments.popups.LoginFragment;
import fr.quabelia.goldenbarre.fragments.popups.UpdateAccountInfoFragment;
import fr.quabelia.goldenbarre.models.User;

/**
 * Preferences fragment.
 *
 */
public class PreferencesFragment extends GoldenBarreBaseFragment implements
        View.OnClickListener {


    /**
     * Kept as fields because onClick and authenticationDone change their image and text long after
     * initFragment has found them.
     */
    private ImageButton soundBtn;
    private Button btnLog;

    public PreferencesFragment() {


    }


    @Override
    public void onDetach() {

        super.onDetach();
    }

    @Override
    protected int getLayoutId() {
        return R.layout.fragment_preferences;
    }

    @Override
    protected View initFragment(View v) {


        soundBtn = (ImageButton) v.findViewById(R.id.btn_sound);
        soundBtn.setOnClickListener(this);
        // The icon mirrors the stored flag: the selected drawable when sound is on, the normal one
        // when it is off.
        if (StorageUtils.getSound(getActivity())) {
            soundBtn.setImageResource(R.drawable.btn_sound_selected);
        } else {
            soundBtn.setImageResource(R.drawable.btn_sound_normal);
        }

        v.findViewById(R.id.btn_home).setOnClickListener(this);

        btnLog = (Button) v.findViewById(R.id.btn_log);
        btnLog.setOnClickListener(this);
        // A stored current user means someone is logged in, so the button offers logout; null
        // means it offers login.
        User user = StorageUtils.getCurrentUser(getActivity());
        if (user != null) {
            btnLog.setText(R.string.prefs_logout);
        } else {
            btnLog.setText(R.string.prefs_login);
        }
        v.findViewById(R.id.btn_cgu).setOnClickListener(this);
        
        v.findViewById(R.id.btn_update_account).setOnClickListener(this);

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

            case R.id.btn_sound:
                // Toggle: reads the stored flag, writes the opposite value, then sets the icon for
                // the new state, e.g. on leads to setSoundOff and the normal drawable.
                if (StorageUtils.getSound(getActivity())) {

                    StorageUtils.setSoundOff(getActivity());
                    this.soundBtn.setImageResource(R.drawable.btn_sound_normal);

                } else {

                    StorageUtils.setSoundOn(getActivity());
                    this.soundBtn.setImageResource(R.drawable.btn_sound_selected);

                }
                break;

            case R.id.btn_home:
                goToHome();
                break;
            case R.id.btn_log:
                // The user is read again at click time rather than cached, so a login completed in
                // the popup is seen here. Logging out unregisters the user id with
                // FollowAnalyticsUtils and disconnects the account, then resets the label at once
                // because no callback follows; without a user, the LoginFragment popup is shown
                // instead.
                User user = StorageUtils.getCurrentUser(getActivity());
                if (user != null) {
                    FollowAnalyticsUtils.unregisterUserId();
                    AccounUtils.disconnectUser(getActivity());
                    this.btnLog.setText(R.string.prefs_login);
                } else {
                    //popup
                    this.simpleDisplayFragment(LoginFragment.class);
                }
                break;
            case R.id.btn_update_account:
            	this.simpleDisplayFragment(UpdateAccountInfoFragment.class);
            	break;
            case R.id.btn_cgu:
                this.simpleDisplayFragment(CGUFragment.class);
                break;
            default:
                break;

        }

    }

    /**
     * Runs once login through the popup completes; only the label changes, because the user itself
     * is read from storage on the next click.
     */
    @Override
    public void authenticationDone(User user) {
        this.btnLog.setText(R.string.prefs_logout);
    }
}
