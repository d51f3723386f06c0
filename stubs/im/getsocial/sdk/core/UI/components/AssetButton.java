// Stand-in for the core SDK's AssetButton: a bar (its own background colour and padding) holding a label
// drawn on the configured normal or pressed nine-patch art; the label follows the bar's pressed state.
package im.getsocial.sdk.core.UI.components;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.drawable.StateListDrawable;
import android.util.StateSet;
import android.view.Gravity;
import android.widget.FrameLayout;
import android.widget.TextView;

import im.getsocial.sdk.core.GetSocial;
import im.getsocial.sdk.core.UI.drawable.NinePatchDrawable;
import im.getsocial.sdk.core.Utilities;
import im.getsocial.sdk.core.configuration.TextStyle;

public class AssetButton extends FrameLayout {
  private final Label label;

  public AssetButton(Context context, String normalImageKey, String normalInsetsKey, String pressedImageKey,
                     String pressedInsetsKey) {
    super(context);
    StateListDrawable background = new StateListDrawable();
    background.addState(new int[] {android.R.attr.state_pressed}, NinePatchDrawable.createNinePatchWithCapInsets(
        getResources(), GetSocial.getConfiguration(), pressedImageKey, pressedInsetsKey));
    background.addState(new int[0], NinePatchDrawable.createNinePatchWithCapInsets(
        getResources(), GetSocial.getConfiguration(), normalImageKey, normalInsetsKey));

    label = new Label(context);
    label.setBackground(background);
    label.setGravity(Gravity.CENTER);
    label.setDuplicateParentStateEnabled(true);
    addView(label, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
  }

  public void setText(String text) {
    label.setText(text);
  }

  public void setTextStyle(TextStyle style) {
    Utilities.setTextStyle(label, style);
  }

  /** How far (px) the text sits below the centre, when not pressed and when pressed. */
  public void setTextYOffsets(int normal, int pressed) {
    label.normalOffset = normal;
    label.pressedOffset = pressed;
    label.invalidate();
  }

  private static class Label extends TextView {
    int normalOffset;
    int pressedOffset;

    Label(Context context) {
      super(context);
    }

    @Override
    protected void drawableStateChanged() {
      super.drawableStateChanged();
      invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
      canvas.save();
      // the pressed state comes from the bar (duplicated parent state), so it is read from the drawable state
      boolean pressed = StateSet.stateSetMatches(new int[] {android.R.attr.state_pressed}, getDrawableState());
      canvas.translate(0, pressed ? pressedOffset : normalOffset);
      super.onDraw(canvas);
      canvas.restore();
    }
  }
}
