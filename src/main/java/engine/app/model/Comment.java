/*
 * A plain data row shared by the screen's list, the adapter and SocketSender's pushed events;
 * refCommentId decides nesting.
 */
package engine.app.model;

/** One row of the comment screen: the post itself (kind 3) or a comment (kind 4). */
public class Comment {
    public String origin;
    public String category;
    public String postId;
    public String commentId;
    public String userId;
    public String name;
    public String image;
    public String time;
    /** "0" for a top-level comment, else the id of the comment it replies to. */
    public String refCommentId;
    public String message;
    /**
     * 3 marks the post row, which the adapter shows in bold; comments pushed by the server always
     * carry 4.
     */
    public int kind;

    public Comment(String origin, String category, String postId, String commentId, String userId, String name,
                   String image, String time, String refCommentId, String message, int kind) {
        this.origin = origin;
        this.category = category;
        this.postId = postId;
        this.commentId = commentId;
        this.userId = userId;
        this.name = name;
        this.image = image;
        this.time = time;
        this.refCommentId = refCommentId;
        // message is plain text here: SocketSender decodes the wire form before building the row.
        this.message = message;
        this.kind = kind;
    }

    public String getCommentId() { return commentId; }

    public String getReplyTarget() { return refCommentId; }

    /** 1 for a top-level row, 2 for a reply. */
    public int getLevel() { return "0".equals(refCommentId) ? 1 : 2; }
}
