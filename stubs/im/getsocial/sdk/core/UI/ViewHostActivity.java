// Stand-in for the core SDK's screen host: the Activity that ViewBuilder.show() starts. It rebuilds the builder
// from the Intent, shows the builder's ContentView, keeps the stack that ContentView.next() pushes and back pops,
// and drives each screen's onResume/onPause/onDestroy.
package im.getsocial.sdk.core.UI;

import android.app.Activity;
import android.os.Bundle;
import android.view.Window;

import com.google.gson.JsonParser;

import java.lang.reflect.Constructor;
import java.util.ArrayList;
import java.util.List;

public class ViewHostActivity extends Activity {
  public static final String EXTRA_BUILDER_CLASS = "im.getsocial.sdk.core.UI.builder-class";
  public static final String EXTRA_BUILDER_STATE = "im.getsocial.sdk.core.UI.builder-state";

  private final List<ContentView> stack = new ArrayList<>();
  private boolean resumed;

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    requestWindowFeature(Window.FEATURE_NO_TITLE);
    super.onCreate(savedInstanceState);

    ViewBuilder builder;
    try {
      Constructor<?> constructor = Class.forName(getIntent().getStringExtra(EXTRA_BUILDER_CLASS)).getDeclaredConstructor();
      constructor.setAccessible(true);
      builder = (ViewBuilder) constructor.newInstance();
    } catch (ReflectiveOperationException e) {
      throw new IllegalStateException(e);
    }
    builder.onDeserialize(JsonParser.parseString(getIntent().getStringExtra(EXTRA_BUILDER_STATE)).getAsJsonObject());
    builder.getContentView(this, view -> {
      if (view == null) {
        finish();
      } else {
        push(view);
      }
    });
  }

  public ContentView getCurrentView() {
    return stack.isEmpty() ? null : stack.get(stack.size() - 1);
  }

  void push(ContentView view) {
    ContentView current = getCurrentView();
    if (current != null && resumed) {
      current.onPause();
    }
    stack.add(view);
    setContentView(view);
    if (resumed) {
      view.onResume();
    }
  }

  @Override
  public void onBackPressed() {
    ContentView top = getCurrentView();
    if (top == null) {
      finish();
      return;
    }
    stack.remove(stack.size() - 1);
    if (resumed) {
      top.onPause();
    }
    top.onDestroy();
    ContentView previous = getCurrentView();
    if (previous == null) {
      finish();
      return;
    }
    setContentView(previous);
    if (resumed) {
      previous.onResume();
    }
  }

  @Override
  protected void onResume() {
    super.onResume();
    resumed = true;
    if (getCurrentView() != null) {
      getCurrentView().onResume();
    }
  }

  @Override
  protected void onPause() {
    resumed = false;
    if (getCurrentView() != null) {
      getCurrentView().onPause();
    }
    super.onPause();
  }

  @Override
  protected void onDestroy() {
    for (int i = stack.size() - 1; i >= 0; i--) {
      stack.get(i).onDestroy();
    }
    stack.clear();
    super.onDestroy();
  }
}
