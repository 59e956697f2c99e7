/*
 * Declares the Retrofit call that posts an EndGame as the request body to the end-game endpoint.
 */
package fr.quabelia.goldenbarre.network.webservices.retrofit;

import fr.quabelia.goldenbarre.models.EndGame;

import retrofit.http.Body;
import retrofit.http.POST;

public interface IWebserviceEndGame {

    @POST("/api/endgame/")
    void endGame(@Body EndGame endGame, WebserviceEndGameProcess listener);
}
