/*
 * Runs the comment screen for one post: the post itself is row 0 of a shared comment list,
 * followed by each top-level comment and then its replies, all shown by a RecyclerView adapter.
 * onCreate reads the post from the "item" extra and calls initViews. initViews wires the input,
 * the mention suggester, the send, reply and delete actions, and the live-event registration, and
 * starts a CommentLoader. loadComments parses the server's JSON into the list. onCommentEvent
 * merges comments added or deleted elsewhere into the list. Every insert, delete and send goes
 * through the same `comments` list and then notifies the adapter, and the stored comment count is
 * kept as that list's size less the post row.
 */
package io.calraro.library.xthunder;

import android.app.Activity;
import android.content.ContentValues;
import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.Toolbar;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.recyclerview.widget.SimpleItemAnimator;

import client.base.net.ConnectionStatus;

import com.google.android.material.floatingactionbutton.FloatingActionButton;

import engine.app.adapter.CommentAdapter;
import engine.app.model.Comment;
import engine.app.core.event.CommentEventListener;
import engine.app.core.event.EventDispatcher;
import engine.app.core.event.NetworkRequest;
import engine.app.core.common.AppHolder;
import engine.app.core.common.EditTextBinder;
import engine.app.core.common.MentionSuggester;
import engine.app.core.common.MessageCodec;
import engine.app.core.common.PacketBuilder;
import engine.app.core.common.PostData;
import engine.app.core.common.PostDatabase;
import engine.app.core.common.CommentLoader;
import engine.app.core.common.SocketSender;
import engine.app.core.common.SqlRunner;
import engine.app.core.common.UserProfile;
import engine.app.core.common.UserRepository;

import io.calraro.catchup.R;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Objects;

import org.json.JSONArray;
import org.json.JSONObject;

public class Comment_Posting extends Activity_TGreenFragment implements CommentEventListener {
    /**
     * Filled by onSuggestionSelected, mapping the chosen handle to the user's id. onCreate creates
     * the map only after initViews returns.
     */
    public HashMap<String, String> mentionedUsers; // handles picked from the mention suggestions


    /**
     * Raw text of the "comments" array from the last loadComments call.
     */
    public String commentsJson;
    /**
     * Raw reply array text of the last parent comment that loadComments parsed.
     */
    public String nestedComments;
    public CommentAdapter adapter;
    public PostData post;
    public RecyclerView commentList;
    public RelativeLayout replyLayout;
    public TextView replyNameText;
    public ImageView closeReplyButton;
    public FloatingActionButton sendButton;
    public EditText messageInput;
    /**
     * Index in `comments` of the row being replied to. It is set by the reply callback and read by
     * the send button while replyMode is 1.
     */
    public int replyPosition;
    public RelativeLayout connectionFailedLayout;
    public RelativeLayout commentListLayout;
    /**
     * 0 sends a new top-level comment and 1 sends a reply to the row at replyPosition. Each send
     * and the close-reply button reset it to 0.
     */
    public int replyMode = 0;
    public RecyclerView suggestLayout;
    public MentionSuggester mentionSuggester;
    /**
     * Backing list of the adapter. Index 0 is always the post row, which is why counts elsewhere
     * use size minus one.
     */
    public List<Comment> comments;
    /**
     * Applies live events to the list. Code 1000027 inserts an incoming comment in its threaded
     * place, and code 1000029 removes a deleted comment together with its direct replies. Events
     * for other posts, and comments already listed, are ignored.
     */
    @Override
    public void onCommentEvent(int what, Object data) {
        switch (what) {
            case 1000027: {
                try {
                    Comment comment = (Comment) data;
                    if (!comment.postId.equals(post.postId)) return;
                    // A comment whose commentId is already listed is dropped, so a repeated event
                    // adds no second row.
                    for (int i = 0; i < comments.size(); i++) {
                        if (comments.get(i).commentId.equals(comment.commentId)) return;
                    }
                    // A refCommentId of "0" marks a top-level comment. Any other value is the
                    // commentId of its parent.
                    boolean isReply = !comment.refCommentId.equals("0");
                    // Times are compared as numbers. A non-numeric time throws, and the catch
                    // below drops the whole event.
                    long newTime = Long.parseLong(comment.time);
                    boolean inserted = false;
                    boolean parentFound = false;
                    for (int i = 0; i < comments.size(); i++) {
                        Comment c = comments.get(i);
                        if (!isReply) {
                            // A top-level comment goes before the first top-level row that is not
                            // older. Example: rows post(t=50), A(100), A's reply(150), B(300), and
                            // the new time is 200. Rows 0–2 fail the test, so the comment lands at
                            // index 3, after A's replies and before B.
                            if (c.refCommentId.equals("0") && newTime <= Long.parseLong(c.time)) {
                                comments.add(i, comment); adapter.notifyItemInserted(i); inserted = true; break;
                            }
                        } else {
                            // Example: parent P at 1, sibling replies at 2 (t=10) and 3 (t=30),
                            // and the next top-level row at 4. A new reply at t=20 passes P, skips
                            // row 2 and is inserted at 3. A reply at t=40 stops at row 4 because
                            // that row is no longer a sibling.
                            if (!parentFound) {
                                // replies are placed after their parent, ordered by time among siblings
                                if (c.commentId.equals(comment.refCommentId)) parentFound = true;
                            } else if (!c.refCommentId.equals(comment.refCommentId) || newTime <= Long.parseLong(c.time)) {
                                comments.add(i, comment); adapter.notifyItemInserted(i); inserted = true; break;
                            }
                        }
                    }
                    // Nothing matched: a top-level comment newer than all others, a reply to the
                    // last block, or a reply whose parent is not listed. All of these are
                    // appended.
                    if (!inserted) {
                        comments.add(comment); adapter.notifyItemInserted(comments.size() - 1);
                        // Example for the check below: after the append the list has 51 rows. If
                        // the last visible position is 45, then 45 ≥ 41 and the list scrolls. At
                        // 30 it stays put.
                        LinearLayoutManager lm = (LinearLayoutManager) commentList.getLayoutManager();
                        // Only auto-scroll if user is already near the bottom
                        if (lm.findLastVisibleItemPosition() >= comments.size() - 10) {
                            commentList.scrollToPosition(comments.size() - 1);
                        }
                    }
                    // Writes the new count (rows minus the post row) to the database.
                    updateCommentCounter();
                } catch (Exception ex) { ex.getMessage(); }
                break;
            }
            case 1000029: {
                try {
                    Comment del = (Comment) data;
                    if (!del.postId.equals(post.postId)) return;
                    // The loop walks backwards so each removal shifts only indexes already
                    // visited. Only direct replies, matched by refCommentId, are removed along
                    // with the comment.
                    for (int i = comments.size() - 1; i >= 0; i--) {
                        if (comments.get(i).refCommentId.equals(del.commentId) || del.commentId.equals(comments.get(i).commentId)) {
                            comments.remove(i); adapter.notifyItemRemoved(i);
                        }
                    }
                    updateCommentCounter();
                } catch (Exception ex) { ex.printStackTrace(); }
                break;
            }
        }
    }

    /** Stores the post's comment count in its POST row, as the list now shows it. */
    public void updateCommentCounter() {
        // Runs the database write and the event dispatch on a background thread instead of the UI
        // thread.
        new Thread("update_comment_counter") {
            public void run() { super.run(); try {
                // Stores the comment count: the rows less the post row at index 0.
                ContentValues cv = new ContentValues(); cv.put("total_comment", "" + (comments.size() - 1));
                // Single quotes in the post id are doubled so the id stays inside the SQL string
                // literal.
                PostDatabase.update(cv, "post_id = '" + String.valueOf(post.postId).replace("'", "''") + "'");
                // Event 99274 carries the post's database key so listeners can pick up the new
                // count.
                EventDispatcher.dispatch(99274, PostDatabase.postKey(post.postId), 0);
            } catch (Exception | Error ex) { ex.getMessage(); } }
        }.start();
    }

    /**
     * Copies the final count (rows less the post row) back into the shared post object, dispatches
     * event 99269 with the post id, and gives up the live-event registration.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();
        try {
            post.totalComment = comments.size() - 1;
            EventDispatcher.dispatch(99269, post.postId, 0);
            // This screen stops taking comment events, unless another has registered since.
            if (EventDispatcher.activeListener == this) EventDispatcher.activeListener = null;
        } catch (Exception ex) {}
    }

    /**
     * Sends a presence packet for the current user on the given thread: "1" when val is true and
     * "2" when false. It is sent only while ConnectionStatus is 1, with a 5000 ms timeout. Errors
     * are only printed.
     */
    public void sendPresence(String thread, boolean val){
        try {
            if (!val && 0l >= System.currentTimeMillis()) return;
            NetworkRequest request = PacketBuilder.buildPresence(AppHolder.Instance.profile.userId, thread, val ? "1" : "2");
            if (ConnectionStatus.getStatus() == 1) SocketSender.sendWithTimeout(request, 5000);
        }catch (Exception e){e.printStackTrace();}
    }

    /**
     * Leaving the screen marks the user as no longer present on this post's thread.
     */
    @Override
    public void onPause() {
        super.onPause();
        sendPresence(post.postId, false);
    }

    /**
     * Returning to the screen marks the user present again.
     */
    @Override
    public void onResume() {
        super.onResume();
        sendPresence(post.postId, true);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Read only as a positive cursor position by the watcher's restore branch. The watcher sets it
     * back to -1 after each use.
     */
    public int pendingCursor;
    /**
     * Text the restore branch puts back into the input. It is cleared once used.
     */
    public CharSequence previousText;
    /**
     * Set after a restore and cleared when a single word character is typed.
     */
    public boolean suppressMention;
    /**
     * Decides after every edit whether the mention list is shown. It stores the [start, end) range
     * of the word being completed as the list's tag, and onSuggestionSelected uses that range to
     * replace the word.
     */
    public final TextWatcher textWatcher = new TextWatcher() {
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
        public void afterTextChanged(Editable s) { }
        public void onTextChanged(CharSequence s, int start, int before, int count) {
            try {
                // A one-character deletion while pendingCursor is positive is undone: previousText
                // is put back and the cursor is placed one before pendingCursor. The watcher is
                // detached around setText so the restore does not fire this method again.
                if (before == 1 && pendingCursor > 0 && s.length() > 0 ) {
                    int cursor = pendingCursor; pendingCursor = -1;
                    messageInput.removeTextChangedListener(textWatcher);
                    messageInput.setText(previousText); previousText = "";
                    messageInput.setSelection(cursor - 1);
                    messageInput.addTextChangedListener(textWatcher);
                    suppressMention = true;
                    return;
                }
                // A single inserted character ends any pending restore.
                if (count==1) { previousText = ""; pendingCursor = -1;
                    // The pattern matches one non-word character, so the negation clears the flag
                    // when the typed character is a letter, digit or underscore.
                    if (suppressMention && !s.subSequence(start, start + count).toString().matches("[^\\w]")) { suppressMention = false; }
                }
                // showSuggestions creates the suggester during initViews. Until then there is
                // nothing to filter.
                if (mentionSuggester == null) return;
                if(s.length() == 0) {
                    suggestLayout.setVisibility(View.GONE);
                    mentionSuggester.pendingTag = null;
                    return;
                }
                // Moves start to the end of the inserted text. Example: typing "o" at index 2 of
                // "@j" gives start 3 and mentionStr "@jo".
                if (count > 0) start += count;
                String mentionStr = s.toString().substring(0, start);
                // String.split drops trailing empty strings, so for "hi " lastWord is still "hi".
                // The endsWith(" ") checks below catch that case.
                String lastWord = mentionStr.split("[ \n\t]").length > 0 ? mentionStr.split("[ \n\t]")[mentionStr.split("[ \n\t]").length - 1] : "";
                // The split has zero parts only when mentionStr is entirely whitespace, or when
                // both of its last two characters are something other than '@', a word character
                // or '.', as in "a, ".
                if (mentionStr.split("[ \n\t]").length == 0
                        || (mentionStr.length()>=2 && mentionStr.substring(mentionStr.length()-2).split("[^@\\w.]").length == 0)
                ) {
                    suggestLayout.setVisibility(View.GONE);
                    mentionSuggester.pendingTag = null;
                    return;
                }
                // Example: mentionStr "hi @jo" filters on "jo", and the tag becomes {3, 6}, the
                // span of "@jo".
                if (lastWord.startsWith("@") && !mentionStr.endsWith(" ")) {
                    mentionSuggester.filter(lastWord.substring(1));
                    suggestLayout.setVisibility(View.VISIBLE);
                    suggestLayout.bringToFront();
                    int wordStart = start - lastWord.length();
                    suggestLayout.setTag(new int[] {wordStart, start});
                    return;
                }
                // A plain word opens the list only when it is longer than two characters and
                // hasMatch accepts its lower-cased form.
                if (lastWord.length() > 2 && !mentionStr.endsWith(" ")) {
                    if (mentionSuggester.hasMatch(lastWord.toLowerCase())) {
                        suggestLayout.setVisibility(View.VISIBLE);
                        suggestLayout.bringToFront();
                        int wordStart = start - lastWord.length();
                        suggestLayout.setTag(new int[] {wordStart, start});
                        return;
                    }
                }
                suggestLayout.setVisibility(View.GONE);
                mentionSuggester.pendingTag = null;
            } catch (Exception | Error ex) {}
        }
    };

    /**
     * Author of comments sent from this screen, taken from AppHolder when the activity is
     * constructed.
     */
    public final UserProfile currentUser = AppHolder.Instance.profile;
    /**
     * Expects an object whose "comments" string holds an array of parents. Each parent has
     * comment_id, f_pin, name, image, time, ref_comment_id, message (run through
     * MessageCodec.decode) and comment, which is either empty or an array of replies with the same
     * fields. Rows are appended as the post row, then each parent followed by its replies. A parse
     * error stops at that point, and rows already added stay in the list with no adapter
     * notification.
     */
    public void loadComments(String commentLog){
        try {
            // The local user record supplies the author's current name and photo. The post's
            // stored name and photo are used when that user is unknown.
            UserProfile user = UserRepository.findUser(post.userId);
            String name = user == null ? post.userName : user.getDisplayName();
            String photo = user == null ? post.userImage : user.imageUrl;
            // The post row has an empty comment id, refCommentId "0", the post's creation time and
            // a final argument of 3, where comment rows use 4.
            Comment comment = new Comment(post.origin, post.category, post.postId, "", post.userId, name, photo, String.valueOf(post.createdAt), "0", post.content, 3);
            comments.add(comment);
            JSONObject jsonCommentsObject = new JSONObject(commentLog);
            commentsJson = jsonCommentsObject.getString("comments");
            JSONArray parentsJsonArray = new JSONArray(commentsJson);
            for (int i = 0; i < parentsJsonArray.length(); i++) {
                JSONObject parentJsonObject = parentsJsonArray.getJSONObject(i);
                comment = new Comment(post.origin, post.category, post.postId, parentJsonObject.getString("comment_id"), parentJsonObject.getString("f_pin"), parentJsonObject.getString("name"), parentJsonObject.getString("image"), parentJsonObject.getString("time"), parentJsonObject.getString("ref_comment_id"), MessageCodec.decode(parentJsonObject.getString("message")), 4);
                comments.add(comment);
                nestedComments = parentJsonObject.getString("comment");
                // An empty "comment" string means the parent has no replies.
                if (!nestedComments.isEmpty()) {
                    JSONArray repliesJsonArray = new JSONArray(nestedComments);
                    for (int j = 0; j < repliesJsonArray.length(); j++) {
                        JSONObject childCommentsJsonObject = repliesJsonArray.getJSONObject(j);
                        comment = new Comment(post.origin, post.category, post.postId, childCommentsJsonObject.getString("comment_id"), childCommentsJsonObject.getString("f_pin"), childCommentsJsonObject.getString("name"), childCommentsJsonObject.getString("image"), childCommentsJsonObject.getString("time"), childCommentsJsonObject.getString("ref_comment_id"), MessageCodec.decode(childCommentsJsonObject.getString("message")), 4);
                        comments.add(comment);
                    }
                }
            }
            adapter.notifyDataSetChanged();
            commentList.scrollToPosition(comments.size()-1);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * The comment list is created before the adapter that wraps it. Registering as the active
     * listener lets onCommentEvent receive events from then on, and onDestroy undoes it.
     */
    public void initViews() {
        try{
            commentList = findViewById(R.id.rv_comment);
            messageInput = findViewById(R.id.edt_pesan);
            sendButton = findViewById(R.id.ft_kirim);
            replyLayout =  findViewById(R.id.rl_display_reply_name);
            replyNameText = findViewById(R.id.txt_name_reply);
            closeReplyButton = findViewById(R.id.img_close_reply);
            connectionFailedLayout = findViewById(R.id.rl_connection_failed);
            commentListLayout = findViewById(R.id.rl_list_comment);
            ProgressBar progress = findViewById(R.id.progress_bar);
            LinearLayout lytNoConn = findViewById(R.id.lyt_no_connection);
            progress.setVisibility(View.GONE);
            comments=new ArrayList<>();
            messageInput.addTextChangedListener(textWatcher);
            new EditTextBinder(messageInput);
            // Removes the current user from the mention candidates, stopping at the first matching
            // id.
            ArrayList<UserProfile> users = UserRepository.getAllUsers(); try{ for (int i = 0; i < users.size(); i++) { if (users.get(i).userId.equals(AppHolder.Instance.profile.userId)) { users.remove(i); break; } } }catch ( Exception | Error ex ){ ex.getMessage(); }
            // each row: {shown name, handle (the name as one lower-case word), user id}
            ArrayList<String[]> rows = new ArrayList<>(); for (UserProfile u : users) rows.add(new String[] {u.getDisplayName(), (u.firstName + u.lastName).toLowerCase().replaceAll("\\W", ""), u.userId});
            // Example handle: first name "Ann" and last name "Lee-Roy" give "annleeroy".
            showSuggestions(rows);
            EventDispatcher.activeListener = this;
            // Each tap on the no-connection view starts a fresh load.
            lytNoConn.setOnClickListener(v -> new CommentLoader(this, this, true).load());
            new CommentLoader(this, this, true).load();
        } catch (Exception ex){
            ex.printStackTrace();
        }

        // Sending requires ConnectionStatus 1 and a non-blank message. The comment is added
        // locally at once and then sent through SocketSender.
        sendButton.setOnClickListener(view -> {
            if (ConnectionStatus.getStatus() != 1) {
                Toast.makeText(getBaseContext(), getString(R.string.cuc_notif_connfail), Toast.LENGTH_SHORT).show();
                return;
            } try {
                String messageStr = messageInput.getText().toString().trim(); if (messageStr.trim().length() == 0) { Toast.makeText(getApplication(), getString(R.string.enter_comment_empty), Toast.LENGTH_SHORT).show(); return; }
                // The user id plus a fresh message id becomes the new comment's id, and the same
                // id is sent in the packet.
                String logId = AppHolder.Instance.getCurrentUser().userId + MessageCodec.newMessageId();
                String dateSent = String.valueOf(System.currentTimeMillis());
                Comment comment;
                // A top-level comment is appended at the end and sent with reference "0".
                if (replyMode == 0) {
                    comment = new Comment(post.origin, post.category, post.getThreadKey(), logId, currentUser.userId, currentUser.firstName+" "+currentUser.lastName, currentUser.imageUrl, dateSent, "0", messageStr, 4);
                    comments.add(comment);
                    SocketSender.send(PacketBuilder.buildMessage(currentUser.imageUrl, currentUser.firstName+" "+currentUser.lastName, logId, post.getThreadKey(), "0", MessageCodec.encode(messageStr), dateSent, "", "", "", "", ""));
                }
                else {
                    Comment target = comments.get(replyPosition);
                    // When the target's reply target is "0", the reply points at the target's own
                    // id. Otherwise it points at the same reply target, so answering a reply keeps
                    // the new comment under the same parent.
                    comment = new Comment(post.origin, post.category, post.getThreadKey(), logId, currentUser.userId, currentUser.firstName+" "+currentUser.lastName, currentUser.imageUrl, dateSent, target.getReplyTarget().equals("0") ? target.getCommentId() : target.getReplyTarget(), messageStr, 4);
                    // A level-1 row ends the target's block, and the reply is inserted before the
                    // next level-1 row after the target. Example: target at 2, rows 3–4 not level
                    // 1, and row 5 level 1, so the reply goes to index 5.
                    if (comments.get(replyPosition).getLevel() == 1) {
                        if (comments.size() > replyPosition + 1) {
                            if (comments.get(replyPosition+1).getLevel() != 1) {
                                int i = replyPosition + 1;
                                while (comments.size() > i) {
                                    if (comments.get(i).getLevel() == 1) {
                                        insertComment(comment, i);
                                        SocketSender.send(PacketBuilder.buildMessage(currentUser.imageUrl, currentUser.firstName+" "+currentUser.lastName, logId, post.getThreadKey(), comment.getReplyTarget(), MessageCodec.encode(messageStr), dateSent, "", "", "", "", ""));
                                        break;
                                    } i=i+1;
                                }
                                // After a break, i is below the size, which grew by one, so this
                                // append runs only when the scan found no level-1 row.
                                if(i >= comments.size()){
                                    insertComment(comment, comments.size());
                                    SocketSender.send(PacketBuilder.buildMessage(currentUser.imageUrl, currentUser.firstName+" "+currentUser.lastName, logId, post.getThreadKey(), comment.getReplyTarget(), MessageCodec.encode(messageStr), dateSent, "", "", "", "", ""));
                                }
                            }else {
                                // The row right after the target is level 1, so the reply goes
                                // directly after the target.
                                insertComment(comment, replyPosition + 1);
                                SocketSender.send(PacketBuilder.buildMessage(currentUser.imageUrl, currentUser.firstName+" "+currentUser.lastName, logId, post.getThreadKey(), comment.getReplyTarget(), MessageCodec.encode(messageStr), dateSent, "", "", "", "", ""));
                            }
                        }else {
                            // The target is the last row, so the reply is appended.
                            insertComment(comment, comments.size());
                            SocketSender.send(PacketBuilder.buildMessage(currentUser.imageUrl, currentUser.firstName+" "+currentUser.lastName, logId, post.getThreadKey(), comment.getReplyTarget(), MessageCodec.encode(messageStr), dateSent, "", "", "", "", ""));
                        }
                    } else {
                        // For a target that is not level 1, the scan for the next level-1 row
                        // starts just after it.
                        int i = replyPosition + 1;
                        while (comments.size() > i) {
                            if (comments.get(i).getLevel() == 1) {
                                insertComment(comment, i);
                                SocketSender.send(PacketBuilder.buildMessage(currentUser.imageUrl, currentUser.firstName+" "+currentUser.lastName, logId, post.getThreadKey(), comment.getReplyTarget(), MessageCodec.encode(messageStr), dateSent, "", "", "", "", ""));
                                break;
                            }
                            i++;
                        }

                        if (i >= comments.size()) {
                            insertComment(comment, comments.size()); SocketSender.send(PacketBuilder.buildMessage(currentUser.imageUrl, currentUser.firstName+" "+currentUser.lastName, logId, post.getThreadKey(), comment.getReplyTarget(), MessageCodec.encode(messageStr), dateSent, "", "", "", "", ""));
                        }
                    }
                }
                // insertComment does not notify the adapter, so the whole list is refreshed here
                // after any send.
                replyMode = 0;
                adapter.notifyDataSetChanged();
                messageInput.setText("");
                if (replyLayout.getVisibility() == View.VISIBLE) { replyLayout.animate().translationX(0); replyLayout.setVisibility(View.GONE); }
                commentList.smoothScrollToPosition(adapter.getItemCount());
                // Adds one to the stored count in SQL and to post.totalComment, rather than
                // recounting as updateCommentCounter does, then dispatches the same 99274 event.
                new Thread("Update comment counter") { public void run() { super.run(); try { SqlRunner.execute("UPDATE POST SET total_comment = total_comment + 1 WHERE post_id = '" + String.valueOf(post.postId).replace("'", "''") + "'"); post.totalComment++; EventDispatcher.dispatch(99274, PostDatabase.postKey(post.postId), 0); } catch (Exception | Error ex) { ex.getMessage(); } } }.start();
            }catch (Exception | Error ex){ex.getMessage();}
        });
        // The first callback starts a reply and the second offers deletion for the row at the
        // given position.
        adapter = new CommentAdapter(this,comments, position -> {
            try {
                replyMode = 1;
                replyLayout.setVisibility(View.VISIBLE);
                showSoftKeyboard(messageInput);
                messageInput.setText("");
                replyNameText.setText("Reply to " + comments.get(position).name);

                // Finds the first index holding the same object (identity), which is position
                // itself unless that instance appears twice.
                for (int i = 0; i < comments.size(); i++) {
                    if (comments.get(position) == comments.get(i)) {
                        replyPosition = i;
                        break;
                    }
                }
            }catch (Exception | Error ex){ex.getMessage();}
        }, position -> {
            try {
                // More than one row means at least one comment exists besides the post row.
                if(comments.size() > 1){
                    // Only the user's own comments can be deleted, matched by user id. Position 0
                    // is the post row and is never deletable.
                    if(comments.get(position).userId.equals(AppHolder.Instance.profile.userId) && position!=0) {
                        AlertDialog.Builder builder = new AlertDialog.Builder(Comment_Posting.this);
                        builder.setMessage(getString(R.string.do_you_want_delete_comment));
                        builder.setPositiveButton(getString(R.string.delete), (dialog, which) -> { try {
                            if(ConnectionStatus.getStatus() == 1){
                                // Walks back from the end down to the target, removing and sending
                                // a delete (1000 ms timeout) for each direct reply. Removing only
                                // rows after the target keeps position pointing at it.
                                for (int i = comments.size()-1; i >= position; i--) {
                                    if(comments.get(i).refCommentId.equals(comments.get(position).commentId)){
                                        SocketSender.sendWithTimeout(PacketBuilder.buildDelete(comments.get(i).commentId,comments.get(i).postId, comments.get(i).refCommentId), 1000);
                                        comments.remove(i);
                                    }
                                }
                                // The target's own delete is sent after its replies, and the list
                                // is refreshed once at the end.
                                SocketSender.sendWithTimeout(PacketBuilder.buildDelete(comments.get(position).commentId,comments.get(position).postId, comments.get(position).refCommentId), 1000);
                                comments.remove(position);
                                adapter.notifyDataSetChanged();
                                Toast.makeText(this,getString(R.string.deleted_comment), Toast.LENGTH_SHORT).show();
                            }else{
                                Toast.makeText(this, getString(R.string.cuc_notif_connfail), Toast.LENGTH_LONG).show();
                            }
                        }catch (Exception | Error ex){ex.getMessage();}});
                        builder.setNegativeButton(getString(R.string.cancel), (dialog, id) -> { });
                        builder.create();
                        builder.show();
                    }
                }
            }catch (Exception | Error ex){
                ex.getMessage();
            }
        });
        LinearLayoutManager layoutManager = new LinearLayoutManager(this);
        commentList.setLayoutManager(layoutManager);
        SimpleItemAnimator animator = (SimpleItemAnimator) commentList.getItemAnimator();
        assert animator != null;
        // Disable change animations on comment items
        animator.setSupportsChangeAnimations(false);
        commentList.setAdapter(adapter);

        // Cancels reply mode and discards any half-written reply.
        closeReplyButton.setOnClickListener(view -> {
            try {
                replyMode = 0;
                replyLayout.setVisibility(View.GONE);
                messageInput.setText("");
            }catch (Exception | Error ex){ex.getMessage();}
        });
    }

    /**
     * Plain list insert with no adapter notification. The send handler refreshes the adapter
     * afterwards.
     */
    public void insertComment(Comment comment, int index) {
        comments.add(index, comment);
    }

    /**
     * The first call finds the suggestion view and builds the suggester. Later calls only pass new
     * rows to update, together with whether the list is currently visible.
     */
    public void showSuggestions(ArrayList<String[]> rows) {
        try {
            if(suggestLayout != null) { mentionSuggester.update(rows, suggestLayout.getVisibility() == View.VISIBLE); return; }
            suggestLayout = findViewById(R.id.suggest_layout); suggestLayout.setVisibility(View.GONE);
            mentionSuggester = new MentionSuggester(this, rows) {
                @Override
                public void onSuggestionSelected(String[] row) {
                    try {
                        // The range comes from the tag the text watcher set for the word being
                        // typed.
                        int[] range = (int[]) suggestLayout.getTag();
                        mentionedUsers.put(row[1], row[2]);
                        String handle = row[1];
                        // Example: "hi @an" with range {3, 6} and handle "annlee" becomes "hi
                        // @annlee ". The cursor goes to 3 + 6 + 2 = 11, past the '@', the handle
                        // and the space.
                        String newText = messageInput.getText().replace(range[0], range[1], "@" + handle + " ").toString();
                        // The watcher is detached so replacing the text does not reopen the
                        // suggestions.
                        messageInput.removeTextChangedListener(textWatcher);
                        messageInput.setText(newText, EditText.BufferType.SPANNABLE);
                        messageInput.setSelection(range[0] + handle.length() + 2);
                        messageInput.addTextChangedListener(textWatcher);
                        suggestLayout.setVisibility(View.GONE);
                    } catch (Error error) { System.gc(); }
                    catch (Exception ex) { ex.getMessage(); }
                }
            };
            suggestLayout.setAdapter(mentionSuggester.adapter);
            LinearLayoutManager layoutManager = new View_WrapContentLinearLayoutManager(this, RecyclerView.VERTICAL, false);
            // Stacking from the end anchors short suggestion lists at the bottom, next to the
            // input.
            layoutManager.setStackFromEnd(true);
            suggestLayout.setLayoutManager(layoutManager);
        } catch (Exception | Error ex) {ex.getMessage();}
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) { return super.onCreateOptionsMenu(menu); }

    /**
     * The Up button hides the keyboard first if the input has focus, then behaves like Back.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            if (messageInput.hasFocus()) {
                InputMethodManager imm = (InputMethodManager) getSystemService(Activity.INPUT_METHOD_SERVICE);
                assert imm != null;
                imm.hideSoftInputFromWindow(messageInput.getWindowToken(), 0);
            }
            onBackPressed();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * The keyboard is requested only when the view actually takes focus.
     */
    public void showSoftKeyboard(View view) {
        if (view.requestFocus()) {
            InputMethodManager imm = (InputMethodManager) getSystemService(Activity.INPUT_METHOD_SERVICE);
            assert imm != null;
            imm.showSoftInput(view, InputMethodManager.SHOW_IMPLICIT);
        }
    }

    /**
     * HIDE_IMPLICIT_ONLY hides the keyboard only if it was shown implicitly.
     */
    public void hideSoftKeyboard(View view) {
        InputMethodManager imm = (InputMethodManager) getSystemService(Activity.INPUT_METHOD_SERVICE);
        assert imm != null;
        imm.hideSoftInputFromWindow(view.getWindowToken(), InputMethodManager.HIDE_IMPLICIT_ONLY);
    }

    /**
     * Order matters: the layout must be set before initViews looks up views, and the post must be
     * read from the Serializable "item" extra before initViews uses it. Any failure is swallowed,
     * leaving the screen partly set up.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        try {
            super.onCreate(savedInstanceState);
            setContentView(R.layout.activity_comment_posting);
            Toolbar toolbar = findViewById(R.id.toolbar);
            this.getWindow().setStatusBarColor(ContextCompat.getColor(this, R.color.colorPrimary));
            setSupportActionBar(toolbar);
            Objects.requireNonNull(getSupportActionBar()).setTitle(R.string.comment);
            // Enable the Up button
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            Intent intent = getIntent();
            this.post = (PostData) intent.getSerializableExtra("item");
            initViews();
            if(mentionedUsers != null) mentionedUsers.clear();
            mentionedUsers = new HashMap<>();
        } catch (Exception | Error ex) {
            ex.getMessage();
        }
    }

}
