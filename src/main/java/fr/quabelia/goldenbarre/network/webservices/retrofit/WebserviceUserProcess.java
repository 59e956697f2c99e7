/*
 * Handles all three user calls in one callback class, choosing behaviour by the HTTP verb given at
 * construction: GET reads, POST creates and PATCH updates. Every success updates the stored
 * current user before the listener is told, and a read may trigger a background update. Failures
 * run the base handling; for verbs other than GET, manageError then filters to OTHER_ERROR, and
 * each verb maps to its own listener method. Retry resends the stored User for PATCH, and
 * otherwise the stored email and password.
 */
package fr.quabelia.goldenbarre.network.webservices.retrofit;

import android.support.v4.app.FragmentActivity;
import android.util.Log;

import fr.quabelia.goldenbarre.Utils.Constants;
import fr.quabelia.goldenbarre.Utils.StorageUtils;
import fr.quabelia.goldenbarre.models.User;
import fr.quabelia.goldenbarre.network.webservices.generic.WebserviceProcess;
import fr.quabelia.goldenbarre.network.webservices.generic.WebservicesFactory;

import retrofit.RetrofitError;
import retrofit.client.Response;

public class WebserviceUserProcess extends WebserviceProcess<User> {
    protected IWebserviceListenerUser listener;
    /**
     * Set once in the constructor; it selects the branches in success, failure and retry.
     */
    protected Constants.HTTP_VERB verb;

    @Override
    public void retryFailedWebservice() {
        if (verb == Constants.HTTP_VERB.PATCH) { // an update sets no parameters: send it again with the reloaded token
            ((User) objectParameters).setAuthtoken(StorageUtils.getCurrentUser(WebservicesFactory.getCurrentContext()).getAuthtoken());
            WebservicesFactory.updateUser(WebservicesFactory.getCurrentContext(), (User) objectParameters, listener, fragmentActivity);
            return;
        }
        // For any verb other than PATCH, including POST, this resends a read using the email and
        // password kept in the inherited parameters map.
        WebservicesFactory.getUser(WebservicesFactory.getCurrentContext(), parameters.get(Constants.WS_KEY_EMAIL), parameters.get(Constants.WS_KEY_PASSWORD), listener, fragmentActivity);
    }

    public WebserviceUserProcess(IWebserviceListenerUser listener, Constants.HTTP_VERB httpVERB, FragmentActivity fragmentActivity) {
        super(fragmentActivity);
        this.listener = listener;
        this.verb = httpVERB;
    }

    @Override
    public void failure(RetrofitError error) {
        super.failure(error);
        // A refused read of the user is not answered by reading the user again with the same credentials
        GoldenBarreError errorType = verb == Constants.HTTP_VERB.GET ? GoldenBarreError.OTHER_ERROR : manageError(error);
        if (errorType == GoldenBarreError.OTHER_ERROR) {
            // A verb outside GET, POST and PATCH falls through to default, and no listener is
            // called.
            switch (this.verb) {
                case GET:
                    if (listener != null) {
                        listener.readUserFailure(error);
                    }
                    break;

                case POST:
                    if (listener != null) {
                        listener.createUserFailed(error);
                    }
                    break;

                case PATCH:
                    if (listener != null) {
                        listener.updateUserFailure(error);
                    }
                    Log.v("UPDATE USER", "USER UPDATED ERROR");
                    break;

                default:
                    break;
            }
        }
    }

    @Override
    public void success(User user, Response response) {
        removeLoadingView();
        switch (this.verb) {
            case GET:
                // Storing first means the update check and the listener both see the user just
                // read.
                StorageUtils.setCurrentUser(WebservicesFactory.getCurrentContext(), user);
                // When isUserFieldToUpdate reports a pending change for the phone, an update is
                // sent with no listener and no activity, so its result reaches no screen.
                if (user.isUserFieldToUpdate(WebservicesFactory.getCurrentContext(), user.getPhone())) {
                    WebservicesFactory.updateUser(WebservicesFactory.getCurrentContext(), user, null, null);
                }
                if (listener != null) {
                    listener.readUserSuccess(user, response);
                }
                break;

            case POST:
                // A newly created user becomes the stored current user.
                StorageUtils.setCurrentUser(WebservicesFactory.getCurrentContext(), user);
                if (listener != null) {
                    listener.createUserSuccess(user, response);
                }
                break;

            case PATCH:
                // Merges the answer into the stored user instead of replacing it, then stores the
                // merged copy. The listener still gets the unmerged answer.
                User currentUser = StorageUtils.getCurrentUser(WebservicesFactory.getCurrentContext());
                currentUser.updateUserFieldToUpdate(user);
                StorageUtils.setCurrentUser(WebservicesFactory.getCurrentContext(), currentUser);
                if (listener != null) {
                    listener.updateUserSuccess(user, response);
                }
                break;

            default:
                break;
        }
    }

    public interface IWebserviceListenerUser {
        public void readUserSuccess(User user, Response response);

        public void updateUserSuccess(User user, Response response);

        public void createUserSuccess(User user, Response response);

        public void readUserFailure(RetrofitError error);

        public void updateUserFailure(RetrofitError error);

        public void createUserFailed(RetrofitError error);
    }
}
