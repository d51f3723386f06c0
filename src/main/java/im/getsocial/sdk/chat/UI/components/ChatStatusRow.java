/*
 * Shows who is typing by naming the senders of a list of status messages in one sentence. While
 * the row is attached to a window, a background task runs every 2000 ms. It drops messages older
 * than 2000 ms and then posts a UI update, which hides the row when nothing is left. Detaching
 * cancels that task and shuts its executor down.
 */
package im.getsocial.sdk.chat.UI.components;

import android.content.Context;
import android.widget.AbsListView;
import android.widget.LinearLayout;
import android.widget.TextView;

import im.getsocial.sdk.chat.ChatMessage;

import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

public class ChatStatusRow extends LinearLayout {
    /**
     * The most senders named before the text switches to a count of others.
     */
    private static final int USER_THRESHOLD = 3;
    /**
     * Serves both as the refresh period and as how long a status stays valid after its timestamp.
     */
    private static final int STATUS_INVALIDATION_PERIOD = 2000;
    private static final int TYPING_STATUS_TIMEOUT = 2;
    private List<ChatMessage> statusMessages;
    private TextView statusTextView;
    private ScheduledFuture<?> scheduledFuture;
    private ScheduledExecutorService executorService;

    public ChatStatusRow(Context context) {
        super(context);

        setLayoutParams(new AbsListView.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
        //Status text view
        setOrientation(HORIZONTAL);
        statusTextView = new TextView(context);
        addView(statusTextView);
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        invalidateStatusMessages();
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        if(scheduledFuture != null) {
            // cancel(true) stops future runs and interrupts a run already in progress.
            scheduledFuture.cancel(true);
            executorService.shutdown();
        }
    }

    private void invalidateStatusMessages() {
        // Each attach creates a new single-thread executor and schedules with no initial delay, so
        // the row refreshes immediately.
        executorService = Executors.newSingleThreadScheduledExecutor();
        scheduledFuture = executorService.scheduleAtFixedRate(
                new Runnable() {
            @Override
            public void run() {
                iterateAndRemoveOutdatedStatuses();
                // views may only be touched on the UI thread
                post(new Runnable() {
                    @Override
                    public void run() {
                        updateView();
                    }
                });
            }
        }, 0, STATUS_INVALIDATION_PERIOD, TimeUnit.MILLISECONDS);
    }

    /**
     * Replaces the sender's earlier status with this one, or drops it when the sender stopped
     * typing.
     */
    public synchronized void setStatusMessage(ChatMessage statusMessage, boolean typing) {
        List<ChatMessage> messages = new ArrayList<>();
        if (statusMessages != null) {
            for (ChatMessage message : statusMessages) {
                if (!message.getSender().getGuid().equals(statusMessage.getSender().getGuid())) {
                    messages.add(message);
                }
            }
        }
        if (typing) {
            messages.add(statusMessage);
        }
        statusMessages = messages;
        updateView();
    }

    private synchronized void iterateAndRemoveOutdatedStatuses() {
        if(statusMessages == null) {
            return;
        }
        Iterator<ChatMessage> iterator = statusMessages.iterator();

        while (iterator.hasNext()) {
            ChatMessage message = iterator.next();
            // A status stamped at time t is removed on the first pass after t + 2000 ms, so it can
            // stay visible for up to about 4 seconds.
            if (new Date().getTime() > message.getTimestamp().getTime() + STATUS_INVALIDATION_PERIOD) {
                iterator.remove();
            }
        }
    }

    private synchronized void updateView() {
        if(statusMessages != null && statusMessages.size() > 0) {
            setVisibility(VISIBLE);
            statusTextView.setText(getStatusText(statusMessages));
        } else {
            // GONE rather than INVISIBLE, so an empty status row takes no space in the list.
            setVisibility(GONE);
        }
    }

    /**
     * Expects at least one message; updateView calls it only with a non-empty list. One sender
     * gives "A is typing", two give "A and B are typing", and three give "A, B and C are typing".
     * Five give "A, B, C and 2 others are typing", where the count is the list size minus three.
     */
    public String getStatusText(List<ChatMessage> typingStatusMessages) {
        StringBuilder typingStatusBuilder = new StringBuilder();
        if (typingStatusMessages.size() <= USER_THRESHOLD) {
            if (typingStatusMessages.size() == 1) {
                typingStatusBuilder.append(typingStatusMessages.get(0).getSender().getDisplayName());
                typingStatusBuilder.append(" is typing");
            } else {
                for(int i = 0; i < typingStatusMessages.size() - 1; i++) {
                    typingStatusBuilder.append(typingStatusMessages.get(i).getSender().getDisplayName());
                    if(i != typingStatusMessages.size() - 2) {
                        typingStatusBuilder.append(", ");
                    }
                }
                typingStatusBuilder.append(" and ");
                typingStatusBuilder.append(typingStatusMessages.get(typingStatusMessages.size() - 1).getSender().getDisplayName());
                typingStatusBuilder.append(" are typing");
            }
        } else {
            for(int i = 0; i < USER_THRESHOLD - 1; i++) {
                typingStatusBuilder.append(typingStatusMessages.get(i).getSender().getDisplayName());
                typingStatusBuilder.append(", ");
            }
            typingStatusBuilder.append(typingStatusMessages.get(USER_THRESHOLD - 1).getSender().getDisplayName());
            typingStatusBuilder.append(" and ");
            typingStatusBuilder.append(typingStatusMessages.size() - USER_THRESHOLD);
            typingStatusBuilder.append(" others are typing");
        }
        return typingStatusBuilder.toString();
    }
}
