/*
 * Reads USER rows into UserProfile objects, sorted by first_name, through one shared query helper.
 */
package engine.app.core.common;

import android.database.Cursor;

import java.util.ArrayList;

/** The known users, as the app's database holds them. */
public class UserRepository {
    public static UserProfile findUser(String userId) {
        ArrayList<UserProfile> users = query("user_id = ?", new String[] {userId});
        // null when no row has that id; user_id is the primary key, so at most one row matches.
        return users.isEmpty() ? null : users.get(0);
    }

    public static ArrayList<UserProfile> getAllUsers() {
        return query(null, null);
    }

    private static ArrayList<UserProfile> query(String where, String[] args) {
        ArrayList<UserProfile> users = new ArrayList<>();
        // try-with-resources closes the cursor even when reading a row fails; columns are read by
        // their position in the projection.
        try (Cursor c = PostDatabase.db().query("USER", new String[] {"user_id", "first_name", "last_name", "image"}, where, args, null, null, "first_name")) {
            while (c.moveToNext()) users.add(new UserProfile(c.getString(0), c.getString(1), c.getString(2), c.getString(3)));
        }
        return users;
    }
}
