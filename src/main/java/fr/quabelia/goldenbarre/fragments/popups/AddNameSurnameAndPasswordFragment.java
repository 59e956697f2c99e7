/*
 * Popup on the update-info layout that collects the first name, last name and password.
 * checkFields shows a dialog and returns null at the first rule that fails. onClick calls the
 * update-user webservice only with a non-null user. That user is the stored current user, carrying
 * the three new values.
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

public class AddNameSurnameAndPasswordFragment extends GoldenBarreBaseFragment implements View.OnClickListener {

	public static String LOG_TAG = AddNameSurnameAndPasswordFragment.class.getSimpleName();

	@Override
	protected int getLayoutId() {
		return R.layout.fragment_update_info;
	}

	@Override
	protected View initFragment(View v) {
		v.findViewById(R.id.btn_validate).setOnClickListener(this);
		return v;
	}

	@Override
	protected void destroyFragment() {

	}

	@Override
	protected void detachFragment() {

	}

	private User checkFields() {
		// Values are read from the activity's view tree, so this popup's layout must be attached
		// when validate is pressed.
		String lastname = ((TextView) getActivity().findViewById(R.id.update_info_last_name)).getText().toString();
		String firstname = ((TextView) getActivity().findViewById(R.id.update_info_first_name)).getText().toString();
		String password =  ((TextView) getActivity().findViewById(R.id.update_info_password)).getText().toString();
		User user = null;
		// The "fill all fields" message appears when any of the three fields is blank.
		if (lastname.equals("") || firstname.equals("") || password.equals("")) {
			SimpleDialogFragment dialog = new SimpleDialogFragment(getString(R.string.popup_update_info_fill_all_fields),null);
			dialog.show(getFragmentManager(), null);	
		}
		else if (password.length() < Constants.USER_PASSWORD_MINIMAL_LENGTH) {	
			SimpleDialogFragment dialog = new SimpleDialogFragment(getString(R.string.popup_update_info_password_must_be_longer), null);
			dialog.show(getFragmentManager(), null);
		}
		else {
			// The three values are set on the user from StorageUtils; its other fields go out
			// unchanged.
			user = StorageUtils.getCurrentUser(getActivity());
			user.setFirstname(firstname);
			user.setLastname(lastname);
			user.setPassword(password);
		}
		return user;
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.btn_validate: {
			User user = checkFields();
			// A null user means a dialog was already shown, so the request is skipped.
			if(user != null)
				WebservicesFactory.updateUser(getActivity(),user, this, getActivity());

			break;
		}
		default:
			break;
		}

	}

}
