// Stand-in for the core SDK's CompatibilityManager: the one API-level helper the chat module calls.
package im.getsocial.sdk.core.util;

import android.graphics.drawable.Drawable;
import android.view.View;

public class CompatibilityManager {
  private CompatibilityManager() {}

  public static void viewSetBackground(View view, Drawable drawable) {
    view.setBackground(drawable);
  }
}
