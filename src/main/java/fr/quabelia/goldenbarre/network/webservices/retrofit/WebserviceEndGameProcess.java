/*
 * Receives the asynchronous result of the end-game request and relays it to a screen listener. On
 * success, the loading view is removed before the listener is told. On failure, the base class
 * handles the error first, then manageError classifies it, and only OTHER_ERROR reaches the
 * listener. retryFailedWebservice rebuilds the same request from the inherited objectParameters
 * and the stored current user.
 */
package fr.quabelia.goldenbarre.network.webservices.retrofit;

import android.content.Context;
import android.support.v4.app.FragmentActivity;

import fr.quabelia.goldenbarre.Utils.StorageUtils;
import fr.quabelia.goldenbarre.models.EndGame;
import fr.quabelia.goldenbarre.network.webservices.generic.WebserviceProcess;
import fr.quabelia.goldenbarre.network.webservices.generic.WebservicesFactory;

import retrofit.RetrofitError;
import retrofit.client.Response;

public class WebserviceEndGameProcess extends WebserviceProcess<EndGame> {
    /**
     * Optional; both callbacks check it for null before use.
     */
    IWebserviceListenerEndGame listener;

    @Override
    public void retryFailedWebservice() {
        Context context = WebservicesFactory.getCurrentContext();
        // Passes the same listener and activity, so the retried call reports back to the same
        // screen.
        WebservicesFactory.endGame(context, StorageUtils.getCurrentUser(context), (EndGame) objectParameters, listener, fragmentActivity);
    }

    public WebserviceEndGameProcess(IWebserviceListenerEndGame listener, FragmentActivity fragmentActivity) {
        super(fragmentActivity);
        this.listener = listener;
    }

    @Override
    public void success(EndGame endGame, Response response) {
        removeLoadingView();
        if (listener != null) {
            listener.endGameSuccess(endGame, response);
        }
    }

    @Override
    public void failure(RetrofitError error) {
        super.failure(error);
        GoldenBarreError errorType = manageError(error);
        if (errorType == GoldenBarreError.OTHER_ERROR) {
            if (listener != null) {
                listener.endGameFailure(error);
            }
        }
    }

    public interface IWebserviceListenerEndGame {
        public void endGameSuccess(EndGame endGame, Response response);

        public void endGameFailure(RetrofitError error);
    }
}
