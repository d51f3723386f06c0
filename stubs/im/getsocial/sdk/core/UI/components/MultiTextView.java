// Stand-in for the core SDK's MultiTextView: a TextView whose text is built from pieces, each in its own style.
package im.getsocial.sdk.core.UI.components;

import android.content.Context;
import android.graphics.Typeface;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.style.AbsoluteSizeSpan;
import android.text.style.ForegroundColorSpan;
import android.text.style.StyleSpan;
import android.widget.TextView;

import im.getsocial.sdk.core.configuration.TextStyle;

public class MultiTextView extends TextView {
  public MultiTextView(Context context) {
    super(context);
  }

  public void clear() {
    setText("");
  }

  public void addText(String text, TextStyle style) {
    SpannableStringBuilder builder = new SpannableStringBuilder(getText());
    int start = builder.length();
    builder.append(text);
    int end = builder.length();
    builder.setSpan(new AbsoluteSizeSpan(style.getTextSizeInPixels()), start, end, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
    builder.setSpan(new ForegroundColorSpan(style.getColor()), start, end, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
    if (style.isBold()) {
      builder.setSpan(new StyleSpan(Typeface.BOLD), start, end, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
    }
    setText(builder);
  }
}
