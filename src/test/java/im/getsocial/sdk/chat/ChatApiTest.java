package im.getsocial.sdk.chat;

import android.os.Looper;

import chatserver.ChatServer;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import im.getsocial.sdk.chat.ServerFixture.Result;
import im.getsocial.sdk.chat.observers.ChatGeneralObserver;
import im.getsocial.sdk.chat.observers.ChatManagerObserver;
import im.getsocial.sdk.core.GetSocial;
import im.getsocial.sdk.core.User;
import im.getsocial.sdk.core.resources.entities.InternalUser;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import static im.getsocial.sdk.chat.ServerFixture.await;
import static im.getsocial.sdk.chat.ServerFixture.idle;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class ChatApiTest {
    private ServerFixture fixture;
    private RawPeer bob;
    private final List<ChatMessage> received = new ArrayList<>();
    private final GetSocialChat.RoomMessageListener listener = new GetSocialChat.RoomMessageListener() {
        @Override
        public void onPublicRoomMessage(PublicChatRoom publicChatRoom, ChatMessage chatMessage) {
            received.add(chatMessage);
        }

        @Override
        public void onPrivateRoomMessage(PrivateChatRoom privateChatRoom, ChatMessage chatMessage) {
            received.add(chatMessage);
        }
    };

    @Before
    public void setUp() throws Exception {
        fixture = ServerFixture.start();
        bob = fixture.peer("u2");
        GetSocialChat.getInstance().addRoomMessageListener(listener);
    }

    @After
    public void tearDown() throws Exception {
        GetSocialChat.getInstance().removeRoomMessageListener(listener);
        GetSocial.getInstance().setOnUserGeneratedContentListener(null);
        bob.close();
        fixture.stop();
    }

    private static PrivateChatRoom roomWithBob() {
        Result<PrivateChatRoom> room = new Result<>();
        GetSocialChat.getInstance().getPrivateRoom(new User(new InternalUser("u2", "Bob", "avatars/bob.png", null)), room);
        return room.await();
    }

    private static PublicChatRoom publicRoom(String name) {
        Result<PublicChatRoom> room = new Result<>();
        GetSocialChat.getInstance().getPublicRoom(name, room);
        return room.await();
    }

    private List<String> participantsSeenByBob(String topic) {
        List<String> guids = new ArrayList<>();
        for (JsonElement participant : bob.call("/chat/room_info", topic(topic)).getAsJsonObject("data").getAsJsonArray("participants")) {
            guids.add(participant.getAsJsonObject().get("guid").getAsString());
        }
        return guids;
    }

    private static JsonObject topic(String topic) {
        JsonObject kwargs = new JsonObject();
        kwargs.addProperty("_topic", topic);
        return kwargs;
    }

    private static List<String> texts(List<ChatMessage> messages) {
        List<String> texts = new ArrayList<>();
        for (ChatMessage message : messages) {
            texts.add(message.getContent().getText());
        }
        return texts;
    }

    @Test
    public void roomsListHoldsThePrivateRoomsWithMessagesAndJoinsThem() throws Exception {
        String topic = bob.join("p:DEFAULT_TOPIC", "u2", "u1");
        bob.say(topic, "hi Alice");
        RawPeer carol = fixture.peer("u3");
        carol.join("p:DEFAULT_TOPIC", "u3", "u1");
        carol.close();
        fixture.signIn("u1");

        Result<List<PrivateChatRoom>> rooms = new Result<>();
        GetSocialChat.getInstance().getPrivateRooms(rooms);

        assertEquals(1, rooms.await().size());
        PrivateChatRoom room = rooms.value.get(0);
        assertEquals("Bob", room.getOtherParticipant().getDisplayName());
        assertEquals("hi Alice", room.getLastMessage().getContent().getText());
        assertTrue(room.isUnread());
        await(() -> ChatManager.getInstance().hasSubscribedChatRoom(room));
        idle();
        bob.say(topic, "still there?");
        await(() -> texts(received).contains("still there?"));
    }

    @Test
    public void roomsWithoutMessagesSortPrivateOnesByNameWhereverPublicOnesStand() {
        fixture.signIn("u1");
        List<ChatRoom> rooms = new ArrayList<>(Arrays.asList(
                new PrivateChatRoom(Arrays.asList(new InternalUser("u9", "Zed", "", null)), "p:1"),
                new PublicChatRoom(new ArrayList<>(), "plaza", "g:plaza"),
                new PrivateChatRoom(Arrays.asList(new InternalUser("u8", "Amy", "", null)), "p:2")));

        ChatManager.getInstance().sortChatRooms(rooms);

        assertEquals("Amy", ((PrivateChatRoom) rooms.get(0)).getOtherParticipant().getDisplayName());
        assertEquals("Zed", ((PrivateChatRoom) rooms.get(1)).getOtherParticipant().getDisplayName());
    }

    @Test
    public void publicRoomIsFoundOrCreatedByNameAndJoined() {
        fixture.signIn("u1");

        PublicChatRoom room = publicRoom("lobby");

        assertEquals("lobby", room.getName());
        assertTrue(room.isSubscribed());
        assertSame(room, publicRoom("lobby"));
        assertEquals(Arrays.asList("u1"), participantsSeenByBob("g:lobby"));
    }

    @Test
    public void privateRoomWithAUserGetsTheServersTopicAndTheUserIsTold() {
        fixture.signIn("u1");

        PrivateChatRoom room = roomWithBob();

        assertNotEquals("p:DEFAULT_TOPIC", room.getTopic());
        assertTrue(bob.toldOfRoom(room.getTopic()));
        Result<PrivateChatRoom> byIdentity = new Result<>();
        GetSocialChat.getInstance().getPrivateRoom("email", "bob@example.com", byIdentity);
        assertSame(room, byIdentity.await());
    }

    @Test
    public void roomThatAnotherUserCreatesIsJoined() {
        fixture.signIn("u1");

        String topic = bob.join("p:DEFAULT_TOPIC", "u2", "u1");

        await(() -> ChatManager.getInstance().getChatRoomForTopic(topic) != null
                && ChatManager.getInstance().hasSubscribedChatRoom(ChatManager.getInstance().getChatRoomForTopic(topic)));
        idle();
        bob.say(topic, "new room");
        await(() -> texts(received).contains("new room"));
    }

    @Test
    public void sentTextReachesEverySubscriberTheSenderToo() {
        fixture.signIn("u1");
        PublicChatRoom room = publicRoom("news");
        bob.join("g:news", "u2");

        Result<Void> sent = new Result<>();
        room.sendMessage(ChatMessageContent.createWithText("hello"), sent);

        sent.await();
        assertNull(sent.error);
        assertEquals("hello", bob.event("text", 5000).getAsJsonObject("content").get("text").getAsString());
        await(() -> received.size() == 1);
        assertEquals("hello", received.get(0).getContent().getText());
        assertTrue(received.get(0).wasSentByMe());
    }

    @Test
    public void theAppsContentHandlerRewritesOrCancelsAText() {
        fixture.signIn("u1");
        PrivateChatRoom room = roomWithBob();
        List<GetSocial.ContentSource> sources = new ArrayList<>();
        GetSocial.getInstance().setOnUserGeneratedContentListener((source, text) -> {
            sources.add(source);
            return text.contains("spam") ? null : text.toUpperCase();
        });

        Result<Void> rewritten = new Result<>();
        room.sendMessage(ChatMessageContent.createWithText("hi"), rewritten);
        rewritten.await();
        Result<Void> cancelled = new Result<>();
        room.sendMessage(ChatMessageContent.createWithText("spam"), cancelled);
        cancelled.await();

        assertNull(rewritten.error);
        assertEquals("Message sent was cancelled after moderation", cancelled.error.getMessage());
        assertEquals(Arrays.asList(GetSocial.ContentSource.PRIVATE_CHAT_MESSAGE, GetSocial.ContentSource.PRIVATE_CHAT_MESSAGE), sources);
        await(() -> received.size() == 1);
        idle();
        assertEquals(Arrays.asList("HI"), texts(received));
        assertEquals(Arrays.asList("HI"), texts(history(room, null, 10)));
    }

    @Test
    public void liveMessageReachesTheRoomMessageListener() {
        fixture.signIn("u1");
        PrivateChatRoom room = roomWithBob();
        List<PrivateChatRoom> rooms = new ArrayList<>();
        GetSocialChat.RoomMessageListener privateListener = new GetSocialChat.RoomMessageListener() {
            @Override
            public void onPublicRoomMessage(PublicChatRoom publicChatRoom, ChatMessage chatMessage) {
            }

            @Override
            public void onPrivateRoomMessage(PrivateChatRoom privateChatRoom, ChatMessage chatMessage) {
                rooms.add(privateChatRoom);
            }
        };
        GetSocialChat.getInstance().addRoomMessageListener(privateListener);

        bob.say(room.getTopic(), "hey");

        await(() -> received.size() == 1);
        GetSocialChat.getInstance().removeRoomMessageListener(privateListener);
        assertEquals(Arrays.asList(room), rooms);
        assertFalse(received.get(0).wasSentByMe());
        assertEquals("Bob", received.get(0).getSender().getDisplayName());
        assertEquals("hey", room.getLastMessage().getContent().getText());
    }

    @Test
    public void typingStatusReachesOnlyTheOthers() {
        fixture.signIn("u1");
        PrivateChatRoom room = roomWithBob();
        bob.join(room.getTopic(), "u2", "u1");
        List<String> typing = new ArrayList<>();
        GetSocialChat.getInstance().addRoomTypingStatusListener(new GetSocialChat.RoomTypingStatusListener() {
            @Override
            public void onPublicRoomTypingStatusReceived(PublicChatRoom publicChatRoom, User user, TypingStatus typingStatus) {
            }

            @Override
            public void onPrivateRoomTypingStatusReceived(PrivateChatRoom privateChatRoom, User user, TypingStatus typingStatus) {
                typing.add(user.getDisplayName() + " " + typingStatus);
            }
        });

        room.setTypingStatus(TypingStatus.TYPING, null);
        assertEquals(1, bob.event("status", 5000).getAsJsonObject("content").get("status").getAsInt());
        JsonObject content = new JsonObject();
        content.addProperty("status", 1);
        content.addProperty("timeout", 2);
        bob.publish(room.getTopic(), "status", content, true);

        await(() -> typing.size() == 1);
        idle();
        assertEquals(Arrays.asList("Bob TYPING"), typing);
    }

    @Test
    public void typingStatusIsSentAgainOnlyOnChangeOrWhenOutdated() throws Exception {
        fixture.signIn("u1");
        PrivateChatRoom room = roomWithBob();
        bob.join(room.getTopic(), "u2", "u1");

        room.setTypingStatus(TypingStatus.TYPING, null);
        room.setTypingStatus(TypingStatus.TYPING, null);
        room.setTypingStatus(TypingStatus.NOT_TYPING, null);
        Thread.sleep(1100);
        room.setTypingStatus(TypingStatus.NOT_TYPING, null);

        List<Integer> statuses = new ArrayList<>();
        JsonObject event;
        while ((event = bob.event("status", 1000)) != null) {
            statuses.add(event.getAsJsonObject("content").get("status").getAsInt());
        }
        assertEquals(Arrays.asList(1, 0, 0), statuses);
    }

    private static List<ChatMessage> history(ChatRoom room, ChatMessage before, int limit) {
        Result<List<ChatMessage>> page = new Result<>();
        room.getMessagesBeforeChatMessage(before, limit, page);
        return page.await();
    }

    @Test
    public void historyPagesBackOldestFirst() {
        fixture.signIn("u1");
        PrivateChatRoom room = roomWithBob();
        for (int i = 1; i <= 5; i++) {
            bob.say(room.getTopic(), "m" + i);
        }

        List<ChatMessage> latest = history(room, null, 3);
        List<ChatMessage> older = history(room, latest.get(0), 3);

        assertEquals(Arrays.asList("m3", "m4", "m5"), texts(latest));
        assertEquals(Arrays.asList("m1", "m2"), texts(older));
    }

    @Test
    public void historyRefusesALimitBelowOneAndPassesOnTheServersError() {
        fixture.signIn("u1");
        ChatRoom neverJoined = ChatManager.getInstance().createPublicChatRoomWithName("nowhere");

        assertThrows(IllegalArgumentException.class, () -> neverJoined.getMessagesBeforeChatMessage(null, 0, null));
        Result<List<ChatMessage>> page = new Result<>();
        neverJoined.getMessagesBeforeChatMessage(null, 5, page);
        page.await();
        assertEquals("No such room", page.error.getMessage());
    }

    @Test
    public void markAsReadClearsTheUnreadFlagHereAndOnTheServer() {
        fixture.signIn("u1");
        PrivateChatRoom room = roomWithBob();
        bob.say(room.getTopic(), "read me");
        await(room::isUnread);

        Result<Void> read = new Result<>();
        room.markAsRead(read);
        read.await();

        assertFalse(room.isUnread());
        Result<List<PrivateChatRoom>> rooms = new Result<>();
        GetSocialChat.getInstance().getPrivateRooms(rooms);
        assertFalse(rooms.await().get(0).isUnread());
    }

    @Test
    public void unreadCountsRiseAndFallAndAreAnnounced() {
        fixture.signIn("u1");
        PrivateChatRoom privateRoom = roomWithBob();
        PublicChatRoom publicRoom = publicRoom("cafe");
        bob.join("g:cafe", "u2");
        int[] counts = new int[3];
        GetSocialChat.getInstance().addOnUnreadRoomsCountChangedListener((publicCount, privateCount) -> {
            counts[0] = publicCount;
            counts[1] = privateCount;
        });
        GetSocialChat.getInstance().setOnUnreadConversationsCountChangedListener(count -> counts[2] = count);

        bob.say("g:cafe", "to all");
        bob.say(privateRoom.getTopic(), "to you");
        await(() -> counts[0] == 1 && counts[1] == 1 && counts[2] == 1);
        assertEquals(1, GetSocialChat.getInstance().getUnreadPublicRoomsCount());
        assertEquals(1, GetSocialChat.getInstance().getUnreadPrivateRoomsCount());

        publicRoom.markAsRead(null);
        await(() -> counts[0] == 0);
        assertEquals(0, GetSocialChat.getInstance().getUnreadPublicRoomsCount());
        assertEquals(1, GetSocialChat.getInstance().getUnreadPrivateRoomsCount());
    }

    @Test
    public void presenceIsOnlineWhileConnectedAndReachesTheRoomWhenItChanges() throws Exception {
        fixture.signIn("u1");
        PrivateChatRoom room = roomWithBob();
        List<Object> presences = new ArrayList<>();
        ChatManagerObserver observer = new ChatManagerObserver(true) {
            @Override
            protected void onNotification(String name, Object... userInfo) {
                if (name.equals(ChatManager.ChatDidReceivePresenceMessageNotification) && userInfo[1] == room) {
                    presences.add(userInfo[0]);
                }
            }
        };
        ChatManager.getInstance().addObserver(observer);
        List<JsonObject> fetched = new ArrayList<>();

        ChatManager.getInstance().fetchPresence(Arrays.asList("u2", "u3"), observer(fetched));
        await(() -> fetched.size() == 1);
        bob.closeBlocking();

        assertEquals(1, fetched.get(0).get("u2").getAsInt());
        assertEquals(0, fetched.get(0).get("u3").getAsInt());
        await(() -> presences.size() == 1);
        assertEquals(0, presences.get(0));
        ChatManager.getInstance().removeObserver(observer);
    }

    private static ChatGeneralObserver observer(List<JsonObject> results) {
        return new ChatGeneralObserver(true) {
            @Override
            protected void onSuccess(Object... args) {
                results.add(args.length > 0 && args[0] instanceof JsonObject ? (JsonObject) args[0] : new JsonObject());
            }

            @Override
            protected void onFailure(String errorMessage) {
                throw new AssertionError(errorMessage);
            }
        };
    }

    @Test
    public void publicRoomCanBeLeftAndJoinedAgain() {
        fixture.signIn("u1");
        PublicChatRoom room = publicRoom("hall");

        Result<Void> left = new Result<>();
        room.unsubscribe(left);
        left.await();
        assertFalse(room.isSubscribed());
        assertEquals(new ArrayList<String>(), participantsSeenByBob("g:hall"));

        Result<Void> joined = new Result<>();
        room.subscribe(joined);
        joined.await();
        assertTrue(room.isSubscribed());
        assertEquals(Arrays.asList("u1"), participantsSeenByBob("g:hall"));
    }

    @Test
    public void aUserCanBeRemovedFromARoom() {
        fixture.signIn("u1");
        PublicChatRoom room = publicRoom("club");
        bob.join("g:club", "u2");
        List<JsonObject> done = new ArrayList<>();

        ChatManager.getInstance().removeUserFromChatRoom(room, new User(new InternalUser("u2", "Bob", "", null)), observer(done));

        await(() -> done.size() == 1);
        assertEquals(Arrays.asList("u1"), participantsSeenByBob("g:club"));
    }

    @Test
    public void aMutedRoomDeliversOnlyTheMutersOwnTextsUntilUnmuted() {
        fixture.signIn("u1");
        PrivateChatRoom room = roomWithBob();
        List<JsonObject> done = new ArrayList<>();

        ChatManager.getInstance().muteRoom(room, observer(done));
        await(() -> done.size() == 1);
        bob.say(room.getTopic(), "quiet");
        Result<Void> sent = new Result<>();
        room.sendMessage(ChatMessageContent.createWithText("mine"), sent);
        sent.await();
        await(() -> received.size() == 1);
        ChatManager.getInstance().unmuteRoom(room, observer(done));
        await(() -> done.size() == 2);
        bob.say(room.getTopic(), "loud");

        await(() -> received.size() == 2);
        idle();
        assertEquals(Arrays.asList("mine", "loud"), texts(received));
    }

    @Test
    public void chatIsEnabledOnceSignedIn() {
        fixture.signIn("u1");

        assertTrue(GetSocialChat.getInstance().isEnabled());
    }

    @Test
    public void roomsAreJoinedAgainAfterTheServerRestarts() throws Exception {
        fixture.signIn("u1");
        PublicChatRoom room = publicRoom("phoenix");
        int port = fixture.server.getPort();
        bob.close();
        fixture.stop();
        assertFalse(room.isSubscribed());

        fixture.server = new ChatServer(port);
        fixture.server.startAndWait();
        await(() -> {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
            return room.isSubscribed();
        });
        idle();
        bob = fixture.peer("u2");
        bob.join("g:phoenix", "u2");
        bob.say("g:phoenix", "back again");

        await(() -> texts(received).contains("back again"));
    }
}
