/*
 * Carries one post from the post list to the comment screen as a Serializable Intent extra, so
 * every field must stay serializable. The tests expect the screen to show content as its first
 * row.
 */
package engine.app.core.common;

import java.io.Serializable;

/** A post of the post list, handed to the comment screen as its "item". */
public class PostData implements Serializable {
    public String postId;
    public String userId;
    public String userName;
    public String userImage;
    public String origin;
    public String category;
    public long createdAt;
    public String content;
    /**
     * The tests expect this to move with POST.total_comment: 5 becomes 6 after one send.
     */
    public int totalComment;

    public PostData(String postId, String userId, String userName, String userImage, String origin, String category,
                    long createdAt, String content, int totalComment) {
        this.postId = postId;
        this.userId = userId;
        this.userName = userName;
        this.userImage = userImage;
        this.origin = origin;
        this.category = category;
        this.createdAt = createdAt;
        this.content = content;
        this.totalComment = totalComment;
    }

    /** The comment server keeps a post's comments under this key. */
    public String getThreadKey() { return postId; }
}
