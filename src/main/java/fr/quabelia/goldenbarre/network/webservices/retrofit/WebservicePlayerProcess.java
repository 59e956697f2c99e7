/*
 * Relays the player list for one or all users to a listener, on top of the list-based base class.
 * After base success handling, a 204 answer is replaced with an empty list. Failures go through
 * the base handling and then to the listener without classification. Retry does nothing, so a
 * failed player read is not resent from here.
 */
package fr.quabelia.goldenbarre.network.webservices.retrofit;

import android.support.v4.app.FragmentActivity;

import fr.quabelia.goldenbarre.models.Player;
import fr.quabelia.goldenbarre.network.webservices.generic.WebserviceListProcess;

import java.net.HttpURLConnection;
import java.util.ArrayList;
import java.util.List;

import retrofit.RetrofitError;
import retrofit.client.Response;

public class WebservicePlayerProcess extends WebserviceListProcess<Player> {
    IWebserviceListenerPlayer listener;

    public WebservicePlayerProcess(IWebserviceListenerPlayer listener, FragmentActivity fragmentActivity) {
        super(fragmentActivity);
        this.listener = listener;
    }

    @Override
    public void retryFailedWebservice() {

    }

    @Override
    public void success(List<Player> players, Response response) {
        super.success(players, response);
        if (response.getStatus() == HttpURLConnection.HTTP_NO_CONTENT) {
            // A 204 reply reaches readPlayerSuccess as a list of size 0.
            players = new ArrayList<>();
        }

        if (listener != null) {
            listener.readPlayerSuccess(players, response);
        }
    }

    @Override
    public void failure(RetrofitError error) {
        super.failure(error);
        if (listener != null) {
            listener.readPlayerFailure(error);
        }
    }

    public interface IWebserviceListenerPlayer {
        public void readPlayerSuccess(List<Player> players, Response response);

        public void readPlayerFailure(RetrofitError error);
    }
}
