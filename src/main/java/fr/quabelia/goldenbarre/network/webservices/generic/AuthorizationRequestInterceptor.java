package fr.quabelia.goldenbarre.network.webservices.generic;

import fr.quabelia.goldenbarre.Utils.Constants;

import retrofit.RequestInterceptor;

/**
 * Build a simple request interceptor used for Authorization in webservice call
 */
public class AuthorizationRequestInterceptor implements RequestInterceptor {

	protected String authToken;

	public AuthorizationRequestInterceptor(final String authToken) {
		this.authToken = authToken;
	}

	@Override
	public void intercept(final RequestFacade request) {
		request.addHeader(Constants.HEADER_AUTHORIZATION, "Token " + this.authToken);
	}

}
