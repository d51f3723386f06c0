/*
 * Drives the chat screens end to end under Robolectric against a ServerFixture. A raw peer signed
 * in as u2, shown as Bob, plays the other side, while the SDK signs in as u1 or another user. Each
 * test sets up server state through the peer, signs in, asks a builder, action or bridge for a
 * screen or result, and builds the started ViewHostActivity with open(). Views are found with
 * find(), read with texts() and waited on through ServerFixture.await. Listeners set here live on
 * the GetSocial singleton, so tearDown resets them before the peer and the server stop.
 */
package im.getsocial.sdk.chat;

import android.app.AlertDialog;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.HeaderViewListAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.google.gson.JsonObject;

import im.getsocial.sdk.chat.ServerFixture.Result;
import im.getsocial.sdk.chat.UI.builder.ChatListViewBuilder;
import im.getsocial.sdk.chat.UI.builder.ChatViewBuilder;
import im.getsocial.sdk.chat.UI.components.ChatStatusRow;
import im.getsocial.sdk.chat.UI.content.Chat;
import im.getsocial.sdk.chat.UI.content.ChatList;
import im.getsocial.sdk.chat.gcm.actions.OpenDialog;
import im.getsocial.sdk.chat.unity.GetSocialChatUnityBridge;
import im.getsocial.sdk.core.GetSocial;
import im.getsocial.sdk.core.UI.ContentView;
import im.getsocial.sdk.core.UI.ViewHostActivity;
import im.getsocial.sdk.core.UI.components.AssetButton;
import im.getsocial.sdk.core.UI.components.AvatarView;
import im.getsocial.sdk.core.UI.components.OverscrollingListView;
import im.getsocial.sdk.core.UI.content.CoreEntityList;
import im.getsocial.sdk.core.plugins.utils.PluginUtils;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import static im.getsocial.sdk.chat.ServerFixture.await;
import static im.getsocial.sdk.chat.ServerFixture.idle;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ChatScreensTest {
    private ServerFixture fixture;
    private RawPeer bob;
    /**
     * Every action the listener from refuse() was asked about, in order, whether it was allowed or
     * not.
     */
    private final List<GetSocial.Action> actions = new ArrayList<>();

    @Before
    public void setUp() throws Exception {
        // A fresh server for each test. Peers are opened from it, so it must start before bob.
        fixture = ServerFixture.start();
        bob = fixture.peer("u2");
    }

    @After
    public void tearDown() throws Exception {
        // The listeners are held by the GetSocial singleton, which outlives a single test. Each
        // one is cleared so that one test's handlers cannot fire during the next.
        GetSocial.getInstance().setOnActionPerformListener(null);
        GetSocial.getInstance().setOnUserAvatarClickHandler(null);
        GetSocial.getInstance().setOnInviteButtonClickListener(null);
        // Bob's connection closes before the server it talks to is stopped.
        bob.close();
        fixture.stop();
    }

    /**
     * Lets every action through except refused, which is finalized with false. refuse(null) allows
     * them all while still recording each one.
     */
    private void refuse(GetSocial.Action refused) {
        GetSocial.getInstance().setOnActionPerformListener((action, finalizer) -> {
            actions.add(action);
            finalizer.finalize(action != refused);
        });
    }

    /**
     * Builds and sets up the next activity start that Robolectric recorded. It must follow the
     * show() or perform() that started it, and each call consumes that recorded intent.
     */
    private static ViewHostActivity open() {
        Intent intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        return Robolectric.buildActivity(ViewHostActivity.class, intent).setup().get();
    }

    @SuppressWarnings("unchecked")
    static <T> T find(View view, Class<T> type) {
        if (type.isInstance(view)) {
            return (T) view;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                T found = find(((ViewGroup) view).getChildAt(i), type);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    /** The texts a user sees in a view: those of its visible text views. */
    static List<String> texts(View view) {
        List<String> texts = new ArrayList<>();
        // A hidden or gone view hides its whole subtree, so none of its texts are collected. Empty
        // texts are skipped as well.
        if (view.getVisibility() != View.VISIBLE) {
            return texts;
        }
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            texts.add(((TextView) view).getText().toString());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                texts.addAll(texts(((ViewGroup) view).getChildAt(i)));
            }
        }
        return texts;
    }

    /**
     * The message list wraps its ChatRoomAdapter in a HeaderViewListAdapter. The tests below find
     * headers at list positions 0 and 1, so message i sits at list position i + 2.
     */
    private static ChatRoomAdapter messagesOf(ContentView chat) {
        return (ChatRoomAdapter) ((HeaderViewListAdapter) find(chat, OverscrollingListView.class).getAdapter()).getWrappedAdapter();
    }

    /**
     * Reads the text of each message in adapter order. Every item must carry content, since an
     * item whose type left it null would throw.
     */
    private static List<String> shownMessages(ContentView chat) {
        List<String> shown = new ArrayList<>();
        ChatRoomAdapter adapter = messagesOf(chat);
        for (int i = 0; i < adapter.getCount(); i++) {
            shown.add(adapter.getItem(i).getContent().getText());
        }
        return shown;
    }

    /**
     * Shows the builder, then opens the activity it started and casts that activity's screen to
     * Chat.
     */
    private static Chat openChat(ChatViewBuilder builder) {
        builder.show();
        return (Chat) open().getCurrentView();
    }

    /** Bob says "hi Alice" in the room; Alice opens the chat list and from it that chat. */
    private ViewHostActivity openChatWithBobFromTheList(String topic) {
        bob.say(topic, "hi Alice");
        fixture.signIn("u1");
        ChatListViewBuilder.construct().show();
        ViewHostActivity activity = open();
        ListView rows = find(activity.getCurrentView(), OverscrollingListView.class);
        // Bob spoke before Alice signed in, so the list has one row once it loads. Waiting for
        // that row keeps the tap from landing on an empty list.
        await(() -> rows.getCount() == 1);
        rows.performItemClick(null, 0, 0);
        await(() -> texts(activity.getCurrentView()).contains("hi Alice"));
        return activity;
    }

    @Test
    public void chatListShowsTheRoomsNewestFirstAndOpensTheChatOfATappedRow() throws Exception {
        RawPeer carol = fixture.peer("u3");
        // join returns the room's topic, which say then posts into. Carol's room is filled and her
        // peer closed before Bob's room gets its message.
        carol.say(carol.join("p:DEFAULT_TOPIC", "u3", "u1"), "hi from Carol");
        carol.close();
        String topic = bob.join("p:DEFAULT_TOPIC", "u2", "u1");
        bob.say(topic, "hi Alice");
        fixture.signIn("u1");

        ChatListViewBuilder.construct().setTitle("My chats").show();
        ViewHostActivity activity = open();
        ChatList chatList = (ChatList) activity.getCurrentView();
        ListView rows = find(chatList, OverscrollingListView.class);
        // Both rows and a subscription for every room are awaited before Bob speaks again. The row
        // can then only show "still there?" if the message arrives live.
        await(() -> rows.getCount() == 2 && ChatManager.getInstance().getAllChatRooms().stream()
                .allMatch(ChatManager.getInstance()::hasSubscribedChatRoom));
        bob.say(topic, "still there?");
        await(() -> texts(rows.getAdapter().getView(0, null, rows)).containsAll(Arrays.asList("still there?", "Online")));

        assertEquals("My chats", chatList.getTitle());
        List<String> row = texts(rows.getAdapter().getView(0, null, rows));
        // The row's texts are passed as the failure message, so a failure shows what the row held.
        assertTrue(row.toString(), row.contains("Bob"));
        assertTrue(texts(chatList).contains("Start a chat"));
        List<String> tapped = new ArrayList<>();
        // Clicking the row's avatar must hand Bob's user to the avatar handler exactly once.
        GetSocial.getInstance().setOnUserAvatarClickHandler(user -> tapped.add(user.getDisplayName()));
        find(rows.getAdapter().getView(0, null, rows), AvatarView.class).performClick();
        assertEquals(Arrays.asList("Bob"), tapped);
        // The tap replaces the list with the room's chat in the same activity, which shows the
        // history first and then the live message.
        rows.performItemClick(null, 0, 0);
        Chat chat = (Chat) activity.getCurrentView();
        assertEquals("Bob", chat.getTitle());
        await(() -> shownMessages(chat).equals(Arrays.asList("hi Alice", "still there?")));
    }

    @Test
    public void aRecycledListRowKeepsNoDateOrTextOfItsLastRoom() {
        String topic = bob.join("p:DEFAULT_TOPIC", "u2", "u1");
        bob.say(topic, "hi Alice");
        fixture.signIn("u1");
        // The rooms come through the public API. Bob's room comes from the private list, and
        // Carol's, where nothing has been said, is looked up by her address at the email provider.
        Result<List<PrivateChatRoom>> rooms = new Result<>();
        GetSocialChat.getInstance().getPrivateRooms(rooms);
        Result<PrivateChatRoom> carol = new Result<>();
        GetSocialChat.getInstance().getPrivateRoom("email", "carol@example.com", carol);
        ChatAdapter adapter = new ChatAdapter();
        adapter.setChatRooms(Arrays.asList(rooms.await().get(0), carol.await()));
        ListView parent = new ListView(RuntimeEnvironment.getApplication());

        // The row built for Bob's room is handed back as the recycled view for Carol's. Only her
        // name and Offline may remain, with no date or text left over from Bob's room.
        View row = adapter.getView(1, adapter.getView(0, null, parent), parent);

        assertEquals(Arrays.asList("Carol", "Offline"), texts(row));
    }

    @Test
    public void closedScreensNoLongerFollowTheRoomOrTheConnection() throws Exception {
        String topic = bob.join("p:DEFAULT_TOPIC", "u2", "u1");
        ViewHostActivity activity = openChatWithBobFromTheList(topic);
        Chat chat = (Chat) activity.getCurrentView();

        // The first back leaves the chat for the list, and the second closes the list. Both views
        // are kept so they can be checked after they are gone.
        activity.onBackPressed();
        ChatList chatList = (ChatList) activity.getCurrentView();
        activity.onBackPressed();
        JsonObject typing = new JsonObject();
        typing.addProperty("status", 1);
        typing.addProperty("timeout", 2);
        // Bob starts typing and then speaks. Waiting for bye to become the room's last message
        // shows that both events reached the client after the screens closed.
        bob.publish(topic, "status", typing, true);
        bob.say(topic, "bye");
        await(() -> "bye".equals(ChatManager.getInstance().getChatRoomForTopic(topic).getLastMessage().getContent().getText()));
        // Stopping the server drops the connection. The closed chat must not show Bob typing, and
        // the closed list must not show the no connection placeholder.
        fixture.stop();

        assertEquals(View.GONE, find(chat, ChatStatusRow.class).getVisibility());
        assertFalse(texts(chatList).contains("No connection"));
    }

    @Test
    public void startChatButtonOpensTheFollowedUsersAndThenTheChat() {
        fixture.signIn("u1");
        ChatListViewBuilder.construct().show();
        ViewHostActivity activity = open();
        // The button is not there at first, so the test waits for it.
        await(() -> find(activity.getCurrentView(), AssetButton.class) != null);

        find(activity.getCurrentView(), AssetButton.class).performClick();
        // The click replaces the list with the users being followed. Two rows are awaited, and
        // only the first, Bob, is checked.
        CoreEntityList following = (CoreEntityList) activity.getCurrentView();
        ListView users = find(following, ListView.class);
        await(() -> users.getCount() == 2);
        assertEquals(Arrays.asList("Bob"), texts(users.getAdapter().getView(0, null, users)));
        // Picking Bob opens a chat with him in the same activity.
        users.performItemClick(null, 0, 0);

        await(() -> activity.getCurrentView() instanceof Chat && "Bob".equals(activity.getCurrentView().getTitle()));
    }

    @Test
    public void userWhoFollowsNobodyGetsTheInviteButtonThatCallsTheApp() {
        List<PluginUtils.Source> invites = new ArrayList<>();
        // Each invite click is recorded by the source it reports.
        GetSocial.getInstance().setOnInviteButtonClickListener(invites::add);
        fixture.signIn("u3");
        ChatListViewBuilder.construct().show();
        ViewHostActivity activity = open();
        await(() -> find(activity.getCurrentView(), AssetButton.class) != null);

        // For u3 the empty list carries the No chats yet note and the button reads Invite friends.
        // One click reports ChatRoomList exactly once.
        assertTrue(texts(activity.getCurrentView()).containsAll(Arrays.asList("No chats yet", "Invite friends")));
        find(activity.getCurrentView(), AssetButton.class).performClick();
        assertEquals(Arrays.asList(PluginUtils.Source.ChatRoomList), invites);
    }

    @Test
    public void blockingARowMutesItsRoom() {
        String topic = bob.join("p:DEFAULT_TOPIC", "u2", "u1");
        bob.say(topic, "hi Alice");
        fixture.signIn("u1");
        ChatListViewBuilder.construct().show();
        ListView rows = find(open().getCurrentView(), OverscrollingListView.class);
        await(() -> rows.getCount() == 1);

        // A long press on row 0 opens a dialog whose first choice blocks the room. idle() follows
        // the block and Bob's later message, and the last message must still be hi Alice.
        rows.getOnItemLongClickListener().onItemLongClick(rows, null, 0, 0);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getListView().performItemClick(null, 0, 0);
        idle();
        bob.say(topic, "can you hear me?");

        idle();
        assertEquals("hi Alice", ChatManager.getInstance().getChatRoomForTopic(topic).getLastMessage().getContent().getText());
    }

    @Test
    public void refusedActionShowsNoScreen() {
        fixture.signIn("u1");
        // Only opening the list is refused. The host activity starts anyway and finishes, and the
        // listener is asked exactly once.
        refuse(GetSocial.Action.OPEN_CHAT_LIST);

        ChatListViewBuilder.construct().show();
        ViewHostActivity activity = open();

        assertEquals(Arrays.asList(GetSocial.Action.OPEN_CHAT_LIST), actions);
        assertTrue(activity.isFinishing());
    }

    @Test
    public void chatScreenShowsHistorySendsThroughTheInputAndShowsReplies() {
        fixture.signIn("u1");
        bob.join("g:plaza", "u2");
        bob.say("g:plaza", "welcome");
        // Allows every action but records each one, for the check of their order at the end.
        refuse(null);

        Chat chat = openChat(ChatViewBuilder.constructWithRoomName("plaza").setTitle("Plaza"));
        await(() -> shownMessages(chat).equals(Arrays.asList("welcome")));
        EditText field = find(chat, EditText.class);
        field.setText("hi all");
        // Typing into the field sends Bob a typing status of 1 before any message is sent.
        assertEquals(1, bob.event("status", 5000).getAsJsonObject("content").get("status").getAsInt());
        // The first Button found in the screen is taken as the send button.
        find(chat, android.widget.Button.class).performClick();

        await(() -> shownMessages(chat).equals(Arrays.asList("welcome", "hi all")));
        // The sent text shows as Alice's own message and also reaches Bob as a text event.
        assertTrue(messagesOf(chat).getItem(1).wasSentByMe());
        assertEquals("hi all", bob.event("text", 5000).getAsJsonObject("content").get("text").getAsString());
        assertEquals("Plaza", chat.getTitle());
        assertEquals(Arrays.asList(GetSocial.Action.OPEN_PUBLIC_CHAT, GetSocial.Action.SEND_PUBLIC_CHAT_MESSAGE), actions);
        ListView list = find(chat, OverscrollingListView.class);
        // List position 2 is Bob's welcome and position 3 is Alice's reply, after the two headers.
        // Bob's row shows his avatar and a date line starting with his name, and Alice's row hides
        // the avatar.
        View bobsRow = list.getAdapter().getView(2, null, list);
        assertEquals(View.VISIBLE, bobsRow.findViewById(1).getVisibility());
        assertTrue(texts(bobsRow).get(1).startsWith("Bob, "));
        assertEquals(View.GONE, list.getAdapter().getView(3, null, list).findViewById(1).getVisibility());
    }

    @Test
    public void refusedSendKeepsTheTextFromTheRoom() {
        fixture.signIn("u1");
        bob.join("g:quiet", "u2");
        refuse(GetSocial.Action.SEND_PUBLIC_CHAT_MESSAGE);
        Chat chat = openChat(ChatViewBuilder.constructWithRoomName("quiet"));
        // The test waits for the input to become visible before typing into it.
        await(() -> find(chat, EditText.class).getVisibility() == View.VISIBLE);

        find(chat, EditText.class).setText("hello?");
        find(chat, android.widget.Button.class).performClick();

        // With the send refused, no text event reaches Bob within the wait, and the text is not
        // added to the list either.
        assertEquals(null, bob.event("text", 1000));
        assertEquals(new ArrayList<String>(), shownMessages(chat));
    }

    @Test
    public void privateChatShowsPresenceTypingAndCopiesALongPressedMessage() throws Exception {
        fixture.signIn("u1");
        String topic = bob.join("p:DEFAULT_TOPIC", "u2", "u1");
        bob.say(topic, "copy me");

        Chat chat = openChat(ChatViewBuilder.constructWithUserId("u2"));
        await(() -> shownMessages(chat).equals(Arrays.asList("copy me")));
        // The first ImageView in the chat is taken as the presence badge, and its colour is
        // compared with the configured online asset.
        ImageView badge = find(chat, ImageView.class);
        await(() -> badge.getVisibility() == View.VISIBLE && sameColour(badge, "presence-online.bg-image"));
        JsonObject typing = new JsonObject();
        typing.addProperty("status", 1);
        typing.addProperty("timeout", 2);
        // Bob's status 1 event must show in the status row as exactly one sentence.
        bob.publish(topic, "status", typing, true);
        ChatStatusRow statusRow = find(chat, ChatStatusRow.class);
        await(() -> texts(statusRow).equals(Arrays.asList("Bob is typing")));

        ListView list = find(chat, OverscrollingListView.class);
        // Position 2 is the first message after the two headers. The dialog's first item copies
        // that message's text to the clipboard.
        list.getOnItemLongClickListener().onItemLongClick(list, null, 2, 0);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getListView().performItemClick(null, 0, 0);
        ClipboardManager clipboard = (ClipboardManager) RuntimeEnvironment.getApplication().getSystemService(Context.CLIPBOARD_SERVICE);
        assertEquals("copy me", clipboard.getPrimaryClip().getItemAt(0).getText().toString());
        // Closing Bob's connection must turn the badge to the offline asset.
        bob.closeBlocking();
        await(() -> sameColour(badge, "presence-offline.bg-image"));
    }

    /**
     * Compares only the top-left pixel of the badge with that of the configured bitmap. A drawable
     * that is not a BitmapDrawable throws ClassCastException.
     */
    private static boolean sameColour(ImageView image, String key) {
        return ((android.graphics.drawable.BitmapDrawable) image.getDrawable()).getBitmap().getPixel(0, 0)
                == GetSocial.getConfiguration().getBitmap(key).getPixel(0, 0);
    }

    @Test
    public void pullingDownLoadsOlderMessages() {
        fixture.signIn("u1");
        String topic = bob.join("p:DEFAULT_TOPIC", "u2", "u1");
        // 25 messages are sent, and the first load shows the 20 newest: m6 to m25, since 25 − 20 +
        // 1 = 6.
        for (int i = 1; i <= 25; i++) {
            bob.say(topic, "m" + i);
        }
        Chat chat = openChat(ChatViewBuilder.constructWithUserId("u2"));
        await(() -> shownMessages(chat).size() == 20);
        assertEquals("m6", shownMessages(chat).get(0));

        ListView list = find(chat, OverscrollingListView.class);
        // The list's first header handles the pull. Releasing it at 64 scaled pixels loads the
        // older page and calls the completion.
        OverscrollingListView.OnOverscrollListener pull = find(list.getAdapter().getView(0, null, list), OverscrollingListView.OnOverscrollListener.class);
        List<Boolean> done = new ArrayList<>();
        pull.onReleasedAt(chat.scale(64), () -> done.add(true));

        // The test waits for both the remaining five messages and a single completion call, after
        // which m1 leads the list.
        await(() -> shownMessages(chat).size() == 25 && done.size() == 1);
        assertEquals("m1", shownMessages(chat).get(0));
        // A chat with a user who has no room. Nothing is asserted after the drag, so these touch
        // events only need to pass without throwing.
        Chat roomless = openChat(ChatViewBuilder.constructWithUserId("nobody"));
        await(() -> find(roomless, EditText.class).getVisibility() == View.VISIBLE);
        ListView roomlessList = find(roomless, OverscrollingListView.class);
        for (int[] event : new int[][]{{MotionEvent.ACTION_DOWN, 0}, {MotionEvent.ACTION_MOVE, 10}, {MotionEvent.ACTION_MOVE, 400}, {MotionEvent.ACTION_UP, 400}}) {
            // MotionEvent.obtain(downTime, eventTime, action, x, y, metaState). x stays at 10 and
            // y takes the second number of each pair, dragging from 0 down to 400.
            roomlessList.onTouchEvent(MotionEvent.obtain(0, 0, event[0], 10, event[1], 0));
        }
    }

    @Test
    public void tooltipsTellOfANewChatAndOfAUserWhoCannotChat() {
        fixture.signIn("u1");

        // u3 has no chat yet and gets the hello tooltip. u4 gets the update tooltip and a disabled
        // input.
        Chat empty = openChat(ChatViewBuilder.constructWithUserId("u3"));
        await(() -> texts(empty).contains("Say hello to start the chat"));
        Chat outdated = openChat(ChatViewBuilder.constructWithUserId("u4"));
        await(() -> texts(outdated).contains("This player needs to update the game to chat"));
        assertFalse(find(outdated, EditText.class).isEnabled());
    }

    @Test
    public void chatScreenShowsTheNoConnectionPlaceholder() throws Exception {
        ContentView chat = openChatWithBobFromTheList(bob.join("p:DEFAULT_TOPIC", "u2", "u1")).getCurrentView();

        // Stopping the server swaps the message list for the No connection placeholder.
        fixture.stop();

        await(() -> texts(chat).contains("No connection"));
        assertEquals(View.GONE, find(chat, OverscrollingListView.class).getVisibility());
    }

    @Test
    public void providerChatOpensBeforeTheUserIdChat() {
        fixture.signIn("u1");

        // The target is an address at the email provider, and the chat must resolve it to Bob.
        Chat chat = openChat(ChatViewBuilder.constructWithUserIdAndProviderId("bob@example.com", "email"));

        await(() -> "Bob".equals(chat.getTitle()));
    }

    @Test
    public void builderTargetSurvivesSerializing() {
        ChatViewBuilder[] builders = {ChatViewBuilder.constructWithUserIdAndProviderId("bob@example.com", "email"),
                ChatViewBuilder.constructWithChatRoomTopic("p:7"), ChatViewBuilder.constructWithRoomName("plaza").setTitle("Plaza")};
        List<String> restored = new ArrayList<>();
        // Each builder is saved, loaded into a builder made for another user and saved again. Only
        // the original target's keys may remain, so loading replaces someone else instead of
        // adding to it.
        for (ChatViewBuilder builder : builders) {
            JsonObject saved = new JsonObject();
            builder.onSerialize(saved);
            ChatViewBuilder copy = ChatViewBuilder.constructWithUserId("someone else");
            copy.onDeserialize(saved);
            JsonObject again = new JsonObject();
            copy.onSerialize(again);
            restored.add(again.toString());
        }

        // A provider target keeps userId and provider, a topic comes back as conversationId, and a
        // room name keeps its title beside roomName.
        assertEquals(Arrays.asList("{\"userId\":\"bob@example.com\",\"provider\":\"email\"}",
                "{\"conversationId\":\"p:7\"}", "{\"title\":\"Plaza\",\"roomName\":\"plaza\"}"), restored);
    }

    @Test
    public void pushOpensTheChatOfItsRoom() {
        String topic = bob.join("p:DEFAULT_TOPIC", "u2", "u1");
        bob.say(topic, "ping");
        fixture.signIn("u1");

        // Acting on a push for u1 and Bob's topic starts the host activity with that room's chat.
        // The chat shows the history, takes Bob's name as its title and keeps receiving new
        // messages.
        new OpenDialog("u1", topic).perform();
        Chat chat = (Chat) open().getCurrentView();

        await(() -> shownMessages(chat).equals(Arrays.asList("ping")));
        assertEquals("Bob", chat.getTitle());
        bob.say(topic, "pong");
        await(() -> shownMessages(chat).equals(Arrays.asList("ping", "pong")));
    }

    @Test
    public void unityBridgeCallsReachTheChatAndAnswer() {
        String topic = bob.join("p:DEFAULT_TOPIC", "u2", "u1");
        bob.say(topic, "hi Alice");
        fixture.signIn("u1");
        GetSocialChatUnityBridge bridge = GetSocialChatUnityBridge.getInstance();

        // Each bridge call answers through a Result callback, and all three calls are made before
        // any is awaited.
        Result<PublicChatRoom> publicRoom = new Result<>();
        bridge.getPublicRoom("arena", publicRoom);
        Result<List<PrivateChatRoom>> privateRooms = new Result<>();
        bridge.getAllPrivateRooms(privateRooms);
        Result<PrivateChatRoom> privateRoom = new Result<>();
        bridge.getPrivateRoom("u2", privateRoom);

        assertEquals("arena", publicRoom.await().getName());
        assertEquals(1, privateRooms.await().size());
        assertEquals(topic, privateRoom.await().getTopic());
        assertTrue(bridge.isEnabled());
        // Bob's hi Alice leaves one private room unread.
        assertEquals(1, bridge.getUnreadPrivateRoomsCount());
    }
}
