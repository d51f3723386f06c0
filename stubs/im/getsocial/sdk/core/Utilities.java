// Stand-in for the core SDK's Utilities: MD5 hex digests and applying a configured TextStyle to a TextView.
package im.getsocial.sdk.core;

import android.graphics.Typeface;
import android.util.TypedValue;
import android.widget.TextView;

import im.getsocial.sdk.core.configuration.TextStyle;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public class Utilities {
  private Utilities() {}

  public static String md5(String text) {
    try {
      byte[] digest = MessageDigest.getInstance("MD5").digest(text.getBytes(StandardCharsets.UTF_8));
      StringBuilder hex = new StringBuilder();
      for (byte b : digest) {
        hex.append(String.format("%02x", b));
      }
      return hex.toString();
    } catch (NoSuchAlgorithmException e) {
      throw new IllegalStateException(e);
    }
  }

  public static void setTextStyle(TextView textView, TextStyle style) {
    textView.setTextSize(TypedValue.COMPLEX_UNIT_PX, style.getTextSizeInPixels());
    textView.setTextColor(style.getColor());
    textView.setTypeface(Typeface.DEFAULT, style.isBold() ? Typeface.BOLD : Typeface.NORMAL);
  }
}
