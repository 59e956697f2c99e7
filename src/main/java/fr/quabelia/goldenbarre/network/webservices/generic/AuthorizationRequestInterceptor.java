package fr.quabelia.goldenbarre.network.webservices.generic;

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
		request.addHeader("Authorization", "Token " + this.authToken);
	}

}
