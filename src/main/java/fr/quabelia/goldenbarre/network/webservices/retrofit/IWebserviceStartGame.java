/*
 * Declares the Retrofit call that posts a StartGame as the converted request body, answered
 * asynchronously through a WebserviceStartGameProcess.
 */
package fr.quabelia.goldenbarre.network.webservices.retrofit;

import fr.quabelia.goldenbarre.models.StartGame;

import retrofit.http.Body;
import retrofit.http.POST;

public interface IWebserviceStartGame {

    @POST("/api/startgame/")
    void startGame(@Body StartGame startGame, WebserviceStartGameProcess listener);
}
