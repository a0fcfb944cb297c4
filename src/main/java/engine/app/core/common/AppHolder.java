/*
 * Publishes the running Application as a static; PostDatabase and SocketSender treat a changed
 * Instance as a new run and reopen their resources.
 */
package engine.app.core.common;

import android.app.Application;

/** The app: made before any screen; holds the signed-in user (put there by sign-in, which this project lacks). */
public class AppHolder extends Application {
    public static AppHolder Instance;
    public UserProfile profile;

    @Override
    public void onCreate() {
        super.onCreate();
        Instance = this;
    }

    public UserProfile getCurrentUser() { return profile; }
}
