/*
 * Login popup: email and password are checked locally, then sent to the get-user webservice. Two
 * text links start a lost-password request or swap to registration. Each link is a SpannableString
 * whose tail is coloured, bold and clickable. LinkMovementMethod on the TextViews lets taps reach
 * the ClickableSpans. The lost-password result comes back through the listener methods and is
 * shown in a dialog. createUserSuccess closes the popup after the base class has run. The Facebook
 * button here only connects and never shares.
 */
package fr.quabelia.goldenbarre.fragments.popups;

import android.graphics.Typeface;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.text.style.ForegroundColorSpan;
import android.text.style.StyleSpan;
import android.util.Log;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import fr.quabelia.goldenbarre.R;
import fr.quabelia.goldenbarre.Utils.StringUtils;
import fr.quabelia.goldenbarre.fragments.GoldenBarreBaseFragment;
import fr.quabelia.goldenbarre.models.LostPassword;
import fr.quabelia.goldenbarre.models.User;
import fr.quabelia.goldenbarre.network.webservices.generic.WebservicesFactory;
import fr.quabelia.goldenbarre.network.webservices.retrofit.WebserviceLostPasswordProcess;
import fr.quabelia.goldenbarre.views.FacebookButton;

import retrofit.RetrofitError;
import retrofit.client.Response;

public class LoginFragment extends GoldenBarreBaseFragment implements View.OnClickListener,
        WebserviceLostPasswordProcess.IWebserviceListenerLostPassword {

    public static String LOG_TAG = LoginFragment.class.getSimpleName();

    @Override
    protected int getLayoutId() {
        return R.layout.fragment_connection;
    }

    @Override
    protected View initFragment(View v) {
        v.findViewById(R.id.btn_close).setOnClickListener(this);
        v.findViewById(R.id.btn_validate).setOnClickListener(this);
        initializeFacebookButton(v);

        // Each link text keeps its plain start; only its end part gets the blue colour, bold style
        // and click handler.
        Spannable spannableStringPassword = new SpannableString(
                getString(R.string.popup_connection_forgotten_password));
        Spannable spannableStringRegistration = new SpannableString(
                getString(R.string.popup_connection_no_account));
        StyleSpan boldSpan = new StyleSpan(Typeface.BOLD);

        // Span ends are the full string lengths, so each styled part runs to the last character.
        int spanLength = getString(R.string.popup_connection_forgotten_password).length();
        int spanLengthRegistation = getString(R.string.popup_connection_no_account).length();
        // The forgotten-password span starts at index 22, or at the string's end if it is shorter.
        // A 40-character string is styled from 22 to 40. A 15-character one gets an empty span at
        // 15 and so shows no visible link.
        final int INDEX = 22;
        int i = spanLength < INDEX ? spanLength : INDEX;
        // The registration span starts just after the first '?'. With no '?', indexOf gives -1,
        // the start becomes 0 and the whole string is styled.
        int startRegistration = getString(R.string.popup_connection_no_account).indexOf('?') + 1;
        spannableStringPassword.setSpan(new ForegroundColorSpan(getActivity().getResources()
                .getColor(R.color.gb_blue)), i, spanLength, Spanned.SPAN_INCLUSIVE_INCLUSIVE);
        spannableStringPassword.setSpan(boldSpan, i, spanLength, Spanned.SPAN_INCLUSIVE_INCLUSIVE);

        spannableStringRegistration.setSpan(boldSpan, startRegistration,
                spanLengthRegistation, Spanned.SPAN_INCLUSIVE_INCLUSIVE);
        spannableStringRegistration.setSpan(new ForegroundColorSpan(getActivity().getResources()
                .getColor(R.color.gb_blue)), startRegistration, spanLengthRegistation,
                Spanned.SPAN_INCLUSIVE_INCLUSIVE);
        // These spans fire only because LinkMovementMethod is set on both TextViews below.
        ClickableSpan clicSpan = new ClickableSpan() {
            @Override
            public void onClick(View widget) {
                forgetPassword();
            }
        };

        ClickableSpan clicSpanRegistation = new ClickableSpan() {
            @Override
            public void onClick(View widget) {
                registration();                
            }
        };
        spannableStringRegistration.setSpan(clicSpanRegistation, startRegistration, spanLengthRegistation, Spanned.SPAN_INCLUSIVE_INCLUSIVE);
        spannableStringPassword.setSpan(clicSpan, i, spanLength, Spanned.SPAN_INCLUSIVE_INCLUSIVE);
        TextView tvRegistration = (TextView) v.findViewById(R.id.text_no_account);
        TextView tvPassword = (TextView) v.findViewById(R.id.text_forgotten_password);
        // Without the movement method the spans would still be drawn but would not react to
        // touches.
        tvPassword.setMovementMethod(LinkMovementMethod.getInstance());
        tvPassword.setText(spannableStringPassword);
        tvRegistration.setMovementMethod(LinkMovementMethod.getInstance());
        tvRegistration.setText(spannableStringRegistration);
        return v;
    }

    /**
     * Sets the Facebook button to the plain connect look with sharing off, with this fragment as
     * its fragment and listener.
     */
    private void initializeFacebookButton(View v) {
        FacebookButton fbBtn = (FacebookButton) v.findViewById(R.id.btn_fbconnect);
        fbBtn.setFBConnectButtonLook();
        fbBtn.setFragment(this);
        fbBtn.setListener(this);
        fbBtn.setSharing(false);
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
                removeFragment();
                break;
            }
            case R.id.btn_validate:
                login();
                break;
            default:
                break;
        }
    }

    /**
     * Reads the email from the activity's view tree. An empty address and an invalid one each get
     * their own dialog. Only a valid address is sent to the lost-password webservice, which
     * reports back through sendPasswordSuccess or sendPasswordFailure.
     */
    public void forgetPassword() {

        String email = ((EditText) getActivity().findViewById(R.id.connection_email)).getText()
                .toString();
        // Comparing with "" is true only for an empty string, so whitespace-only input goes on to
        // the validity check.
        if ("".equalsIgnoreCase(email)) {
            SimpleDialogFragment dialog = new SimpleDialogFragment(
                    getString(R.string.popup_connection_error_email_empty), null);
            dialog.show(getFragmentManager(), LOG_TAG);
        }
        else if (!StringUtils.checkEmailValidity(email)) {
            SimpleDialogFragment dialog = new SimpleDialogFragment(
                    getString(R.string.popup_connection_error_email), null);
            dialog.show(getFragmentManager(), LOG_TAG);
        }
        else {
            WebservicesFactory.getLostPassword(getActivity(), email, this, getActivity());
        }
        
    }
    
    /**
     * Replaces this popup with RegistrationFragment.
     */
    public void registration() {
    	removeAndDisplayFragment(RegistrationFragment.class);
	}

    /**
     * Checks run in order: empty email, invalid email, empty password. The first failure leaves a
     * dialog set, which is shown instead of calling the webservice.
     */
    protected void login() {
        String email = ((EditText) getActivity().findViewById(R.id.connection_email)).getText()
                .toString();
        String password = ((EditText) getActivity().findViewById(R.id.connection_password))
                .getText().toString();
        SimpleDialogFragment dialog = null;
        if ("".equalsIgnoreCase(email)) {
            dialog = new SimpleDialogFragment(
                    getString(R.string.popup_connection_error_email_empty), null);
        }
        else if (!StringUtils.checkEmailValidity(email)) {
            dialog = new SimpleDialogFragment(
                    getString(R.string.popup_connection_error_email), null);
        }
        else if ("".equalsIgnoreCase(password)) {
            dialog = new SimpleDialogFragment(
                    getString(R.string.popup_connection_error_password_empty), null);

        }
        if (dialog != null) {
            dialog.show(getFragmentManager(), null);
        }
        else {
            // Reached only when every check passed; this fragment is passed as the listener for
            // the response.
            WebservicesFactory.getUser(getActivity(), email, password, this, getActivity());
        }
    }

    /**
     * Logs the response object, then shows one of two messages chosen by its result code.
     */
    @Override
    public void sendPasswordSuccess(LostPassword lostpassword, Response response) {
        Log.d(LOG_TAG, "" + lostpassword);
        SimpleDialogFragment dialog;
        // A result of 0 shows the account-unknown message; any other value shows the mail-sent
        // message.
        if (lostpassword.getResult() == 0 ) {
            dialog = new SimpleDialogFragment(getString(R.string.popup_lost_password_account_unknwon), null);
        } else
        	 dialog = new SimpleDialogFragment(getString(R.string.popup_lost_password_mail_sent), null);
        dialog.show(getFragmentManager(), LOG_TAG);
    }

	/**
	 * Any RetrofitError from the lost-password call, network or HTTP, shows the generic server
	 * error with an error title.
	 */
	@Override
	public void sendPasswordFailure(RetrofitError error) {
        SimpleDialogFragment dialog = new SimpleDialogFragment(
                getString(R.string.popup_error_server), getString(R.string.popup_error));
        dialog.show(getFragmentManager(), LOG_TAG);
	}
	
	/**
	 * The base handling runs first; the popup is removed afterwards.
	 */
	public void createUserSuccess(User user, Response response) {
		super.createUserSuccess(user, response);
		removeFragment();
	}
}
