/*
 * Serves a prebuilt Bible SQLite file, copied from the app's assets and opened by a fixed path, as
 * verses, books, chapters, notes, commentaries, subheadings and a rotating blessing verse.
 * prepareDatabase runs first: when the file is missing or the "isUpgraded" preference is false,
 * UpgradeTask copies the asset or builds the bless table in the background, then sets
 * AppState.databaseReady. Queries share one SQLiteDatabase handle whose lifetime is counted by
 * openDatabase and closeIfUnused, so callers pair those two calls and query in between. Book ids,
 * names, numbers and chapter counts are cached in SharedPreferences after their first lookup, so
 * later calls skip the database.
 */
package app.database;

import android.content.ContentValues;
import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.database.sqlite.SQLiteOpenHelper;
import android.os.AsyncTask;

import androidx.core.content.ContextCompat;

import biblia.sagrada.catolica.completa.AppState;
import biblia.sagrada.catolica.completa.R;
import biblia.sagrada.catolica.completa.util.Logger;
import biblia.sagrada.catolica.completa.util.PreferenceUtils;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.Reader;
import java.io.StringWriter;
import java.io.Writer;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Locale;
import java.util.Scanner;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.regex.Pattern;

/**
 * Used as a process-wide singleton through getInstance; onCreate and onUpgrade are empty because
 * the schema comes from the copied asset file and createBlessTable.
 */
public class BibleDatabase extends SQLiteOpenHelper {

    /**
     * Created lazily by getInstance and kept for the life of the process, holding the Context
     * passed on the first call.
     */
    private static BibleDatabase instance;

    private final PreferenceUtils preferenceUtils = PreferenceUtils.INSTANCE;
    private final Logger logger = Logger.INSTANCE;
    /**
     * The one handle every query uses. It is null until the first successful openDatabase and
     * stays a closed object after closeIfUnused, which is why several lookups test isOpen before
     * using it.
     */
    private SQLiteDatabase database;
    private Context context;
    /**
     * Number of openDatabase calls not yet matched by closeIfUnused; the file opens on the step
     * from 0 to 1 and closes on the step from 1 to 0.
     */
    private AtomicInteger openCount = new AtomicInteger();
    /**
     * Copy of the "isUpgraded" preference. createBlessTable and getRandomBlessing re-read it
     * because UpgradeTask can change it after construction, while prepareDatabase uses the value
     * read here.
     */
    private boolean upgraded;

    private SharedPreferences prefs;


    /**
     * Loads the upgrade flag and the selected language into AppState.selectedLang, which defaults
     * to "DEFAULT"; every formatText call in this class passes that language.
     */
    public BibleDatabase(Context context) {
        super(context, "bible.db", null, 1);

        this.context = context;
        prefs = preferenceUtils.getPreferences(context);
        upgraded = prefs.getBoolean("isUpgraded", false);
        AppState.selectedLang = prefs.getString("afidelAcenara", "DEFAULT");

        // Getting the path also creates the app's databases folder.
        context.getDatabasePath("bible.db");

    }


    @Override
    public void onCreate(SQLiteDatabase db) {
    }


    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
    }

    /**
     * Returns true only when the file exists, is not a directory and opens read-write without an
     * SQLiteException. As a side effect it sets the locale and user_version 1 on the file, then
     * closes it again.
     */
    private boolean verifyDatabaseFile() {

        SQLiteDatabase db = null;

        boolean exists = true;

        try {
            File dbFile = new File("data/data/biblia.sagrada.catolica.completa/databases/bible.db");

            if (dbFile.exists() && !dbFile.isDirectory()) {
                db = SQLiteDatabase.openDatabase("data/data/biblia.sagrada.catolica.completa/databases/bible.db", null, SQLiteDatabase.OPEN_READWRITE);
                db.setLocale(Locale.getDefault());
                db.setLockingEnabled(true);
                // Writes user_version 1 so the file matches the version the helper is constructed
                // with.
                db.setVersion(1);
            } else {
                exists = false;
            }


        } catch (SQLiteException e) {
            logger.logEvent(context, "DB Helper", "Db exists?", "Error: " + e);
        }

        if (db != null) {
            db.close();
        }

        // Covers the exception path: when openDatabase threw, db is still null, so the result is
        // false even though the file exists.
        if (db == null) {
            exists = false;
        }

        return exists;
    }

    /**
     * Synchronized so two threads racing on the first call get the same instance; the Context of
     * any later call is ignored.
     */
    public static synchronized BibleDatabase getInstance(Context context) {
        if (instance == null) {
            instance = new BibleDatabase(context);
        }
        return instance;
    }

    /**
     * Decodes the whole stream as UTF-8 in 2048-char chunks and returns it as one String; the
     * input stream is closed even when reading fails.
     */
    private static String readStream(InputStream is) throws IOException {
        Writer sw = new StringWriter();
        char[] buf = new char[2048];
        try {
            Reader r = new BufferedReader(new InputStreamReader(is, "UTF-8"));
            int n;
            while ((n = r.read(buf)) != -1) {
                sw.write(buf, 0, n);
            }
        } finally {
            is.close();
        }
        return sw.toString();
    }

    /**
     * Does its work only while "isUpgraded" is false. The finally block commits, releases the
     * handle and sets the flag to true even after an IOException, so the body runs at most once
     * per install.
     */
    private void createBlessTable() {

        upgraded = prefs.getBoolean("isUpgraded", false);

        if (!upgraded) {
            try {
                openDatabase();
                // Runs the table creation and every asset statement in one transaction, so they
                // commit together; the nonexclusive mode still lets other connections read.
                database.beginTransactionNonExclusive();

                database.execSQL("CREATE TABLE IF NOT EXISTS bless (id INTEGER NOT NULL PRIMARY KEY AUTOINCREMENT UNIQUE, book int(11) NOT NULL, chapter int(11) NOT NULL, verse TEXT NOT NULL, sent int(4) NOT NULL);");

                String queryValues = readStream(context.getResources().getAssets().open("bless.sql"));
                Scanner scanner = new Scanner(queryValues);

                // Each line of bless.sql is executed as one statement, so the asset must hold one
                // complete SQL statement per line.
                while (scanner.hasNextLine()) {
                    String statement = scanner.nextLine();
                    database.execSQL(statement);
                }
                scanner.close();

            } catch (IOException e) {
                logger.logEvent(context, "DB Helper", "Add update", "Error: " + e);
                e.printStackTrace();
            } finally {
                database.setTransactionSuccessful();
                database.endTransaction();
                closeIfUnused();
                prefs.edit().putBoolean("isUpgraded", true).apply();
            }
        }
    }

    /**
     * Copies the bible.db asset byte for byte over whatever is at the fixed path. An IOException
     * is logged and rethrown as an Error, which ordinary catch (Exception) blocks do not stop, so
     * it propagates out of UpgradeTask.
     */
    private void copyDatabaseFromAssets() {
        try {

            InputStream myInput = context.getAssets().open("bible.db");
            // A fresh install has no databases folder yet.
            new File("data/data/biblia.sagrada.catolica.completa/databases").mkdirs();
            // Output stream
            OutputStream myOutput = new FileOutputStream("data/data/biblia.sagrada.catolica.completa/databases/bible.db");

            // transfer bytes from the input to the output file
            byte[] buffer = new byte[1024];
            int length;
            // read returns -1 at end of stream, which ends the loop.
            while ((length = myInput.read(buffer)) > 0) {
                myOutput.write(buffer, 0, length);
            }

            // close the streams
            myOutput.flush();
            myOutput.close();
            myInput.close();

        } catch (IOException e) {
            logger.logEvent(context, "DB Helper", "Copy db file", "Error: " + e);
            throw new Error("Problem copying database from resource file: " + e.getMessage());
        }
    }

    /**
     * Any nonzero mark counts. The cursor is left on its first row, or after the end when empty,
     * and the caller must close it.
     */
    public Cursor getMarkedVerses() {
        String[] columns = {"_id", "numero", "capitulo", "libro", "texto", "bis", "mark"};
        String query = "mark != 0";
        Cursor c = database.query("versiculos", columns, query, null, null,
                null, null);
        if (c != null) {
            c.moveToFirst();
        }
        return c;

    }

    /**
     * Only the outermost of nested calls opens the file; later calls just raise the count. An open
     * failure is logged and leaves database as it was (null or closed), but the count is still
     * raised, so a matching closeIfUnused is still needed.
     */
    public void openDatabase() {
        if (openCount.incrementAndGet() == 1) {
            try {
                // Opening new writable and readable database
                String filePath = "data/data/biblia.sagrada.catolica.completa/databases/bible.db";

                // The file is opened by path, so the helper's own onCreate and onUpgrade are
                // never involved.
                database = SQLiteDatabase.openDatabase(filePath, null, SQLiteDatabase.OPEN_READWRITE);

                // WAL mode is set on every open because this handle bypasses the helper's
                // configuration. execSQL refuses the PRAGMA, which returns a row.
                database.enableWriteAheadLogging();
            } catch (SQLiteException e) {
                logger.logEvent(context, "DB Helper", "Open db", "Error: " + e);
            }

        }
    }

    /**
     * True only when the mark column, read as text, is exactly "1"; a missing row or any other
     * value gives false.
     */
    public boolean isVerseMarked(String verseId) {
        String[] columns = {"mark"};
        String selection = "_id = ?";
        String[] selectionArgs = {verseId};
        Cursor c = database.query("versiculos", columns, selection,
                selectionArgs, null, null, null);
        final boolean isMarked;
        if (c != null && c.moveToFirst()
                && c.getString(0).equals("1")) {
            isMarked = true;
        } else {
            isMarked = false;
        }
        if (c != null) {
            c.close();
        }

        return isMarked;
    }

    /**
     * Chooses the new value from isVerseMarked and returns the new state. For example, a verse
     * whose mark is 0, toggled with verseMark 3, gets mark 3 and the call returns true.
     */
    public boolean toggleMark(String verseId, int verseMark) {

        ContentValues v = new ContentValues();
        String whereClause = "_id = ?";

        boolean isMarked;

        if (!isVerseMarked(verseId)) {
            v.put("mark", verseMark);
            isMarked = true;
        } else {
            v.put("mark", "0");
            isMarked = false;
        }

        try {
            database.beginTransaction();
            database.update("versiculos", v, whereClause, new String[]{verseId});
            database.setTransactionSuccessful();
        } finally {
            database.endTransaction();
        }

        return isMarked;

    }

    /**
     * Picks the bless row with the lowest sent count, breaking ties at random, and raises its
     * count, so rows are cycled evenly. On success it returns five strings: verse number, book id,
     * chapter, book name and formatted text; otherwise it returns an empty list.
     */
    public ArrayList<String> getRandomBlessing() {
        ArrayList<String> bless = new ArrayList<>();
        Cursor verse = null;

        upgraded = prefs.getBoolean("isUpgraded", false);

        if (database != null) {
            if (upgraded && tableExists(database, "bless")) {

                String sql = "SELECT * FROM bless ORDER BY sent ASC, RANDOM() ASC LIMIT 1";
                Cursor c = null;
                try {
                    c = database.rawQuery(sql, null);
                    if (c != null && c.moveToFirst()) {

                        // Columns are read by position, which follows the table's creation order:
                        // id, book, chapter, verse, sent. getVerseByLocation turns the book number
                        // into a libros id.
                        verse = getVerseByLocation(c.getInt(1), //book
                                c.getInt(2), //chapter
                                c.getInt(3));//verse

                        if (verse != null && verse.moveToFirst()) {
                            bless.add(verse.getString(verse.getColumnIndexOrThrow("numero")));
                            bless.add(verse.getString(verse.getColumnIndexOrThrow("libro")));
                            bless.add(verse.getString(verse.getColumnIndexOrThrow("capitulo")));
                            // Here the verse's libro column holds the libros id, so getBookName is
                            // used, not getBookNameByNumber.
                            bless.add(getBookName(Integer.parseInt(verse.getString(verse.getColumnIndexOrThrow("libro")))));
                            bless.add(preferenceUtils.formatText(verse.getString(verse.getColumnIndexOrThrow("texto")), AppState.selectedLang));

                            ContentValues v = new ContentValues();
                            String whereClause = "id=?";
                            int recordId = c.getInt(0);
                            // For example, a row with sent 2 is stored with 3 and sorts after
                            // every row still at 2.
                            int sent = 1 + c.getInt(4);

                            v.put("sent", sent);
                            try {
                                database.beginTransaction();
                                database.update("bless", v, whereClause, new String[]{String.valueOf(recordId)});
                                database.setTransactionSuccessful();
                            } finally {
                                database.endTransaction();
                            }

                        }

                    }

                    if (verse != null) {
                        verse.close();
                    }
                    if (c != null) {
                        c.close();
                    }

                } catch (IllegalArgumentException e) {
                    e.printStackTrace();
                }

                // The retry counter lives in AppState and is raised here but not reset in this
                // class. Starting from 0, an empty result allows at most nine recursive attempts
                // across all calls.
                if (bless.isEmpty() && ++AppState.blessRetries < 10) {
                    bless = getRandomBlessing();
                }

            } else if (!tableExists(database, "bless")) {
                createBlessTable();
            }
        }

        return bless;
    }

    /**
     * Maps a book_number to its libros _id, caching it under "eambfdAssemel_" plus the number. 0
     * means not cached, so a number with no row is queried again on every call. The openDatabase
     * here is not followed by closeIfUnused in this method.
     */
    public int getBookId(int bookNumber) {
        int id = prefs.getInt("eambfdAssemel_" + bookNumber, 0);
        if (id == 0 && (database == null || !database.isOpen())) {
            openDatabase();
        }
        if (id == 0 && database != null && database.isOpen()) {
            Cursor c = database.rawQuery("SELECT _id FROM libros WHERE book_number = " + bookNumber, null);
            if (c != null && c.moveToFirst()) {
                id = c.getInt(0);
                prefs.edit().putInt("eambfdAssemel_" + bookNumber, id).apply();
            }
            if (c != null) {
                c.close();
            }
        }

        return id;
    }

    /**
     * Keeps one note per book, chapter and verse: getNoteId finds an existing row to update, and 0
     * means insert. The date is local time in "yyyy-MM-dd HH:mm:ss", the form getNotesCursor
     * passes to formatDate.
     */
    public void saveNote(int bookNumber, int chapter, int verseNumber, String noteText) {
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault());
        Date now = new Date();
        int rec_id = getNoteId(bookNumber, chapter, verseNumber);

        ContentValues v = new ContentValues();
        v.put("book_number", bookNumber);
        v.put("chapter", chapter);
        v.put("verse", verseNumber);
        v.put("text", noteText);
        v.put("date", sdf.format(now));

        if (rec_id == 0) {
            try {
                database.beginTransaction();
                database.insert("notas", null, v);
                database.setTransactionSuccessful();
            } finally {
                database.endTransaction();
            }
        } else {
            try {
                database.beginTransaction();
                // updating row
                database.update("notas", v, "_id = " + rec_id, null);
                database.setTransactionSuccessful();
            } finally {
                database.endTransaction();
            }
        }

    }

    /**
     * True only when bis reads as the text "1", the value toggleVerseBis writes.
     */
    public boolean isVerseBis(String verseId) {
        String[] columns = {"bis"};
        String selection = "_id = ?";
        String[] selectionArgs = {verseId};
        Cursor c = database.query("versiculos", columns, selection,
                selectionArgs, null, null, null);
        final boolean isBis;
        if (c != null && c.moveToFirst()
                && c.getString(0).equals("1")) {
            isBis = true;
        } else {
            isBis = false;
        }
        if (c != null) {
            c.close();
        }

        return isBis;
    }

    /**
     * Returns 0 when no handle was ever opened. UpgradeTask stores the result as "bookTotal".
     */
    public int countBooks() {
        int count = 0;
        if (database != null) {
            Cursor c = database.rawQuery("SELECT count(DISTINCT _id) FROM libros", null);
            if (c != null && c.moveToFirst()) {
                count = c.getInt(0);
            }
            if (c != null) {
                c.close();
            }
        }

        return count;
    }

    /**
     * Builds an in-memory cursor joining each note, in _id order, to its verse row, adding the
     * note text and a "(formatted date)" string. All source cursors are closed here, so the caller
     * only closes the returned one.
     */
    public Cursor getNotesCursor() {
        MatrixCursor notesCursor = new MatrixCursor(new String[]{"_id", "numero", "capitulo", "libro", "texto", "bis", "mark", "notas", "date"});
        String[] columns = new String[]{"_id", "book_number", "chapter", "verse", "text", "date"};
        Cursor c = database.query("notas", columns, null, null, null, null, "_id");

        if (c != null) {

            c.moveToFirst();
            while (!c.isAfterLast()) {
                // Notes store book_number, which getVerseByLocation converts to the libros id that
                // verses are keyed by.
                Cursor verseCursor = getVerseByLocation(c.getInt(c.getColumnIndexOrThrow("book_number")),
                        c.getInt(c.getColumnIndexOrThrow("chapter")),
                        c.getInt(c.getColumnIndexOrThrow("verse")));

                int idFromDB = verseCursor.getInt(verseCursor.getColumnIndexOrThrow("_id"));
                int verse = verseCursor.getInt(verseCursor.getColumnIndexOrThrow("numero"));
                int chapter = verseCursor.getInt(verseCursor.getColumnIndexOrThrow("capitulo"));
                int book = verseCursor.getInt(verseCursor.getColumnIndexOrThrow("libro"));
                String text = verseCursor.getString(verseCursor.getColumnIndexOrThrow("texto"));
                int bis = verseCursor.getInt(verseCursor.getColumnIndexOrThrow("bis"));
                int mark = verseCursor.getInt(verseCursor.getColumnIndexOrThrow("mark"));
                verseCursor.close();

                String noteDate = "(" + preferenceUtils.formatDate(c.getString(c.getColumnIndexOrThrow("date"))) + ")";

                notesCursor.addRow(new Object[]{idFromDB,
                        verse,
                        chapter,
                        book,
                        text,
                        bis,
                        mark,
                        c.getString(c.getColumnIndexOrThrow("text")),
                        noteDate
                });
                c.moveToNext();
            }
            c.close();
        }
        return notesCursor;

    }

    /**
     * True when sqlite_master has any entry whose tbl_name matches; DISTINCT folds a table and its
     * indexes into one row. The name is placed inside single quotes in the SQL, so it must not
     * contain a quote; the callers here pass fixed names.
     */
    public boolean tableExists(SQLiteDatabase db, String tableName) {
        Cursor cursor = db.rawQuery("select DISTINCT tbl_name from sqlite_master where tbl_name = '" + tableName + "'", null);
        if (cursor != null) {
            int count = cursor.getCount();
            cursor.close();
            if (count > 0) {
                return true;
            }
        }
        return false;
    }

    /**
     * Closes the shared handle whatever openCount says and leaves the count unchanged, then lets
     * the helper close its own connection.
     */
    @Override
    public synchronized void close() {

        if (database != null) {
            database.close();
        }

        super.close();
    }

    /**
     * Looks up a name by libros _id and caches it under "isalvarvTrovao_" plus the id. The cached
     * text is already formatted for the language in use at the first lookup.
     */
    public String getBookName(int id) {
        String name = prefs.getString("isalvarvTrovao_" + id, null);
        if (name == null && (database == null || !database.isOpen())) {
            openDatabase();
        }
        if (name == null && database != null && database.isOpen()) {
            Cursor c = database.rawQuery("SELECT nombre FROM libros WHERE _id = " + id, null);
            if (c != null && c.moveToFirst()) {
                name = preferenceUtils.formatText(c.getString(0), AppState.selectedLang);
                prefs.edit().putString("isalvarvTrovao_" + id, name).apply();
            }
            if (c != null) {
                c.close();
            }
        }
        return name;
    }

    /**
     * Unlike the other verse queries this one has no mark column; the cursor is on its first row
     * and the caller closes it.
     */
    public Cursor getVerseById(int id) {
        String[] columns = {"_id", "numero", "capitulo", "libro", "texto", "bis"};
        Cursor cursor = database.query("versiculos", columns, "_id = " + id, null, null, null, null);
        if (cursor != null) {
            cursor.moveToFirst();
        }
        return cursor;
    }

    /**
     * book is a libros id. Rows are copied into a MatrixCursor with text already formatted, so the
     * database cursor is closed here and the caller gets an in-memory copy.
     */
    public Cursor getVersesOfChapter(int book, int chapter) {
        prefs = preferenceUtils.getPreferences(context);

        MatrixCursor mc = new MatrixCursor(new String[]{"_id", "numero", "capitulo",
                "libro", "texto", "bis", "mark"});
        String[] columns = {"_id", "numero", "capitulo", "libro", "texto",
                "bis", "mark"};
        String query = "libro = " + book + " AND " + "capitulo" + " = "
                + chapter;
        Cursor cursor = database.query("versiculos", columns, query, null,
                null, null, null);
        if (cursor != null) {
            cursor.moveToFirst();
            while (!cursor.isAfterLast()) {
                String str = cursor.getString(cursor.getColumnIndexOrThrow("texto"));
                String text = preferenceUtils.formatText(str, AppState.selectedLang);

                int idFromDB = cursor.getInt(cursor.getColumnIndexOrThrow("_id"));
                int verse = cursor.getInt(cursor.getColumnIndexOrThrow("numero"));
                int mychapter = cursor.getInt(cursor.getColumnIndexOrThrow("capitulo"));
                int mybook = cursor.getInt(cursor.getColumnIndexOrThrow("libro"));
                int isBis = cursor.getInt(cursor.getColumnIndexOrThrow("bis"));
                int mark = cursor.getInt(cursor.getColumnIndexOrThrow("mark"));

                mc.addRow(new Object[]{idFromDB, verse, mychapter, mybook, text, isBis, mark});
                cursor.moveToNext();
            }
            cursor.close();
        }

        return mc;
    }

    /**
     * Writes "1" or "0", the exact values isVerseBis compares against, and returns the new state.
     */
    public boolean toggleVerseBis(String verseId) {
        ContentValues v = new ContentValues();
        String whereClause = "_id = ?";

        boolean isBis;

        if (!isVerseBis(verseId)) {
            v.put("bis", "1");
            isBis = true;
        } else {
            v.put("bis", "0");
            isBis = false;
        }

        try {
            database.beginTransaction();
            database.update("versiculos", v, whereClause, new String[]{verseId});
            database.setTransactionSuccessful();
        } finally {
            database.endTransaction();
        }

        return isBis;

    }

    /**
     * Text is returned as stored, without formatText; the caller closes the cursor.
     */
    public Cursor getBisVerses() {
        String[] columns = {"_id", "numero", "capitulo", "libro", "texto",
                "bis", "mark"};
        String where = "bis = 1";
        Cursor cursor = database.query("versiculos", columns, where, null, null,
                null, null);

        if (cursor != null) {
            cursor.moveToFirst();
        }

        return cursor;
    }

    /**
     * Grouping by capitulo gives one row per chapter of the book, with _id taken from one verse of
     * that chapter.
     */
    public Cursor getChapters(int book) {
        String[] columns = {"_id", "capitulo"};
        String query = "libro = " + book;
        Cursor cursor = database.query("versiculos", columns, query, null,
                "capitulo", null, null, null);
        if (cursor != null) {
            cursor.moveToFirst();
        }
        return cursor;
    }

    /**
     * The comentarios table is optional; null means it is missing or no row starts at this verse.
     * Only the first matching row is used.
     */
    public String getCommentary(int book, int chapter, int verse) {
        String text = null;

        if (tableExists(database, "comentarios")) {
            Cursor c = database.rawQuery("SELECT text FROM comentarios WHERE book_number = " + book + " AND chapter_number_from = " + chapter + " AND verse_number_from = " + verse, null);
            if (c != null && c.moveToFirst()) {
                text = preferenceUtils.formatText(c.getString(0), AppState.selectedLang);
            }
            if (c != null) {
                c.close();
            }
        }

        return text;
    }

    /**
     * Takes the fast path only when the file checks out and the flag read at construction is true;
     * otherwise UpgradeTask does the work off the main thread and sets the same ready flags when
     * it finishes.
     */
    public void prepareDatabase() {

        final boolean dbExists = verifyDatabaseFile();

        if (!dbExists || !upgraded) {
            new UpgradeTask().execute();
        } else {
            prefs.edit().putBoolean("hprofanaBenzer", true).apply();
            AppState.databaseReady = true;
        }

    }

    /**
     * doInBackground does the file work off the main thread; onPostExecute then runs on the main
     * thread.
     */
    private class UpgradeTask extends AsyncTask<Void, Void, Void> {

        @Override
        protected Void doInBackground(Void... v) {

            // The file is checked again here because this runs later than prepareDatabase's check.
            boolean dbExists = verifyDatabaseFile();

            if(!dbExists) {
                // Setting "isUpgraded" right after the copy makes createBlessTable skip its work
                // for this install.
                copyDatabaseFromAssets();
                prefs.edit().putBoolean("isUpgraded", true).apply();
            } else {
                createBlessTable();
            }

            return null;
        }

        @Override
        protected void onPostExecute(Void v) {
            super.onPostExecute(v);
            prefs.edit().putBoolean("hprofanaBenzer", true).apply();
            AppState.databaseReady = true;
            // 0 means the total was never stored; the count is computed once between a paired open
            // and close.
            int booksTotal = prefs.getInt("bookTotal", 0);
            if(booksTotal == 0) {
                openDatabase();
                prefs.edit().putInt("bookTotal", countBooks()).apply();
                closeIfUnused();
            }
        }
    }

    /**
     * Returns "text|date|id" or null when the verse has no note; a caller that splits on '|' needs
     * the note text to be free of '|'.
     */
    public String getNoteText(int book, int chapter, int verse) {

        String note = null;
        Cursor cursor = database.rawQuery("SELECT _id,text,date FROM notas WHERE book_number = " + book + " AND chapter = " + chapter + " AND verse = " + verse, null);

        if (cursor != null && cursor.moveToFirst()) {
            note = cursor.getString(1) + "|" + cursor.getString(2) + "|" + cursor.getString(0);
        }

        if (cursor != null) {
            cursor.close();
        }

        return note;

    }

    /**
     * Reverse of getBookId, caching the book_number under "ofavorDiverso_" plus the id; 0 means
     * not cached or not found.
     */
    public int getBookNumber(int id) {
        int number = prefs.getInt("ofavorDiverso_" + id, 0);
        if (number == 0 && (database == null || !database.isOpen())) {
            openDatabase();
        }
        if (number == 0 && database != null && database.isOpen()) {
            Cursor c = database.rawQuery("SELECT book_number FROM libros WHERE _id = " + id, null);
            if (c != null && c.moveToFirst()) {
                number = c.getInt(0);
                prefs.edit().putInt("ofavorDiverso_" + id, number).apply();
            }
            if (c != null) {
                c.close();
            }
        }
        return number;
    }

    /**
     * BETWEEN includes both ends, so 1 and 5 return up to five books. The result is null when the
     * file cannot be opened; otherwise it is on its first row.
     */
    public Cursor getBooksRange(int start, int finish) {
        Cursor cursor = null;
        String[] columns = {"_id", "nombre"};
        if (database == null || !database.isOpen()) {
            openDatabase();
        }
        if (database != null && database.isOpen()) {
            String query = "_id BETWEEN " + start + " AND " + finish;
            cursor = database.query("libros", columns, query, null, null, null, null);
            if (cursor != null) {
                cursor.moveToFirst();
            }
        }
        return cursor;
    }

    /**
     * The empty cabezales table is created when absent so the SELECT cannot fail on a file that
     * lacks it.
     */
    public String getSubheading(int book, int chapter, int verse) {

        String subheading = null;

        database.execSQL("CREATE TABLE IF NOT EXISTS cabezales (_id INTEGER PRIMARY KEY AUTOINCREMENT, book_number int(11) NOT NULL, chapter int(11) NOT NULL, verse int(11) NOT NULL, subheading text NOT NULL);");
        Cursor cursor = database.rawQuery("SELECT subheading FROM cabezales WHERE book_number = " + book + " AND chapter = " + chapter + " AND verse = " + verse, null);

        if (cursor != null && cursor.moveToFirst()) {
            subheading = preferenceUtils.formatText(cursor.getString(0), AppState.selectedLang);
        }

        if (cursor != null) {
            cursor.close();
        }

        return subheading;
    }

    /**
     * book is a book_number, converted by getBookId; an unknown number gives id 0 and so an empty
     * cursor for libro 0.
     */
    public Cursor getVerseByLocation(int book, int chapter, int verseNumber) {
        int bookId = getBookId(book);
        String[] columns = {"_id", "numero", "capitulo", "libro",
                "texto", "bis", "mark"};
        String query = "libro = " + bookId + " AND " + "capitulo"
                + " = " + chapter + " AND " + "numero" + " = " + verseNumber;
        Cursor cursor = database.query("versiculos", columns, query, null,
                null, null, null);
        if (cursor != null) {
            cursor.moveToFirst();
        }
        return cursor;
    }

    /**
     * Looks up by book_number rather than _id and caches the formatted name under
     * "sprisaoDesterr_" plus the number.
     */
    public String getBookNameByNumber(int book_number) {
        String name = prefs.getString("sprisaoDesterr_" + book_number, null);
        if (name == null && (database == null || !database.isOpen())) {
            openDatabase();
        }
        if (name == null && database != null && database.isOpen()) {
            Cursor c = database.rawQuery("SELECT nombre FROM libros WHERE book_number = " + book_number, null);
            if (c != null && c.moveToFirst()) {
                name = preferenceUtils.formatText(c.getString(0), AppState.selectedLang);
                prefs.edit().putString("sprisaoDesterr_" + book_number, name).apply();
            }
            if (c != null) {
                c.close();
            }
        }
        return name;
    }

    /**
     * For example, two opens raise the count to 2; the first call here leaves the file open at 1,
     * and the second closes it at 0. Extra calls push the count below 0, after which openDatabase
     * no longer reaches 1.
     */
    public void closeIfUnused() {
        if (openCount.decrementAndGet() == 0 && database != null) {
            database.close();
        }
    }

    /**
     * rec_id is the notas _id, as returned by getNoteId or the third field of getNoteText.
     */
    public void deleteNote(int rec_id) {
        try {
            database.beginTransaction();
            database.delete("notas", "_id = " + rec_id, null);
            database.setTransactionSuccessful();
        } finally {
            database.endTransaction();
        }
    }

    /**
     * Wraps each case-insensitive literal match of like in a coloured HTML span and keeps only
     * verses that changed. The search runs on text already formatted by getVersesOfChapter.
     */
    public Cursor highlightSearch(int bookId, int chapter, String like) {
        // Masking with 0xFFFFFF drops the alpha byte, so 0xFF336699 becomes "336699". toHexString
        // also drops leading zeros, so 0xFF0000FF gives "ff".
        String foreground = Integer.toHexString(ContextCompat.getColor(context, R.color.sporemSabedo) & 16777215);
        String background = Integer.toHexString(ContextCompat.getColor(context, R.color.ninfernaJabes) & 16777215);
        Cursor cursor = getVersesOfChapter(bookId, chapter);
        String replacement = "<span style='background-color: #" + background + "'><font color='#" + foreground + "'>$0</font></span>";
        // The search term is matched literally, case-insensitive. In the replacement, $0 puts the
        // whole matched text back inside the span.
        String highlight = "(?i)" + Pattern.quote(like);
        int counter = 0;
        final MatrixCursor mc = new MatrixCursor(new String[]{"_id",
                "numero", "capitulo", "libro", "texto", "bis",
                "mark"});

        if (cursor != null) {
            cursor.moveToFirst();
            while (!cursor.isAfterLast()) {
                String oldText = cursor.getString(cursor.getColumnIndexOrThrow("texto"));
                String newText = oldText.replaceAll(highlight, replacement);

                int idFromDB = cursor.getInt(cursor.getColumnIndexOrThrow("_id"));
                int verse = cursor.getInt(cursor.getColumnIndexOrThrow("numero"));
                int mychapter = cursor.getInt(cursor.getColumnIndexOrThrow("capitulo"));
                int mybook = cursor.getInt(cursor.getColumnIndexOrThrow("libro"));
                int isBis = cursor.getInt(cursor.getColumnIndexOrThrow("bis"));
                int mark = cursor.getInt(cursor.getColumnIndexOrThrow("mark"));

                if (!newText.equals(oldText)) {
                    mc.addRow(new Object[]{idFromDB, verse, mychapter, mybook, newText, isBis, mark});
                    counter++;
                }
                cursor.moveToNext();
            }
            // With no matches the returned cursor is already closed, and the caller must allow for
            // that.
            if (counter == 0) {
                mc.close();
            }
        }
        return mc;
    }

    /**
     * False both when no handle was ever opened and when the shared one has been closed.
     */
    public boolean isDatabaseOpen() {
        boolean open = false;
        if(database != null) {
            open = database.isOpen();
        }
        return open;
    }

    /**
     * Counts distinct chapters for a libros id and caches the result under "ymargensNascera_" plus
     * the id; a count of 0 is not cached, so it is queried again.
     */
    public int getChapterCount(int book) {
        int count = prefs.getInt("ymargensNascera_" + book, 0);
        if (count == 0 && (database == null || !database.isOpen())) {
            openDatabase();
        }
        if (count == 0 && database != null && database.isOpen()) {
            Cursor c = database.rawQuery("SELECT count(DISTINCT capitulo) FROM versiculos WHERE libro = " + book, null);
            if (c != null && c.moveToFirst()) {
                count = c.getInt(0);
                prefs.edit().putInt("ymargensNascera_" + book, count).apply();
            }
            if (c != null) {
                c.close();
            }
        }
        return count;
    }

    /**
     * Returns 0 when the verse has no note, which saveNote takes as the signal to insert.
     */
    public int getNoteId(int bookNumber, int chapter, int verse) {
        Cursor c = database.rawQuery("SELECT _id FROM notas WHERE book_number = " + bookNumber
                + " AND chapter = " + chapter + " AND verse = " + verse, null);
        int noteId = 0;
        if(c != null && c.moveToFirst()) {
            noteId = c.getInt(0);
        }

        if(c != null) {
            c.close();
        }

        return noteId;
    }
}
