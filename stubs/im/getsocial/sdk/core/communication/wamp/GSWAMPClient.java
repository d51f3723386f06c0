/*
 * Stand-in for the core SDK's WAMP client: WAMP v2 messages as JSON arrays over a WebSocket to the
 * chat server stand-in. Calls, subscriptions, publications and the server's requests are matched
 * to their listeners by request and subscription ids. After a dropped connection it connects
 * again every second, as the signed-in user. Connection states are announced on the main thread.
 */
package im.getsocial.sdk.core.communication.wamp;

import android.os.Handler;
import android.os.Looper;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import im.getsocial.airx.Observable;

import org.java_websocket.client.WebSocketClient;
import org.java_websocket.framing.CloseFrame;
import org.java_websocket.handshake.ServerHandshake;

import java.net.URI;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicLong;

public class GSWAMPClient {
    public enum ConnectionState {
        CONNECTING, CONNECTED, DISCONNECTED
    }

    private static final int HELLO = 1, WELCOME = 2, ABORT = 3, ERROR = 8, PUBLISH = 16, PUBLISHED = 17,
            SUBSCRIBE = 32, SUBSCRIBED = 33, UNSUBSCRIBE = 34, EVENT = 36, CALL = 48, RESULT = 50,
            INVOCATION = 68, YIELD = 70;
    private static final long RECONNECT_DELAY_MILLIS = 1000;
    private static final GSWAMPClient instance = new GSWAMPClient();

    private final Observable<ConnectionState> connectionState = new Observable<>();
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private final AtomicLong requestIds = new AtomicLong();
    private final Map<Long, WAMPResultListener> pendingRequests = new ConcurrentHashMap<>();
    private final Map<Long, String> pendingSubscriptions = new ConcurrentHashMap<>();
    private final Map<String, WAMPResultListener> topicListeners = new ConcurrentHashMap<>();
    private final Map<String, Long> subscriptionIds = new ConcurrentHashMap<>();
    private final List<WAMPResultListener> rpcRequestListeners = new CopyOnWriteArrayList<>();
    private volatile ConnectionState state = ConnectionState.DISCONNECTED;
    private volatile WebSocketClient socket;
    private URI serverUri;
    private String authId;
    private WAMPResultListener welcomeListener;
    private boolean welcomed;

    public static GSWAMPClient getInstance() {
        return instance;
    }

    public Observable<ConnectionState> getConnectionState() {
        return connectionState;
    }

    public boolean isConnected() {
        return state == ConnectionState.CONNECTED;
    }

    /** Connects as authId; welcomeListener hears the server's welcome details or its refusal. */
    public synchronized void connect(URI serverUri, String authId, WAMPResultListener welcomeListener) {
        this.serverUri = serverUri;
        this.authId = authId;
        this.welcomeListener = welcomeListener;
        this.welcomed = false;
        open();
    }

    private synchronized void open() {
        setState(ConnectionState.CONNECTING);
        socket = new WebSocketClient(serverUri) {
            @Override
            public void onOpen(ServerHandshake handshake) {
                JsonObject details = new JsonObject();
                details.addProperty("authid", authId);
                GSWAMPClient.this.send(this, message(HELLO, "chat", details));
            }

            @Override
            public void onMessage(String text) {
                handle(this, JsonParser.parseString(text).getAsJsonArray());
            }

            @Override
            public void onClose(int code, String reason, boolean remote) {
                closed(this, reason);
            }

            @Override
            public void onError(Exception exception) {
            }
        };
        socket.connect();
    }

    private synchronized void closed(WebSocketClient closedSocket, String reason) {
        if (closedSocket != socket) {
            return;
        }
        topicListeners.clear();
        subscriptionIds.clear();
        pendingSubscriptions.clear();
        for (WAMPResultListener listener : pendingRequests.values()) {
            listener.callOnFailure("Connection closed");
        }
        pendingRequests.clear();
        setState(ConnectionState.DISCONNECTED);
        if (welcomed) {
            mainHandler.postDelayed(new Runnable() {
                public void run() {
                    if (state == ConnectionState.DISCONNECTED) open();
                }
            }, RECONNECT_DELAY_MILLIS);
        } else if (welcomeListener != null) {
            welcomeListener.callOnFailure(reason == null || reason.isEmpty() ? "Could not connect" : reason);
            welcomeListener = null;
        }
    }

    private void handle(WebSocketClient from, JsonArray message) {
        WAMPResultListener listener;
        switch (message.get(0).getAsInt()) {
            case WELCOME:
                synchronized (this) {
                    if (!welcomed && welcomeListener != null) {
                        welcomeListener.callOnSuccess(message.get(2).getAsJsonObject());
                    }
                    welcomed = true;
                    setState(ConnectionState.CONNECTED);
                }
                break;
            case ABORT:
                synchronized (this) {
                    welcomed = false;
                }
                from.close(CloseFrame.NORMAL, message.get(1).getAsJsonObject().get("message").getAsString());
                break;
            case RESULT:
                listener = pendingRequests.remove(message.get(1).getAsLong());
                if (listener != null) listener.callOnSuccess(kwargs(message, 4));
                break;
            case PUBLISHED:
                listener = pendingRequests.remove(message.get(1).getAsLong());
                if (listener != null) listener.callOnSuccess(new JsonObject());
                break;
            case SUBSCRIBED:
                String topic = pendingSubscriptions.remove(message.get(1).getAsLong());
                if (topic != null && topicListeners.containsKey(topic)) {
                    subscriptionIds.put(topic, message.get(2).getAsLong());
                }
                break;
            case EVENT:
                long subscriptionId = message.get(1).getAsLong();
                for (Map.Entry<String, Long> entry : subscriptionIds.entrySet()) {
                    listener = topicListeners.get(entry.getKey());
                    if (entry.getValue() == subscriptionId && listener != null) {
                        listener.callOnSuccess(kwargs(message, 5));
                    }
                }
                break;
            case INVOCATION:
                for (WAMPResultListener rpcListener : rpcRequestListeners) {
                    rpcListener.callOnSuccess(kwargs(message, 5));
                }
                send(from, message(YIELD, message.get(1).getAsLong(), new JsonObject()));
                break;
            case ERROR:
                long requestId = message.get(2).getAsLong();
                String failedTopic = pendingSubscriptions.remove(requestId);
                listener = failedTopic != null ? topicListeners.remove(failedTopic) : pendingRequests.remove(requestId);
                String error = message.size() > 5 && message.get(5).getAsJsonArray().size() > 0
                        ? message.get(5).getAsJsonArray().get(0).getAsString() : message.get(4).getAsString();
                if (listener != null) listener.callOnFailure(error);
                break;
            default:
                break;
        }
    }

    public void callRPC(String procedure, JsonObject data, WAMPResultListener listener) {
        long requestId = request(listener);
        send(socket, message(CALL, requestId, new JsonObject(), procedure, new JsonArray(), data));
    }

    public void subscribe(String topic, WAMPResultListener listener) {
        topicListeners.put(topic, listener);
        long requestId = requestIds.incrementAndGet();
        pendingSubscriptions.put(requestId, topic);
        send(socket, message(SUBSCRIBE, requestId, new JsonObject(), topic));
    }

    public void unsubscribe(String topic) {
        topicListeners.remove(topic);
        Long subscriptionId = subscriptionIds.remove(topic);
        if (subscriptionId != null) {
            send(socket, message(UNSUBSCRIBE, requestIds.incrementAndGet(), subscriptionId));
        }
    }

    public boolean isSubscribedToTopic(String topic) {
        return topicListeners.containsKey(topic);
    }

    public void publish(String topic, JsonObject data, boolean excludeMe, WAMPResultListener listener) {
        JsonObject options = new JsonObject();
        options.addProperty("acknowledge", true);
        options.addProperty("exclude_me", excludeMe);
        long requestId = request(listener);
        send(socket, message(PUBLISH, requestId, options, topic, new JsonArray(), data));
    }

    public void addWampRPCRequestListener(WAMPResultListener listener) {
        rpcRequestListeners.add(listener);
    }

    private long request(WAMPResultListener listener) {
        long requestId = requestIds.incrementAndGet();
        if (!isConnected()) {
            listener.callOnFailure("Not connected");
        } else {
            pendingRequests.put(requestId, listener);
        }
        return requestId;
    }

    private void send(WebSocketClient target, JsonArray message) {
        if (target != null && target.isOpen()) {
            target.send(message.toString());
        }
    }

    private void setState(final ConnectionState newState) {
        state = newState;
        mainHandler.post(new Runnable() {
            public void run() {
                connectionState.onNext(newState);
            }
        });
    }

    private static JsonObject kwargs(JsonArray message, int index) {
        return message.size() > index ? message.get(index).getAsJsonObject() : new JsonObject();
    }

    private static JsonArray message(Object... parts) {
        JsonArray message = new JsonArray();
        for (Object part : parts) {
            if (part instanceof Number) message.add((Number) part);
            else if (part instanceof String) message.add((String) part);
            else message.add((com.google.gson.JsonElement) part);
        }
        return message;
    }
}
