/*
 * Keeps one lazily opened socket with a thread on each side. Every write runs on the single writer
 * executor, so packets leave in submission order, and a connection is opened there on first use or
 * after AppHolder.Instance changes; each connection starts its own reader thread. Replies reach
 * waiting callers through the answers map by their "re" field, packets without "re" become events,
 * and a reply nobody waits for is dropped. ConnectionStatus becomes 1 on connect and 0 when the
 * current socket closes.
 */
package engine.app.core.common;

import client.base.net.ConnectionStatus;

import engine.app.core.event.EventDispatcher;
import engine.app.core.event.NetworkRequest;
import engine.app.model.Comment;

import io.calraro.catchup.R;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.net.Socket;
import java.util.Map;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

import org.json.JSONException;
import org.json.JSONObject;

import static java.nio.charset.StandardCharsets.UTF_8;

/**
 * The app's one connection to the comment server, at the server_host and server_port settings. Packets go out on
 * a writer thread, one JSON object a line; a reader thread takes the server's answers and turns what it pushes
 * (comments and deletions) into events for the screen.
 */
public class SocketSender {
    private static final ExecutorService writer = Executors.newSingleThreadExecutor();
    /**
     * Keyed by request id; an entry lives only while sendWithTimeout waits, so a late answer finds
     * nothing.
     */
    private static final Map<String, CompletableFuture<JSONObject>> answers = new ConcurrentHashMap<>();
    private static Socket socket;
    private static PrintWriter out;
    private static AppHolder owner;

    public static void send(NetworkRequest request) {
        // A failed write is not reported to the caller.
        writer.execute(() -> write(request));
    }

    /** Sends and waits up to timeoutMillis for the server's answer: null when none came. */
    public static JSONObject sendWithTimeout(NetworkRequest request, long timeoutMillis) {
        CompletableFuture<JSONObject> answer = new CompletableFuture<>();
        // Registered before the write is queued, so an answer that comes back fast still finds its
        // future.
        answers.put(request.id, answer);
        // A failed write completes the future with null at once, so the caller does not sit out
        // the whole timeout.
        writer.execute(() -> { if (!write(request)) answer.complete(null); });
        try {
            // A timeout, an interruption or any other failure of the wait gives null; the finally
            // removes the entry in every case.
            return answer.get(timeoutMillis, TimeUnit.MILLISECONDS);
        } catch (Exception ex) {
            return null;
        } finally {
            answers.remove(request.id);
        }
    }

    private static synchronized boolean write(NetworkRequest request) {
        try {
            // synchronized like close, so the reader thread cannot clear socket in the middle of a
            // write.
            if (socket == null || owner != AppHolder.Instance) connect(); // a connection belongs to one running app
            out.println(request.toJson());
            // PrintWriter swallows IOExceptions, so checkError is the only sign that this write
            // failed.
            return !out.checkError();
        } catch (IOException ex) {
            close(socket);
            return false;
        }
    }

    private static void connect() throws IOException {
        close(socket);
        owner = AppHolder.Instance;
        // Host and port come from the app's resources; a refused connection throws here and leaves
        // socket null, so the next write tries again.
        Socket s = new Socket(owner.getString(R.string.server_host), owner.getResources().getInteger(R.integer.server_port));
        out = new PrintWriter(new OutputStreamWriter(s.getOutputStream(), UTF_8), true);
        // Published only after out exists, so write never sees a socket without its writer.
        socket = s;
        ConnectionStatus.setStatus(1);
        // The reader is given its own socket s, so the reader of a replaced connection later
        // closes only that one.
        new Thread(() -> read(s), "comment_server_reader").start();
    }

    private static void read(Socket s) {
        try (BufferedReader in = new BufferedReader(new InputStreamReader(s.getInputStream(), UTF_8))) {
            for (String line; (line = in.readLine()) != null; ) {
                JSONObject packet = new JSONObject(line);
                // optString gives "" for a packet without "re", and no request id is empty, so
                // such packets fall through to dispatch.
                CompletableFuture<JSONObject> answer = answers.get(packet.optString("re"));
                if (answer != null) answer.complete(packet);
                else if (!packet.has("re")) dispatch(packet);
            }
        } catch (IOException | JSONException ex) {
            ex.getMessage();
        }
        // End of stream, a read error or a malformed line all end this reader; after the close,
        // the next write connects again.
        close(s);
    }

    /** What the server pushes: a new comment (event 1000027) or a deletion (1000029). */
    private static void dispatch(JSONObject packet) throws JSONException {
        // type, post_id, comment_id and ref_comment_id are required, since getString throws
        // JSONException and so ends the reader loop; the other fields default to "". A deletion
        // gets an empty message, a comment's message is decoded from Base64.
        boolean deleted = "delete".equals(packet.getString("type"));
        Comment comment = new Comment("", "", packet.getString("post_id"), packet.getString("comment_id"),
                packet.optString("f_pin"), packet.optString("name"), packet.optString("image"), packet.optString("time"),
                packet.getString("ref_comment_id"), deleted ? "" : MessageCodec.decode(packet.getString("message")), 4);
        // Pushed rows are always kind 4 with empty origin and category, queued to the main thread
        // with no delay.
        EventDispatcher.dispatch(deleted ? 1000029 : 1000027, comment, 0);
    }

    private static synchronized void close(Socket s) {
        if (s == null) return;
        try {
            s.close();
        } catch (IOException ex) {
            ex.getMessage();
        }
        // A stale socket from a replaced connection is closed without touching the current one or
        // the status.
        if (s == socket) {
            socket = null;
            ConnectionStatus.setStatus(0);
        }
    }
}
