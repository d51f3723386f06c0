// Stand-in for the core SDK's SimpleStringAdapter: a list of strings for AlertDialog.Builder.setAdapter.
package im.getsocial.sdk.core.util;

import android.content.Context;
import android.widget.ArrayAdapter;

public class SimpleStringAdapter extends ArrayAdapter<String> {
  public SimpleStringAdapter(Context context, String[] items) {
    super(context, android.R.layout.simple_list_item_1, items);
  }
}
