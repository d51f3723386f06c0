// Stand-in for the core SDK's EmptyView: a placeholder with an image, a title and a text, centred.
package im.getsocial.sdk.core.UI.components;

import android.content.Context;
import android.graphics.Bitmap;
import android.view.Gravity;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import im.getsocial.sdk.core.GetSocial;
import im.getsocial.sdk.core.Utilities;

public class EmptyView extends LinearLayout {
  private final ImageView image;
  private final TextView title;
  private final TextView text;

  public EmptyView(Context context) {
    super(context);
    setOrientation(VERTICAL);
    setGravity(Gravity.CENTER);
    int size = GetSocial.getConfiguration().scaleHardcodedValue(64);
    int margin = GetSocial.getConfiguration().scaleHardcodedValue(8);

    image = new ImageView(context);
    image.setScaleType(ImageView.ScaleType.FIT_XY);
    addView(image, new LayoutParams(size, size));

    title = new TextView(context);
    title.setGravity(Gravity.CENTER);
    Utilities.setTextStyle(title, GetSocial.getConfiguration().getTextStyle("entity-name.text-style"));
    LayoutParams titleParams = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
    titleParams.topMargin = margin;
    addView(title, titleParams);

    text = new TextView(context);
    text.setGravity(Gravity.CENTER);
    Utilities.setTextStyle(text, GetSocial.getConfiguration().getTextStyle("content.text-style"));
    addView(text, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
  }

  public void setEmptyImage(Bitmap bitmap) {
    image.setImageBitmap(bitmap);
  }

  public void setEmptyTitle(String value) {
    title.setText(value);
  }

  public void setEmptyText(String value) {
    text.setText(value);
  }
}
