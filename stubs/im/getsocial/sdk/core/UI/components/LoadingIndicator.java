// Stand-in for the core SDK's LoadingIndicator: an indeterminate spinner.
package im.getsocial.sdk.core.UI.components;

import android.content.Context;
import android.widget.ProgressBar;

public class LoadingIndicator extends ProgressBar {
  public LoadingIndicator(Context context) {
    super(context);
    setIndeterminate(true);
  }
}
