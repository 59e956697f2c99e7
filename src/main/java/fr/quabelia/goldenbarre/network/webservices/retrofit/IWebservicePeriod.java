/*
 * Declares a parameterless GET of the period endpoint, answered asynchronously.
 */
package fr.quabelia.goldenbarre.network.webservices.retrofit;

import retrofit.http.GET;

public interface IWebservicePeriod {

    @GET("/api/period/")
    void getPeriod(WebservicePeriodProcess listener);
}
