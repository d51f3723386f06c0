/*
 * A list row showing one conversation: an avatar on the left and the sender name with a timestamp
 * to its right. The last message sits below the name, a presence indicator under that, and a
 * divider runs along the bottom. The constructor builds and positions every child once, using
 * RelativeLayout rules that refer to the fixed ids. The setters only change content, so a recycled
 * row can be refilled by calling them again. Colours, text styles, sizes and margins all come from
 * the GetSocial configuration.
 */
package im.getsocial.sdk.chat.UI.components;

import android.content.Context;
import android.text.TextUtils;
import android.view.View;
import android.widget.AbsListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import im.getsocial.sdk.core.GetSocial;
import im.getsocial.sdk.core.UI.components.AvatarView;
import im.getsocial.sdk.core.Utilities;
import im.getsocial.sdk.core.resources.PresenceType;
import im.getsocial.sdk.core.strings.Localisation;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class ChatListRow extends RelativeLayout {
    /**
     * These ids anchor the RelativeLayout rules between the children, so each must stay unique
     * within the row. Changing one means changing every rule that names it.
     */
    public static final int AVATAR_ID = 100;
    public static final int TAG_USERNAME = 101;
    public static final int LAST_MESSAGE_ID = 102;
    public static final int TIMESTAMP_ID = 103;
    public static final int PRESENCE_PANEL_ID = 104;

    private AvatarView avatar;
    private TextView username;
    private TextView lastMessage;
    private TextView timeStamp;
    private PresenceView presenceView;

    public ChatListRow(Context context) {
        super(context);
        // AbsListView params let the row serve directly as a list item view that fills the list's
        // width and wraps its height.
        setLayoutParams(new AbsListView.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));

        /*
         * Avatar Image
         */
        RelativeLayout.LayoutParams avatarLayoutParams = new RelativeLayout.LayoutParams(
                AvatarView.getAvatarWidth(), AvatarView.getAvatarHeight());
        // Margins pass through scaleHardcodedValue, so the fixed 10 is scaled by the configuration
        // rather than used as raw pixels.
        avatarLayoutParams.setMargins(
                GetSocial.getConfiguration().scaleHardcodedValue(10f),
                GetSocial.getConfiguration().scaleHardcodedValue(10f),
                GetSocial.getConfiguration().scaleHardcodedValue(10f),
                GetSocial.getConfiguration().scaleHardcodedValue(10f));
        avatarLayoutParams.addRule(RelativeLayout.ALIGN_PARENT_TOP);

        avatar = new AvatarView(context);
        avatar.setId(AVATAR_ID);
        avatar.setLayoutParams(avatarLayoutParams);
        addView(avatar);

        /*
         * Username TextView
         */
        RelativeLayout.LayoutParams usernameLayoutParams = new RelativeLayout.LayoutParams(
                LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        // The name sits between the avatar and the timestamp, so a long name stops before the
        // time. The timestamp's id can be named before that view is added because RelativeLayout
        // resolves ids at layout time.
        usernameLayoutParams.addRule(RelativeLayout.RIGHT_OF, AVATAR_ID);
        usernameLayoutParams.addRule(RelativeLayout.LEFT_OF, TIMESTAMP_ID);
        usernameLayoutParams.addRule(RelativeLayout.ALIGN_TOP, AVATAR_ID);

        username = new TextView(context);
        username.setId(TAG_USERNAME);
        username.setLayoutParams(usernameLayoutParams);
        // One line and no font padding keep the top of the name level with the top of the avatar.
        username.setMaxLines(1);
        Utilities.setTextStyle(username,
                GetSocial.getConfiguration().getTextStyle("entity-name.text-style"));
        username.setIncludeFontPadding(false);
        addView(username);

        /*
         * Last message TextView
         */
        RelativeLayout.LayoutParams lastMessageLayoutParams = new RelativeLayout.LayoutParams(
                LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        lastMessageLayoutParams.addRule(RelativeLayout.RIGHT_OF, AVATAR_ID);
        lastMessageLayoutParams.addRule(RelativeLayout.BELOW, TAG_USERNAME);

        lastMessage = new TextView(context);
        Utilities.setTextStyle(lastMessage,
                GetSocial.getConfiguration().getTextStyle("content.text-style"));
        lastMessage.setId(LAST_MESSAGE_ID);
        lastMessage.setLayoutParams(lastMessageLayoutParams);
        lastMessage.setIncludeFontPadding(false);
        // The preview is forced to one line and cut with an ellipsis at the end, so every row
        // keeps the same height whatever the message length.
        lastMessage.setSingleLine();
        lastMessage.setEllipsize(TextUtils.TruncateAt.END);
        lastMessage.setContentDescription("Last Message");
        addView(lastMessage);

        /*
         * Time stamp TextView
         */

        RelativeLayout.LayoutParams timestampLayoutParams = new RelativeLayout.LayoutParams(
                LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        // Pinned to the right edge and to the top of the name, so the name and the time start on
        // the same line.
        timestampLayoutParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
        timestampLayoutParams.addRule(RelativeLayout.ALIGN_TOP, TAG_USERNAME);
        timestampLayoutParams.rightMargin = GetSocial.getConfiguration().scaleHardcodedValue(10f);

        timeStamp = new TextView(context);
        Utilities.setTextStyle(timeStamp,
                GetSocial.getConfiguration().getTextStyle("timestamp.text-style"));
        timeStamp.setId(TIMESTAMP_ID);
        timeStamp.setLayoutParams(timestampLayoutParams);
        timeStamp.setContentDescription("Time Stamp");
        addView(timeStamp);

        //StatusView
        LayoutParams presenceLayoutParams =  new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        presenceLayoutParams.addRule(RelativeLayout.RIGHT_OF, AVATAR_ID);
        presenceLayoutParams.addRule(RelativeLayout.BELOW, LAST_MESSAGE_ID);
        // This bottom margin on the lowest text element gives the row its spacing above the
        // divider.
        presenceLayoutParams.bottomMargin = GetSocial.getConfiguration().scaleHardcodedValue(10f);

        presenceView = new PresenceView(context);
        presenceView.setLayoutParams(presenceLayoutParams);
        presenceView.setId(PRESENCE_PANEL_ID);
        addView(presenceView);


        //Divider
        LayoutParams dividerLayoutParams = new LayoutParams(LayoutParams.MATCH_PARENT, GetSocial.getConfiguration().getDimension("divider.height"));
        dividerLayoutParams.addRule(ALIGN_PARENT_BOTTOM);

        View divider = new View(getContext());
        divider.setLayoutParams(dividerLayoutParams);
        divider.setBackgroundColor(GetSocial.getConfiguration().getColor("divider.bg-color"));
        addView(divider);
    }

    /**
     * List Row Username
     *
     * @param username User display name of last message sender
     */
    public void setUsername(String username) {
        this.username.setText(username);
    }

    /**
     * List Row Last message
     *
     * @param lastMessage Last message shown in the row
     */
    public void setLastMessage(String lastMessage) {
        this.lastMessage.setText(lastMessage);
    }

    /**
     * lastActive is in epoch milliseconds, and -1 clears the timestamp. Days are counted by
     * integer division by 86,400,000, so day boundaries fall at UTC midnight. A difference of 0
     * shows "HH:mm", 1 shows the localised yesterday text, and anything else shows day and short
     * month such as "5 Mar". For example, a message sent at 23:00 UTC and viewed at 01:00 UTC the
     * next day gives a difference of 1.
     */
    public void setDate(long lastActive) {
        if (lastActive == -1) {
            timeStamp.setText("");
            return;
        }
        long messageDate = lastActive / 86400000L;
        long currentDate = System.currentTimeMillis() / 86400000L;
        long difference = currentDate - messageDate;

        if (difference == 0) {
            timeStamp.setText(new SimpleDateFormat("HH:mm", Locale.getDefault()).format(new Date(lastActive)));
        } else if (difference == 1) {
            timeStamp.setText(Localisation.getLanguageStrings().TimestampYesterday);
        } else {
            timeStamp.setText(new SimpleDateFormat("d LLL", Locale.getDefault()).format(new Date(lastActive)));
        }
    }

    /**
     * List Row Avatar
     *
     * @param url Url of last message sender's avatar picture
     */
    public void setAvatar(String url) {
        // An empty or null URL starts no load and shows the default avatar.
        if (!TextUtils.isEmpty(url)) {
            avatar.loadFromUrl(url);
        } else {
            avatar.setImageBitmap(GetSocial.getConfiguration().getBitmap("avatar.default-image"));
        }
    }

    public void setPresence(PresenceType presenceType) {
        presenceView.setPresence(presenceType);
    }

    public void setAvatarClickListener(OnClickListener onClickListener) {
        avatar.setOnClickListener(onClickListener);
    }
}
