/*
 * Sets up the process at startup: analytics first, then a server request for the current period,
 * then, if a user is stored locally, a refresh of that user using its stored email and password.
 */
package fr.quabelia.goldenbarre;

import android.annotation.SuppressLint;
import android.app.Application;

import fr.quabelia.goldenbarre.Utils.FollowAnalyticsUtils;
import fr.quabelia.goldenbarre.Utils.StorageUtils;
import fr.quabelia.goldenbarre.models.User;
import fr.quabelia.goldenbarre.network.webservices.generic.WebservicesFactory;

public class GoldenBarreApplication extends Application {
	public final static String LOG_TAG = GoldenBarreApplication.class.getSimpleName();
	
    @SuppressLint("DefaultLocale")
    @Override
    public void onCreate() {
    	super.onCreate();
    	FollowAnalyticsUtils.initialize(this);
    	
    	// get main configuration from server
    	WebservicesFactory.getPeriod(getApplicationContext(), null, null);
    	
    	// if user is logged, get infos
    	
    	// look for current user
        User currentUser = StorageUtils.getCurrentUser(this.getApplicationContext());
    	
        // getCurrentUser returns null when the stored user lacks an email or password, so this
        // runs only with both set.
        if(currentUser != null){
	        WebservicesFactory.getUser(
	        		getApplicationContext(),
	        		currentUser.getEmail(),
	        		currentUser.getPassword(),
	        		null,
	        		null);
        }
    }
}
