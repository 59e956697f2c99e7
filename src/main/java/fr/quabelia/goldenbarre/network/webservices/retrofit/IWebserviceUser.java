/*
 * Declares three user calls: a form-encoded creation by POST, a lookup by GET with the credentials
 * in the query string, and a form-encoded PATCH of one user. Each call hands its answer to a
 * WebserviceUserProcess, which tells the calls apart by the HTTP verb it was built with. Retrofit
 * treats the trailing process argument as the asynchronous callback for each call.
 */
package fr.quabelia.goldenbarre.network.webservices.retrofit;

import retrofit.http.Field;
import retrofit.http.FormUrlEncoded;
import retrofit.http.GET;
import retrofit.http.PATCH;
import retrofit.http.POST;
import retrofit.http.Path;
import retrofit.http.Query;

public interface IWebserviceUser {
    @FormUrlEncoded
    @POST("/api/user/")
    void createUser(@Field("email") String email, @Field("password") String password, @Field("first_name") String firstName, @Field("last_name") String lastName,
                    @Field("nickname") String nickname, @Field("phone") String phone, @Field("fbid") String fbid, @Field("locale") String locale, @Field("pushtoken") String pushToken,
                    @Field("platform") int platform, @Field("optin") boolean optin, WebserviceUserProcess listener);

    @GET("/api/user/")
    void getUser(@Query("email") String email, @Query("password") String password, @Query("pushtoken") String pushToken,
                 @Query("platform") int platform, @Query("locale") String locale, WebserviceUserProcess listener);

    /**
     * The {id} path segment is filled from the id argument, so user 42 is patched at
     * /api/userupdate/42/.
     */
    @FormUrlEncoded
    @PATCH("/api/userupdate/{id}/")
    void updateUser(@Path("id") int id, @Field("phone") String phone, @Field("first_name") String firstName, @Field("last_name") String lastName,
                    @Field("password") String password, @Field("pushtoken") String pushToken, @Field("locale") String locale, @Field("platform") int platform, WebserviceUserProcess listener);
}
