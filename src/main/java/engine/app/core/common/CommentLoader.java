/*
 * Fetches a post's comment log on a worker thread and applies the result on the main thread. Only
 * the worker blocks: SocketSender gives up after ten seconds and returns null, which selects the
 * failed-connection layout instead of the list. On success the screen's rows are cleared and
 * rebuilt from the JSON text by the screen's loadComments.
 */
package engine.app.core.common;

import android.content.Context;
import android.os.Handler;
import android.view.View;

import io.calraro.catchup.R;
import io.calraro.library.xthunder.Comment_Posting;

import org.json.JSONObject;

/** Loads a post's comments from the comment server into the comment screen. */
public class CommentLoader {
    private final Context context;
    private final Comment_Posting screen;
    private final boolean showProgress;

    public CommentLoader(Context context, Comment_Posting screen, boolean showProgress) {
        this.context = context;
        this.screen = screen;
        this.showProgress = showProgress;
    }

    /** Asks the server off the main thread, then shows the comments, or the connection-failed view. */
    public void load() {
        // Looked up on the caller's thread; it is always hidden once the answer or the timeout
        // arrives, but shown first only when showProgress is set.
        View progress = screen.findViewById(R.id.progress_bar);
        if (showProgress) progress.setVisibility(View.VISIBLE);
        new Thread(() -> {
            JSONObject log = SocketSender.sendWithTimeout(PacketBuilder.buildCommentLog(screen.post.getThreadKey()), 10000);
            new Handler(context.getMainLooper()).post(() -> {
                progress.setVisibility(View.GONE);
                screen.connectionFailedLayout.setVisibility(log == null ? View.VISIBLE : View.GONE);
                screen.commentListLayout.setVisibility(log == null ? View.GONE : View.VISIBLE);
                if (log == null) return;
                screen.comments.clear(); // a reload replaces the rows
                screen.loadComments(log.toString());
            });
        }, "load_comments").start();
    }
}
