/*
 * Registration popup that creates an account either from a filled-in form or from a Facebook
 * login. The validate button runs checkFields, which either shows a SimpleDialogFragment for the
 * first failing rule or builds a User. That User goes to WebservicesFactory.createUser with this
 * fragment as the callback. A Facebook login arrives through userFbLoged and goes to
 * connectFacebookUser instead. Results come back through createUserSuccess, which hands the user
 * to GoldenBarreActivity and closes the popup, or createUserFailed, which maps the server's status
 * and error body to a message dialog.
 */
package fr.quabelia.goldenbarre.fragments.popups;

import android.view.View;
import android.widget.CheckBox;
import android.widget.TextView;

import com.facebook.Session;
import com.facebook.model.GraphUser;

import fr.quabelia.goldenbarre.R;
import fr.quabelia.goldenbarre.Utils.Constants;
import fr.quabelia.goldenbarre.Utils.FollowAnalyticsUtils;
import fr.quabelia.goldenbarre.Utils.StringUtils;
import fr.quabelia.goldenbarre.activities.GoldenBarreActivity;
import fr.quabelia.goldenbarre.fragments.GoldenBarreBaseFragment;
import fr.quabelia.goldenbarre.models.User;
import fr.quabelia.goldenbarre.network.webservices.generic.WebservicesFactory;
import fr.quabelia.goldenbarre.views.FacebookButton;

import java.io.IOException;

import org.json.JSONException;
import org.json.JSONObject;

import retrofit.RetrofitError;
import retrofit.client.Response;

public class RegistrationFragment extends GoldenBarreBaseFragment implements View.OnClickListener {

    @Override
    protected int getLayoutId() {
        return R.layout.fragment_registration;
    }

    @Override
    protected View initFragment(View v) {

        FacebookButton fbBtn;
        // The Facebook button gets its connect look and this fragment as both listener and owning
        // fragment; fbBtn is local and not kept after this method.
        v.findViewById(R.id.btn_close).setOnClickListener(this);
        v.findViewById(R.id.btn_validate).setOnClickListener(this);
        fbBtn = (FacebookButton) v.findViewById(R.id.btn_fbconnect);
        fbBtn.setFBConnectButtonLook();
        fbBtn.setListener(this);
        fbBtn.setFragment(this);

        return v;
    }

    @Override
    protected void destroyFragment() {
    }

    @Override
    protected void detachFragment() {
    }

    /**
     * Returns a new User, or null after showing a dialog, and onClick sends nothing on null. Rules
     * are checked in order and only the first failure is shown: any empty field, then email format
     * via StringUtils.checkEmailValidity, then a password shorter than
     * Constants.USER_PASSWORD_MINIMAL_LENGTH. Fields are looked up through the activity rather
     * than this fragment's view, so the form must be attached when validate is pressed.
     */
    protected User checkFields() {
        String email = ((TextView) getActivity().findViewById(R.id.registration_email))
                .getText().toString();
        String password = ((TextView) getActivity()
                .findViewById(R.id.registration_password))
                .getText().toString();
        String nickname = ((TextView) getActivity().findViewById(R.id.nickname))
                .getText().toString();
        String phone = ((TextView) getActivity().findViewById(R.id.phone))
                .getText().toString();
        String name = ((TextView) getActivity().findViewById(R.id.name))
                .getText().toString();
        String surname = ((TextView) getActivity().findViewById(R.id.surname))
                .getText().toString();

        // Only exactly empty strings count as missing, so a field holding only spaces passes this
        // test.
        if ("".equals(email) || "".equals(password) || "".equals(nickname) || "".equals(phone)
                || "".equals(name) || "".equals(surname)) {
            SimpleDialogFragment dialog = new SimpleDialogFragment(
                    getString(R.string.popup_registration_fill_all_fields),
                    null);
            dialog.show(getFragmentManager(), null);
        } else if (!StringUtils.checkEmailValidity(email)) {
            SimpleDialogFragment dialog = new SimpleDialogFragment(
                    getString(R.string.popup_connection_error_email),
                    null);
            dialog.show(getFragmentManager(), null);
        } else if (password.length() < Constants.USER_PASSWORD_MINIMAL_LENGTH) {
            SimpleDialogFragment dialog = new SimpleDialogFragment(
                    getString(R.string.popup_registration_password_must_be_longer),
                    null);
            dialog.show(getFragmentManager(), null);
        } else {

            // Language is "en" unless the locale country equals "fr" ignoring case; country "CA"
            // gives "en", country "FR" gives "fr".
            String lang="fr";

            if (!getResources().getConfiguration().locale.getCountry().toLowerCase().equalsIgnoreCase("fr")) {
                lang="en";
            }
            boolean optin = ((CheckBox)getActivity().findViewById(R.id.optin)).isChecked();
            // The eighth argument is empty for form signups, whereas userFbLoged puts the Facebook
            // id in that slot; the phone is also set again through setPhone after construction.
            User user = new User(email, surname, name, password, nickname, "",
                    lang, "", phone, optin);
            user.setPhone(phone);
            return user;
        }
        return null;
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.btn_close:
                removeFragment();
                break;
            case R.id.btn_validate:
                User user = checkFields();
                if (user != null) {
                    WebservicesFactory.createUser(getActivity(), user,
                            this, this.getActivity());
                }
                break;
        }
    }

    /**
     * Builds the account from the GraphUser: the Facebook id fills both the password slot and the
     * eighth argument, and the two name slots are left empty. The nickname is the first name, a
     * dot and the first letter of the last name, so "Ann" and "Lee" give "Ann.L". Requires an
     * email property and a non-empty last name, since both are used without a check.
     */
    @Override
    protected void userFbLoged(GraphUser user) {
        String lang = "fr";

        if (!getResources().getConfiguration().locale.getCountry().toLowerCase().equalsIgnoreCase("fr")) {
            lang="en";
        }
        // The opt-in checkbox is read from the activity, so the form's choice applies to Facebook
        // signups as well.
        boolean optin = ((CheckBox)getActivity().findViewById(R.id.optin)).isChecked();
        User userToPost = new User(user.getProperty("email").toString(), "",
                "", user.getId(),
                user.getFirstName() + "." + user.getLastName().charAt(0), "",
                lang, user.getId(), "", optin);
        // fbid is set explicitly in addition to the id passed to the constructor.
        userToPost.setFbid(user.getId());
        WebservicesFactory.connectFacebookUser(getActivity(),
                userToPost, this, this.getActivity());
    }

    /**
     * Order is analytics profile, joker count pushed to other fragments, then authenticationDone.
     * The success dialog is shown before the popup removes itself.
     */
    @Override
    public void createUserSuccess(User user,
                                  Response response) {
        FollowAnalyticsUtils.createProfile(user.getId());
        GoldenBarreActivity goldenBarreActivity = ((GoldenBarreActivity) getActivity());
        goldenBarreActivity.updateJokersInFragments(user.getJokers());
        goldenBarreActivity.authenticationDone(user);
        SimpleDialogFragment dialog = new SimpleDialogFragment(
                getString(R.string.popup_registration_success), null);
        dialog.show(getFragmentManager(), null);
        removeFragment();
    }

    /**
     * Builds at most one dialog and shows it once at the end. If the body parses but matches no
     * known case, dialog stays null and nothing is shown.
     */
    @Override
    public void createUserFailed(RetrofitError error) {
        SimpleDialogFragment dialog = null;
        // Any active Facebook session is closed and its token cleared on every failure, including
        // failures of form signups.
        Session openSession = Session.getActiveSession();
        if (openSession != null) {
            openSession.closeAndClearTokenInformation();
        }
        // With no response at all, such as a network failure, the server error dialog is shown
        // directly and the status switch is skipped.
        if (error.getResponse() == null) {
            SimpleDialogFragment errorDialog = new SimpleDialogFragment(
                    getString(R.string.popup_error_server),
                    getString(R.string.popup_error));
            errorDialog.show(getFragmentManager(),
                    null);
        } else {
            switch (error.getResponse().getStatus()) {
                // A bad request body is parsed as JSON, and a non-empty nickname entry means the
                // nickname is taken. A missing key makes getString throw JSONException, which
                // shows the generic server error. An IOException while reading the body is only
                // printed, so no dialog appears.
                case Constants.SERVER_RESPONSE_BAD_REQUEST:
                    try {
                        JSONObject jsonObject = new JSONObject(
                                StringUtils
                                        .convertStreamToString(error
                                                .getResponse()
                                                .getBody().in()));
                        String nickname = jsonObject
                                .getString(Constants.WS_KEY_NICKNAME);
                        if (!"".equals(nickname)) {
                            dialog = new SimpleDialogFragment(
                                    getString(
                                            R.string.popup_registration_error_nickname_already_exist),
                                    getString(R.string.popup_error));
                        }
                    } catch (JSONException e) {
                        dialog = new SimpleDialogFragment(
                                getString(R.string.popup_error_server),
                                getString(R.string.popup_error));
                    } catch (IOException e) {
                        e.printStackTrace();
                    } catch (Exception e) {
                        dialog = new SimpleDialogFragment(
                                getString(R.string.popup_error_server),
                                getString(R.string.popup_error));
                    }
                    break;
                // A conflict body's error text is compared exactly against two messages, one for
                // an existing email and one for an existing psguser. Any other text leaves dialog
                // null. Parse and read failures behave as in the bad request case.
                case Constants.SERVER_RESPONSE_CONFLICT:
                    try {
                        JSONObject jsonObject = new JSONObject(
                                StringUtils
                                        .convertStreamToString(error
                                                .getResponse()
                                                .getBody().in()));
                        String errorMessage = jsonObject.getString(Constants.WS_REGISTER_USER_ERROR);
                        if (errorMessage.equals("email already exist")) {
                            dialog = new SimpleDialogFragment(
                                    getString(
                                            R.string.popup_registration_error_user_already_exist),
                                    getString(R.string.popup_error));
                        } else if (errorMessage.equals("psguser already exist")) {
                            dialog = new SimpleDialogFragment(
                                    getString(R.string.popup_registration_error_already_psg_user),
                                    getString(R.string.popup_error));
                        }
                    } catch (JSONException e) {
                        dialog = new SimpleDialogFragment(
                                getString(R.string.popup_error_server),
                                getString(R.string.popup_error));
                    } catch (IOException e) {
                        e.printStackTrace();
                    } catch (Exception e) {
                        dialog = new SimpleDialogFragment(
                                getString(R.string.popup_error_server),
                                getString(R.string.popup_error));
                    }
                    break;
                // Any other status code shows the generic server error with the error title.
                default:
                    dialog = new SimpleDialogFragment(
                            getString(R.string.popup_error_server),
                            getString(R.string.popup_error));
                    break;
            }
            if (dialog != null) {
                dialog.show(getFragmentManager(), null);
            }
        }
    }
}
