/*
 * Runs the chat server on a port chosen by the system, puts its URL into a system property, signs
 * the SDK in, and opens RawPeer users on the same port. SDK callbacks are posted to the
 * Robolectric main looper, so every wait here sleeps briefly and then idles that looper so the
 * callbacks run. await polls a condition this way for up to 10 s. start must come first, because
 * it sets server, which peer and stop read.
 */
package im.getsocial.sdk.chat;

import android.os.Looper;

import chatserver.ChatServer;
import im.getsocial.sdk.core.GetSocial;
import im.getsocial.sdk.core.callback.OperationCallback;
import im.getsocial.sdk.core.callback.OperationVoidCallback;
import im.getsocial.sdk.core.communication.wamp.GSWAMPClient;

import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Field;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.function.BooleanSupplier;

import static org.robolectric.Shadows.shadowOf;

/**
 * Test helper: the chat server stand-in in-process on a free port, sign-in through the core
 * stand-in, and waiting while the main looper runs the posted callbacks.
 */
public final class ServerFixture {
    public ChatServer server;

    /** Starts a server; ChatManager, a process-wide singleton, starts again with no rooms. */
    public static ServerFixture start() throws Exception {
        // Clears ChatManager's two lists by reflection so that rooms from an earlier test do not
        // carry over; if a field is renamed, getDeclaredField throws NoSuchFieldException.
        for (String field : new String[]{"chatRooms", "subscribedRoomTopics"}) {
            Field list = ChatManager.class.getDeclaredField(field);
            list.setAccessible(true);
            ((List<?>) list.get(ChatManager.getInstance())).clear();
        }
        ServerFixture fixture = new ServerFixture();
        // Port 0 leaves the choice to the system; startAndWait returns only once the server has
        // started, so getPort can report the bound port.
        fixture.server = new ChatServer(0);
        fixture.server.startAndWait();
        System.setProperty(GetSocial.SERVER_URL_PROPERTY, "ws://127.0.0.1:" + fixture.server.getPort());
        return fixture;
    }

    public void signIn(String guid) {
        final AtomicBoolean signedIn = new AtomicBoolean();
        GetSocial.getInstance().signIn(RuntimeEnvironment.getApplication(), guid, new OperationVoidCallback() {
            @Override
            public void onSuccess() {
                signedIn.set(true);
            }

            @Override
            public void onFailure(Exception exception) {
                throw new AssertionError(exception);
            }
        });
        // Idles once more after success so that callbacks queued behind the sign-in also run.
        await(signedIn::get);
        idle();
    }

    public RawPeer peer(String guid) throws Exception {
        return new RawPeer(server.getPort(), guid);
    }

    public void stop() throws Exception {
        server.stop(1000);
        // Waits until the SDK's WAMP client sees the close, so the next test starts disconnected.
        await(() -> !GSWAMPClient.getInstance().isConnected());
        idle();
    }

    /** Records what an operation answered. */
    public static class Result<T> implements OperationCallback<T>, OperationVoidCallback {
        public volatile T value;
        public volatile Exception error;
        private volatile boolean done;

        @Override
        public void onSuccess(T result) {
            value = result;
            done = true;
        }

        @Override
        public void onSuccess() {
            done = true;
        }

        @Override
        public void onFailure(Exception exception) {
            error = exception;
            done = true;
        }

        /**
         * Gives null after a failure or a void success; callers read error to tell these apart.
         */
        public T await() {
            ServerFixture.await(() -> done);
            return value;
        }
    }

    /**
     * The condition is checked before any idle, so one that is already true returns at once;
     * otherwise each round takes about 110 ms until the 10 s deadline.
     */
    public static void await(BooleanSupplier condition) {
        long deadline = System.currentTimeMillis() + 10000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > deadline) {
                throw new AssertionError("timed out");
            }
            idle();
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    /** Lets what is already on its way arrive, then runs the main looper's tasks. */
    public static void idle() {
        try {
            // Gives socket threads time to deliver frames already in flight before the looper's
            // tasks run.
            Thread.sleep(100);
        } catch (InterruptedException e) {
            throw new AssertionError(e);
        }
        shadowOf(Looper.getMainLooper()).idle();
    }
}
