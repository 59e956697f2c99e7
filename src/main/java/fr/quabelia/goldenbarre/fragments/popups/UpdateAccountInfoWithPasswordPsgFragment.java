/*
 * Popup for setting first name, last name and password, with the close button hidden so validate
 * is the only wired button. initFragment does not prefill any field. checkFields requires all
 * three fields and a minimum password length, then stores the updated user. onClick then sends it
 * through WebservicesFactory.updateUser with this fragment as the callback.
 */
package fr.quabelia.goldenbarre.fragments.popups;

import android.view.View;
import android.widget.TextView;

import fr.quabelia.goldenbarre.R;
import fr.quabelia.goldenbarre.Utils.Constants;
import fr.quabelia.goldenbarre.Utils.StorageUtils;
import fr.quabelia.goldenbarre.fragments.GoldenBarreBaseFragment;
import fr.quabelia.goldenbarre.models.User;
import fr.quabelia.goldenbarre.network.webservices.generic.WebservicesFactory;

public class UpdateAccountInfoWithPasswordPsgFragment extends
        GoldenBarreBaseFragment implements View.OnClickListener {
    public static String LOG_TAG = UpdateAccountInfoWithPasswordPsgFragment.class.getSimpleName();

    @Override
    protected int getLayoutId() {
        return R.layout.fragment_update_info;
    }

    @Override
    protected View initFragment(View v) {
        v.findViewById(R.id.btn_validate).setOnClickListener(this);
        v.findViewById(R.id.btn_close).setVisibility(View.GONE);
        return v;
    }

    @Override
    protected void destroyFragment() {
    }

    @Override
    protected void detachFragment() {
    }

    /**
     * Checks run in order: any empty field first, then a password shorter than
     * Constants.USER_PASSWORD_MINIMAL_LENGTH. A password one character short of that constant is
     * refused, one of exactly that length passes. Each failure shows its own dialog and returns
     * null.
     */
    private User checkFields() {
        String lastname = ((TextView) getActivity().findViewById(R.id.update_info_last_name))
                .getText().toString();
        String firstname = ((TextView) getActivity().findViewById(R.id.update_info_first_name))
                .getText().toString();
        String password = ((TextView) getActivity().findViewById(R.id.update_info_password))
                .getText().toString();
        User user = null;
        if (lastname.equals("")
                || firstname.equals("")
                || password.equals("")) {
            SimpleDialogFragment dialog = new SimpleDialogFragment(
                    getString(R.string.popup_update_info_fill_all_fields),
                    null);
            dialog.show(getFragmentManager(), null);
        } else if (password.length() < Constants.USER_PASSWORD_MINIMAL_LENGTH) {
            SimpleDialogFragment dialog = new SimpleDialogFragment(
                    getString(R.string.popup_update_info_password_must_be_longer),
                    null);
            dialog.show(getFragmentManager(), null);
        } else {
            // A user must already be stored, as it is used without a null check. Storage is read
            // and written through getCurrentContext, while onClick sends the request with
            // getActivity.
            user = StorageUtils.getCurrentUser(WebservicesFactory.getCurrentContext());
            user.setPassword(password);
            user.setFirstname(firstname);
            user.setLastname(lastname);
            // The user is stored with the new password and names, as sent below.
            StorageUtils.setCurrentUser(WebservicesFactory.getCurrentContext(), user);
        }
        return user;
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.btn_validate:
                // Nothing is sent when checkFields returns null, so the dialog it showed is the
                // only feedback.
                User user = checkFields();
                if (user != null) {
                    WebservicesFactory.updateUser(this.getActivity(), user, this,
                            this.getActivity());
                }
                break;
        }
    }
}
