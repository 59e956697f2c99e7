/*
 * Logs the user out by overwriting the stored user with null and closing any active Facebook
 * session while clearing its token.
 */
package fr.quabelia.goldenbarre.Utils;

import android.content.Context;

import com.facebook.Session;

public class AccounUtils
{
	public static void disconnectUser(Context context)
	{
		// clear local data
		StorageUtils.setCurrentUser(context, null);
		
		// disconnect facebook user
		Session session = Session.getActiveSession();

		if (session != null) {
			session.closeAndClearTokenInformation();
		}
	}
}
