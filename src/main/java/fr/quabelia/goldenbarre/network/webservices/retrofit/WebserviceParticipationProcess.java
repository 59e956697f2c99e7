/*
 * Relays the participation request's result to an optional listener and can resend the request.
 * Success removes the loading view and then reports. Failure is classified by manageError, and
 * only OTHER_ERROR is reported. Retry casts the current context to FragmentActivity and resends
 * the stored Participation for the stored current user.
 */
package fr.quabelia.goldenbarre.network.webservices.retrofit;

import android.content.Context;
import android.support.v4.app.FragmentActivity;

import fr.quabelia.goldenbarre.Utils.StorageUtils;
import fr.quabelia.goldenbarre.models.Participation;
import fr.quabelia.goldenbarre.network.webservices.generic.WebserviceProcess;
import fr.quabelia.goldenbarre.network.webservices.generic.WebservicesFactory;

import retrofit.RetrofitError;
import retrofit.client.Response;

public class WebserviceParticipationProcess extends WebserviceProcess<Participation> {
    IWebserviceListenerParticipation listener;

    @Override
    public void retryFailedWebservice() {
        Context context = WebservicesFactory.getCurrentContext();
        // The cast requires the current context to be a FragmentActivity; any other context type
        // throws ClassCastException here.
        WebservicesFactory.participation((FragmentActivity) context, StorageUtils.getCurrentUser(context), (Participation) objectParameters, listener, fragmentActivity);
    }

    public WebserviceParticipationProcess(IWebserviceListenerParticipation listener, FragmentActivity fragmentActivity) {
        super(fragmentActivity);
        this.listener = listener;
    }

    @Override
    public void success(Participation participation, Response response) {
        removeLoadingView();
        if (listener != null) {
            listener.participationSuccess(participation, response);
        }
    }

    @Override
    public void failure(RetrofitError error) {
        // Errors classified as anything other than OTHER_ERROR end here without a listener call.
        GoldenBarreError errorType = manageError(error);
        if (errorType == GoldenBarreError.OTHER_ERROR) {
            if (listener != null) {
                listener.participationFailure(error);
            }
        }
    }

    public interface IWebserviceListenerParticipation {
        public void participationSuccess(Participation participation, Response response);

        public void participationFailure(RetrofitError error);
    }
}
