// Stand-in for the core SDK's AvatarView: a user's picture. Nothing is fetched here; it shows the
// configured default avatar and keeps the picture's url as its content description.
package im.getsocial.sdk.core.UI.components;

import android.content.Context;
import android.widget.ImageView;

import im.getsocial.sdk.core.GetSocial;

public class AvatarView extends ImageView {
  private static final int SIZE_DP = 40;

  public AvatarView(Context context) {
    super(context);
    setScaleType(ScaleType.FIT_XY);
    setImageBitmap(GetSocial.getConfiguration().getBitmap("avatar.default-image"));
  }

  public static int getAvatarWidth() {
    return GetSocial.getConfiguration().scaleHardcodedValue(SIZE_DP);
  }

  public static int getAvatarHeight() {
    return GetSocial.getConfiguration().scaleHardcodedValue(SIZE_DP);
  }

  public void loadFromUrl(String url) {
    setImageBitmap(GetSocial.getConfiguration().getBitmap("avatar.default-image"));
    setContentDescription(url);
  }
}
