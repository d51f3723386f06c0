/*
 * A chat bubble row for one message. The user's own message appears on the right with no avatar,
 * and anyone else's appears on the left beside the sender's avatar. The constructor creates the
 * avatar, a frame holding the message text, and a date label. The side-specific background,
 * padding, text style and positions are applied only by updateMessageView, so it must run before
 * the row is shown. setMessage, setDate and setAvatar then fill in content, and the row remembers
 * the side it last used, so a recycled row restyles only when that side changes.
 */
package im.getsocial.sdk.chat.UI.components;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.view.Gravity;
import android.view.View;
import android.widget.AbsListView;
import android.widget.FrameLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import im.getsocial.sdk.chat.ChatMessage;
import im.getsocial.sdk.core.GetSocial;
import im.getsocial.sdk.core.UI.components.AvatarView;
import im.getsocial.sdk.core.UI.drawable.NinePatchDrawable;
import im.getsocial.sdk.core.Utilities;
import im.getsocial.sdk.core.strings.Localisation;
import im.getsocial.sdk.core.util.CompatibilityManager;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class ChatRow extends RelativeLayout {

    private static final int ID_AVATAR = 1;
    private static final int ID_MESSAGE = 2;
    private static final int ID_DATE = 3;

    /**
     * Holds 86,400,000, the number of milliseconds in a day; setDate divides epoch milliseconds by
     * it to count whole days.
     */
    private static final int MILLISECONDS_IN_A_DAY = 24 * 3600 * 1000;

    /**
     * Read from configuration once, when the class is initialised.
     */
    private static final Bitmap DEFAULT_AVATAR = GetSocial.getConfiguration().getBitmap("avatar.default-image");

    /**
     * Shared by every row and created by the first constructor call, because it needs the
     * Resources object available there.
     */
    private static BitmapDrawable defaultAvatarDrawable;



    private AvatarView avatar;
    private TextView messageTextView;

    private TextView dateView;
    private FrameLayout frameLayout;
    /**
     * isMine records the side last applied. isMineWasCalled tells whether any side has been
     * applied yet, because a fresh row's default false would otherwise look like an already
     * applied "their" layout.
     */
    private boolean isMine;

    private boolean isMineWasCalled;

    public ChatRow(Context context) {
        super(context);
        if (defaultAvatarDrawable == null)
            defaultAvatarDrawable = new BitmapDrawable(getResources(), DEFAULT_AVATAR);

        setLayoutParams(new AbsListView.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));

        /*
         * Avatar Image
         */
        RelativeLayout.LayoutParams avatarLayout = new RelativeLayout.LayoutParams(AvatarView.getAvatarWidth(), AvatarView.getAvatarHeight());
        avatarLayout.setMargins(GetSocial.getConfiguration().scaleHardcodedValue(10f), 0, 0, 0);
        // The avatar's bottom is aligned with the message frame, so it sits level with the last
        // line of a multi-line bubble.
        avatarLayout.addRule(RelativeLayout.ALIGN_BOTTOM, ID_MESSAGE);
        avatar = new AvatarView(context);
        avatar.setId(ID_AVATAR);
        avatar.setLayoutParams(avatarLayout);
        addView(avatar);

        /*
         * Frame Layout for Message Text View
         */
        frameLayout = new FrameLayout(getContext());
        frameLayout.setId(ID_MESSAGE);
        frameLayout.setLayoutParams(avatarLayout);
        addView(frameLayout);

        /*
         * Message Text View
         */
        RelativeLayout.LayoutParams messageLayout = new RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        messageLayout.setMargins(
                GetSocial.getConfiguration().scaleHardcodedValue(10f),
                GetSocial.getConfiguration().scaleHardcodedValue(10f),
                GetSocial.getConfiguration().scaleHardcodedValue(10f),
                GetSocial.getConfiguration().scaleHardcodedValue(5f));
        messageLayout.addRule(RelativeLayout.RIGHT_OF, ID_AVATAR);
        messageTextView = new TextView(context);
        Utilities.setTextStyle(messageTextView,
                GetSocial.getConfiguration().getTextStyle("content.text-style"));
        messageTextView.setId(ID_MESSAGE);
        messageTextView.setLayoutParams(messageLayout);

        frameLayout.addView(messageTextView);

        /*
         * Date View
         */

        dateView = new TextView(context);
        Utilities.setTextStyle(dateView,
                GetSocial.getConfiguration().getTextStyle("timestamp.text-style"));
        dateView.setId(ID_DATE);
        dateView.setPadding(
                GetSocial.getConfiguration().scaleHardcodedValue(1f),
                GetSocial.getConfiguration().scaleHardcodedValue(1f),
                GetSocial.getConfiguration().scaleHardcodedValue(1f),
                GetSocial.getConfiguration().scaleHardcodedValue(1f));
        addView(dateView);
    }

    /**
     * Restyles only on the first call or when the side flips. For example, a new row given true
     * takes the first branch, true again runs neither branch, and a later false takes the second.
     * Each branch sets the gravity, nine-patch background, text insets and style, avatar
     * visibility, and fresh params for the frame and the date, so all of them always match a
     * single side.
     */
    public void updateMessageView(final boolean isMine) {
        if (((!isMineWasCalled && isMine) || (!this.isMine && isMine))) {
            setGravity(Gravity.RIGHT);
            NinePatchDrawable drawable = NinePatchDrawable.createNinePatchWithCapInsets(
                    getResources(),
                    GetSocial.getConfiguration(),
                    "my-chat-message.bg-image-normal",
                    "my-chat-message.bg-image-normal-insets");
            CompatibilityManager.viewSetBackground(messageTextView, drawable);
            Rect insets = GetSocial.getConfiguration().getInsets("my-chat-message.text-insets");
            messageTextView.setPadding(insets.left, insets.top, insets.right, insets.bottom);
            Utilities.setTextStyle(messageTextView,
                    GetSocial.getConfiguration().getTextStyle("my-chat-message.text-style"));

            // GONE takes the avatar out of the layout entirely, so the frame can pin to the right
            // edge.
            avatar.setVisibility(View.GONE);

            RelativeLayout.LayoutParams frameLayoutParams = new RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
            frameLayoutParams.setMargins(
                    GetSocial.getConfiguration().scaleHardcodedValue(8f),
                    GetSocial.getConfiguration().scaleHardcodedValue(4f),
                    GetSocial.getConfiguration().scaleHardcodedValue(8f),
                    0);
            frameLayoutParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
            frameLayout.setLayoutParams(frameLayoutParams);

            RelativeLayout.LayoutParams dateLayoutParams = new RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
            dateLayoutParams.setMargins(
                    GetSocial.getConfiguration().scaleHardcodedValue(12f),
                    GetSocial.getConfiguration().scaleHardcodedValue(2f),
                    GetSocial.getConfiguration().scaleHardcodedValue(8f),
                    GetSocial.getConfiguration().scaleHardcodedValue(4f));
            dateLayoutParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
            dateLayoutParams.addRule(RelativeLayout.BELOW, ID_MESSAGE);
            // For own messages the date hangs below the bubble, lined up with its right edge; for
            // others' messages it lines up with the left edge.
            dateLayoutParams.addRule(RelativeLayout.ALIGN_RIGHT, ID_MESSAGE);
            dateView.setLayoutParams(dateLayoutParams);
        } else if (((!isMineWasCalled && !isMine) || (this.isMine && !isMine))) {
            setGravity(Gravity.LEFT);
            NinePatchDrawable drawable = NinePatchDrawable.createNinePatchWithCapInsets(
                    getResources(),
                    GetSocial.getConfiguration(),
                    "their-chat-message.bg-image-normal",
                    "their-chat-message.bg-image-normal-insets");
            CompatibilityManager.viewSetBackground(messageTextView, drawable);

            Rect insets = GetSocial.getConfiguration().getInsets("their-chat-message.text-insets");
            messageTextView.setPadding(insets.left, insets.top, insets.right, insets.bottom);
            Utilities.setTextStyle(messageTextView,
                    GetSocial.getConfiguration().getTextStyle("their-chat-message.text-style"));

            avatar.setVisibility(View.VISIBLE);

            RelativeLayout.LayoutParams frameLayoutParams = new RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
            frameLayoutParams.setMargins(
                    GetSocial.getConfiguration().scaleHardcodedValue(8f),
                    GetSocial.getConfiguration().scaleHardcodedValue(4f),
                    GetSocial.getConfiguration().scaleHardcodedValue(8f),
                    0);
            frameLayoutParams.addRule(RelativeLayout.RIGHT_OF, ID_AVATAR);
            frameLayout.setLayoutParams(frameLayoutParams);

            RelativeLayout.LayoutParams dateLayoutParams = new RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
            dateLayoutParams.setMargins(
                    GetSocial.getConfiguration().scaleHardcodedValue(8f),
                    GetSocial.getConfiguration().scaleHardcodedValue(2f),
                    GetSocial.getConfiguration().scaleHardcodedValue(12f),
                    GetSocial.getConfiguration().scaleHardcodedValue(4f));
            dateLayoutParams.addRule(RelativeLayout.RIGHT_OF, ID_AVATAR);
            dateLayoutParams.addRule(RelativeLayout.BELOW, ID_MESSAGE);
            dateLayoutParams.addRule(RelativeLayout.ALIGN_LEFT, ID_MESSAGE);
            dateView.setLayoutParams(dateLayoutParams);
        }
        // Updated after the branches so the checks above compare against the previous side;
        // requestLayout makes the new params take effect.
        isMineWasCalled = true;
        this.isMine = isMine;
        requestLayout();
    }

    public void setAvatar(String url) {
        avatar.loadFromUrl(url);
    }

    /**
     * A message without text shows the localised unsupported-type string instead of an empty
     * bubble.
     */
    public void setMessage(ChatMessage message) {
        messageTextView.setVisibility(View.VISIBLE);
        if(message.getContent().hasText()) {
            setText(message.getContent().getText());
        } else {
            setText(Localisation.getLanguageStrings().UnsupportedMessageType);
        }
    }

    /**
     * Uses the same whole-day count as the list row. A difference of 0 gives "HH:mm", 1 gives the
     * time, a comma and the localised yesterday text, and anything more gives the time with day
     * and month, such as "14:05, 5 Mar". A non-null from is put in front with a comma, so from "X"
     * gives "X, 14:05".
     */
    public void setDate(String from, long date) {
        long messageDate = date / MILLISECONDS_IN_A_DAY;
        long currentDate = System.currentTimeMillis() / MILLISECONDS_IN_A_DAY;
        long difference = currentDate - messageDate;
        String dateString;
        if (difference == 0) {
            dateString = new SimpleDateFormat("HH:mm", Locale.getDefault()).format(new Date(date));
        } else if (difference == 1) {
            dateString = new SimpleDateFormat("HH:mm, ", Locale.getDefault()).format(new Date(date)) + Localisation.getLanguageStrings().ChatViewTimestampYesterday;
        } else {
            dateString = new SimpleDateFormat("HH:mm, d LLL", Locale.getDefault()).format(new Date(date));
        }

        if (from == null) {
            dateView.setText(dateString);
        } else {
            dateView.setText(from + ", " + dateString);
        }
    }

    private void setText(String text) {
        messageTextView.setText(text);
    }

    public void setAvatarClickListener(OnClickListener onClickListener) {
        avatar.setOnClickListener(onClickListener);
    }

    public void setAvatarLongClickListener(OnLongClickListener onLongClickListener) {
        avatar.setOnLongClickListener(onLongClickListener);
    }
}
