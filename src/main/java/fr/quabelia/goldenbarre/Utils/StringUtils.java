package fr.quabelia.goldenbarre.Utils;

import android.content.Context;
import android.util.Patterns;

import fr.quabelia.goldenbarre.R;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.Locale;

/**
 * Text helpers: email check, stream reading, game time and time left display.
 */
public class StringUtils {

    public static boolean checkEmailValidity(final String email) {
        return Patterns.EMAIL_ADDRESS.matcher(email).matches();
    }

    public static String convertStreamToString(final InputStream is) throws IOException {
        final BufferedReader reader = new BufferedReader(new InputStreamReader(is, "UTF-8"));
        final StringBuilder sb = new StringBuilder();
        String line;
        while ((line = reader.readLine()) != null) {
            sb.append(line).append('\n');
        }
        reader.close();
        return sb.toString();
    }

    /**
     * A game time with hundredths, truncated: "12.34", or "1:02.34" from one minute.
     * The small margin keeps a float such as 0.29f (0.2899999...) from showing 0.28.
     */
    public static String getTimeToString(final float seconds) {
        final long hundredths = (long) (seconds * 100.0 + 0.001);
        final long minutes = hundredths / 6000;
        final long secs = (hundredths / 100) % 60;
        if (minutes > 0) {
            return String.format(Locale.US, "%d:%02d.%02d", minutes, secs, hundredths % 100);
        }
        return String.format(Locale.US, "%d.%02d", secs, hundredths % 100);
    }

    /**
     * Time left in days, hours and minutes, from the largest non-zero unit; nothing left shows 0 min.
     */
    public static String getDayTimeToString(final Context ctx, final long seconds) {
        final long left = Math.max(seconds, 0);
        final int days = (int) (left / 86400);
        final int hours = (int) (left % 86400 / 3600);
        final int minutes = (int) (left % 3600 / 60);
        if (days > 0) {
            return ctx.getString(R.string.time_left_days, days, hours, minutes);
        } else if (hours > 0) {
            return ctx.getString(R.string.time_left_hours, hours, minutes);
        }
        return ctx.getString(R.string.time_left_minutes, minutes);
    }
}
