/*
 * Queues each event on the main looper and hands it to whichever listener is set when it runs, not
 * when it was sent.
 */
package engine.app.core.event;

import android.os.Handler;
import android.os.Looper;

/** Hands events to the screen that registered itself as the active listener, on the main thread. */
public class EventDispatcher {
    public static CommentEventListener activeListener;

    public static void dispatch(int what, Object data, int delayMillis) {
        new Handler(Looper.getMainLooper()).postDelayed(() -> {
            // Read once, so clearing activeListener in the meantime drops the event instead of
            // failing; with no listener set, events are discarded.
            CommentEventListener listener = activeListener;
            if (listener != null) listener.onCommentEvent(what, data);
        }, delayMillis);
    }
}
