/*
 * Shows a form to update the user's first name, last name and password, with a close button that
 * removes the fragment and a validate button. Validate runs checkFields, which reports the first
 * failing rule in a dialog and returns null, or builds a User holding only those three values.
 * updateUser then sends that User through WebservicesFactory, passing this fragment along.
 */
package fr.quabelia.goldenbarre.fragments;

import android.view.View;
import android.widget.TextView;

import fr.quabelia.goldenbarre.R;
import fr.quabelia.goldenbarre.Utils.Constants;
import fr.quabelia.goldenbarre.fragments.popups.SimpleDialogFragment;
import fr.quabelia.goldenbarre.models.User;
import fr.quabelia.goldenbarre.network.webservices.generic.WebservicesFactory;

public class UpdateInfoFragment extends GoldenBarreBaseFragment {

	public static String LOG_TAG = UpdateInfoFragment.class.getSimpleName();


    @Override
	protected int getLayoutId() {
		return R.layout.fragment_update_info;
	}

    @Override
    protected View initFragment(View v) {
        initializeCloseButton(v);
        initializeValidateButton(v);

		return v;
    }

	private void initializeValidateButton(View v) {
		v.findViewById(R.id.btn_validate).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                updateUser();
            }
        });
	}

    private void updateUser() {
        User user = checkFields();
        // A null from checkFields means a dialog has already explained the problem, so no request
        // is sent.
        if(user != null){
            WebservicesFactory.updateUser(getActivity(), user, this, getActivity());
        }
    }

    private void initializeCloseButton(View v) {
        v.findViewById(R.id.btn_close).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
                removeFragment();
			}
		});
    }

    @Override
	protected void destroyFragment() {
	}

	@Override
	protected void detachFragment() {
	}

    private User checkFields() {
        // The fields are looked up in the activity's view hierarchy, not in the fragment view v
        // passed to initFragment.
        String firstName = ((TextView) getActivity().findViewById(R.id.update_info_first_name)).getText().toString();
        String lastName = ((TextView) getActivity().findViewById(R.id.update_info_last_name)).getText().toString();
        String password = ((TextView) getActivity().findViewById(R.id.update_info_password)).getText().toString();
        User user = null;
        // Emptiness is checked before length, so a blank password gets the fill-all message;
        // nothing is trimmed, so a single space counts as filled.
        if(firstName.equals("") || lastName.equals("") || password.equals("")){
            SimpleDialogFragment dialog = new SimpleDialogFragment(getString(R.string.popup_update_info_fill_all_fields), null);
            dialog.show(getFragmentManager(), null);
        } else if (password.length() < Constants.USER_PASSWORD_MINIMAL_LENGTH){
            SimpleDialogFragment dialog = new SimpleDialogFragment(getString(R.string.popup_update_info_password_must_be_longer), null);
            dialog.show(getFragmentManager(), null);
        } else {
            // Apart from the names and the password, every constructor argument is an empty string
            // or false.
            user = new User("", lastName, firstName, password, "", "", "", "", "", false);
        }
        return user;
    }

    /**
     * Object to parse for API.
     */
    private class InfoToSend {
        String name,suname,password;

        public InfoToSend(String name, String suname, String password) {
            this.name = name;
            this.suname = suname;
            this.password = password;
        }

    }

}
