/*
 * Declares the Retrofit call that creates a user from Facebook sign-up data. Each argument is sent
 * as a form-encoded field. Unlike the password-based creation in IWebserviceUser, it carries no
 * password field, and its answer goes to a WebserviceUserProcess.
 */
package fr.quabelia.goldenbarre.network.webservices.retrofit;

import retrofit.http.Field;
import retrofit.http.FormUrlEncoded;
import retrofit.http.POST;

public interface IWebserviceFacebookUser {
    @FormUrlEncoded
    @POST("/api/facebookuser/")
    void createUser(@Field("email") String email, @Field("first_name") String firstName, @Field("last_name") String lastName,
                    @Field("nickname") String nickname, @Field("phone") String phone, @Field("fbid") String fbid, @Field("locale") String locale, @Field("pushtoken") String pushToken,
                    @Field("platform") int platform, @Field("optin") boolean optin, WebserviceUserProcess listener);
}
