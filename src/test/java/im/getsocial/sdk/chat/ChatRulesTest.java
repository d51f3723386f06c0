/*
 * Checks the chat rules that work on their own, with no peer and no sign-in. message() builds a
 * wire-format JSON message and parses it through ChatMessage.fromJson. The tests feed those
 * messages, or plain timestamps, into row views built on the Robolectric application context and
 * read the results back from the rows' child views. Only the worker-thread test attaches a row to
 * a live activity, and it hands its condition to ServerFixture.await instead of asserting it once.
 */
package im.getsocial.sdk.chat;

import android.app.Activity;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.google.gson.JsonObject;

import im.getsocial.sdk.chat.UI.components.ChatListRow;
import im.getsocial.sdk.chat.UI.components.ChatRow;
import im.getsocial.sdk.chat.UI.components.ChatStatusRow;
import im.getsocial.sdk.core.resources.PresenceType;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Set;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

/**
 * The rules the screens and the API rest on that need no server: parsing messages, the typing
 * sentence and its row's worker, the date labels and the sides of a chat bubble.
 */
@RunWith(RobolectricTestRunner.class)
public class ChatRulesTest {
    /**
     * Milliseconds in a day (24 × 60 × 60 × 1000). x / DAY * DAY drops the remainder, which floors
     * a time to a whole number of days since the epoch.
     */
    private static final long DAY = 86400000L;

    /**
     * Builds one message in the shape the parser reads: a fixed id "m1" and topic "g:room", and
     * sent_on in seconds rather than milliseconds. The sender's guid is the lower-cased name, so
     * "Ann" gets guid "ann" and display name "Ann". The result is whatever fromJson returns, which
     * may be null.
     */
    static ChatMessage message(String sender, String type, JsonObject content) {
        JsonObject json = new JsonObject();
        json.addProperty("id", "m1");
        json.addProperty("sent_on", System.currentTimeMillis() / 1000);
        JsonObject senderJson = new JsonObject();
        senderJson.addProperty("guid", sender.toLowerCase());
        senderJson.addProperty("display_name", sender);
        senderJson.addProperty("avatar", "");
        json.add("sender", senderJson);
        json.addProperty("topic", "g:room");
        json.addProperty("type", type);
        json.addProperty("system", false);
        json.add("content", content);
        return ChatMessage.fromJson(json);
    }

    /**
     * A String goes in as a string property, and any other value is cast to Number, so passing a
     * Boolean, for example, throws ClassCastException.
     */
    private static JsonObject content(String key, Object value) {
        JsonObject content = new JsonObject();
        if (value instanceof String) content.addProperty(key, (String) value);
        else content.addProperty(key, (Number) value);
        return content;
    }

    @Test
    public void eachMessageTypeIsReadIntoItsContent() {
        ChatMessage text = message("Ann", "text", content("text", "hello"));
        // A typing status is a status message whose content has status 1 and a timeout. The same
        // status 1 under type presence reads as ONLINE instead.
        JsonObject typingContent = content("status", 1);
        typingContent.addProperty("timeout", 2);
        ChatMessage typing = message("Ann", "status", typingContent);
        ChatMessage presence = message("Ann", "presence", content("status", 1));

        assertEquals("hello", text.getContent().getText());
        assertEquals("Ann", text.getSender().getDisplayName());
        assertEquals("g:room", text.getTopic());
        assertEquals(TypingStatus.TYPING, typing.getContent().getTypingStatus());
        assertEquals(2, typing.getContent().getTypingStatusTimeout());
        assertEquals(PresenceType.ONLINE, presence.getContent().getPresenceStatus());
        // A type the parser does not handle, such as image, gives a message with null content, and
        // a JSON null gives no message at all.
        assertNull(message("Ann", "image", content("url", "x")).getContent());
        assertNull(ChatMessage.fromJson(com.google.gson.JsonNull.INSTANCE));
    }

    @Test
    public void typingSentenceNamesUpToThreeSendersThenCountsTheOthers() {
        ChatStatusRow row = new ChatStatusRow(RuntimeEnvironment.getApplication());
        List<ChatMessage> typing = new ArrayList<>();
        List<String> sentences = new ArrayList<>();
        // The list grows by one sender on each pass, so sentences.get(i) is the text for i + 1
        // typists. With five, three are named and 5 − 3 = 2 are counted. The four-sender sentence
        // is built but not checked.
        for (String name : new String[]{"Ann", "Ben", "Cy", "Di", "Ed"}) {
            // The content "..." never appears in a sentence; only the senders' display names do.
            typing.add(message(name, "text", content("text", "...")));
            sentences.add(row.getStatusText(typing));
        }

        assertEquals("Ann is typing", sentences.get(0));
        assertEquals("Ann and Ben are typing", sentences.get(1));
        assertEquals("Ann, Ben and Cy are typing", sentences.get(2));
        assertEquals("Ann, Ben, Cy and 2 others are typing", sentences.get(4));
    }

    @Test
    public void listRowDateShowsTimeTodayYesterdayOrDayAndMonth() {
        ChatListRow row = new ChatListRow(RuntimeEnvironment.getApplication());
        TextView timestamp = row.findViewById(ChatListRow.TIMESTAMP_ID);
        long now = System.currentTimeMillis();
        // Floors now to a day boundary. With now = 1000 × DAY + 5000, today is 1000 × DAY, so
        // today − 1 falls on the day before.
        long today = now / DAY * DAY;

        // A time on today's date shows only hours and minutes, and one millisecond earlier shows
        // Yesterday. Three days back shows the day and the short month name, and a negative time
        // clears the label.
        row.setDate(today);
        assertEquals(new SimpleDateFormat("HH:mm", Locale.getDefault()).format(new Date(today)), timestamp.getText().toString());
        row.setDate(today - 1);
        assertEquals("Yesterday", timestamp.getText().toString());
        row.setDate(today - 3 * DAY);
        assertEquals(new SimpleDateFormat("d LLL", Locale.getDefault()).format(new Date(today - 3 * DAY)), timestamp.getText().toString());
        row.setDate(-1);
        assertEquals("", timestamp.getText().toString());
    }

    @Test
    public void bubbleDateNamesTheSenderAndTheDay() {
        ChatRow row = new ChatRow(RuntimeEnvironment.getApplication());
        // View id 3 is read as the date line of the bubble.
        TextView date = row.findViewById(3);
        long today = System.currentTimeMillis() / DAY * DAY;

        // With a sender the label starts with "Ann, ", and with null it starts with the time or
        // the day. Days before yesterday put the day and month after the time.
        row.setDate("Ann", today);
        assertEquals("Ann, " + new SimpleDateFormat("HH:mm", Locale.getDefault()).format(new Date(today)), date.getText().toString());
        row.setDate(null, today - 1);
        assertTrue(date.getText().toString().endsWith("Yesterday"));
        row.setDate(null, today - 3 * DAY);
        assertEquals(new SimpleDateFormat("HH:mm, d LLL", Locale.getDefault()).format(new Date(today - 3 * DAY)), date.getText().toString());
    }

    @Test
    public void aStatusRowLeavesNoWorkerThreadBehindOnceDetached() {
        // The row needs a real activity so that it can be attached to a window and detached again.
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        // Snapshot of the threads alive before the row exists, so only threads that appear later
        // are counted.
        Set<Thread> before = Thread.getAllStackTraces().keySet();
        ChatStatusRow row = new ChatStatusRow(activity);
        // Three attach-and-detach cycles check that every attach is matched by the detach that
        // follows it.
        for (int i = 0; i < 3; i++) {
            activity.setContentView(row);
            ((ViewGroup) row.getParent()).removeView(row);
        }

        // Passes once no thread outside the snapshot carries the pool- name prefix that the
        // default thread factory of Executors gives.
        ServerFixture.await(() -> Thread.getAllStackTraces().keySet().stream()
                .noneMatch(thread -> !before.contains(thread) && thread.getName().startsWith("pool-")));
    }

    @Test
    public void bubbleSwitchesSidesWithItsSender() {
        ChatRow row = new ChatRow(RuntimeEnvironment.getApplication());
        // View id 1 is read as the avatar beside the bubble.
        View avatar = row.findViewById(1);

        // true puts the bubble on the right with the avatar gone, and false puts it on the left
        // with the avatar shown. The last call checks that the switch also goes back.
        row.updateMessageView(true);
        assertEquals(View.GONE, avatar.getVisibility());
        assertEquals(Gravity.RIGHT, row.getGravity() & Gravity.HORIZONTAL_GRAVITY_MASK);
        row.updateMessageView(false);
        assertEquals(View.VISIBLE, avatar.getVisibility());
        assertEquals(Gravity.LEFT, row.getGravity() & Gravity.HORIZONTAL_GRAVITY_MASK);
        row.updateMessageView(true);
        assertEquals(View.GONE, avatar.getVisibility());
    }
}
