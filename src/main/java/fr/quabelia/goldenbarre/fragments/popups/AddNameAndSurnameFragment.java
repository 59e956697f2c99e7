/*
 * Popup that reuses the update-info layout to collect only the first and last name. It hides the
 * layout's password field and label and disables the field. On validate, the entered names are set
 * on the stored current user, which is sent to the update-user webservice with this fragment as
 * listener.
 */
package fr.quabelia.goldenbarre.fragments.popups;

import android.view.View;
import android.widget.TextView;

import fr.quabelia.goldenbarre.R;
import fr.quabelia.goldenbarre.Utils.StorageUtils;
import fr.quabelia.goldenbarre.fragments.GoldenBarreBaseFragment;
import fr.quabelia.goldenbarre.models.User;
import fr.quabelia.goldenbarre.network.webservices.generic.WebservicesFactory;

public class AddNameAndSurnameFragment extends GoldenBarreBaseFragment implements View.OnClickListener {

	public static String LOG_TAG = AddNameAndSurnameFragment.class.getSimpleName();

	@Override
	protected int getLayoutId() {
		return R.layout.fragment_update_info;
	}

	@Override
	protected View initFragment(View v) {
		v.findViewById(R.id.btn_validate).setOnClickListener(this);
		// The shared layout also carries a password input; disabling it as well as hiding it keeps
		// it out of the form.
		v.findViewById(R.id.update_info_password).setVisibility(View.GONE);
		v.findViewById(R.id.update_info_password).setEnabled(false);
		v.findViewById(R.id.update_info_password_text).setVisibility(View.GONE);
		return v;
	}

	@Override
	protected void destroyFragment() {

	}

	@Override
	protected void detachFragment() {
	}

	/**
	 * Returns null after showing a dialog; callers must check for null before sending. Either
	 * name blank is rejected.
	 */
	private User checkFields() {
		// Fields are looked up in the activity's view tree, not in the inflated view, so this
		// popup's layout must be attached when validate is pressed.
		String firstname = ((TextView) getActivity().
				findViewById(R.id.update_info_first_name)).getText().toString();
		String lastname = ((TextView) getActivity().
				findViewById(R.id.update_info_last_name)).getText().toString();
		User user = null;
		if (firstname.equals("") || lastname.equals("")) {
			SimpleDialogFragment dialog = new SimpleDialogFragment(
					getString(R.string.popup_update_info_fill_all_fields), null);
			dialog.show(getFragmentManager(), null);
		} else {
			// Only the two names change on the user returned by StorageUtils; every other field is
			// sent as it was stored.
			user = StorageUtils.getCurrentUser(getActivity());
			user.setFirstname(firstname);
			user.setLastname(lastname);
		}
		return user;
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.btn_validate: {
			User user = checkFields();
			// On a failed check nothing is sent; the dialog already shown by checkFields is the
			// only feedback.
			if (user != null) {
				WebservicesFactory.updateUser(getActivity(),user, this, getActivity());
			}
			break;
		}
		default:
			break;
		}

	}

}
