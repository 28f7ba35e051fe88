package biblia.sagrada.catolica.completa.util;

import android.content.Context;
import android.util.Log;

public class Logger {

    public static final Logger INSTANCE = new Logger();

    /**
     * Writes the event to Android's log, tagged with its category.
     */
    public void logEvent(Context context, String category, String action, String label) {
        Log.i(category, action + ": " + label);
    }
}
