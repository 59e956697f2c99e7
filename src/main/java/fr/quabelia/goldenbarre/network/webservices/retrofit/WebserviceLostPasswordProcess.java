/*
 * Relays the lost-password request's outcome to an optional listener. Success clears the loading
 * view and then reports. Failure runs the base class handling and then reports the error with no
 * manageError classification.
 */
package fr.quabelia.goldenbarre.network.webservices.retrofit;

import android.support.v4.app.FragmentActivity;

import fr.quabelia.goldenbarre.models.LostPassword;
import fr.quabelia.goldenbarre.network.webservices.generic.WebserviceProcess;

import retrofit.RetrofitError;
import retrofit.client.Response;

public class WebserviceLostPasswordProcess extends WebserviceProcess<LostPassword> {
    IWebserviceListenerLostPassword listener;

    /**
     * Has no body, so a failed lost-password request is not resent from here.
     */
    @Override
    public void retryFailedWebservice() {

    }

    public WebserviceLostPasswordProcess(IWebserviceListenerLostPassword listener, FragmentActivity fragmentActivity) {
        super(fragmentActivity);
        this.listener = listener;
    }

    @Override
    public void success(LostPassword lostPassword, Response response) {
        removeLoadingView();
        if (listener != null) {
            listener.sendPasswordSuccess(lostPassword, response);
        }
    }

    @Override
    public void failure(RetrofitError error) {
        // Every failure reaches the listener, unlike the game processes that filter by error type.
        super.failure(error);
        if (listener != null) {
            listener.sendPasswordFailure(error);
        }
    }

    public interface IWebserviceListenerLostPassword {
        public void sendPasswordSuccess(LostPassword lostPassword, Response response);

        public void sendPasswordFailure(RetrofitError error);
    }
}
