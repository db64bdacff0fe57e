/*
 * Wraps a SQLiteOpenHelper over session.db with three tables: sessions and sessionsfake, each a
 * log of logout and time-left URL pairs, and settings. Every accessor works on the db field that
 * open() sets, so callers open, then read or write, then close. Readers get the newest row first.
 */
package cu.etecsa.enp_oficial.model;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

/**
 * The app's SQLite store: the open session (id, logout URL, time-left URL), the one opened in the
 * "tendedera" mode, and the settings row. Call open() before a query and close() after it.
 */
public class Session extends SQLiteOpenHelper {
    private SQLiteDatabase db;

    private Session(Context context) {
        // onCreate runs only when session.db doesn't exist yet.
        super(context, "session.db", null, 1);
    }

    public static Session getInstance(Context context) {
        // Returns a new helper on every call, holding the application context so that no Activity
        // is kept.
        return new Session(context.getApplicationContext());
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        db.execSQL("CREATE TABLE sessions (id INTEGER PRIMARY KEY AUTOINCREMENT, logout_url TEXT, time_url TEXT)");
        db.execSQL("CREATE TABLE sessionsfake (id INTEGER PRIMARY KEY AUTOINCREMENT, logout_url TEXT, time_url TEXT)");
        // Column 1 starts the background countdown, 5 enables the low-time alert and 6 sends the
        // logout to MainActivity.
        db.execSQL("CREATE TABLE settings (id INTEGER PRIMARY KEY, countdown_service TEXT, option2 TEXT,"
                + " option3 TEXT, option4 TEXT, low_time_alert TEXT, logout_to_main TEXT)");
        // Seeds the single settings row: background countdown and low-time alert on, logout to
        // MainActivity off; the option columns stay null.
        db.execSQL("INSERT INTO settings (countdown_service, low_time_alert, logout_to_main) VALUES (?, ?, ?)",
                new Object[]{"true", "true", "false"});
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
    }

    public void open() {
        db = getWritableDatabase();
    }

    public Cursor get_sessions() {
        return first("sessions");
    }

    public Cursor get_sessionsfake() {
        return first("sessionsfake");
    }

    public Cursor getSettings() {
        return first("settings");
    }

    public void insert_session(String logoutUrl, String timeUrl) {
        insert("sessions", logoutUrl, timeUrl);
    }

    public void insert_sessionfake(String logoutUrl, String timeUrl) {
        insert("sessionsfake", logoutUrl, timeUrl);
    }

    /**
     * The id is bound as the ? argument; an id that doesn't exist deletes nothing.
     */
    public void delete_session(String id) {
        db.delete("sessions", "id = ?", new String[]{id});
    }

    public void delete_sessionfake(String id) {
        db.delete("sessionsfake", "id = ?", new String[]{id});
    }

    /** The newest row of the table, the cursor on it. */
    private Cursor first(String table) {
        // Selects all rows, newest id first. On an empty table moveToFirst fails and the count is
        // 0, so callers check getCount before reading.
        Cursor cursor = db.query(table, null, null, null, null, null, "id DESC");
        cursor.moveToFirst();
        return cursor;
    }

    private void insert(String table, String logoutUrl, String timeUrl) {
        ContentValues values = new ContentValues();
        values.put("logout_url", logoutUrl);
        values.put("time_url", timeUrl);
        db.insert(table, null, values);
    }
}
