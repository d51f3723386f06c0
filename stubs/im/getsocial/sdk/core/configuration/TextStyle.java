// Stand-in for the core SDK's TextStyle: a text size (in dp), a colour and a bold flag from the UI settings.
package im.getsocial.sdk.core.configuration;

import android.content.res.Resources;

public class TextStyle {
  private final float sizeDp;
  private final int color;
  private final boolean bold;

  public TextStyle(float sizeDp, int color, boolean bold) {
    this.sizeDp = sizeDp;
    this.color = color;
    this.bold = bold;
  }

  public int getTextSizeInPixels() {
    return Math.round(sizeDp * Resources.getSystem().getDisplayMetrics().density);
  }

  public int getColor() {
    return color;
  }

  public boolean isBold() {
    return bold;
  }
}
