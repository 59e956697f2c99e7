/*
 * Fetches the current game period and keeps the stored copy in step with the server. A 204 answer
 * and any failure both set the stored period to null, while any other success stores the returned
 * Period. The listener is told only after storage is updated, so it can read the stored value.
 * Retry does nothing.
 */
package fr.quabelia.goldenbarre.network.webservices.retrofit;

import android.support.v4.app.FragmentActivity;

import fr.quabelia.goldenbarre.Utils.StorageUtils;
import fr.quabelia.goldenbarre.models.Period;
import fr.quabelia.goldenbarre.network.webservices.generic.WebserviceProcess;
import fr.quabelia.goldenbarre.network.webservices.generic.WebservicesFactory;

import java.net.HttpURLConnection;

import retrofit.RetrofitError;
import retrofit.client.Response;

public class WebservicePeriodProcess extends WebserviceProcess<Period> {
    IWebserviceListenerPeriod listener;

    @Override
    public void retryFailedWebservice() {

    }

    public WebservicePeriodProcess(IWebserviceListenerPeriod listener, FragmentActivity fragmentActivity) {
        super(fragmentActivity);
        this.listener = listener;
    }

    @Override
    public void failure(RetrofitError error) {
        super.failure(error);
        // Clearing on failure means later readers of the stored period find none rather than an
        // older one.
        StorageUtils.setCurrentPeriod(WebservicesFactory.getCurrentContext(), null);
        if (listener != null) {
            listener.readPeriodFailure(error);
        }
    }

    @Override
    public void success(Period period, Response response) {
        removeLoadingView();
        if (response.getStatus() == HttpURLConnection.HTTP_NO_CONTENT) {
            // No current period on the server side
            StorageUtils.setCurrentPeriod(WebservicesFactory.getCurrentContext(), null);
        } else {
            StorageUtils.setCurrentPeriod(WebservicesFactory.getCurrentContext(), period);
        }
        if (listener != null) {
            // The period argument is passed on unchanged even on 204, whatever the empty body
            // produced.
            listener.readPeriodSuccess(period, response);
        }
    }

    public interface IWebserviceListenerPeriod {
        public void readPeriodSuccess(Period period, Response response);

        public void readPeriodFailure(RetrofitError error);
    }
}
