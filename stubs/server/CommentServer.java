/*
 * Runs one accept thread and one reader thread per client, and all of them share the comment list,
 * the presence map and the client writers under the instance lock. Tests can also call handle,
 * comments and presence directly, without a socket. A line that is not valid JSON, or a packet
 * with no post_id or type, ends that client's thread. Calling stop closes the listener and every
 * client socket, which ends all of these threads.
 */
package server;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import static java.nio.charset.StandardCharsets.UTF_8;

/**
 * Stand-in for the comment server, which can't be had here. It listens on a loopback port and takes packets of one
 * JSON object a line: "comment" (a new comment or reply), "delete", "presence" and "log" (a post's comments). It
 * answers each with {"re": its id}, a log with "comments" too, keeps each post's comments in memory, and pushes new
 * comments and deletions to every connected client.
 */
public class CommentServer {
    private final ServerSocket serverSocket;
    private final Map<Socket, PrintWriter> clients = new HashMap<>();
    private final List<JSONObject> comments = new ArrayList<>(); // every post's, in the order they came
    private final Map<String, String> presence = new HashMap<>(); // "post id/user id" -> state

    public CommentServer(int port) throws IOException {
        serverSocket = new ServerSocket(port, 50, InetAddress.getLoopbackAddress());
        new Thread(this::accept, "comment_server").start();
    }

    private void accept() {
        try {
            while (true) {
                Socket client = serverSocket.accept();
                new Thread(() -> serve(client), "comment_server_client").start();
            }
        } catch (IOException stopped) {
            stopped.getMessage();
        }
    }

    private void serve(Socket client) {
        try (BufferedReader in = new BufferedReader(new InputStreamReader(client.getInputStream(), UTF_8))) {
            PrintWriter out = new PrintWriter(new OutputStreamWriter(client.getOutputStream(), UTF_8), true);
            synchronized (this) { clients.put(client, out); }
            for (String line; (line = in.readLine()) != null; ) {
                JSONObject answer = handle(new JSONObject(line));
                synchronized (this) { out.println(answer); }
            }
        } catch (IOException | JSONException ex) {
            ex.getMessage();
        }
        synchronized (this) { clients.remove(client); }
    }

    /** Takes one packet, as it comes from a client, and gives the answer. */
    public synchronized JSONObject handle(JSONObject packet) throws JSONException {
        JSONObject answer = new JSONObject().put("re", packet.optString("id"));
        String postId = packet.getString("post_id");
        switch (packet.getString("type")) {
            case "comment":
                comments.add(packet);
                push(packet);
                break;
            case "delete": // a comment goes with its replies
                String id = packet.getString("comment_id");
                comments.removeIf(c -> id.equals(c.optString("comment_id")) || id.equals(c.optString("ref_comment_id")));
                push(packet);
                break;
            case "presence":
                presence.put(postId + "/" + packet.getString("f_pin"), packet.getString("state"));
                break;
            case "log":
                answer.put("comments", log(postId));
                break;
        }
        return answer;
    }

    private void push(JSONObject packet) {
        for (PrintWriter out : clients.values()) out.println(packet);
    }

    /** A post's top-level comments, each with its replies as a JSON array string ("" for none). */
    private String log(String postId) throws JSONException {
        JSONArray log = new JSONArray();
        List<JSONObject> post = comments(postId);
        for (JSONObject comment : post) {
            if (!"0".equals(comment.getString("ref_comment_id"))) continue;
            JSONArray replies = new JSONArray();
            for (JSONObject reply : post) {
                if (reply.getString("ref_comment_id").equals(comment.getString("comment_id"))) replies.put(entry(reply, ""));
            }
            log.put(entry(comment, replies.length() == 0 ? "" : replies.toString()));
        }
        return log.toString();
    }

    private static JSONObject entry(JSONObject comment, String replies) throws JSONException {
        JSONObject entry = new JSONObject();
        for (String key : new String[] {"comment_id", "f_pin", "name", "image", "time", "ref_comment_id", "message"}) {
            entry.put(key, comment.optString(key));
        }
        return entry.put("comment", replies);
    }

    /** The comments that the server holds for a post, as they were sent. */
    public synchronized List<JSONObject> comments(String postId) {
        List<JSONObject> post = new ArrayList<>();
        for (JSONObject comment : comments) if (postId.equals(comment.optString("post_id"))) post.add(comment);
        return post;
    }

    /** The last presence state that a user sent for a post, or null. */
    public synchronized String presence(String postId, String userId) {
        return presence.get(postId + "/" + userId);
    }

    public synchronized void stop() throws IOException {
        serverSocket.close();
        for (Socket client : clients.keySet()) client.close();
    }
}
