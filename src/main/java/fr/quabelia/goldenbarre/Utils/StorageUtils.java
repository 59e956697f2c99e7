/*
 * Persists app state on the device: the logged-in user and the current period are each
 * Java-serialized into their own private file, while the sound, first-launch and first-ranked-game
 * flags live in separate SharedPreferences files. Getters return null, or a default of true for
 * the flags, when nothing is stored. setSoundOn and setSoundOff also switch sound in
 * GoldenBarreActivity right away. Storing null through setCurrentUser is how a user is cleared.
 */
package fr.quabelia.goldenbarre.Utils;

import android.content.Context;
import android.content.SharedPreferences;

import fr.quabelia.goldenbarre.activities.GoldenBarreActivity;
import fr.quabelia.goldenbarre.models.Period;
import fr.quabelia.goldenbarre.models.User;

import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;

public class StorageUtils {
    public static final String GOLDENBARRE_STORAGE_FILE = "goldenbarre_file";
    public static final String GOLDENBARRE_PERIOD_STORAGE_FILE = "goldenbarre_period";
	
    public static User getCurrentUser(Context context) {
        User user = null;
        
        // Any failure, including a missing file on first run or a class mismatch, is caught and
        // printed, leaving user null.
        try {
            FileInputStream fis = context.openFileInput(StorageUtils.GOLDENBARRE_STORAGE_FILE);
            ObjectInputStream ois = new ObjectInputStream(fis);
            user = (User) ois.readObject();           
            ois.close();

        } catch (Exception e) {
        	e.printStackTrace();
        }

        // Delete file and make user null in case of something not right
        if(user != null && (user.getPassword() == null || user.getEmail() == null)){
        	
        	// This writes a serialized null rather than removing the file, so later reads get null
        	// from readObject.
        	StorageUtils.setCurrentUser(context, null);
        	user = null;
        }
        
        return user;
    }

    public static void setCurrentUser(Context context, User user) {
        FileOutputStream fos;
        try {
            // MODE_PRIVATE replaces any previous content, so each call leaves exactly one object
            // in the file.
            fos = context.openFileOutput(StorageUtils.GOLDENBARRE_STORAGE_FILE, Context.MODE_PRIVATE);
            ObjectOutputStream oos = new ObjectOutputStream(fos);
            oos.writeObject(user);
            oos.close();

        } 
        catch (Exception e) {
        	e.printStackTrace();
        }
    }
    
    public static Period getCurrentPeriod(Context context) {
    	Period period = null;
        
        // Unlike getCurrentUser, every failure here is swallowed without printing, so a missing
        // period file just yields null.
        try {
            FileInputStream fis = context.openFileInput(StorageUtils.GOLDENBARRE_PERIOD_STORAGE_FILE);
            ObjectInputStream ois = new ObjectInputStream(fis);
            period = (Period) ois.readObject();           
            ois.close();

        } catch (Exception e) {
        	
        }

        return period;
    }
    
	public static void setCurrentPeriod(Context context, Period period) {
	    FileOutputStream fos;
	    try {
	        fos = context.openFileOutput(StorageUtils.GOLDENBARRE_PERIOD_STORAGE_FILE, Context.MODE_PRIVATE);
	        ObjectOutputStream oos = new ObjectOutputStream(fos);
	        oos.writeObject(period);
	        oos.close();
	
	    } catch (Exception e) {
	        e.printStackTrace();
	    }
	}
    
	/*************************************************
	* SHARED PREFERENCE GOLDENBARRE SOUND
	*************************************************/
	
	// Sound
	public static void setSoundOff(Context context)
	{
		// The preference is committed before the activity is told, so a later getSound already
		// sees the new value.
		setSound(context, false);
		GoldenBarreActivity.disableSound();
	}
	
	public static void setSoundOn(Context context)
	{
		setSound(context, true);
		GoldenBarreActivity.enableSound();
	}
	
	private static void setSound(Context context, boolean soundOn)
	{
		SharedPreferences pref = context.getSharedPreferences("GB_SOUND", Context.MODE_PRIVATE);
		// commit() writes synchronously before returning.
		SharedPreferences.Editor editor = pref.edit();
	
		// Set sound
		editor.putBoolean("sound", soundOn);
		
		// Commit changes
		editor.commit();
	}
	
	public static boolean getSound(Context context)
	{
		SharedPreferences pref = context.getSharedPreferences("GB_SOUND", Context.MODE_PRIVATE);
		return pref.getBoolean("sound", true); // sound on by default
	}
	
	/*************************************************
	* SHARED PREFERENCE GOLDENBARRE FIRST LAUNCH
	*************************************************/
	
	public static void setFirstLaunch(Context context)
	{
		// Only false is ever stored, so the flag flips from its default true once and cannot be
		// reset through this class.
		SharedPreferences pref = context.getSharedPreferences("GB_FIRSTLAUNCH", Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = pref.edit();
	
		// Set first launch
		editor.putBoolean("first", false);
		
		// Commit changes
		editor.commit();
	}
	
	public static boolean getFirstLaunch(Context context)
	{
		SharedPreferences pref = context.getSharedPreferences("GB_FIRSTLAUNCH", Context.MODE_PRIVATE);
		return pref.getBoolean("first", true); // first launch by default
	}
	
	/*************************************************
	* SHARED PREFERENCE GOLDENBARRE FIRST RANKED GAME
	 *************************************************/
	 
	 public static void setFirstRanked(Context context)
	 {
		 // Same one-way flag as first launch, kept in its own preferences file GB_FIRSTRANKED.
		 SharedPreferences pref = context.getSharedPreferences("GB_FIRSTRANKED", Context.MODE_PRIVATE);
		 SharedPreferences.Editor editor = pref.edit();

		 // Set first ranked game
		 editor.putBoolean("first_ranked", false);

		 // Commit changes
		 editor.commit();
	 }

	 /**
	  * Returns true until setFirstRanked has run once.
	  */
	 public static boolean getFirstRanked(Context context)
	 {
		 SharedPreferences pref = context.getSharedPreferences("GB_FIRSTRANKED", Context.MODE_PRIVATE);
		 return pref.getBoolean("first_ranked", true); // first ranked game by default
	 }
}
