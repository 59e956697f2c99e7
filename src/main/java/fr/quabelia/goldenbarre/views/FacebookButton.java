package fr.quabelia.goldenbarre.views;

import android.app.Activity;
import android.content.Context;
import android.support.v4.app.Fragment;
import android.util.AttributeSet;
import android.view.View;
import android.widget.Button;

import com.facebook.Session;
import com.facebook.widget.FacebookDialog;

import fr.quabelia.goldenbarre.R;
import fr.quabelia.goldenbarre.fragments.GoldenBarreBaseFragment;

/**
 * The Facebook button: without an open session a click sets up the listener's Facebook part
 * afresh (a helper left from an earlier attempt is dropped) and opens one (the fragment's status
 * callback gets the state); with an open session and sharing on, it shares.
 */
public class FacebookButton extends Button implements View.OnClickListener {

    public interface FacebookButtonListener {
        void initFacebookFragment();

        void desinitFacebookFragment();

        void sharingComplete();
    }

    private FacebookButtonListener listener;
    private GoldenBarreBaseFragment ownerFragment;
    private Fragment fragment;
    private boolean sharing;

    public FacebookButton(Context context) {
        super(context);
        setOnClickListener(this);
    }

    public FacebookButton(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOnClickListener(this);
    }

    public void setListener(FacebookButtonListener listener) {
        this.listener = listener;
    }

    /** The fragment whose UiLifecycleHelper tracks a share. */
    public void setOwnerFragment(GoldenBarreBaseFragment ownerFragment) {
        this.ownerFragment = ownerFragment;
    }

    /** The fragment that a login answers. */
    public void setFragment(Fragment fragment) {
        this.fragment = fragment;
    }

    public void setSharing(boolean sharing) {
        this.sharing = sharing;
    }

    public void setFBShareButtonLook() {
        setText(R.string.facebook_share);
    }

    public void setFBConnectButtonLook() {
        setText(R.string.facebook_connect);
    }

    @Override
    public void onClick(View v) {
        Activity activity = (Activity) getContext();
        Session session = Session.getActiveSession();
        if (sharing && session != null && session.isOpened()) {
            processSharing(activity);
        } else {
            if (listener != null) {
                listener.desinitFacebookFragment();
                listener.initFacebookFragment();
            }
            Session.openActiveSession(activity, fragment, true, null);
        }
    }

    /**
     * Presents the share dialog; the owner fragment's helper tracks it, so its result reaches
     * the fragment's dialog callback through the activity's onActivityResult.
     */
    public void processSharing(Activity activity) {
        if (ownerFragment.getFbUiLifeCycle() == null) {
            ownerFragment.initFacebookFragment();
        }
        FacebookDialog.PendingCall call = new FacebookDialog.ShareDialogBuilder(activity)
                .setName(activity.getString(R.string.app_name)).build().present();
        ownerFragment.getFbUiLifeCycle().trackPendingDialogCall(call);
    }
}
