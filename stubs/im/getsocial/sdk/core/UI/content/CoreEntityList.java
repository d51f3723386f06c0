// Stand-in for the core SDK's CoreEntityList: a screen listing the users someone follows (loaded with the
// GetCoreEntityList operation when resumed); a tap picks one, leaving without a pick cancels.
package im.getsocial.sdk.core.UI.content;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import im.getsocial.sdk.core.GetSocial;
import im.getsocial.sdk.core.UI.ContentView;
import im.getsocial.sdk.core.Utilities;
import im.getsocial.sdk.core.observers.OperationObserver;
import im.getsocial.sdk.core.operation.OperationBase;
import im.getsocial.sdk.core.operation.OperationHandler;
import im.getsocial.sdk.core.operations.GetCoreEntityList;
import im.getsocial.sdk.core.resources.entities.CoreEntity;
import im.getsocial.sdk.core.resources.entities.InternalUser;
import im.getsocial.sdk.core.util.Log;

import java.util.ArrayList;
import java.util.List;

public class CoreEntityList extends ContentView {
  public interface OnCoreEntitySelectedListener {
    void onCoreEntitySelected(CoreEntity entity);

    void onCancel();
  }

  private final List<InternalUser> users = new ArrayList<>();
  private final UserAdapter adapter = new UserAdapter();
  private String guid;
  private GetCoreEntityList.EntityListType listType;
  private OnCoreEntitySelectedListener listener;
  private boolean picked;

  public CoreEntityList(Context context) {
    super(context);
    ListView list = new ListView(context);
    list.setAdapter(adapter);
    list.setOnItemClickListener((parent, view, position, id) -> {
      picked = true;
      if (listener != null) {
        listener.onCoreEntitySelected(users.get(position));
      }
    });
    addStaticView(list);
    list.setLayoutParams(new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, 0, 1));
  }

  public void setGuid(String guid) {
    this.guid = guid;
  }

  /** The flag has no use in this stand-in. */
  public void setListType(GetCoreEntityList.EntityListType listType, boolean flag) {
    this.listType = listType;
  }

  public void setOnCoreEntitySelectedListener(OnCoreEntitySelectedListener listener) {
    this.listener = listener;
  }

  @Override
  public void onResume() {
    super.onResume();
    setLoading(true);
    GetCoreEntityList operation = new GetCoreEntityList();
    operation.guid = guid;
    operation.type = listType;
    operation.setObserver(new OperationObserver(true) {
      @Override
      protected void onSuccess(OperationBase op) {
        users.clear();
        users.addAll(((GetCoreEntityList) op).entities);
        adapter.notifyDataSetChanged();
        setLoading(false);
      }

      @Override
      protected void onFailure(OperationBase op) {
        Log.e("CoreEntityList", "Could not load the users " + guid + " follows");
        setLoading(false);
      }
    });
    OperationHandler.getInstance().execute(operation);
  }

  @Override
  public void onDestroy() {
    if (!picked && listener != null) {
      listener.onCancel();
    }
    super.onDestroy();
  }

  private class UserAdapter extends BaseAdapter {
    @Override
    public int getCount() {
      return users.size();
    }

    @Override
    public InternalUser getItem(int position) {
      return users.get(position);
    }

    @Override
    public long getItemId(int position) {
      return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
      TextView row = (TextView) convertView;
      if (row == null) {
        row = new TextView(parent.getContext());
        Utilities.setTextStyle(row, GetSocial.getConfiguration().getTextStyle("entity-name.text-style"));
        row.setPadding(scale(16), scale(14), scale(16), scale(14));
      }
      row.setText(getItem(position).getDisplayName());
      return row;
    }
  }
}
