package biblia.sagrada.catolica.completa;

/**
 * State shared across the app for the life of the process.
 */
public class AppState {

    // The language whose text formatting is shown, from the preferences.
    public static String selectedLang;

    // Failed attempts of BibleDatabase.getRandomBlessing to find a blessing.
    public static int blessRetries;

    // Set once the database file is in place and upgraded.
    public static boolean databaseReady;
}
