/*
 * Prepares the shared state for Start and the Robolectric tests: stored users and post, the
 * signed-in profile, seeded server comments and the opened comment screen. The port is read from
 * the same resource SocketSender connects to, so both sides meet without extra setup. await drives
 * the main looper by hand, since Robolectric runs posted work only when the test idles it.
 */
package io.calraro.catchup;

import android.content.ContentValues;
import android.content.Intent;
import android.os.Looper;

import engine.app.core.common.AppHolder;
import engine.app.core.common.MessageCodec;
import engine.app.core.common.PostData;
import engine.app.core.common.PostDatabase;
import engine.app.core.common.UserProfile;

import io.calraro.library.xthunder.Comment_Posting;

import java.util.function.BooleanSupplier;

import org.json.JSONException;
import org.json.JSONObject;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

import server.CommentServer;

import static org.robolectric.Shadows.shadowOf;

/** The host's part, for the start and the tests: what sign-in and the post list would have done. */
public class Host {
    public static int port() {
        return AppHolder.Instance.getResources().getInteger(R.integer.server_port);
    }

    /** Signs in Andi (u1) and stores the known users and the POST row of post p1. */
    public static void store() {
        // Sorted by first name these come out as u1, u2, u3, u4, the order UserRepository returns
        // them in.
        String[][] users = {{"u1", "Andi", "Wijaya"}, {"u2", "Anna", "Lee"}, {"u3", "Anton", "Sitorus"}, {"u4", "Budi", "Santoso"}};
        for (String[] user : users) {
            ContentValues row = new ContentValues();
            row.put("user_id", user[0]);
            row.put("first_name", user[1]);
            row.put("last_name", user[2]);
            // insert returns -1 instead of throwing on a duplicate key, so calling store twice on
            // one database does not fail.
            PostDatabase.db().insert("USER", null, row);
        }
        // u1 is the signed-in user; the mention test expects this user left out of the
        // suggestions.
        AppHolder.Instance.profile = new UserProfile("u1", "Andi", "Wijaya", "");
        ContentValues post = new ContentValues();
        post.put("post_id", "p1");
        // 5 matches the five p1 comments seeded below, so sending one makes 6.
        post.put("total_comment", 5);
        PostDatabase.db().insert("POST", null, post);
    }

    public static JSONObject comment(String postId, String commentId, String userId, String name, String ref, String time, String text) throws JSONException {
        // Same fields as PacketBuilder.buildMessage, with id set to the comment id and the message
        // encoded through MessageCodec like the app's own.
        return new JSONObject().put("type", "comment").put("id", commentId).put("post_id", postId).put("comment_id", commentId)
                .put("f_pin", userId).put("name", name).put("image", "").put("ref_comment_id", ref).put("time", time)
                .put("message", MessageCodec.encode(text));
    }

    /** What other users (and Andi earlier) sent: c1 with replies r1, r2; c2 with r3; one comment on post p2. */
    public static void seed(CommentServer server) throws JSONException {
        // The quotes and the accented letter check that the text comes through Base64 and JSON
        // unchanged.
        server.handle(comment("p1", "c1", "u2", "Anna Lee", "0", "1000", "I'm in, \"see you\" at the café"));
        server.handle(comment("p1", "r1", "u3", "Anton Sitorus", "c1", "1100", "Me too"));
        // Times decide the order within a thread: r1 at 1100 and r2 at 1200 sit under c1 at 1000.
        server.handle(comment("p1", "r2", "u1", "Andi Wijaya", "c1", "1200", "Great"));
        server.handle(comment("p1", "c2", "u1", "Andi Wijaya", "0", "2000", "Count me in"));
        server.handle(comment("p1", "r3", "u2", "Anna Lee", "c2", "2100", "Nice"));
        // A comment on p2, which must not show on p1's screen.
        server.handle(comment("p2", "x1", "u2", "Anna Lee", "0", "1500", "Another post"));
    }

    /** Opens the comment screen for post p1, as the post list does, and lets the load finish. */
    public static ActivityController<Comment_Posting> open() throws InterruptedException {
        // content becomes the screen's first row; 5 is the starting total, as in the stored row.
        PostData post = new PostData("p1", "u4", "Budi", "", "home", "news", 500, "Who is coming to the meetup?", 5);
        Intent intent = new Intent(AppHolder.Instance, Comment_Posting.class).putExtra("item", post);
        ActivityController<Comment_Posting> screen = Robolectric.buildActivity(Comment_Posting.class, intent).setup();
        Comment_Posting activity = screen.get();
        // Ends when rows arrived or the failed view shows (0 is View.VISIBLE); if neither happens,
        // await just returns after five seconds and the caller's assertions fail on their own.
        await(() -> activity.comments.size() > 0 || activity.connectionFailedLayout.getVisibility() == 0);
        return screen;
    }

    /** Lets the main thread run until done, for five seconds at most. */
    public static void await(BooleanSupplier done) throws InterruptedException {
        // 250 rounds of 20 ms make the five seconds; the sleep lets the loader and reader threads
        // run, and idle then runs what they posted.
        for (int i = 0; i < 250 && !done.getAsBoolean(); i++) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
        }
    }
}
