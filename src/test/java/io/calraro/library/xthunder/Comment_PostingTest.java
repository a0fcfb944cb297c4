/*
 * Robolectric tests of the comment screen against a local comment server on the app's port. setUp
 * seeds the server and database, each test opens the screen through Host, then drives it with
 * clicks, text and direct onCommentEvent calls, checking row order, the server's stored comments,
 * presence, the stored count and toasts. rows() turns the list into text like "post c1 r1^c1", an
 * id per row and ^parent for replies, which most assertions compare.
 */
package io.calraro.library.xthunder;

import android.content.DialogInterface;
import android.os.Looper;
import android.text.style.StyleSpan;
import android.view.View;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AlertDialog;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.RecyclerView;

import client.base.net.ConnectionStatus;

import engine.app.core.common.AppHolder;
import engine.app.core.common.PostDatabase;
import engine.app.core.common.UserProfile;
import engine.app.core.event.EventDispatcher;
import engine.app.model.Comment;

import io.calraro.catchup.Host;
import io.calraro.catchup.R;

import java.io.PrintWriter;
import java.net.Socket;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import server.CommentServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Robolectric makes a fresh Application for each test, so AppHolder.Instance changes and
 * PostDatabase and SocketSender reopen for it.
 */
@RunWith(RobolectricTestRunner.class)
public class Comment_PostingTest {
    private CommentServer server;
    private ActivityController<Comment_Posting> controller;
    private Comment_Posting screen;

    @Before
    public void setUp() throws Exception {
        // The server must listen before the screen opens, since the screen's first load connects
        // at once.
        server = new CommentServer(Host.port());
        Host.store();
        Host.seed(server);
    }

    @After
    public void tearDown() throws Exception {
        server.stop();
        // Waits until the reader has seen the closed socket and set the status back to 0, so the
        // next test never starts with status 1 left over from this one.
        Host.await(() -> ConnectionStatus.getStatus() != 1);
    }

    private void open() throws Exception {
        controller = Host.open();
        screen = controller.get();
    }

    private String rows() {
        StringBuilder rows = new StringBuilder();
        // The post row has an empty commentId and prints as "post"; a reply adds ^ and its parent,
        // e.g. "r1^c1".
        for (Comment row : screen.comments) rows.append(row.commentId.isEmpty() ? "post" : row.commentId).append(row.getLevel() == 2 ? "^" + row.refCommentId : "").append(' ');
        return rows.toString().trim();
    }

    private View row(RecyclerView list, int position) throws Exception {
        // RecyclerView binds only rows on screen, so scroll first; the holder for a far position
        // exists only after a layout pass, which await drives.
        list.scrollToPosition(position);
        Host.await(() -> list.findViewHolderForAdapterPosition(position) != null);
        return list.findViewHolderForAdapterPosition(position).itemView;
    }

    /**
     * Clicks a button of the latest AlertDialog, e.g. DialogInterface.BUTTON_POSITIVE, then idles
     * so the work the click posted runs.
     */
    private void answerDialog(int button) {
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(button).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    private void send(String text) {
        // The tests expect the screen to clear the input after a send.
        screen.messageInput.setText(text);
        screen.sendButton.performClick();
    }

    private JSONObject held(String commentId) throws Exception {
        // Polls because sending goes through the writer thread; returns null when the id has not
        // arrived within five seconds.
        Host.await(() -> server.comments("p1").stream().anyMatch(c -> c.optString("comment_id").equals(commentId)));
        return server.comments("p1").stream().filter(c -> c.optString("comment_id").equals(commentId)).findFirst().orElse(null);
    }

    private int storedCount() {
        // Reads the stored count straight from POST, so the test checks the screen's database
        // write and not its own field.
        try (android.database.Cursor c = PostDatabase.db().rawQuery("SELECT total_comment FROM POST WHERE post_id = ?", new String[] {"p1"})) {
            c.moveToFirst();
            return c.getInt(0);
        }
    }

    @Test
    public void opensWithToolbarAndThePostAsFirstRow() throws Exception {
        // The screen must set the comment title, the up arrow and the primary status bar color,
        // and put the post (kind 3) with its content first.
        open();
        ActionBar bar = screen.getSupportActionBar();
        assertEquals(screen.getString(R.string.comment), bar.getTitle());
        assertTrue((bar.getDisplayOptions() & ActionBar.DISPLAY_HOME_AS_UP) != 0);
        assertEquals(ContextCompat.getColor(screen, R.color.colorPrimary), screen.getWindow().getStatusBarColor());
        assertEquals(3, screen.comments.get(0).kind);
        assertEquals("Who is coming to the meetup?", screen.comments.get(0).message);
    }

    @Test
    public void loadsEachCommentFollowedByItsReplies() throws Exception {
        // Time order groups each top-level comment with its replies: c1, r1, r2, then c2, r3, with
        // p2's x1 left out; row 1 shows the decoded text with quotes and accent intact.
        open();
        assertEquals("post c1 r1^c1 r2^c1 c2 r3^c2", rows());
        assertEquals("I'm in, \"see you\" at the café", screen.comments.get(1).message);
        assertEquals("Anna Lee", screen.comments.get(1).name);
    }

    @Test
    public void failedConnectionShowsRetryThatLoads() throws Exception {
        // Stopping before open makes the first load fail; a new server on the same port is then
        // seeded, and a tap on lyt_no_connection must reload.
        server.stop();
        open();
        assertEquals(View.VISIBLE, screen.connectionFailedLayout.getVisibility());
        assertTrue(screen.comments.isEmpty());
        server = new CommentServer(Host.port());
        Host.seed(server);
        screen.findViewById(R.id.lyt_no_connection).performClick();
        // Six rows are the post plus five comments; the reload is asynchronous, hence the wait.
        Host.await(() -> screen.comments.size() == 6);
        assertEquals(View.GONE, screen.connectionFailedLayout.getVisibility());
        assertEquals(View.VISIBLE, screen.commentListLayout.getVisibility());
        assertEquals("post c1 r1^c1 r2^c1 c2 r3^c2", rows());
    }

    @Test
    public void sendsACommentAndCountsIt() throws Exception {
        // The new comment must be appended last, at index 6, carrying u1's id and display name and
        // top-level ref "0"; the input must be empty and the count 6 both in POST and in the post
        // object.
        open();
        send("hello");
        Comment sent = screen.comments.get(6);
        assertEquals("hello", sent.message);
        JSONObject held = held(sent.commentId);
        assertEquals("u1", held.getString("f_pin"));
        assertEquals("Andi Wijaya", held.getString("name"));
        assertEquals("0", held.getString("ref_comment_id"));
        assertEquals("", screen.messageInput.getText().toString());
        // The database write may lag behind the send.
        Host.await(() -> storedCount() == 6);
        assertEquals(6, storedCount());
        assertEquals(6, screen.post.totalComment);
    }

    @Test
    public void blankTextOrNoConnectionSendsAndDeletesNothing() throws Exception {
        open();
        // Whitespace-only text must be refused with a toast and add no row.
        send("   ");
        assertEquals(screen.getString(R.string.enter_comment_empty), ShadowToast.getTextOfLatestToast());
        assertEquals(6, screen.comments.size());
        server.stop();
        // Waits until the reader has noticed the closed server, so the screen sees status 0 before
        // it sends.
        Host.await(() -> ConnectionStatus.getStatus() != 1);
        send("hello");
        assertEquals(screen.getString(R.string.cuc_notif_connfail), ShadowToast.getTextOfLatestToast());
        assertEquals(6, screen.comments.size());
        // Cleared so the last toast check can pass only on a toast raised by the delete.
        ShadowToast.reset();
        // Row 4 is c2, u1's own comment, so the delete dialog opens; confirming without a
        // connection must keep all six rows.
        row(screen.commentList, 4).performLongClick();
        answerDialog(DialogInterface.BUTTON_POSITIVE);
        assertEquals(screen.getString(R.string.cuc_notif_connfail), ShadowToast.getTextOfLatestToast());
        assertEquals(6, screen.comments.size());
    }

    @Test
    public void repliesJoinTheirThreadOneLevelDeep() throws Exception {
        // Tapping c1 (row 1) must open the reply bar with its author's name; the reply is placed
        // at index 4, after c1's earlier replies r1 and r2, and sent with ref c1.
        open();
        row(screen.commentList, 1).performClick();
        assertEquals(View.VISIBLE, screen.replyLayout.getVisibility());
        assertEquals("Reply to Anna Lee", screen.replyNameText.getText().toString());
        send("to c1");
        Comment reply = screen.comments.get(4);
        assertEquals("to c1", reply.message);
        assertEquals("c1", held(reply.commentId).getString("ref_comment_id"));
        row(screen.commentList, 2).performClick(); // r1, a reply: the new reply still goes to c1
        send("to r1");
        assertEquals("to r1", screen.comments.get(5).message);
        assertEquals("c1", held(screen.comments.get(5).commentId).getString("ref_comment_id"));
        // After the two new replies row 6 is c2; closing the bar after tapping it must leave the
        // next send top-level, placed last at index 8.
        row(screen.commentList, 6).performClick();
        screen.closeReplyButton.performClick();
        assertEquals(View.GONE, screen.replyLayout.getVisibility());
        send("top");
        assertEquals("top", screen.comments.get(8).message);
        assertEquals("0", held(screen.comments.get(8).commentId).getString("ref_comment_id"));
    }

    @Test
    public void deletesOwnCommentWithItsReplies() throws Exception {
        AppHolder.Instance.profile = new UserProfile("u1", "Andi", "W.", ""); // renamed since commenting
        open();
        // Ownership goes by user id, not display name: long presses on u2's c1, on the post row
        // and on a live comment from u5 that carries u1's new name must all open no dialog.
        row(screen.commentList, 1).performLongClick(); // Anna's
        row(screen.commentList, 0).performLongClick(); // the post
        // Injected straight into the screen as if pushed by the server; time 3000 places it last,
        // at row 6.
        screen.onCommentEvent(1000027, new Comment("", "", "p1", "t1", "u5", "Andi W.", "", "3000", "0", "same name", 4));
        row(screen.commentList, 6).performLongClick(); // another user named as Andi
        // Proves that none of the three presses above raised a dialog.
        assertNull(ShadowDialog.getLatestDialog());
        row(screen.commentList, 4).performLongClick(); // Andi's own c2
        // Cancelling must keep all seven rows.
        answerDialog(DialogInterface.BUTTON_NEGATIVE);
        assertEquals(7, screen.comments.size());
        row(screen.commentList, 4).performLongClick();
        answerDialog(DialogInterface.BUTTON_POSITIVE);
        // Confirming removes c2 together with its reply r3 from the screen, and the server then
        // keeps only c1, r1 and r2.
        assertEquals("post c1 r1^c1 r2^c1 t1", rows());
        assertEquals(screen.getString(R.string.deleted_comment), ShadowToast.getTextOfLatestToast());
        Host.await(() -> server.comments("p1").size() == 3);
        assertEquals(3, server.comments("p1").size());
    }

    @Test
    public void mentionsSuggestOtherUsersAndInsertTheHandle() throws Exception {
        open();
        RecyclerView list = screen.suggestLayout;
        // "@an" must list u2 and u3 but not u1, the signed-in user.
        screen.messageInput.setText("hi @an");
        assertEquals(View.VISIBLE, list.getVisibility());
        assertEquals(2, screen.mentionSuggester.adapter.getItemCount()); // Anna and Anton, not Andi
        row(list, 1).performClick();
        // The typed "@an" is replaced by u3's handle and a space; the cursor lands at 17, that is
        // 3 for "hi " plus 14 for "@", the 12-letter handle and the space.
        assertEquals("hi @antonsitorus ", screen.messageInput.getText().toString());
        assertEquals(17, screen.messageInput.getSelectionStart());
        assertEquals("u3", screen.mentionedUsers.get("antonsitorus"));
        assertEquals(1, screen.messageInput.getText().getSpans(0, 17, StyleSpan.class).length);
        assertEquals(View.GONE, list.getVisibility());
        // Text ending in a space with no "@" hides the list.
        screen.messageInput.setText("hi  ");
        assertEquals(View.GONE, list.getVisibility());
        // A bare word with no "@" is filtered too: "bud" must show one row, u4.
        screen.messageInput.setText("bud");
        assertEquals(View.VISIBLE, list.getVisibility());
        assertEquals(1, screen.mentionSuggester.adapter.getItemCount());
        screen.messageInput.setText("xyz");
        assertEquals(View.GONE, list.getVisibility());
        screen.messageInput.setText("hi @an");
        // Clearing the text while the list shows must hide it.
        screen.messageInput.setText("");
        assertEquals(View.GONE, list.getVisibility());
    }

    @Test
    public void anotherUsersCommentsAndDeletionsArriveLive() throws Exception {
        open();
        // A second raw socket acts as u3's client, so these comments reach the screen through the
        // server as pushes.
        try (Socket other = new Socket("localhost", Host.port())) {
            PrintWriter anton = new PrintWriter(other.getOutputStream(), true);
            anton.println(Host.comment("p1", "n1", "u3", "Anton Sitorus", "0", "1500", "between the threads"));
            anton.println(Host.comment("p1", "n2", "u3", "Anton Sitorus", "c1", "1150", "between r1 and r2"));
            anton.println(Host.comment("p2", "n3", "u3", "Anton Sitorus", "0", "1600", "elsewhere"));
            // n1 at 1500 goes between c1's thread and c2, n2 at 1150 between r1 and r2, and p2's
            // n3 is ignored, giving eight rows.
            Host.await(() -> screen.comments.size() == 8);
            assertEquals("post c1 r1^c1 n2^c1 r2^c1 n1 c2 r3^c2", rows());
            send("mine");
            String mine = screen.comments.get(8).commentId;
            held(mine);
            // Deleting c1 from the other client must also remove its replies r1, n2 and r2,
            // leaving five rows.
            anton.println(new JSONObject().put("type", "delete").put("post_id", "p1").put("comment_id", "c1").put("ref_comment_id", "0"));
            Host.await(() -> screen.comments.size() == 5);
            assertEquals("post n1 c2 r3^c2 " + mine, rows());
        }
        // The stored count ends at 4: 5 seeded, plus n1, n2 and mine, minus the four deleted.
        Host.await(() -> storedCount() == 4);
        assertEquals(4, storedCount());
    }

    @Test
    public void liveCommentsArePlacedByTime() throws Exception {
        // Events go straight to the screen: t1 ties c2 at 2000 and goes before it, t2 at 9000 goes
        // after c2's thread, t3 ends c2's thread, t4 at 1300 follows r2, t5 with a non-numeric
        // time is dropped, t6 with an unknown parent is appended as a reply, and the repeated r1,
        // p2's comment and p2's deletion change nothing.
        open();
        screen.onCommentEvent(1000027, new Comment("", "", "p1", "t1", "u3", "Anton", "", "2000", "0", "tie", 4));
        screen.onCommentEvent(1000027, new Comment("", "", "p1", "t2", "u3", "Anton", "", "9000", "0", "latest", 4));
        screen.onCommentEvent(1000027, new Comment("", "", "p1", "t3", "u3", "Anton", "", "9900", "c2", "last reply", 4));
        screen.onCommentEvent(1000027, new Comment("", "", "p1", "t4", "u3", "Anton", "", "1300", "c1", "after r2", 4));
        screen.onCommentEvent(1000027, new Comment("", "", "p1", "t5", "u3", "Anton", "", "soon", "0", "bad time", 4));
        screen.onCommentEvent(1000027, new Comment("", "", "p1", "t6", "u3", "Anton", "", "1400", "gone", "lost parent", 4));
        screen.onCommentEvent(1000027, new Comment("", "", "p1", "r1", "u3", "Anton", "", "1100", "c1", "again", 4));
        screen.onCommentEvent(1000027, new Comment("", "", "p2", "t7", "u3", "Anton", "", "1100", "0", "other post", 4));
        screen.onCommentEvent(1000029, new Comment("", "", "p2", "c1", "u2", "", "", "", "0", "", 4));
        assertEquals("post c1 r1^c1 r2^c1 t4^c1 t1 c2 r3^c2 t3^c2 t2 t6^gone", rows());
    }

    @Test
    public void presenceFollowsPauseAndResumeAndDestroyEndsEvents() throws Exception {
        // Pause must report state "2" and resume "1" for u1 on p1; after destroy, an event sent
        // through the dispatcher must add no row.
        open();
        controller.pause();
        assertEquals("2", server.presence("p1", "u1"));
        controller.resume();
        assertEquals("1", server.presence("p1", "u1"));
        controller.pause().stop().destroy();
        EventDispatcher.dispatch(1000027, new Comment("", "", "p1", "t1", "u3", "Anton", "", "3000", "0", "late", 4), 0);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(6, screen.comments.size());
    }

    @Test
    public void upGoesBackAndDestroyHandsOnTheCount() throws Exception {
        // Up must finish the screen, and destroy must dispatch event 99269 with the post id while
        // totalComment stays 5, as nothing was sent.
        open();
        screen.onOptionsItemSelected(new RoboMenuItem(android.R.id.home));
        assertTrue(screen.isFinishing());
        List<Object> left = new ArrayList<>();
        // Set after the screen is up so it catches what destroy dispatches.
        EventDispatcher.activeListener = (what, data) -> { if (what == 99269) left.add(data); };
        controller.pause().stop().destroy();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(5, screen.post.totalComment);
        assertEquals(List.of("p1"), left);
    }
}
