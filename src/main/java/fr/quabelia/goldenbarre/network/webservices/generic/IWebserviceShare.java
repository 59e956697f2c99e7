package fr.quabelia.goldenbarre.network.webservices.generic;

import fr.quabelia.goldenbarre.models.Share;
import fr.quabelia.goldenbarre.network.webservices.retrofit.WebserviceShareProcess;

import retrofit.http.Body;
import retrofit.http.POST;

/**
 * WS Retrofit interface with all share REST methods
 */
public interface IWebserviceShare {

	@POST("/api/share/")
	void postShare(@Body Share share, final WebserviceShareProcess callback);
}
