// Stand-in for the core SDK's OverscrollingListView: a ListView that, when pulled down past its top, reveals
// a top view (held in its first header row, 0 px high at rest) and tells it how much shows and where it was let go.
package im.getsocial.sdk.core.UI.components;

import android.content.Context;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AbsListView;
import android.widget.FrameLayout;
import android.widget.ListView;

public class OverscrollingListView extends ListView {
  public interface OnOverscrollListener {
    void onVisiblePixelsChanged(int visiblePixels);

    /** Returns the height to hold the top view at until the listener is called (0: none). */
    int onReleasedAt(int visiblePixels, OnOverscrollActionDoneListener listener);
  }

  public interface OnOverscrollActionDoneListener {
    void onOverscrollActionDone();
  }

  private final View topView;
  private final Reveal reveal;
  private float lastY = Float.NaN;
  private float pullStartY;
  private boolean pulling;
  private boolean holding;
  private boolean actionDone;

  /** Either view may be null; a top view becomes the first header row, a bottom view the last footer row. */
  public OverscrollingListView(Context context, View topView, View bottomView) {
    super(context);
    this.topView = topView;
    if (topView != null) {
      reveal = new Reveal(context);
      reveal.setLayoutParams(new AbsListView.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
      reveal.addView(topView, new FrameLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT, Gravity.BOTTOM));
      addHeaderView(reveal, null, false);
    } else {
      reveal = null;
    }
    if (bottomView != null) {
      addFooterView(bottomView, null, false);
    }
  }

  @Override
  public boolean onTouchEvent(MotionEvent event) {
    if (reveal == null || holding) {
      return super.onTouchEvent(event);
    }
    float y = event.getY();
    switch (event.getActionMasked()) {
      case MotionEvent.ACTION_MOVE:
        if (!pulling && !Float.isNaN(lastY) && y > lastY && isAtTop()) {
          pulling = true;
          pullStartY = lastY;
          cancelListTouch(event);
        }
        lastY = y;
        if (pulling) {
          setVisiblePixels(Math.max(0, Math.round(y - pullStartY)));
          if (topView instanceof OnOverscrollListener) {
            ((OnOverscrollListener) topView).onVisiblePixelsChanged(reveal.visiblePixels);
          }
          return true;
        }
        break;
      case MotionEvent.ACTION_UP:
      case MotionEvent.ACTION_CANCEL:
        lastY = Float.NaN;
        if (pulling) {
          pulling = false;
          release();
          return true;
        }
        break;
      default:
        lastY = y;
    }
    return super.onTouchEvent(event);
  }

  private boolean isAtTop() {
    return getFirstVisiblePosition() == 0 && (getChildCount() == 0 || getChildAt(0).getTop() >= getListPaddingTop());
  }

  /** The list stops tracking the gesture (no scroll, click or long press from it). */
  private void cancelListTouch(MotionEvent event) {
    MotionEvent cancel = MotionEvent.obtain(event);
    cancel.setAction(MotionEvent.ACTION_CANCEL);
    super.onTouchEvent(cancel);
    cancel.recycle();
  }

  private void release() {
    int hold = 0;
    actionDone = false;
    if (topView instanceof OnOverscrollListener && reveal.visiblePixels > 0) {
      hold = ((OnOverscrollListener) topView).onReleasedAt(reveal.visiblePixels, () -> {
        actionDone = true;
        holding = false;
        setVisiblePixels(0);
      });
    }
    if (actionDone) {
      hold = 0;
    }
    holding = hold > 0;
    setVisiblePixels(hold);
  }

  private void setVisiblePixels(int pixels) {
    reveal.visiblePixels = pixels;
    reveal.requestLayout();
  }

  /** Shows only the bottom visiblePixels of its child. */
  private static class Reveal extends FrameLayout {
    int visiblePixels;

    Reveal(Context context) {
      super(context);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
      super.onMeasure(widthMeasureSpec, MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));
      setMeasuredDimension(getMeasuredWidth(), visiblePixels);
    }
  }
}
