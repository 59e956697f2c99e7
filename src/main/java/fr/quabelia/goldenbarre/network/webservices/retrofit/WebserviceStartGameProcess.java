/*
 * Relays the start-game request's result and splits refusals into distinct listener calls. Success
 * removes the loading view and reports the StartGame. On failure, the base handling runs and
 * manageError filters to OTHER_ERROR. A 403 body is then parsed as JSON: a jokers entry leads to
 * startGameNoJokers, and its absence to startGameNoPeriod. Other statuses, and errors without a
 * response, go to startGameFailure. Retry casts the current context to FragmentActivity and
 * resends the stored StartGame.
 */
package fr.quabelia.goldenbarre.network.webservices.retrofit;

import android.content.Context;
import android.support.v4.app.FragmentActivity;

import fr.quabelia.goldenbarre.Utils.Constants;
import fr.quabelia.goldenbarre.Utils.StorageUtils;
import fr.quabelia.goldenbarre.Utils.StringUtils;
import fr.quabelia.goldenbarre.models.StartGame;
import fr.quabelia.goldenbarre.network.webservices.generic.WebserviceProcess;
import fr.quabelia.goldenbarre.network.webservices.generic.WebservicesFactory;

import java.io.IOException;
import java.net.HttpURLConnection;

import org.json.JSONException;
import org.json.JSONObject;

import retrofit.RetrofitError;
import retrofit.client.Response;

public class WebserviceStartGameProcess extends WebserviceProcess<StartGame> {
    IWebserviceListenerStartGame listener;

    @Override
    public void retryFailedWebservice() {
        Context context = WebservicesFactory.getCurrentContext();
        // The cast requires the current context to be a FragmentActivity; any other type throws
        // ClassCastException.
        WebservicesFactory.startGame((FragmentActivity) context, StorageUtils.getCurrentUser(context), (StartGame) objectParameters, listener, fragmentActivity);
    }

    public WebserviceStartGameProcess(IWebserviceListenerStartGame listener, FragmentActivity fragmentActivity) {
        super(fragmentActivity);
        this.listener = listener;
    }

    @Override
    public void failure(RetrofitError error) {
        super.failure(error);
        GoldenBarreError errorType = manageError(error);
        if (errorType == GoldenBarreError.OTHER_ERROR) {
            // Without a response, such as on a network error, there is no status to branch on, so
            // the plain failure is reported.
            if (error.getResponse() != null) {
                switch (error.getResponse().getStatus()) {
                    case HttpURLConnection.HTTP_FORBIDDEN:
                        try {
                            // Reads the whole error body into a string and parses it. Text that is
                            // not a JSON object also throws JSONException and is reported as no
                            // period.
                            JSONObject obj = new JSONObject(StringUtils.convertStreamToString(error.getResponse().getBody().in()));

                            // A "jokers" entry means no joker left; without it the forbidden answer means no period
                            obj.getString(Constants.WS_KEY_JOKERS);
                            if (listener != null) {
                                listener.startGameNoJokers();
                            }
                        } catch (IOException ex2) {
                            // A body read failure is only logged, and the listener gets no call.
                            ex2.printStackTrace();
                        } catch (JSONException e) {
                            if (listener != null) {
                                listener.startGameNoPeriod();
                            }
                            e.printStackTrace();
                        } catch (Exception e) {
                            // Any other exception, such as one from a missing body, is logged
                            // without a listener call.
                            e.printStackTrace();
                        }
                        break;
                    // Any non-403 status, for example 500, is reported through startGameFailure.
                    default:
                        if (listener != null) {
                            listener.startGameFailure(error);
                        }
                        break;
                }
            } else {
                if (listener != null) {
                    listener.startGameFailure(error);
                }
            }
        }
    }

    @Override
    public void success(StartGame startGame, Response response) {
        removeLoadingView();
        if (listener != null) {
            listener.startGameSuccess(startGame, response);
        }
    }

    public interface IWebserviceListenerStartGame {
        public void startGameSuccess(StartGame startGame, Response response);

        public void startGameFailure(RetrofitError error);

        public void startGameNoPeriod();

        public void startGameNoJokers();
    }
}
