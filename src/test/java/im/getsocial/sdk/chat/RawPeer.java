/*
 * Acts as a second chat user over a raw WebSocket: it signs in with a HELLO frame carrying the
 * guid as authid, then sends CALL, SUBSCRIBE and PUBLISH frames built as JSON arrays. Every
 * incoming frame is parsed on the client's socket thread and queued in inbox. Each request method
 * then blocks in next() until a reply with its own request id, or an event matching a predicate,
 * arrives. Frames that did not match are kept in unread, so a later lookup still finds them.
 */
package im.getsocial.sdk.chat;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import org.java_websocket.client.WebSocketClient;
import org.java_websocket.handshake.ServerHandshake;

import java.net.URI;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.function.Predicate;

/**
 * Test helper: a second user talking raw WAMP to the chat server stand-in.
 */
public class RawPeer extends WebSocketClient {
    /**
     * Filled by onMessage on the client's socket thread and drained by next() on the caller's
     * thread.
     */
    private final BlockingQueue<JsonArray> inbox = new LinkedBlockingQueue<>();
    /**
     * Frames that arrived while next() was looking for something else; they are searched first, so
     * an event that came before its lookup is not lost.
     */
    private final List<JsonArray> unread = new ArrayList<>();
    /**
     * Incremented before each send, so the first request uses id 1 and the ids of replies can be
     * matched one to one.
     */
    private long requestId;

    /**
     * Blocks until the socket is open, sends HELLO and waits up to 5 s for WELCOME (type 2); if
     * none comes, next() returns null and the constructor still returns normally.
     */
    RawPeer(int port, String guid) throws Exception {
        super(URI.create("ws://127.0.0.1:" + port));
        connectBlocking();
        JsonObject details = new JsonObject();
        details.addProperty("authid", guid);
        send(array(1, "chat", details));
        next(message -> message.get(0).getAsInt() == 2, 5000);
    }

    @Override
    public void onOpen(ServerHandshake handshake) {
    }

    @Override
    public void onMessage(String message) {
        // Runs on the socket thread; a frame that is not a JSON array throws here and is not
        // queued.
        inbox.add(JsonParser.parseString(message).getAsJsonArray());
    }

    @Override
    public void onClose(int code, String reason, boolean remote) {
    }

    @Override
    public void onError(Exception ex) {
    }

    /**
     * Sends CALL (48) with empty options and args and waits 5 s for RESULT (50) with the same id,
     * returning the kwargs at index 4; with no matching RESULT, result is null and get throws
     * NullPointerException.
     */
    public JsonObject call(String procedure, JsonObject kwargs) {
        long id = ++requestId;
        send(array(48, id, new JsonObject(), procedure, new JsonArray(), kwargs));
        JsonArray result = next(message -> message.get(0).getAsInt() == 50 && message.get(1).getAsLong() == id, 5000);
        return result.get(4).getAsJsonObject();
    }

    /** Joins a room (creating it as /chat/subscribe does) and subscribes to it; returns its topic. */
    public String join(String topic, String... uids) {
        JsonObject kwargs = new JsonObject();
        kwargs.addProperty("_topic", topic);
        JsonArray array = new JsonArray();
        for (String uid : uids) {
            array.add(uid);
        }
        kwargs.add("_uids", array);
        // For example, join("p:DEFAULT_TOPIC", "u2") lets the server find or create the room and
        // answer with its real topic, which is the one subscribed next.
        String realTopic = call("/chat/subscribe", kwargs).get("topic").getAsString();
        long id = ++requestId;
        send(array(32, id, new JsonObject(), realTopic));
        next(message -> message.get(0).getAsInt() == 33 && message.get(1).getAsLong() == id, 5000);
        return realTopic;
    }

    /**
     * Asks for acknowledge so that the PUBLISHED (17) reply with the same id can be awaited;
     * excludeMe false lets this peer receive its own EVENT.
     */
    public void publish(String topic, String type, JsonObject content, boolean excludeMe) {
        JsonObject options = new JsonObject();
        options.addProperty("acknowledge", true);
        options.addProperty("exclude_me", excludeMe);
        JsonObject data = new JsonObject();
        data.addProperty("_type", type);
        data.add("_content", content);
        long id = ++requestId;
        send(array(16, id, options, topic, new JsonArray(), data));
        next(message -> message.get(0).getAsInt() == 17 && message.get(1).getAsLong() == id, 5000);
    }

    public void say(String topic, String text) {
        JsonObject content = new JsonObject();
        content.addProperty("text", text);
        publish(topic, "text", content, true);
    }

    /** The next event of that message type, or null when none comes within the time. */
    public JsonObject event(String type, long millis) {
        // EVENT (36) frames carry the message object at index 5, and its "type" picks the wanted
        // one; other events stay in unread for later calls.
        JsonArray event = next(message -> message.get(0).getAsInt() == 36
                && message.get(5).getAsJsonObject().get("type").getAsString().equals(type), millis);
        return event == null ? null : event.get(5).getAsJsonObject();
    }

    /** Whether the server told this peer of a new room with that topic. */
    public boolean toldOfRoom(String topic) {
        return next(message -> message.get(0).getAsInt() == 68
                && message.get(5).getAsJsonObject().get("topic").getAsString().equals(topic), 5000) != null;
    }

    /**
     * Scans unread in arrival order, then polls inbox until the deadline and returns null on
     * timeout; Math.max(1, ...) keeps the poll timeout positive once the deadline has passed.
     */
    private JsonArray next(Predicate<JsonArray> wanted, long millis) {
        for (JsonArray message : unread) {
            if (wanted.test(message)) {
                // Removing during the for-each is harmless here only because the method returns at
                // once, before the iterator advances.
                unread.remove(message);
                return message;
            }
        }
        long deadline = System.currentTimeMillis() + millis;
        try {
            JsonArray message;
            while ((message = inbox.poll(Math.max(1, deadline - System.currentTimeMillis()), TimeUnit.MILLISECONDS)) != null) {
                if (wanted.test(message)) {
                    return message;
                }
                unread.add(message);
                // Stops a steady stream of unwanted frames from keeping the loop running past the
                // deadline, since a poll that returns a frame never times out.
                if (System.currentTimeMillis() > deadline) break;
            }
        } catch (InterruptedException e) {
            throw new AssertionError(e);
        }
        return null;
    }

    /**
     * Numbers and Strings become JSON primitives; any other part is cast to JsonElement and throws
     * ClassCastException if it is not one.
     */
    private static String array(Object... parts) {
        JsonArray array = new JsonArray();
        for (Object part : parts) {
            if (part instanceof Number) array.add((Number) part);
            else if (part instanceof String) array.add((String) part);
            else array.add((com.google.gson.JsonElement) part);
        }
        return array.toString();
    }
}
