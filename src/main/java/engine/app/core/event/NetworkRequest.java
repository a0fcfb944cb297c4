/*
 * Collects a packet's string fields in insertion order, starting with type and id, and writes them
 * as one JSON object.
 */
package engine.app.core.event;

import org.json.JSONObject;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.atomic.AtomicLong;

/** One packet for the comment server: a JSON object on one line; the server's answer carries its id as "re". */
public class NetworkRequest {
    private static final AtomicLong NEXT_ID = new AtomicLong();
    /**
     * Unique within a process and starting at "1"; the reader matches replies by this value.
     */
    public final String id = String.valueOf(NEXT_ID.incrementAndGet());
    public final Map<String, String> fields = new LinkedHashMap<>();

    public NetworkRequest(String type) {
        fields.put("type", type);
        fields.put("id", id);
    }

    /**
     * Returns this for chaining; a repeated key overwrites the earlier value in place, keeping its
     * position.
     */
    public NetworkRequest put(String key, String value) {
        fields.put(key, value);
        return this;
    }

    public String toJson() { return new JSONObject(fields).toString(); }
}
