/*
 * Shared handler for webservice callbacks. On an unauthorized response it reads the stored user
 * and requests it again from the server with the stored email and password. Once that succeeds, it
 * saves the returned user and calls retryFailedWebservice on the listener that owns it. It also
 * shows a network error dialog when a call got no response at all.
 */
package fr.quabelia.goldenbarre.network.webservices.generic;

import android.support.v4.app.FragmentActivity;

import fr.quabelia.goldenbarre.R;
import fr.quabelia.goldenbarre.Utils.Constants;
import fr.quabelia.goldenbarre.Utils.StorageUtils;
import fr.quabelia.goldenbarre.fragments.popups.SimpleDialogFragment;
import fr.quabelia.goldenbarre.models.GoldenBarreResource;
import fr.quabelia.goldenbarre.models.User;
import fr.quabelia.goldenbarre.network.webservices.retrofit.WebserviceUserProcess;

import java.util.List;

import retrofit.RetrofitError;
import retrofit.client.Response;

/**
 * Handle all request callbacks (from any resource)
 */
public class WebserviceProcessHandler implements WebserviceUserProcess.IWebserviceListenerUser {

	public static String LOG_TAG = WebserviceProcessHandler.class.getSimpleName();

	protected IWebserviceFailed listener;

	public WebserviceProcessHandler( IWebserviceFailed listener) {
        this.listener = listener;
    }

	/**
	 * Returns true as soon as the reload is started, before the user comes back; the retry happens
	 * later in readUserSuccess.
	 */
	public boolean failure(final RetrofitError error) {

		// Checking getResponse for null first avoids reading a status from errors that carry no
		// HTTP response.
		if (error.getResponse() != null && error.getResponse().getStatus()==Constants.SERVER_RESPONSE_UNAUTHORIZED){
			// Unauthorized error. Reload the stored user from the services, then retry the failed webservice
			final User user = StorageUtils.getCurrentUser(WebservicesFactory.getCurrentContext());
			final String userEmail = user.getEmail();
			final String userPassword = user.getPassword();
			WebservicesFactory.getUser(WebservicesFactory.getCurrentContext(), userEmail, userPassword, this, null);
			return true;
		} else {

			return false;
		}
	}

	public void success(final GoldenBarreResource result, final Response response){

	}


	/**
	 * A null response means the request got no HTTP reply, which is treated as a network problem.
	 * Any error that has a response returns false and shows nothing.
	 */
	public boolean manageFailure(final RetrofitError error,final FragmentActivity act) {
		// Check network handling
		if (error.getResponse() == null) {
			// manage network error
			final String message = act.getString(R.string.popup_error_network);
			final String title = act.getString(R.string.popup_error);
            final SimpleDialogFragment diag = new SimpleDialogFragment(message, title);
            diag.show(act.getSupportFragmentManager(), null);
			return true;
		}else{
			return false;
		}
	}
	public void success( List<GoldenBarreResource> result, final Response response) {

	}


	/**
	 * Saving before retrying means the retried call runs after the reloaded user is stored.
	 */
	@Override
	public void readUserSuccess(final User user, final Response response) {
		// User reloaded: store it and retry the failed webservice
		StorageUtils.setCurrentUser(WebservicesFactory.getCurrentContext(), user);
        listener.retryFailedWebservice();
	}

	@Override
	public void readUserFailure(final RetrofitError error) {
		// The user could not be reloaded: the failed webservice is not retried with the token it was refused
	}

	@Override
	public void createUserSuccess(User user, Response response) {


	}

	@Override
	public void createUserFailed(RetrofitError error) {

    }

    @Override
    public void updateUserSuccess(User user, Response response) {

    }

    @Override
    public void updateUserFailure(RetrofitError retrofitError) {

    }
}
