/*
 * Relays the sponsorship request's result to an optional listener and can resend the request.
 * Success removes the loading view and then reports. Failure runs the base handling first;
 * manageError then classifies the error, and only OTHER_ERROR is reported. Retry casts the current
 * context to FragmentActivity and resends the stored Sponsorship for the stored current user.
 */
package fr.quabelia.goldenbarre.network.webservices.retrofit;

import android.content.Context;
import android.support.v4.app.FragmentActivity;

import fr.quabelia.goldenbarre.Utils.StorageUtils;
import fr.quabelia.goldenbarre.models.Sponsorship;
import fr.quabelia.goldenbarre.network.webservices.generic.WebserviceProcess;
import fr.quabelia.goldenbarre.network.webservices.generic.WebservicesFactory;

import retrofit.RetrofitError;
import retrofit.client.Response;

public class WebserviceSponsorshipProcess extends WebserviceProcess<Sponsorship> {
    IWebserviceListenerSponsorship listener;

    @Override
    public void retryFailedWebservice() {
        Context context = WebservicesFactory.getCurrentContext();
        // The cast requires the current context to be a FragmentActivity; any other type throws
        // ClassCastException.
        WebservicesFactory.sponsorship((FragmentActivity) context, StorageUtils.getCurrentUser(context), (Sponsorship) objectParameters, listener, fragmentActivity);
    }

    public WebserviceSponsorshipProcess(IWebserviceListenerSponsorship listener, FragmentActivity fragmentActivity) {
        super(fragmentActivity);
        this.listener = listener;
    }

    @Override
    public void success(Sponsorship sponsorship, Response response) {
        removeLoadingView();
        if (listener != null) {
            listener.sponsorshipSuccess(sponsorship, response);
        }
    }

    @Override
    public void failure(RetrofitError error) {
        super.failure(error);
        // Errors of any other type stop here without a listener call.
        GoldenBarreError errorType = manageError(error);
        if (errorType == GoldenBarreError.OTHER_ERROR) {
            if (listener != null) {
                listener.sponsorshipFailure(error);
            }
        }
    }

    public interface IWebserviceListenerSponsorship {
        public void sponsorshipSuccess(Sponsorship sponsorship, Response response);

        public void sponsorshipFailure(RetrofitError error);
    }
}
