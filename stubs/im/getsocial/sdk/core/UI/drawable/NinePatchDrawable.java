// Stand-in for the core SDK's NinePatchDrawable: configured art stretched as a nine-patch around cap insets
// from the UI settings (a nine-patch chunk built in code).
package im.getsocial.sdk.core.UI.drawable;

import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Rect;

import im.getsocial.sdk.core.configuration.Configuration;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

public class NinePatchDrawable extends android.graphics.drawable.NinePatchDrawable {
  private static final int NO_COLOR = 0x00000001;

  private NinePatchDrawable(Resources resources, Bitmap bitmap, byte[] chunk) {
    super(resources, bitmap, chunk, new Rect(), null);
  }

  public static NinePatchDrawable createNinePatchWithCapInsets(Resources resources, Configuration configuration,
                                                               String imageKey, String insetsKey) {
    Bitmap bitmap = configuration.getBitmap(imageKey);
    // The settings give the insets in dp, getInsets returns px; the art's pixels are dp (mdpi bitmaps).
    Rect insets = configuration.getInsets(insetsKey);
    float density = Resources.getSystem().getDisplayMetrics().density;
    int left = Math.round(insets.left / density);
    int top = Math.round(insets.top / density);
    int right = Math.round(insets.right / density);
    int bottom = Math.round(insets.bottom / density);
    return new NinePatchDrawable(resources, bitmap,
        chunk(left, bitmap.getWidth() - right, top, bitmap.getHeight() - bottom));
  }

  /**
   * A serialized Res_png_9patch: one stretchable column [xStart, xEnd) and row [yStart, yEnd), no padding,
   * and nine regions of no single colour.
   */
  private static byte[] chunk(int xStart, int xEnd, int yStart, int yEnd) {
    ByteBuffer buffer = ByteBuffer.allocate(32 + 4 * 4 + 9 * 4).order(ByteOrder.nativeOrder());
    buffer.put((byte) 1);   // wasDeserialized
    buffer.put((byte) 2);   // number of x divs
    buffer.put((byte) 2);   // number of y divs
    buffer.put((byte) 9);   // number of colours
    buffer.putInt(0).putInt(0);                           // x/y div offsets, recomputed when read
    buffer.putInt(0).putInt(0).putInt(0).putInt(0);       // padding left, right, top, bottom
    buffer.putInt(0);                                     // colours offset, recomputed when read
    buffer.putInt(xStart).putInt(xEnd).putInt(yStart).putInt(yEnd);
    for (int i = 0; i < 9; i++) {
      buffer.putInt(NO_COLOR);
    }
    return buffer.array();
  }
}
