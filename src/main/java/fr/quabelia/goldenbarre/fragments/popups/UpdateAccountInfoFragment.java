/*
 * Popup letting a signed-in user change their first and last name, with the password inputs
 * hidden. initFragment prefills both names from the stored user. With no stored user it instead
 * shows a sign-in-needed dialog and returns a null view. Validate runs checkFields, which writes
 * the new names into the stored user. onClick then sends that user through
 * WebservicesFactory.updateUser with this fragment as the callback.
 */
package fr.quabelia.goldenbarre.fragments.popups;

import android.view.View;
import android.widget.TextView;

import fr.quabelia.goldenbarre.R;
import fr.quabelia.goldenbarre.Utils.StorageUtils;
import fr.quabelia.goldenbarre.fragments.GoldenBarreBaseFragment;
import fr.quabelia.goldenbarre.models.User;
import fr.quabelia.goldenbarre.network.webservices.generic.WebservicesFactory;

public class UpdateAccountInfoFragment extends
        GoldenBarreBaseFragment implements View.OnClickListener {

    @Override
    protected int getLayoutId() {
        return R.layout.fragment_update_info;
    }

    @Override
    protected View initFragment(View v) {

        User user = StorageUtils.getCurrentUser(getActivity());
        // Buttons are wired only in this branch; with no stored user, the inflated view is dropped
        // and null is returned.
        if (user != null) {
            ((TextView) v.findViewById(R.id.update_info_first_name)).setText(user.getFirstname());
            ((TextView) v.findViewById(R.id.update_info_last_name)).setText(user.getLastname());
            v.findViewById(R.id.update_info_password).setVisibility(View.GONE);
            v.findViewById(R.id.update_info_password_text).setVisibility(View.GONE);
            v.findViewById(R.id.btn_close).setOnClickListener(this);
            v.findViewById(R.id.btn_validate).setOnClickListener(this);
        } else {
            SimpleDialogFragment dialog = new SimpleDialogFragment(getString(
                    R.string.popup_update_info_connection_needed), null);
            dialog.show(getFragmentManager(), null);
            v = null;
        }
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
        User user = null;
        switch (v.getId()) {
            case R.id.btn_close:
                removeFragment();
                break;
            case R.id.btn_validate:
                user = checkFields();
                if (user != null) {
                    WebservicesFactory.updateUser(getActivity(), user, this, this.getActivity());
                }
                break;
        }
    }

    /**
     * Fields are looked up through the activity rather than the fragment's view, so this popup's
     * layout must be attached.
     */
    public User checkFields() {
        String lastname = ((TextView) getActivity().findViewById(R.id.update_info_last_name))
                .getText().toString();
        String firstname = ((TextView) getActivity().findViewById(R.id.update_info_first_name))
                .getText().toString();
        User user = null;


        // Only exactly empty names are rejected; the dialog is shown and null returned, so onClick
        // sends no request.
        if (lastname.equals("") || firstname.equals("")) {
            SimpleDialogFragment dialog = new SimpleDialogFragment(
                    getString(R.string.popup_update_info_fill_all_fields),
                    null);
            dialog.show(getFragmentManager(), null);
        } else {
            // Local storage is updated here, before onClick issues the server request.
            user = StorageUtils.getCurrentUser(getActivity());
            user.setFirstname(firstname);
            user.setLastname(lastname);
            // The stored user is written back with the new names.
            StorageUtils.setCurrentUser(getActivity(), user);
        }
        return user;
    }

}
