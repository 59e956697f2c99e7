/*
 * Name-only update popup with the close button hidden and the password inputs hidden and disabled,
 * leaving validate as the only wired button. checkFields reads the names, and a non-null User from
 * it is sent with WebservicesFactory.updateUser. Both the read and the send use
 * WebservicesFactory.getCurrentContext rather than the activity. Unlike UpdateAccountInfoFragment,
 * initFragment does not prefill the names and no setCurrentUser call is made here.
 */
package fr.quabelia.goldenbarre.fragments.popups;

import android.view.View;
import android.widget.TextView;

import fr.quabelia.goldenbarre.R;
import fr.quabelia.goldenbarre.Utils.StorageUtils;
import fr.quabelia.goldenbarre.fragments.GoldenBarreBaseFragment;
import fr.quabelia.goldenbarre.models.User;
import fr.quabelia.goldenbarre.network.webservices.generic.WebservicesFactory;

public class UpdateAccountInfoPsgFragment extends
        GoldenBarreBaseFragment implements View.OnClickListener {
    public static String LOG_TAG = UpdateAccountInfoPsgFragment.class.getSimpleName();

    @Override
    protected int getLayoutId() {
        return R.layout.fragment_update_info;
    }

    @Override
    protected View initFragment(View v) {
        v.findViewById(R.id.btn_validate).setOnClickListener(this);
        v.findViewById(R.id.update_info_password).setVisibility(View.GONE);
        // Disabling as well as hiding keeps the password input from taking focus or input.
        v.findViewById(R.id.update_info_password).setEnabled(false);
        v.findViewById(R.id.update_info_password_text).setVisibility(View.GONE);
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
     * An empty first or last name shows a dialog and returns null. Otherwise the names are set on
     * the fetched stored user, with no write back to storage in this class.
     */
    private User checkFields() {
        String firstname = ((TextView) getActivity().findViewById(R.id.update_info_first_name))
                .getText().toString();
        String lastname = ((TextView) getActivity().findViewById(R.id.update_info_last_name))
                .getText().toString();
        User user = null;
        if (firstname.equals("")
                || lastname.equals("")) {
            SimpleDialogFragment dialog = new SimpleDialogFragment(
                    getString(R.string.popup_update_info_fill_all_fields),
                    null);
            dialog.show(getFragmentManager(), null);
        } else {
            // A user must already be stored, since the result is used without a null check.
            user = StorageUtils.getCurrentUser(WebservicesFactory.getCurrentContext());
            user.setFirstname(firstname);
            user.setLastname(lastname);
        }
        return user;
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.btn_validate:
                User user = checkFields();
                if (user != null) {
                    WebservicesFactory.updateUser(WebservicesFactory.getCurrentContext(), user, this,
                            this.getActivity());
                }
                break;
        }
    }
}
