/*
 * Declares the Retrofit call that posts a Sponsorship as the converted request body, answered
 * asynchronously through a WebserviceSponsorshipProcess.
 */
package fr.quabelia.goldenbarre.network.webservices.retrofit;

import fr.quabelia.goldenbarre.models.Sponsorship;

import retrofit.http.Body;
import retrofit.http.POST;

public interface IWebserviceSponsorship {

    @POST("/api/sponsorship/")
    void sponsorship(@Body Sponsorship sponsorship, WebserviceSponsorshipProcess listener);
}
