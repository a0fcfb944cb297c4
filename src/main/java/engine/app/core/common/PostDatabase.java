/*
 * Owns the SQLite database used by UserRepository, SqlRunner and the count updates. db() builds
 * the open helper lazily and builds a new one whenever AppHolder.Instance differs from the app it
 * was made for, closing the old one first; synchronized keeps two threads from building helpers at
 * once. Tables are created only when the file is new, at version 1.
 */
package engine.app.core.common;

import android.content.ContentValues;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

/** The app's database: the posts (POST) with their comment counts, and the known users (USER). */
public class PostDatabase {
    private static SQLiteOpenHelper helper;
    private static AppHolder owner;

    public static synchronized SQLiteDatabase db() {
        if (owner != AppHolder.Instance) { // one database per running app
            if (helper != null) helper.close();
            owner = AppHolder.Instance;
            helper = new SQLiteOpenHelper(owner, "catchup.db", null, 1) {
                @Override
                public void onCreate(SQLiteDatabase db) {
                    db.execSQL("CREATE TABLE POST (post_id TEXT PRIMARY KEY, total_comment INTEGER NOT NULL DEFAULT 0)");
                    db.execSQL("CREATE TABLE USER (user_id TEXT PRIMARY KEY, first_name TEXT, last_name TEXT, image TEXT)");
                }

                @Override
                public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) { }
            };
        }
        // getWritableDatabase opens the file on the first call and returns the cached connection
        // after that.
        return helper.getWritableDatabase();
    }

    public static int update(ContentValues values, String where) {
        // Always the POST table; where is raw SQL with no bound arguments, and the result is the
        // number of rows changed, 0 when no post matched.
        return db().update("POST", values, where, null);
    }

    /** The key under which listeners of event 99274 find the post whose row changed. */
    public static String postKey(String postId) { return "POST/" + postId; }
}
