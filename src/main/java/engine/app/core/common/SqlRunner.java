/*
 * Runs one raw SQL statement on PostDatabase's connection, with no bound arguments and no result.
 */
package engine.app.core.common;

/** Runs one SQL statement on the app's database. */
public class SqlRunner {
    public static void execute(String sql) {
        PostDatabase.db().execSQL(sql);
    }
}
