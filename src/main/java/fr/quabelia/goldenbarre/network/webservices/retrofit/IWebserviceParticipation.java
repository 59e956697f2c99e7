/*
 * Declares the Retrofit call that posts a Participation as the converted request body, with the
 * answer handed asynchronously to a WebserviceParticipationProcess.
 */
package fr.quabelia.goldenbarre.network.webservices.retrofit;

import fr.quabelia.goldenbarre.models.Participation;

import retrofit.http.Body;
import retrofit.http.POST;

public interface IWebserviceParticipation {

    @POST("/api/participation/")
    void participation(@Body Participation participation, WebserviceParticipationProcess listener);
}
