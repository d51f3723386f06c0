// Stand-in for the core SDK's ViewBuilder: builds a screen and shows it in ViewHostActivity,
// passing itself across as its class name plus the JSON that onSerialize writes.
package im.getsocial.sdk.core.UI;

import android.content.Context;
import android.content.Intent;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import im.getsocial.sdk.core.GetSocial;

public abstract class ViewBuilder {
  private String title;

  public interface OnContentViewListener {
    /** Gets null when the screen is refused. */
    void onContentView(ContentView view);
  }

  public ViewBuilder setTitle(String title) {
    this.title = title;
    return this;
  }

  public String getTitle() {
    return title;
  }

  public void onSerialize(JsonObject dto) {
    if (title != null) {
      dto.addProperty("title", title);
    }
  }

  public void onDeserialize(JsonObject dto) {
    JsonElement value = dto.get("title");
    title = value == null || value.isJsonNull() ? null : value.getAsString();
  }

  protected abstract void getContentView(Context context, OnContentViewListener onContentViewListener);

  public void show() {
    Context context = GetSocial.getInstance().getContext();
    JsonObject dto = new JsonObject();
    onSerialize(dto);
    Intent intent = new Intent(context, ViewHostActivity.class);
    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
    intent.putExtra(ViewHostActivity.EXTRA_BUILDER_CLASS, getClass().getName());
    intent.putExtra(ViewHostActivity.EXTRA_BUILDER_STATE, dto.toString());
    context.startActivity(intent);
  }
}
