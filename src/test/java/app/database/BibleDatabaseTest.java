/*
 * Drives BibleDatabase the way a screen does: getInstance, prepareDatabase, an idle of the main
 * looper, openDatabase, then the lookup, marking, note, blessing and search calls, checked against
 * the bundled file's rows and the preferences. Three things carry over between calls: the file on
 * disk, the default preferences and the static AppState flags. setUp removes the file and its
 * sidecars. newProcess drops the singleton by reflection and resets the flags. A test that needs a
 * second start calls newProcess between starts, so the file and preferences stay while all
 * in-memory state goes.
 */
package app.database;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Looper;

import biblia.sagrada.catolica.completa.AppState;
import biblia.sagrada.catolica.completa.util.PreferenceUtils;

import java.io.File;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Set;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowPausedAsyncTask;

/**
 * Each job of the back end, through BibleDatabase as a screen calls it. Each test starts as a fresh
 * install, without the app's databases folder at the path fixed in the code.
 */
@RunWith(RobolectricTestRunner.class)
public class BibleDatabaseTest {

    /**
     * A relative path, so it resolves against the test's working directory and must match the path
     * BibleDatabase writes to, or nothing is deleted between tests.
     */
    private static final String PATH = "data/data/biblia.sagrada.catolica.completa/databases/bible.db";

    private final Context context = RuntimeEnvironment.getApplication();
    private SharedPreferences prefs;

    @Before
    public void setUp() throws Exception {
        // The sidecar files go too, so no journal or write-ahead file from an earlier test sits
        // beside the fresh copy.
        for (String suffix : new String[]{"", "-wal", "-shm", "-journal"}) {
            new File(PATH + suffix).delete();
        }
        // File.delete removes a directory only when it is empty, so this has to follow the file
        // deletions; its result is ignored.
        new File(PATH).getParentFile().delete();
        newProcess();
        prefs = PreferenceUtils.INSTANCE.getPreferences(context);
    }

    /** What a new process of the app starts with: no instance and no flags, the same files. */
    private void newProcess() throws Exception {
        // The private static field is read and written by reflection. The old instance is closed
        // before the field is cleared, so its connection is released and the next getInstance
        // builds a new object.
        Field instance = BibleDatabase.class.getDeclaredField("instance");
        instance.setAccessible(true);
        if (instance.get(null) != null) {
            ((BibleDatabase) instance.get(null)).close();
        }
        instance.set(null, null);
        // Static fields outlive a test within the same JVM, so both flags are put back to their
        // start values by hand.
        AppState.databaseReady = false;
        AppState.blessRetries = 0;
        // The background task runs on the calling thread; its onPostExecute waits for the main looper.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
    }

    /** A screen's start: getInstance and prepareDatabase, then the main looper runs onPostExecute. */
    private BibleDatabase start() {
        BibleDatabase db = BibleDatabase.getInstance(context);
        db.prepareDatabase();
        // onPostExecute is queued on the main looper, so the flags and preferences it sets appear
        // only after this idle.
        shadowOf(Looper.getMainLooper()).idle();
        return db;
    }

    private BibleDatabase startAndOpen() {
        BibleDatabase db = start();
        db.openDatabase();
        return db;
    }

    @Test
    public void firstStartCopiesTheBundledDatabase() {
        start();

        assertTrue(new File(PATH).exists());
        assertTrue(prefs.getBoolean("isUpgraded", false));
        assertTrue(prefs.getBoolean("hprofanaBenzer", false));
        assertTrue(AppState.databaseReady);
        // The bundled file holds three books, Génesis, Éxodo and Levítico, as the tests below read
        // them.
        assertEquals(3, prefs.getInt("bookTotal", 0));
    }

    @Test
    public void laterStartOfAnUpgradedFileSetsTheFlagsAtOnce() throws Exception {
        start();
        newProcess();

        // The looper is not idled here, so the assertion shows that an upgraded file sets
        // databaseReady inside prepareDatabase itself.
        BibleDatabase.getInstance(context).prepareDatabase();

        assertTrue(AppState.databaseReady);
    }

    @Test
    public void laterStartOfAnOlderFileBuildsTheBlessTable() throws Exception {
        start();
        // Dropping bless and clearing isUpgraded makes the file look older, so the next start has
        // to rebuild the table.
        SQLiteDatabase file = SQLiteDatabase.openDatabase(PATH, null, SQLiteDatabase.OPEN_READWRITE);
        file.execSQL("DROP TABLE bless");
        file.close();
        prefs.edit().putBoolean("isUpgraded", false).commit();

        newProcess();
        BibleDatabase db = start();

        assertTrue(prefs.getBoolean("isUpgraded", false));
        assertTrue(AppState.databaseReady);
        db.openDatabase();
        // A blessing comes back as a list of five strings; see blessingsComeInTurn for their
        // values.
        assertEquals(5, db.getRandomBlessing().size());
    }

    @Test
    public void openStaysOpenUntilTheLastOpenIsReleased() {
        BibleDatabase db = startAndOpen();
        // This is the second open, so the first closeIfUnused only lowers the count and the second
        // one closes.
        db.openDatabase();

        assertTrue(new File(PATH + "-wal").exists());
        db.closeIfUnused();
        assertTrue(db.isDatabaseOpen());
        db.closeIfUnused();
        assertFalse(db.isDatabaseOpen());

        // close ends the connection whatever the open count is.
        db.openDatabase();
        db.close();
        assertFalse(db.isDatabaseOpen());
    }

    @Test
    public void books() {
        BibleDatabase db = startAndOpen();

        assertEquals(3, db.countBooks());
        // Both ends of the range are inclusive (2 to 3 gives two rows), and the cursor comes back
        // already on its first row, since getString is called without a move.
        Cursor range = db.getBooksRange(2, 3);
        assertEquals(2, range.getCount());
        assertEquals("Éxodo", range.getString(1));
        range.close();
        assertEquals("Éxodo", db.getBookName(2));
        // Book ids 1, 2, 3 pair with book numbers 10, 20, 30. For example, getBookId(20) is 2 and
        // getBookNumber(3) is 30.
        assertEquals("Levítico", db.getBookNameByNumber(30));
        assertEquals(2, db.getBookId(20));
        assertEquals(30, db.getBookNumber(3));
        assertEquals(2, db.getChapterCount(1));
    }

    @Test
    public void bookLookupsAreServedFromThePreferencesOnceRead() {
        BibleDatabase db = startAndOpen();
        db.getBookName(1);
        db.getBookId(10);
        db.getChapterCount(1);
        // The rows are deleted only after the first reads, so unchanged answers show the values
        // now come from the preferences.
        SQLiteDatabase file = SQLiteDatabase.openDatabase(PATH, null, SQLiteDatabase.OPEN_READWRITE);
        file.execSQL("DELETE FROM libros");
        file.execSQL("DELETE FROM versiculos");
        file.close();

        assertEquals("Génesis", db.getBookName(1));
        assertEquals(1, db.getBookId(10));
        assertEquals(2, db.getChapterCount(1));
    }

    @Test
    public void readAChapter() {
        BibleDatabase db = startAndOpen();

        Cursor chapters = db.getChapters(1);
        assertEquals(2, chapters.getCount());
        chapters.moveToLast();
        assertEquals(2, chapters.getInt(chapters.getColumnIndexOrThrow("capitulo")));
        chapters.close();

        Cursor verses = db.getVersesOfChapter(1, 1);
        assertEquals(3, verses.getCount());
        // The verses come back ordered by numero, starting at 1.
        for (int i = 1; verses.moveToNext(); i++) {
            assertEquals(i, verses.getInt(verses.getColumnIndexOrThrow("numero")));
        }
        verses.moveToFirst();
        assertEquals("En el principio creó Dios el cielo y la tierra.", verses.getString(verses.getColumnIndexOrThrow("texto")));
        verses.close();

        Cursor byId = db.getVerseById(7);
        assertEquals("Rubén, Simeón, Leví, Judá,", byId.getString(byId.getColumnIndexOrThrow("texto")));
        byId.close();

        // Location takes the book number (20), not the id. Éxodo 2:1 is row 8, just after row 7 in
        // getVerseById.
        Cursor byLocation = db.getVerseByLocation(20, 2, 1);
        assertEquals(8, byLocation.getInt(byLocation.getColumnIndexOrThrow("_id")));
        byLocation.close();
    }

    @Test
    public void subheadingAndCommentary() {
        BibleDatabase db = startAndOpen();

        assertEquals("La creación", db.getSubheading(10, 1, 1));
        // A verse without a subheading gives null, not an empty string.
        assertNull(db.getSubheading(10, 1, 2));
        assertEquals("Dios es el origen de todas las cosas.", db.getCommentary(10, 1, 1));
        assertNull(db.getCommentary(20, 1, 1));
    }

    @Test
    public void markAndUnmarkAVerse() {
        BibleDatabase db = startAndOpen();

        // toggleMark returns the state after the toggle, so the same call alternates between true
        // and false.
        assertTrue(db.toggleMark("2", 1));
        assertTrue(db.isVerseMarked("2"));
        Cursor marked = db.getMarkedVerses();
        assertEquals(1, marked.getCount());
        assertEquals(2, marked.getInt(0));
        marked.close();

        assertFalse(db.toggleMark("2", 1));
        assertFalse(db.isVerseMarked("2"));
        assertEquals(0, db.getMarkedVerses().getCount());
    }

    @Test
    public void favouriteAndUnfavouriteAVerse() {
        BibleDatabase db = startAndOpen();

        assertTrue(db.toggleVerseBis("5"));
        assertTrue(db.isVerseBis("5"));
        Cursor bis = db.getBisVerses();
        assertEquals(1, bis.getCount());
        assertEquals(5, bis.getInt(0));
        bis.close();

        assertFalse(db.toggleVerseBis("5"));
        assertFalse(db.isVerseBis("5"));
        assertEquals(0, db.getBisVerses().getCount());
    }

    @Test
    public void notes() {
        BibleDatabase db = startAndOpen();

        // A second save for the same verse replaces the text, and only one row remains.
        db.saveNote(10, 1, 2, "primera");
        db.saveNote(10, 1, 2, "segunda");

        int id = db.getNoteId(10, 1, 2);
        // getNoteText packs text, save date and note id into one string joined by pipes.
        String[] note = db.getNoteText(10, 1, 2).split("\\|");
        assertEquals("segunda", note[0]);
        assertTrue(note[1].matches("\\d{4}-\\d\\d-\\d\\d \\d\\d:\\d\\d:\\d\\d"));
        assertEquals(String.valueOf(id), note[2]);

        Cursor notes = db.getNotesCursor();
        assertEquals(1, notes.getCount());
        notes.moveToFirst();
        // _id holds 2 here, the verse argument passed to saveNote.
        assertEquals(2, notes.getInt(notes.getColumnIndexOrThrow("_id")));
        assertEquals("segunda", notes.getString(notes.getColumnIndexOrThrow("notas")));
        // The date column holds the stored date formatted for the locale and wrapped in
        // parentheses.
        assertEquals("(" + PreferenceUtils.INSTANCE.formatDate(note[1]) + ")", notes.getString(notes.getColumnIndexOrThrow("date")));
        notes.close();

        db.deleteNote(id);
        assertNull(db.getNoteText(10, 1, 2));
        // Once the note is deleted, the text lookup gives null and the id lookup gives 0.
        assertEquals(0, db.getNoteId(10, 1, 2));
    }

    @Test
    public void blessingsComeInTurn() {
        BibleDatabase db = startAndOpen();

        ArrayList<String> genesis = null;
        // Each round of three calls shows every row once before any repeats.
        for (int round = 0; round < 2; round++) {
            // A new set each round. Three calls over three rows must give three distinct book
            // values, so no row repeats within a round.
            Set<String> books = new HashSet<>();
            for (int i = 0; i < 3; i++) {
                ArrayList<String> bless = db.getRandomBlessing();
                books.add(bless.get(1));
                if (bless.get(1).equals("1")) {
                    genesis = bless;
                }
            }
            assertEquals(3, books.size());
        }

        // The Génesis entry reads "1", "1", "1", then the book name and the text of 1:1.
        assertEquals("1", genesis.get(0));
        assertEquals("1", genesis.get(2));
        assertEquals("Génesis", genesis.get(3));
        assertEquals("En el principio creó Dios el cielo y la tierra.", genesis.get(4));
    }

    @Test
    public void searchInAChapter() {
        BibleDatabase db = startAndOpen();

        // The upper-case term matches lower-case "tierra", so matching ignores case. Two verses of
        // chapter 1 match, and the match keeps its stored case inside the markup.
        Cursor found = db.highlightSearch(1, 1, "TIERRA");
        assertEquals(2, found.getCount());
        found.moveToFirst();
        assertEquals("En el principio creó Dios el cielo y la <span style='background-color: #fff59d'><font color='#b71c1c'>tierra</font></span>.",
                found.getString(found.getColumnIndexOrThrow("texto")));
        found.close();

        // With no match, a closed cursor comes back rather than null. A term containing a
        // parenthesis gets the same result instead of an exception.
        assertTrue(db.highlightSearch(1, 1, "Moisés").isClosed());
        assertTrue(db.highlightSearch(1, 1, "cielo (").isClosed());
    }
}
