package biblia.sagrada.catolica.completa.util;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Locale;

public class PreferenceUtils {

    public static final PreferenceUtils INSTANCE = new PreferenceUtils();

    public SharedPreferences getPreferences(Context context) {
        return PreferenceManager.getDefaultSharedPreferences(context);
    }

    /**
     * Takes a date as saveNote stores it, e.g. "2000-01-31 13:05:00", and writes it for the
     * user's locale. A date that does not parse is returned as it is.
     */
    public String formatDate(String date) {
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault());
        try {
            return DateFormat.getDateTimeInstance(DateFormat.MEDIUM, DateFormat.SHORT, Locale.getDefault()).format(sdf.parse(date));
        } catch (ParseException e) {
            return date;
        }
    }

    /**
     * The bundled database holds the text in one language, so it is shown as it is stored.
     */
    public String formatText(String text, String lang) {
        return text;
    }
}
