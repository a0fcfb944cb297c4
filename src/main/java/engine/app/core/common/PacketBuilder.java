/*
 * Builds the NetworkRequest packets for the comment server, one factory per type ("comment",
 * "delete", "presence", "log"); each appends its fields after the request's type and id.
 * CommentLoader sends the log request through SocketSender.sendWithTimeout and reads the answer.
 */
package engine.app.core.common;

import engine.app.core.event.NetworkRequest;

/** The packets that the app sends to the comment server. */
public class PacketBuilder {
    /** A new comment or reply from the signed-in user; the message comes encoded by MessageCodec. */
    public static NetworkRequest buildMessage(String image, String name, String commentId, String postId, String refCommentId,
                                              String message, String time, String... unusedFields) {
        // The sender id always comes from the signed-in profile, never from an argument, so
        // AppHolder.Instance.profile must be set before a message is built.
        return new NetworkRequest("comment").put("f_pin", AppHolder.Instance.profile.userId).put("name", name)
                .put("image", image).put("comment_id", commentId).put("post_id", postId)
                .put("ref_comment_id", refCommentId).put("message", message).put("time", time);
    }

    public static NetworkRequest buildDelete(String commentId, String postId, String refCommentId) {
        // A pushed deletion from the server carries these same three fields, which
        // SocketSender.dispatch reads back.
        return new NetworkRequest("delete").put("comment_id", commentId).put("post_id", postId).put("ref_comment_id", refCommentId);
    }

    /** state "1": the user has the post's comments open; "2": no longer. */
    public static NetworkRequest buildPresence(String userId, String postId, String state) {
        return new NetworkRequest("presence").put("f_pin", userId).put("post_id", postId).put("state", state);
    }

    /** Asks for a post's comment log; the answer holds it as "comments". */
    public static NetworkRequest buildCommentLog(String postId) {
        // Its answer is matched by request id; sent with plain send, the answer carries "re" with
        // no waiting entry and the reader drops it.
        return new NetworkRequest("log").put("post_id", postId);
    }
}
