// Stand-in for the chat server, which can't be had: a small WebSocket server speaking WAMP-v2-shaped
// JSON so the chat SDK can be run and tested locally. Users come from users.json next to this file;
// rooms, messages, read marks, mutes, subscriptions and presence are kept in memory only.
package chatserver;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UncheckedIOException;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.*;
import java.util.concurrent.CountDownLatch;
import org.java_websocket.WebSocket;
import org.java_websocket.exceptions.WebsocketNotConnectedException;
import org.java_websocket.handshake.ClientHandshake;
import org.java_websocket.server.WebSocketServer;

public class ChatServer extends WebSocketServer {
    private static final int HELLO = 1, WELCOME = 2, ABORT = 3, ERROR = 8, PUBLISH = 16, PUBLISHED = 17,
            SUBSCRIBE = 32, SUBSCRIBED = 33, UNSUBSCRIBE = 34, UNSUBSCRIBED = 35, EVENT = 36,
            CALL = 48, RESULT = 50, INVOCATION = 68;
    private static final String NOT_AUTHORIZED = "wamp.error.not_authorized";
    private static final String INVALID_ARGUMENT = "wamp.error.invalid_argument";
    private static final String DEFAULT_TOPIC = "p:DEFAULT_TOPIC";
    private static final Gson GSON = new Gson();

    private static class Message {
        final long seq;
        final String sender;
        final JsonObject json;

        Message(long seq, String sender, JsonObject json) {
            this.seq = seq;
            this.sender = sender;
            this.json = json;
        }
    }

    private static class Room {
        final String topic;
        final boolean isPublic;
        final String name;
        final Set<String> participants = new LinkedHashSet<>();
        final Set<String> muted = new HashSet<>();
        final Map<String, Long> readMarks = new HashMap<>();
        final List<Message> history = new ArrayList<>(); // text messages, oldest first

        Room(String topic, boolean isPublic, String name) {
            this.topic = topic;
            this.isPublic = isPublic;
            this.name = name;
        }
    }

    private static class Session {
        String guid; // null until WELCOME
        final Map<String, Long> subs = new HashMap<>(); // topic -> subscription id
    }

    private static class WampError extends RuntimeException {
        final String uri;

        WampError(String uri, String message) {
            super(message);
            this.uri = uri;
        }
    }

    private final Map<String, JsonObject> users = new LinkedHashMap<>();
    private final Map<String, Room> rooms = new LinkedHashMap<>();
    private final Map<String, List<WebSocket>> online = new HashMap<>(); // guid -> open, welcomed connections
    private final CountDownLatch started = new CountDownLatch(1);
    private volatile Exception startError;
    private volatile Timer flusher;
    private long nextId = 1;
    private long nextSeq = 1;

    public ChatServer(int port) {
        super(new InetSocketAddress("127.0.0.1", port));
        setReuseAddr(true);
        try (InputStream in = ChatServer.class.getResourceAsStream("/chatserver/users.json")) {
            if (in == null) {
                throw new IllegalStateException("/chatserver/users.json not found on the class path");
            }
            for (JsonElement e : JsonParser.parseReader(new InputStreamReader(in, StandardCharsets.UTF_8)).getAsJsonArray()) {
                JsonObject user = e.getAsJsonObject();
                users.put(user.get("guid").getAsString(), user);
            }
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    public static void main(String[] args) {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : Integer.getInteger("chat.port", 8787);
        ChatServer server = new ChatServer(port);
        server.startAndWait();
        System.out.println("chat server stand-in listening on ws://127.0.0.1:" + server.getPort());
    }

    public void startAndWait() {
        start();
        try {
            started.await();
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            throw new IllegalStateException("Interrupted while starting", e);
        }
        if (startError != null) {
            throw new IllegalStateException("Chat server failed to start", startError);
        }
    }

    @Override
    public void onStart() {
        // Java-WebSocket 1.6.0 can lose a write wake-up when a worker thread queues a frame just as the
        // selector thread finishes writing (the frame then waits for the next send): re-request writes.
        flusher = new Timer("chat-server-flush", true);
        flusher.schedule(new TimerTask() {
            @Override
            public void run() {
                for (WebSocket c : getConnections()) {
                    if (c.hasBufferedData()) {
                        onWriteDemand(c);
                    }
                }
            }
        }, 20, 20);
        started.countDown();
    }

    @Override
    public void stop(int timeout, String closeMessage) throws InterruptedException {
        if (flusher != null) {
            flusher.cancel();
        }
        super.stop(timeout, closeMessage);
    }

    @Override
    public void onError(WebSocket conn, Exception ex) {
        if (conn == null && started.getCount() > 0) {
            startError = ex;
            started.countDown();
        } else {
            ex.printStackTrace();
        }
    }

    @Override
    public synchronized void onOpen(WebSocket conn, ClientHandshake handshake) {
        conn.setAttachment(new Session());
    }

    @Override
    public synchronized void onClose(WebSocket conn, int code, String reason, boolean remote) {
        Session s = conn.getAttachment();
        if (s == null || s.guid == null) {
            return;
        }
        s.subs.clear();
        List<WebSocket> conns = online.get(s.guid);
        conns.remove(conn);
        if (conns.isEmpty()) {
            online.remove(s.guid);
            announcePresence(s.guid, 0);
        }
    }

    @Override
    public synchronized void onMessage(WebSocket conn, String text) {
        Session s = conn.getAttachment();
        JsonArray frame;
        int type;
        long reqId;
        try {
            frame = JsonParser.parseString(text).getAsJsonArray();
            type = frame.get(0).getAsInt();
            reqId = type == HELLO ? 0 : frame.get(1).getAsLong();
        } catch (RuntimeException e) {
            return; // not a frame we could answer
        }
        if (s.guid == null) {
            if (type == HELLO) {
                hello(conn, s, frame);
            }
            return;
        }
        try {
            if (type == CALL) {
                JsonObject result = call(s.guid, frame.get(3).getAsString(), objectAt(frame, 5));
                send(conn, array(RESULT, reqId, new JsonObject(), new JsonArray(), result));
            } else if (type == SUBSCRIBE) {
                String topic = frame.get(3).getAsString();
                participantRoom(topic, s.guid);
                Long subId = s.subs.get(topic);
                if (subId == null) {
                    subId = nextId++;
                    s.subs.put(topic, subId);
                }
                send(conn, array(SUBSCRIBED, reqId, subId));
            } else if (type == UNSUBSCRIBE) {
                // Replies UNSUBSCRIBED even when no subscription has that id, unlike a WAMP
                // router, which answers wamp.error.no_such_subscription.
                s.subs.values().remove(frame.get(2).getAsLong());
                send(conn, array(UNSUBSCRIBED, reqId));
            } else if (type == PUBLISH) {
                JsonObject options = objectAt(frame, 2);
                Room room = participantRoom(frame.get(3).getAsString(), s.guid);
                JsonObject kwargs = objectAt(frame, 5);
                String msgType = str(kwargs, "_type");
                if (msgType == null) {
                    throw new WampError(INVALID_ARGUMENT, "Missing _type");
                }
                boolean excludeMe = !options.has("exclude_me") || options.get("exclude_me").getAsBoolean();
                long pubId = publish(room, s.guid, msgType, objectAt(kwargs, "_content"), excludeMe ? conn : null, null);
                // PUBLISHED is sent whether or not the publisher asked for acknowledge, unlike a
                // WAMP router, which sends it only when acknowledge is true.
                send(conn, array(PUBLISHED, reqId, pubId));
            }
        } catch (RuntimeException e) {
            String uri = e instanceof WampError ? ((WampError) e).uri : INVALID_ARGUMENT;
            String message = e instanceof WampError ? e.getMessage() : "Bad request: " + e;
            send(conn, array(ERROR, type, reqId, new JsonObject(), uri, array(message), new JsonObject()));
        }
    }

    private void hello(WebSocket conn, Session s, JsonArray frame) {
        String guid = str(objectAt(frame, 2), "authid");
        if (guid == null || !users.containsKey(guid)) {
            send(conn, array(ABORT, obj("message", "Unknown user"), NOT_AUTHORIZED));
            conn.close();
            return;
        }
        s.guid = guid;
        send(conn, array(WELCOME, nextId++, obj("user", userJson(guid))));
        List<WebSocket> conns = online.computeIfAbsent(guid, k -> new ArrayList<>());
        conns.add(conn);
        if (conns.size() == 1) {
            announcePresence(guid, 1);
        }
    }

    private JsonObject call(String me, String procedure, JsonObject kw) {
        Room room = rooms.get(str(kw, "_topic"));
        switch (procedure) {
            case "/chat/discovery": {
                JsonArray data = new JsonArray();
                for (Room r : rooms.values()) {
                    if (!r.isPublic && r.participants.contains(me)) {
                        data.add(roomView(r, me));
                    }
                }
                return obj("data", data);
            }
            case "/chat/get_history":
                return history(room, me, kw);
            case "/chat/update_ts":
                if (room == null) {
                    return obj("status", 404);
                }
                room.readMarks.put(me, room.history.isEmpty() ? 0L : lastMessage(room).seq);
                return obj("status", 200);
            case "/chat/subscribe":
                return subscribeRoom(me, kw);
            case "/chat/leave_room":
                if (room == null) {
                    return obj("status", 404);
                }
                for (String guid : strings(kw, "_uids")) {
                    room.participants.remove(guid);
                    for (WebSocket c : online.getOrDefault(guid, List.of())) {
                        c.<Session>getAttachment().subs.remove(room.topic);
                    }
                }
                return obj("status", 200);
            case "/chat/mute":
            case "/chat/unmute":
                if (room == null) {
                    return obj("status", 404);
                }
                if (procedure.equals("/chat/mute")) {
                    room.muted.add(me);
                } else {
                    room.muted.remove(me);
                }
                return obj("status", 200);
            case "/chat/room_info":
                if (room == null) {
                    throw new WampError(INVALID_ARGUMENT, "No such room");
                }
                return obj("data", roomView(room, me));
            case "charon.presence": {
                JsonObject result = new JsonObject();
                for (String guid : strings(kw, "_uids")) {
                    result.addProperty(guid, online.containsKey(guid) ? 1 : 0);
                }
                return result;
            }
            case "users.get":
                return obj("user", userJson(knownUser(str(kw, "guid"))));
            case "users.guid": {
                String provider = str(kw, "provider");
                String id = str(kw, "id");
                for (JsonObject user : users.values()) {
                    if (id != null && id.equals(str(objectAt(user, "identities"), provider))) {
                        return obj("guid", user.get("guid"));
                    }
                }
                return new JsonObject();
            }
            case "users.following": {
                JsonArray data = new JsonArray();
                for (String guid : strings(users.get(knownUser(str(kw, "guid"))), "follows")) {
                    if (users.containsKey(guid)) {
                        data.add(userJson(guid));
                    }
                }
                return obj("data", data);
            }
            default:
                throw new WampError("wamp.error.no_such_procedure", "No such procedure: " + procedure);
        }
    }

    private JsonObject history(Room room, String me, JsonObject kw) {
        if (room == null || !room.participants.contains(me)) {
            return obj("error_code", 404, "error_msg", "No such room");
        }
        String offset = str(kw, "_offset");
        int end = room.history.size();
        if (offset != null && !offset.isEmpty()) {
            end = -1;
            for (int i = 0; i < room.history.size(); i++) {
                if (offset.equals("m" + room.history.get(i).seq)) {
                    end = i;
                }
            }
            if (end < 0) {
                return obj("error_code", 400, "error_msg", "Unknown message");
            }
        }
        int limit = kw.has("_limit") ? kw.get("_limit").getAsInt() : Integer.MAX_VALUE;
        JsonArray data = new JsonArray();
        for (int i = end - 1; i >= 0 && data.size() < limit; i--) {
            data.add(room.history.get(i).json);
        }
        return obj("data", data);
    }

    private JsonObject subscribeRoom(String me, JsonObject kw) {
        List<String> uids = strings(kw, "_uids");
        for (String guid : uids) {
            knownUser(guid);
        }
        String topic = str(kw, "_topic");
        Room room;
        boolean created = false;
        if (topic != null && topic.startsWith("g:")) {
            room = rooms.get(topic);
            if (room == null) {
                String name = str(kw, "_name");
                room = new Room(topic, true, name == null || name.isEmpty() ? topic.substring(2) : name);
                created = true;
            }
            room.participants.add(me);
        } else if (topic != null && topic.startsWith("p:")) {
            Set<String> wanted = new LinkedHashSet<>(uids);
            room = topic.equals(DEFAULT_TOPIC) ? findPrivateRoom(wanted) : rooms.get(topic);
            if (!(room == null ? wanted : room.participants).contains(me)) {
                throw new WampError(NOT_AUTHORIZED, "Caller must be a participant of a private room");
            }
            if (room == null) {
                room = new Room(topic.equals(DEFAULT_TOPIC) ? "p:" + UUID.randomUUID() : topic, false, null);
                room.participants.addAll(wanted);
                created = true;
            }
        } else {
            throw new WampError(INVALID_ARGUMENT, "Topic must start with g: or p:");
        }
        if (created) {
            rooms.put(room.topic, room);
            for (String guid : room.participants) {
                if (!guid.equals(me)) {
                    for (WebSocket c : online.getOrDefault(guid, List.of())) {
                        send(c, array(INVOCATION, nextId++, 0, new JsonObject(), new JsonArray(), obj("topic", room.topic)));
                    }
                }
            }
        }
        return obj("status", 200, "topic", room.topic);
    }

    private Room findPrivateRoom(Set<String> participants) {
        for (Room room : rooms.values()) {
            if (!room.isPublic && room.participants.equals(participants)) {
                return room;
            }
        }
        return null;
    }

    private Room participantRoom(String topic, String guid) {
        Room room = rooms.get(topic);
        if (room == null || !room.participants.contains(guid)) {
            throw new WampError(NOT_AUTHORIZED, "Not a participant of " + topic);
        }
        return room;
    }

    // Sends a message as EVENT to the room's subscribers (a muted room still reaches its sender); only "text" messages are stored.
    private long publish(Room room, String sender, String type, JsonObject content, WebSocket skipConn, String skipUser) {
        long seq = nextSeq++;
        JsonObject message = obj("id", "m" + seq, "sent_on", System.currentTimeMillis() / 1000,
                "sender", person(sender), "topic", room.topic, "type", type, "system", false, "content", content);
        if (type.equals("text")) {
            room.history.add(new Message(seq, sender, message));
        }
        long pubId = nextId++;
        for (List<WebSocket> conns : online.values()) {
            for (WebSocket c : conns) {
                Session s = c.getAttachment();
                Long subId = s.subs.get(room.topic);
                if (subId != null && c != skipConn && !s.guid.equals(skipUser)
                        && (!room.muted.contains(s.guid) || s.guid.equals(sender))) {
                    send(c, array(EVENT, subId, pubId, new JsonObject(), new JsonArray(), message));
                }
            }
        }
        return pubId;
    }

    private void announcePresence(String guid, int status) {
        for (Room room : rooms.values()) {
            if (room.participants.contains(guid)) {
                publish(room, guid, "presence", obj("status", status), null, guid);
            }
        }
    }

    private JsonObject roomView(Room room, String guid) {
        long mark = room.readMarks.getOrDefault(guid, 0L);
        boolean unread = false;
        for (Message m : room.history) {
            unread |= m.seq > mark && !m.sender.equals(guid);
        }
        JsonArray participants = new JsonArray();
        for (String p : room.participants) {
            participants.add(person(p));
        }
        return obj("topic", room.topic, "public", room.isPublic, "name", room.name, "unread", unread,
                "participants", participants, "last_msg", room.history.isEmpty() ? null : lastMessage(room).json);
    }

    private JsonObject userJson(String guid) {
        JsonObject user = users.get(guid);
        return obj("guid", guid, "display_name", user.get("display_name"), "avatar", user.get("avatar"),
                "identities", user.get("identities"), "followed", strings(user, "follows").size(),
                "chat_version", user.get("chat_version"));
    }

    private JsonObject person(String guid) {
        JsonObject user = users.get(guid);
        return obj("guid", guid, "display_name", user.get("display_name"), "avatar", user.get("avatar"));
    }

    private String knownUser(String guid) {
        if (guid == null || !users.containsKey(guid)) {
            throw new WampError(INVALID_ARGUMENT, "Unknown user: " + guid);
        }
        return guid;
    }

    private static Message lastMessage(Room room) {
        return room.history.get(room.history.size() - 1);
    }

    private static void send(WebSocket conn, JsonArray frame) {
        try {
            conn.send(frame.toString());
        } catch (WebsocketNotConnectedException e) {
            // closing; onClose will clean up
        }
    }

    // JSON helpers

    private static JsonElement json(Object value) {
        return value instanceof JsonElement ? (JsonElement) value : GSON.toJsonTree(value); // null -> JsonNull
    }

    private static JsonArray array(Object... items) {
        JsonArray a = new JsonArray();
        for (Object item : items) {
            a.add(json(item));
        }
        return a;
    }

    private static JsonObject obj(Object... keysAndValues) {
        JsonObject o = new JsonObject();
        for (int i = 0; i < keysAndValues.length; i += 2) {
            o.add((String) keysAndValues[i], json(keysAndValues[i + 1]));
        }
        return o;
    }

    private static JsonObject objectAt(JsonArray a, int index) {
        return a.size() > index && a.get(index).isJsonObject() ? a.get(index).getAsJsonObject() : new JsonObject();
    }

    private static JsonObject objectAt(JsonObject o, String key) {
        JsonElement e = o.get(key);
        return e != null && e.isJsonObject() ? e.getAsJsonObject() : new JsonObject();
    }

    private static String str(JsonObject o, String key) {
        JsonElement e = o.get(key);
        return e != null && e.isJsonPrimitive() ? e.getAsString() : null;
    }

    private static List<String> strings(JsonObject o, String key) {
        List<String> list = new ArrayList<>();
        JsonElement e = o.get(key);
        if (e != null && e.isJsonArray()) {
            for (JsonElement item : e.getAsJsonArray()) {
                list.add(item.getAsString());
            }
        }
        return list;
    }
}
