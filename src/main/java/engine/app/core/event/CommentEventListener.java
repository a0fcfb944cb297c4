/*
 * Callback type for EventDispatcher: what selects the event and data is its payload, such as a
 * Comment.
 */
package engine.app.core.event;

/** Receives the app's events (what, data) on the main thread. */
public interface CommentEventListener {
    void onCommentEvent(int what, Object data);
}
