/*
 * Declares GET calls on the player endpoints; their answers arrive as player lists through
 * list-based process callbacks.
 */
package fr.quabelia.goldenbarre.network.webservices.retrofit;

import retrofit.http.GET;
import retrofit.http.Query;

public interface IWebservicePlayer {

    /**
     * Sends no user query parameter.
     */
    @GET("/api/player/")
    void getPlayer(WebservicePlayerProcess listener);

    /**
     * Adds the user query parameter, so user 7 requests /api/player/?user=7.
     */
    @GET("/api/player/")
    void getPlayer(@Query("user") int user, WebservicePlayerProcess listener);

    @GET("/api/playerperiod/")
    void getPlayerPeriod(@Query("user") int user, WebservicePlayerPeriodProcess listener);
}
