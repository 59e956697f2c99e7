/*
 * Relays the share request's result to a listener and can resend the request. Failure first runs
 * the base handling, and only errors that manageError classifies as OTHER_ERROR reach the
 * listener. Success removes the loading view and calls the listener without a null check, so this
 * process needs a listener. Retry resends the inherited stored Share with the current context.
 */
package fr.quabelia.goldenbarre.network.webservices.retrofit;

import android.support.v4.app.FragmentActivity;

import fr.quabelia.goldenbarre.models.Share;
import fr.quabelia.goldenbarre.network.webservices.generic.WebserviceProcess;
import fr.quabelia.goldenbarre.network.webservices.generic.WebservicesFactory;

import retrofit.RetrofitError;
import retrofit.client.Response;

public class WebserviceShareProcess extends WebserviceProcess<Share>{

    /**
     * Protected, so subclasses can reach the listener.
     */
    protected IWebserviceListenerShare listener;

    @Override
    public void retryFailedWebservice() {
        WebservicesFactory.share(WebservicesFactory.getCurrentContext(), (Share) objectParameters, listener, fragmentActivity);
    }

    public WebserviceShareProcess(IWebserviceListenerShare listener, FragmentActivity fragmentActivity) {
        super(fragmentActivity);
        this.listener = listener;
    }

    @Override
    public void failure(RetrofitError error) {
        super.failure(error);
        GoldenBarreError errorType = manageError(error);
        if (errorType == GoldenBarreError.OTHER_ERROR) {
            if (listener != null) {
                listener.sharedFailure(error);
            }
        }
    }

    @Override
    public void success(Share share, Response response) {
        removeLoadingView();
        // Unlike failure, this path has no null check, so a null listener throws
        // NullPointerException here.
        listener.sharedSuccess(share, response);
    }

    public interface IWebserviceListenerShare {
        public void sharedSuccess(Share share, Response response);
        public void sharedFailure(RetrofitError error);
    }
}
