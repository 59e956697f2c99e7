/*
 * Declares a GET to the lost-password endpoint that sends the email as a query parameter.
 */
package fr.quabelia.goldenbarre.network.webservices.retrofit;

import retrofit.http.GET;
import retrofit.http.Query;

public interface IWebserviceLostPassword {

    @GET("/api/lostpassword/")
    void sendPassword(@Query("email") String email, WebserviceLostPasswordProcess listener);
}
