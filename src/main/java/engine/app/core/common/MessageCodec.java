/*
 * Encodes message text as Base64 of its UTF-8 bytes for the JSON packets, and builds message ids.
 */
package engine.app.core.common;

import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.concurrent.atomic.AtomicLong;

/** Message text on the wire: UTF-8 in Base64, so quotes, line breaks and any letter pass unchanged. */
public class MessageCodec {
    private static final AtomicLong SEQUENCE = new AtomicLong();

    public static String encode(String text) {
        return Base64.getEncoder().encodeToString(text.getBytes(StandardCharsets.UTF_8));
    }

    public static String decode(String wire) {
        // Base64.getDecoder throws IllegalArgumentException on text that is not valid Base64.
        return new String(Base64.getDecoder().decode(wire), StandardCharsets.UTF_8);
    }

    /** A fresh id each call: the time and a running number. */
    public static String newMessageId() {
        // String concatenation, not addition: time 1000 and sequence 7 give "10007"; the sequence
        // separates ids made in the same millisecond.
        return System.currentTimeMillis() + "" + SEQUENCE.incrementAndGet();
    }
}
