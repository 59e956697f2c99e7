/*
 * Base Retrofit callback for calls that return one resource. Construction tags the call with a
 * random id and, for a GoldenBarreActivity, shows its loading fragment. On failure, the loading
 * fragment is removed and the handler reports network errors. manageError asks the handler whether
 * the error was an unauthorized response, which also starts the user reload that later calls
 * retryFailedWebservice.
 */
package fr.quabelia.goldenbarre.network.webservices.generic;

import android.support.v4.app.FragmentActivity;

import fr.quabelia.goldenbarre.activities.GoldenBarreActivity;
import fr.quabelia.goldenbarre.models.GoldenBarreResource;

import java.util.HashMap;
import java.util.UUID;

import retrofit.Callback;
import retrofit.RetrofitError;
import retrofit.client.Response;

/**
 * Callback for REST WebServices calls
 */
public abstract class WebserviceProcess<T extends GoldenBarreResource> implements Callback<T> , IWebserviceFailed{
	protected WebserviceProcessHandler wsProcessHandler;
	protected HashMap<String, String> parameters;
	protected GoldenBarreResource objectParameters;
    protected  FragmentActivity fragmentActivity;
	protected String uid;

	public FragmentActivity getFragment() {
		return fragmentActivity;
	}

	public void setFragment(FragmentActivity fragment) {
		this.fragmentActivity = fragment;
	}

	public WebserviceProcess(final FragmentActivity frag) {
		uid=UUID.randomUUID().toString();
		parameters= new HashMap<String, String>();
		wsProcessHandler = new WebserviceProcessHandler(this);
		this.fragmentActivity= frag;
		if(fragmentActivity != null && fragmentActivity instanceof GoldenBarreActivity)	{
			this.fragmentActivity= frag;

			((GoldenBarreActivity) this.fragmentActivity).showLoadingFragment();
		}
	}

	/**
	 * With no activity, or an activity of another type, nothing happens on failure; the
	 * unauthorized check runs only through manageError.
	 */
	@Override
	public void failure(final RetrofitError error) {
		if(fragmentActivity != null && this.fragmentActivity instanceof GoldenBarreActivity)	{

			((GoldenBarreActivity) this.fragmentActivity).removeLoadingFragment();
			wsProcessHandler.manageFailure(error,fragmentActivity);
		}
	}

	private boolean isAuthError(final RetrofitError error) {
		return wsProcessHandler.failure(error);
	}

	/**
	 * Calling this has a side effect: on a 401 the handler starts reloading the user. Only
	 * AUTH_ERROR or OTHER_ERROR come out of it, never EOF_ERROR or NETWORK_ERROR.
	 */
	protected GoldenBarreError manageError(final RetrofitError error) {
		GoldenBarreError resultError = GoldenBarreError.OTHER_ERROR;

		if (isAuthError(error)) {
			resultError = GoldenBarreError.AUTH_ERROR;
		}

		return resultError;
	}

	@Override
	public void success(final T result, final Response response) {
		// The handler's success body is empty, so the result is only used if a subclass overrides
		// this method. The loading view is not removed here.
		wsProcessHandler.success(result, response);
	}

	public static enum GoldenBarreError {
		AUTH_ERROR, EOF_ERROR, NETWORK_ERROR, OTHER_ERROR
	}
	
	/**
	 * Simple cancel loading view
	 */
	protected void removeLoadingView() {
	
		if(fragmentActivity != null && this.fragmentActivity instanceof GoldenBarreActivity)	{

			((GoldenBarreActivity) this.fragmentActivity).removeLoadingFragment();
		}
	}

	public String getUid() {
		return uid;
	}

	public void setUid(String uid) {
		this.uid = uid;
	}

	public HashMap<String, String> getParameters() {
		return parameters;
	}

	public void setParameters(HashMap<String, String> parameters) {
		this.parameters = parameters;
	}

	public GoldenBarreResource getObjectParameters() {
		return objectParameters;
	}

	public void setObjectParameters(GoldenBarreResource objectParameters) {
		this.objectParameters = objectParameters;
	}

	public abstract void retryFailedWebservice();


}
