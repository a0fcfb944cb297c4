/*
 * Prints p1's rows as the comment screen shows them after seeding the server, indented by kind:
 * the post flush left, comments by two spaces, replies by four.
 */
package io.calraro.catchup;

import engine.app.model.Comment;

import io.calraro.library.xthunder.Comment_Posting;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import server.CommentServer;

/**
 * The start (README): Android is the host, here Robolectric. Starts the comment server stand-in at the app's
 * setting, signs a user in, opens the comment screen for a post and prints the rows that it shows.
 */
@RunWith(RobolectricTestRunner.class)
public class Start {
    @Test
    public void start() throws Exception {
        CommentServer server = new CommentServer(Host.port());
        try {
            Host.store();
            Host.seed(server);
            Comment_Posting screen = Host.open().get();
            // Each line is the indent, then name, a colon and the message, e.g. four spaces before
            // a reply's name.
            for (Comment row : screen.comments) System.out.println((row.kind == 3 ? "" : row.getLevel() == 2 ? "    " : "  ") + row.name + ": " + row.message);
            // A successful load always has the post row, so an empty list means the load failed.
            if (screen.comments.isEmpty()) System.out.println("The comment server could not be reached.");
        } finally {
            // Stopped in finally so the port is freed even when a step throws.
            server.stop();
        }
    }
}
