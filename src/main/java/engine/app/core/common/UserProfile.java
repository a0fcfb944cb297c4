/*
 * Holds one user's id, names and image URL; getDisplayName joins the names with one space, so "A"
 * and "B" give "A B", and a null part prints as "null".
 */
package engine.app.core.common;

/** A user of the app. */
public class UserProfile {
    public String userId;
    public String firstName;
    public String lastName;
    public String imageUrl;

    public UserProfile(String userId, String firstName, String lastName, String imageUrl) {
        this.userId = userId;
        this.firstName = firstName;
        this.lastName = lastName;
        this.imageUrl = imageUrl;
    }

    /** The name that the user's comments carry. */
    public String getDisplayName() { return firstName + " " + lastName; }
}
