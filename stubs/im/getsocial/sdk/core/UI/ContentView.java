// Stand-in for the core SDK's ContentView: one screen, a title bar on top and the screen's views below it,
// shown by ViewHostActivity, which drives onResume/onPause/onDestroy.
package im.getsocial.sdk.core.UI;

import android.content.Context;
import android.graphics.Bitmap;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import im.getsocial.sdk.core.GetSocial;
import im.getsocial.sdk.core.UI.components.LoadingIndicator;
import im.getsocial.sdk.core.Utilities;
import im.getsocial.sdk.core.configuration.Configuration;

public class ContentView extends LinearLayout {
  private final TextView titleView;
  private final ImageView titleBadge;
  private final LoadingIndicator loadingIndicator;
  private String title;

  public ContentView(Context context) {
    super(context);
    setOrientation(VERTICAL);
    Configuration configuration = GetSocial.getConfiguration();
    setBackgroundColor(configuration.getColor("screen.bg-color"));

    LinearLayout bar = new LinearLayout(context);
    bar.setOrientation(HORIZONTAL);
    bar.setGravity(Gravity.CENTER_VERTICAL);
    bar.setPadding(scale(12), 0, scale(12), 0);
    bar.setBackgroundColor(configuration.getColor("title-bar.bg-color"));
    addView(bar, new LayoutParams(LayoutParams.MATCH_PARENT, configuration.getDimension("title-bar.height")));

    titleBadge = new ImageView(context);
    titleBadge.setScaleType(ImageView.ScaleType.FIT_XY);
    titleBadge.setVisibility(GONE);
    LayoutParams badgeParams = new LayoutParams(scale(10), scale(10));
    badgeParams.rightMargin = scale(8);
    bar.addView(titleBadge, badgeParams);

    titleView = new TextView(context);
    Utilities.setTextStyle(titleView, configuration.getTextStyle("title-bar.text-style"));
    titleView.setSingleLine();
    titleView.setEllipsize(TextUtils.TruncateAt.END);
    bar.addView(titleView, new LayoutParams(0, LayoutParams.WRAP_CONTENT, 1));

    loadingIndicator = new LoadingIndicator(context);
    loadingIndicator.setVisibility(GONE);
    bar.addView(loadingIndicator, new LayoutParams(scale(24), scale(24)));
  }

  public void setTitle(String title) {
    this.title = title;
    titleView.setText(title);
  }

  public String getTitle() {
    return title;
  }

  /** A null bitmap hides the badge. */
  public void setTitleBadge(Bitmap badge) {
    titleBadge.setImageBitmap(badge);
    titleBadge.setVisibility(badge == null ? GONE : VISIBLE);
  }

  public void setLoading(boolean loading) {
    loadingIndicator.setVisibility(loading ? VISIBLE : GONE);
  }

  /** Adds a view below the title bar and the views added before it. */
  public void addStaticView(View view) {
    addView(view);
  }

  /** Pushes another screen onto the host Activity's stack. */
  public void next(ContentView view) {
    ((ViewHostActivity) getContext()).push(view);
  }

  public int scale(int dp) {
    return GetSocial.getConfiguration().scaleHardcodedValue(dp);
  }

  public void onResume() {}

  public void onPause() {}

  public void onDestroy() {}

  public int getSourceIdentifier() {
    return 0;
  }
}
