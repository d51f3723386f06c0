/*
 * A RelativeLayout that shows a presence badge image with a label to its right, both centred
 * vertically. The constructor builds the two children and gives them fixed ids so the label's
 * RIGHT_OF rule can point at the badge. setPresence then loads the configured text style and badge
 * drawable for ONLINE or OFFLINE, resizes the badge to the label's text size and sets the label
 * text.
 */
package im.getsocial.sdk.chat.UI.components;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import im.getsocial.sdk.core.GetSocial;
import im.getsocial.sdk.core.Utilities;
import im.getsocial.sdk.core.configuration.TextStyle;
import im.getsocial.sdk.core.resources.PresenceType;
import im.getsocial.sdk.core.resources.entities.InternalUser;

public class PresenceView extends RelativeLayout {
  private ImageView presenceImageView;
  private TextView presenceTextView;

  /**
   * Read from the configuration once, when the class is initialised. It is only the starting badge
   * size, because setPresence replaces the badge's layout params for styled presences.
   */
  private static final int BADGE_SIZE = GetSocial.getConfiguration().scaleHardcodedValue(4);
  /**
   * These ids only need to be distinct within this layout; the text view's RIGHT_OF rule looks the
   * badge up by its id.
   */
  private static final int ID_PRESENCE_IMAGE_VIEW = 10;
  private static final int ID_PRESENCE_TEXT_VIEW = 11;

  public PresenceView(Context context) {
    super(context);

    presenceImageView = new ImageView(context);
    presenceTextView = new TextView(context);

    LayoutParams imageParams = new LayoutParams(BADGE_SIZE, BADGE_SIZE);
    imageParams.addRule(CENTER_VERTICAL);
    presenceImageView.setLayoutParams(imageParams);
    presenceImageView.setId(ID_PRESENCE_IMAGE_VIEW);
    addView(presenceImageView);

    LayoutParams textParams = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
    textParams.addRule(CENTER_VERTICAL);
    presenceTextView.setId(ID_PRESENCE_TEXT_VIEW);

    textParams.addRule(CENTER_VERTICAL);
    // The label sits to the right of the badge, with a scaled gap of 3 between them.
    textParams.addRule(RIGHT_OF, ID_PRESENCE_IMAGE_VIEW);
    textParams.leftMargin = GetSocial.getConfiguration().scaleHardcodedValue(3);
    presenceTextView.setLayoutParams(textParams);
    presenceTextView.setIncludeFontPadding(false);
    addView(presenceTextView);
  }

  public void setPresence(PresenceType presence) {
    TextStyle toUse = null;
    // A null presence makes this switch throw a NullPointerException.
    switch (presence) {
      case ONLINE:
        final TextStyle onlineStyle = GetSocial.getConfiguration().getTextStyle("presence-online.text-style");
        final Drawable onlineDrawable = GetSocial.getConfiguration().getDrawable("presence-online.bg-image");

        toUse = onlineStyle;
        Utilities.setTextStyle(presenceTextView, onlineStyle);
        presenceImageView.setImageDrawable(onlineDrawable);
        break;
      case OFFLINE:
        final TextStyle offlineStyle = GetSocial.getConfiguration().getTextStyle("presence-offline.text-style");
        final Drawable offlineDrawable = GetSocial.getConfiguration().getDrawable("presence-offline.bg-image");

        toUse = offlineStyle;
        Utilities.setTextStyle(presenceTextView, offlineStyle);
        presenceImageView.setImageDrawable(offlineDrawable);
        break;
    }

    // toUse stays null for any presence other than ONLINE or OFFLINE, so the badge keeps its
    // current size and drawable. Otherwise the badge becomes 70% of the text size, truncated: a 20
    // px style gives 20 * 0.7 = 14, so the badge is 14x14. The new params replace the
    // constructor's params, so they must repeat CENTER_VERTICAL.
    if (toUse != null) {
      int size = (int) (toUse.getTextSizeInPixels() * 0.7);
      RelativeLayout.LayoutParams imageParams = new LayoutParams(size, size);
      imageParams.addRule(CENTER_VERTICAL);
      presenceImageView.setLayoutParams(imageParams);
    }
    // The label text is set for every presence value, including ones that got no style or drawable
    // above.
    String text = InternalUser.Presence.getPresenceText(presence);
    presenceTextView.setText(text);
  }
}
