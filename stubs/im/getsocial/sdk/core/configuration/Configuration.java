// Stand-in for the core SDK's UI Configuration: colours, text styles, sizes and art read from ui.properties next to this class.
package im.getsocial.sdk.core.configuration;

import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.util.DisplayMetrics;

import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.util.Properties;

public class Configuration {
  private final Properties settings = new Properties();

  public Configuration() {
    try (InputStream in = Configuration.class.getResourceAsStream("ui.properties")) {
      settings.load(in);
    } catch (IOException e) {
      throw new UncheckedIOException(e);
    }
  }

  private String get(String key) {
    String value = settings.getProperty(key);
    if (value == null) {
      throw new IllegalArgumentException("No UI setting " + key);
    }
    return value.trim();
  }

  public int getColor(String key) {
    return Color.parseColor(get(key));
  }

  /** "size colour [bold]", size in dp. */
  public TextStyle getTextStyle(String key) {
    String[] parts = get(key).split("\\s+");
    boolean bold = parts.length > 2 && parts[2].equals("bold");
    return new TextStyle(Float.parseFloat(parts[0]), Color.parseColor(parts[1]), bold);
  }

  public int scaleHardcodedValue(float dp) {
    return Math.round(dp * Resources.getSystem().getDisplayMetrics().density);
  }

  public int getDimension(String key) {
    return scaleHardcodedValue(Float.parseFloat(get(key)));
  }

  /** "left top right bottom" in dp, returned in px. */
  public Rect getInsets(String key) {
    String[] parts = get(key).split("\\s+");
    return new Rect(scaleHardcodedValue(Float.parseFloat(parts[0])), scaleHardcodedValue(Float.parseFloat(parts[1])),
        scaleHardcodedValue(Float.parseFloat(parts[2])), scaleHardcodedValue(Float.parseFloat(parts[3])));
  }

  /** The PNG named by the setting; its pixels count as dp (mdpi density). */
  public Bitmap getBitmap(String key) {
    try (InputStream in = Configuration.class.getResourceAsStream(get(key))) {
      Bitmap bitmap = BitmapFactory.decodeStream(in);
      bitmap.setDensity(DisplayMetrics.DENSITY_DEFAULT);
      return bitmap;
    } catch (IOException e) {
      throw new UncheckedIOException(e);
    }
  }

  public Drawable getDrawable(String key) {
    return new BitmapDrawable(Resources.getSystem(), getBitmap(key));
  }
}
