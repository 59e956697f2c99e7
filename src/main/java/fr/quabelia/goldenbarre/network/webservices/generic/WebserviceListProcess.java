/*
 * Base Retrofit callback for calls that return a list of resources. Results and errors are
 * forwarded to a shared WebserviceProcessHandler. Subclasses supply retryFailedWebservice, which
 * the handler invokes after it refreshes the user on an unauthorized response.
 */
package fr.quabelia.goldenbarre.network.webservices.generic;

import android.support.v4.app.FragmentActivity;

import fr.quabelia.goldenbarre.Utils.Constants;
import fr.quabelia.goldenbarre.models.GoldenBarreResource;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import retrofit.Callback;
import retrofit.RetrofitError;
import retrofit.client.Response;

/**
 * Callbacks for REST WebServices calls for a list of object
 */
public abstract class WebserviceListProcess<T extends GoldenBarreResource> implements Callback<List<T>>,IWebserviceFailed {
	protected WebserviceProcessHandler wsProcessHandler;
	protected HashMap<String, String> parameters;
	protected GoldenBarreResource objectParameters;
    protected  FragmentActivity fragmentActivity;


    /**
     * Unlike the single-object callback, this constructor creates no parameters map and shows no
     * loading view, so parameters stays null until setParameters is called.
     */
    public  WebserviceListProcess(final FragmentActivity frag) {

		wsProcessHandler = new WebserviceProcessHandler(this);
        fragmentActivity= frag;

	}

	@Override
	public void failure(final RetrofitError error) {


		wsProcessHandler.failure(error);

	}

	@Override
	public void success(List<T> result, final Response response) {

		final int status = response.getStatus();
		
		// On a no-content status the list is replaced by an empty one, so the handler never
		// receives the body Retrofit passed for that status.
		if(status==Constants.SERVER_RESPONSE_NO_CONTENT) {
			result= new ArrayList<T>();
		}
		
		wsProcessHandler.success((List) result, response);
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
