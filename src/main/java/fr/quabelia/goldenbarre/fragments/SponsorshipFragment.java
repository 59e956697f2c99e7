/*
 * Lets the logged-in user sponsor someone either by email or through a Facebook friend, on two
 * tabs switched by the title views. Both paths end in postSponsorship, which builds a Sponsorship
 * from the recipient, the type and the user id and sends it through WebservicesFactory.
 * sponsorshipSuccess and sponsorshipFailure turn the answer into a dialog. Friends are listed only
 * once a Facebook session is open: onResume loads them directly if it already is, and otherwise
 * shows the connect button and sets up a UiLifecycleHelper whose status callback loads them when
 * the session opens. Tapping a friend opens a requests dialog, and its completion posts the
 * sponsorship for the returned recipient id.
 */
package fr.quabelia.goldenbarre.fragments;

import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.facebook.FacebookException;
import com.facebook.Request;
import com.facebook.Session;
import com.facebook.SessionState;
import com.facebook.UiLifecycleHelper;
import com.facebook.model.GraphUser;
import com.facebook.widget.WebDialog;

import fr.quabelia.goldenbarre.R;
import fr.quabelia.goldenbarre.Utils.Constants;
import fr.quabelia.goldenbarre.Utils.FollowAnalyticsUtils;
import fr.quabelia.goldenbarre.Utils.StorageUtils;
import fr.quabelia.goldenbarre.Utils.StringUtils;
import fr.quabelia.goldenbarre.adapters.FbSponsoringAdapter;
import fr.quabelia.goldenbarre.fragments.popups.SimpleDialogFragment;
import fr.quabelia.goldenbarre.models.Sponsorship;
import fr.quabelia.goldenbarre.models.User;
import fr.quabelia.goldenbarre.network.webservices.generic.WebservicesFactory;
import fr.quabelia.goldenbarre.network.webservices.retrofit.WebserviceSponsorshipProcess;
import fr.quabelia.goldenbarre.views.FacebookButton;

import java.util.List;

import retrofit.RetrofitError;
import retrofit.client.Response;

public class SponsorshipFragment extends GoldenBarreBaseFragment implements View.OnClickListener,
        WebserviceSponsorshipProcess.IWebserviceListenerSponsorship, AdapterView.OnItemClickListener {

    public SponsorshipFragment() {


    }


    @Override
    public void onDetach() {

        super.onDetach();
    }

    @Override
    protected int getLayoutId() {
        return R.layout.fragment_sponsorship;
    }

    @Override
    protected View initFragment(View v) {

        v.findViewById(R.id.btn_home).setOnClickListener(this);
        v.findViewById(R.id.btn_validate).setOnClickListener(this);

        titleEmail = (TextView) v.findViewById(R.id.title_email);
        titleEmail.setOnClickListener(this);
        titleEmail.setClickable(true);
        titleFacebook = (TextView) v.findViewById(R.id.title_facebook);
        titleFacebook.setOnClickListener(this);
        titleFacebook.setClickable(true);
        titleFacebook.setTextAppearance(getActivity(), R.style.ranking_title_selected);
        titleEmail.setTextAppearance(getActivity(), R.style.ranking_title_normal);


        emailView = v.findViewById(R.id.view_email);
        facebookView = v.findViewById(R.id.view_facebook);

        // These calls override the Facebook styling set just above, so the email tab is the one
        // selected and shown at start.
        titleEmail.setTextAppearance(getActivity(), R.style.ranking_title_selected);
        titleFacebook.setTextAppearance(getActivity(), R.style.ranking_title_normal);
        emailView.setVisibility(View.VISIBLE);
        facebookView.setVisibility(View.GONE);

        emailEdit = (EditText) v.findViewById(R.id.edit_email);

        fbBtn = (FacebookButton) v.findViewById(R.id.btn_fbconnect);

        // Rows are filled asynchronously by getUsersFriends; a tap on a friend goes to
        // onItemClick.
        friendsList = (ListView) v.findViewById(R.id.friends_list);
        mAdapter = new FbSponsoringAdapter(getActivity());
        friendsList.setAdapter(mAdapter);
        friendsList.setOnItemClickListener(this);

        return v;

    }

    @Override
    public void onResume() {
        Session currentSession = Session.getActiveSession();
        // An already open session skips the connect flow. Otherwise the helper created in
        // initFacebookFragment loads friends once the session reports opened.
        if (currentSession != null && currentSession.isOpened()) {
            getUsersFriends(currentSession);
            fbBtn.setVisibility(View.GONE);
            friendsList.setVisibility(View.VISIBLE);

        } else {
            fbBtn.setFBConnectButtonLook();
            fbBtn.setFragment(this);
            this.initFacebookFragment();

            fbBtn.setVisibility(View.VISIBLE);
            friendsList.setVisibility(View.GONE);
        }

        super.onResume();
    }

    @Override
    protected void destroyFragment() {
    }

    @Override
    protected void detachFragment() {
    }

    /**
     * The views are set in initFragment and fbCallback in initFacebookFragment; fbUiLifeCycle and
     * bundle are not declared here and come from GoldenBarreBaseFragment.
     */
    TextView titleEmail, titleFacebook;
    View emailView, facebookView;
    EditText emailEdit;

    FacebookButton fbBtn;
    FacebookStatusListCallback fbCallback;
    ListView friendsList;
    FbSponsoringAdapter mAdapter;

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.btn_validate:
                String recipient = emailEdit.getText().toString();
                // Because of short-circuiting, an empty field skips checkEmailValidity; both an
                // empty and an invalid address show the same error dialog.
                if (recipient.length() > 0 && StringUtils.checkEmailValidity(recipient)) {

                    this.postSponsorship(recipient, Constants.WS_CONST_SPONSORSHIP_TYPE_VALUE_EMAIL);

                } else {
                    SimpleDialogFragment dialog = new SimpleDialogFragment(
                            getString(R.string.popup_connection_error_email), null);
                    dialog.show(getFragmentManager(), null);

                }
                break;

            case R.id.btn_home:
                // Home here removes this fragment instead of calling goToHome.
                this.removeFragment();
                break;
            case R.id.title_email:

                titleEmail.setTextAppearance(getActivity(), R.style.ranking_title_selected);
                titleFacebook.setTextAppearance(getActivity(), R.style.ranking_title_normal);
                emailView.setVisibility(View.VISIBLE);
                facebookView.setVisibility(View.GONE);

                break;
            case R.id.title_facebook:

                titleFacebook.setTextAppearance(getActivity(), R.style.ranking_title_selected);
                titleEmail.setTextAppearance(getActivity(), R.style.ranking_title_normal);
                emailView.setVisibility(View.GONE);
                facebookView.setVisibility(View.VISIBLE);

                break;

            default:
                break;

        }

    }

    /**
     * Does nothing when no user is stored, so neither path sends a request without a login; the
     * answer arrives in sponsorshipSuccess or sponsorshipFailure.
     */
    private void postSponsorship(String recipient, int type) {
        User user = StorageUtils.getCurrentUser(getActivity());
        if (user != null) {
            Sponsorship s = new Sponsorship();
            s.setRecipient(recipient);
            s.setType(type);
            s.setUser(user.getId());
            WebservicesFactory.sponsorship(getActivity(), user, s, this, getActivity());
        }
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // The adapter item is cast to GraphUser, and its id addresses the request dialog to that
        // one friend.
        final GraphUser graphUser = (GraphUser) mAdapter.getItem(position);
        Session currentSession = Session.getActiveSession();
        if (currentSession.isOpened()) {
            WebDialog.RequestsDialogBuilder dialogBuilder = new WebDialog.RequestsDialogBuilder(
                    getActivity(), currentSession);
            dialogBuilder.setMessage(getString(R.string.sponsorship_message_facebook));
            dialogBuilder.setTo(graphUser.getId());
            //registers a callback listener for when the dialog closes or fails.
            dialogBuilder.setOnCompleteListener(new WebDialog.OnCompleteListener() {
                public void onComplete(Bundle values, FacebookException error) {
                    if (error != null) {
                        Log.v("FB REQUEST", "COMPLETE " + error.getLocalizedMessage());
                    } else {
                        Log.v("FB REQUEST", "COMPLETE");
                        // The value under "to[0]" is read as the first recipient's id and becomes
                        // the recipient of a Facebook-type sponsorship.
                        String id = values.getString("to[0]");
                        postSponsorship(id, Constants.WS_CONST_SPONSORSHIP_TYPE_VALUE_FACEBOOK);
                    }
                }

            });

            WebDialog d = dialogBuilder.build();
            d.show();
        }
    }

    @Override
    public void sponsorshipSuccess(Sponsorship sponsorship, Response response) {
        SimpleDialogFragment dialog = null;
        // Only the three known result codes build a dialog; any other code shows nothing.
        switch (sponsorship.getResult()) {
            case Constants.WS_CONST_SPONSORSHIP_RESULT_OK:
                FollowAnalyticsUtils.userSponsored(sponsorship.getType());
                dialog = new SimpleDialogFragment(getString(R.string.sponsorship_result_ok), null);
                break;

            case Constants.WS_CONST_SPONSORSHIP_RESULT_ALREADY_SPONSORED:
                dialog = new SimpleDialogFragment(getString(R.string.sponsorship_result_already_sponsored), null);
                break;

            case Constants.WS_CONST_SPONSORSHIP_RESULT_ALREADY_USER:
                dialog = new SimpleDialogFragment(getString(R.string.sponsorship_result_already_account), null);
                break;
            default:
                break;

        }
        // The email field is cleared only when a dialog is shown, so an unknown result code leaves
        // the typed address in place.
        if (dialog != null) {
            emailEdit.setText("");
            dialog.show(getFragmentManager(), null);
        }

    }

    @Override
    public void sponsorshipFailure(RetrofitError error) {

        SimpleDialogFragment dialog = new SimpleDialogFragment(
                getString(R.string.sponsorship_result_ko), null);
        dialog.show(getFragmentManager(), null);

    }

    @Override
    public void initFacebookFragment() {
        // Builds the status callback and the helper, then forwards the stored bundle to the
        // helper's onCreate; desinitFacebookFragment undoes all three steps.
        fbCallback = new FacebookStatusListCallback();
        fbUiLifeCycle = new UiLifecycleHelper(getActivity(), fbCallback);
        fbUiLifeCycle.onCreate(this.bundle);
    }

    @Override
    public void desinitFacebookFragment() {
        // The null check lets this run before initFacebookFragment has been called, or twice in a
        // row.
        if (fbUiLifeCycle != null)
            fbUiLifeCycle.onDestroy();

        fbCallback = null;
        fbUiLifeCycle = null;

    }

    private void getUsersFriends(Session session) {
        // The request runs asynchronously, and its callback adds every returned friend to
        // mAdapter, the same list that onItemClick reads by position.
        Request request = Request.newMyFriendsRequest(
                session, new Request.GraphUserListCallback() {

                    @Override
                    public void onCompleted(List<GraphUser> users, com.facebook.Response response) {
                        Log.v("FB ", ">>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>");
                        mAdapter.addUsers(users);
                    }
                }

        );
        request.executeAsync();
    }


    protected class FacebookStatusListCallback implements Session.StatusCallback {

        @Override
        public void call(Session session, SessionState state, Exception exception) {
            onSessionStateChange(session, state, exception);

        }

        private void onSessionStateChange(Session session, SessionState state, Exception exception) {
            // Only an opened state acts, by loading friends; a closed state is only logged.
            if (state.isOpened()) {
                Log.v("FB onSessionStateChange", "FB session opened>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>");

                getUsersFriends(session);

            } else if (state.isClosed()) {
                Log.v("FB onSessionStateChange", "FB session closed>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>");
            }

        }

    }

}
