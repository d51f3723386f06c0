package chatexample;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.HeaderViewListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import im.getsocial.sdk.chat.ChatMessage;
import im.getsocial.sdk.chat.ChatRoomAdapter;
import im.getsocial.sdk.chat.PrivateChatRoom;
import im.getsocial.sdk.chat.PublicChatRoom;
import im.getsocial.sdk.chat.UI.builder.ChatListViewBuilder;
import im.getsocial.sdk.chat.UI.builder.ChatViewBuilder;
import im.getsocial.sdk.chat.gcm.actions.OpenDialog;
import im.getsocial.sdk.chat.unity.GetSocialChatUnityBridge;
import im.getsocial.sdk.core.GetSocial;
import im.getsocial.sdk.core.UI.ViewHostActivity;
import im.getsocial.sdk.core.UI.components.AssetButton;
import im.getsocial.sdk.core.callback.OperationCallback;
import im.getsocial.sdk.core.callback.OperationVoidCallback;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.junit.runner.notification.Failure;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import java.io.FileOutputStream;
import java.util.Arrays;
import java.util.List;
import java.util.function.BooleanSupplier;

import static org.robolectric.Shadows.shadowOf;

/**
 * An app that uses the chat module, run under Robolectric against the chat server stand-in:
 * main(user, chat, text) signs in as that listed user, opens the chat list, then the chat (a room
 * name, or @ and a user id), sends the text through the screen's input, prints what the screens
 * show and saves a PNG of each under target/. Then it does what a Unity game and a push would.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ChatExample {

    public static void main(String[] args) {
        System.setProperty("example.args", String.join("\n", args));
        Result result = JUnitCore.runClasses(ChatExample.class);
        for (Failure failure : result.getFailures()) {
            System.out.println(failure.getTrace());
        }
        System.exit(result.wasSuccessful() ? 0 : 1);
    }

    @Test
    public void run() throws Exception {
        String[] args = System.getProperty("example.args").split("\n");
        String user = args[0], chat = args[1], text = String.join(" ", Arrays.copyOfRange(args, 2, args.length));
        String room = chat.startsWith("@") ? "lobby" : chat;

        GetSocial.getInstance().setOnActionPerformListener((action, finalizer) -> {
            System.out.println("app allows " + action);
            finalizer.finalize(true);
        });
        boolean[] signedIn = new boolean[1];
        GetSocial.getInstance().signIn(RuntimeEnvironment.getApplication(), user, new OperationVoidCallback() {
            public void onSuccess() {
                signedIn[0] = true;
            }

            public void onFailure(Exception exception) {
                throw new IllegalStateException("sign-in refused: " + exception.getMessage());
            }
        });
        waitFor(() -> signedIn[0]);

        ChatListViewBuilder.construct().show();
        Activity list = open();
        ListView rows = find(list.getWindow().getDecorView(), ListView.class);
        waitFor(() -> find(list.getWindow().getDecorView(), AssetButton.class) != null);
        System.out.println("== chat list of " + user + " ==");
        for (int i = 0; i < rows.getCount(); i++) {
            System.out.println("row: " + texts(rows.getAdapter().getView(i, null, rows)));
        }
        save(list, user + "-chat-list");

        (chat.startsWith("@") ? ChatViewBuilder.constructWithUserId(chat.substring(1)) : ChatViewBuilder.constructWithRoomName(chat)).show();
        Activity screen = open();
        View root = screen.getWindow().getDecorView();
        waitFor(() -> find(root, EditText.class).getVisibility() == View.VISIBLE);
        find(root, EditText.class).setText(text);
        find(root, Button.class).performClick();
        ChatRoomAdapter messages = (ChatRoomAdapter) ((HeaderViewListAdapter) find(root, ListView.class).getAdapter()).getWrappedAdapter();
        waitFor(() -> messages.getCount() > 0 && messages.getItem(messages.getCount() - 1).wasSentByMe());
        System.out.println("== chat " + chat + " ==");
        for (ChatMessage message : messages.getMessages()) {
            System.out.println(message.getSender().getDisplayName() + ": " + message.getContent().getText());
        }
        save(screen, user + "-chat");

        GetSocialChatUnityBridge unity = GetSocialChatUnityBridge.getInstance();
        unity.getPublicRoom(room, answer(r -> "unity getPublicRoom: " + r.getName()));
        waitFor(() -> answers == 1);

        new OpenDialog(user, "g:" + room).perform();
        Activity pushed = open();
        waitFor(() -> texts(pushed.getWindow().getDecorView()).contains(room));
        System.out.println("push opened: " + texts(pushed.getWindow().getDecorView()));

        unity.getAllPrivateRooms(answer((List<PrivateChatRoom> r) -> "unity getAllPrivateRooms: " + r.size() + " rooms"));
        waitFor(() -> answers == 2);
    }

    private static int answers;

    private static <T> OperationCallback<T> answer(java.util.function.Function<T, String> line) {
        return new OperationCallback<T>() {
            public void onSuccess(T result) {
                System.out.println(line.apply(result));
                answers++;
            }

            public void onFailure(Exception exception) {
                System.out.println("unity call failed: " + exception.getMessage());
                answers++;
            }
        };
    }

    private static Activity open() {
        Intent intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        return Robolectric.buildActivity(ViewHostActivity.class, intent).setup().get();
    }

    private static void save(Activity activity, String name) throws Exception {
        waitFor(() -> true);
        View root = activity.getWindow().getDecorView();
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        try (FileOutputStream out = new FileOutputStream("target/example-" + name + ".png")) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("saved target/example-" + name + ".png");
    }

    private static void waitFor(BooleanSupplier condition) throws InterruptedException {
        long deadline = System.currentTimeMillis() + 10000;
        do {
            Thread.sleep(200);
            shadowOf(Looper.getMainLooper()).idle();
            if (System.currentTimeMillis() > deadline) throw new IllegalStateException("timed out");
        } while (!condition.getAsBoolean());
    }

    @SuppressWarnings("unchecked")
    private static <T> T find(View view, Class<T> type) {
        if (type.isInstance(view)) return (T) view;
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            T found = find(((ViewGroup) view).getChildAt(i), type);
            if (found != null) return found;
        }
        return null;
    }

    private static String texts(View view) {
        if (view.getVisibility() != View.VISIBLE) return "";
        StringBuilder texts = new StringBuilder(view instanceof TextView ? ((TextView) view).getText() + " " : "");
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            texts.append(texts(((ViewGroup) view).getChildAt(i)));
        }
        return texts.toString();
    }
}
