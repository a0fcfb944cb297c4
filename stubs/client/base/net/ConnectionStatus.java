/*
 * Keeps one volatile int that only setStatus changes.
 */
package client.base.net;

/**
 * Stand-in for the outside client library's connection status, which no registry serves: 1 while the app is
 * connected to the comment server, else 0. The app's SocketSender sets it.
 */
public class ConnectionStatus {
    private static volatile int status;

    public static int getStatus() { return status; }

    public static void setStatus(int value) { status = value; }
}
