// Stand-in for the core SDK's Input: a text field with a Send button under an optional divider; reports
// submits (button or the keyboard's send action) and the user's non-empty edits.
package im.getsocial.sdk.core.UI.components;

import android.content.Context;
import android.text.Editable;
import android.text.InputFilter;
import android.text.InputType;
import android.text.TextWatcher;
import android.view.Gravity;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;

import im.getsocial.sdk.core.GetSocial;
import im.getsocial.sdk.core.Utilities;
import im.getsocial.sdk.core.configuration.Configuration;

public class Input extends LinearLayout {
  public interface OnSubmitListener {
    void onSubmit(Input sender, String value);

    /** The user changed the text to something non-empty. */
    void onTextChanged();
  }

  private final OnSubmitListener listener;
  private final View divider;
  private final EditText editText;
  private final Button sendButton;
  private boolean keepKeyboardOpen;

  public Input(Context context, String hint, OnSubmitListener listener) {
    super(context);
    this.listener = listener;
    setOrientation(VERTICAL);
    Configuration configuration = GetSocial.getConfiguration();

    divider = new View(context);
    divider.setBackgroundColor(configuration.getColor("divider.bg-color"));
    divider.setVisibility(GONE);
    addView(divider, new LayoutParams(LayoutParams.MATCH_PARENT, configuration.getDimension("divider.height")));

    LinearLayout row = new LinearLayout(context);
    row.setOrientation(HORIZONTAL);
    row.setGravity(Gravity.CENTER_VERTICAL);
    int padding = configuration.scaleHardcodedValue(6);
    row.setPadding(padding, padding, padding, padding);
    addView(row, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));

    editText = new EditText(context);
    editText.setHint(hint);
    Utilities.setTextStyle(editText, configuration.getTextStyle("content.text-style"));
    editText.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_CAP_SENTENCES);
    editText.setImeOptions(EditorInfo.IME_ACTION_SEND);
    editText.setOnEditorActionListener((view, actionId, event) -> {
      if (actionId != EditorInfo.IME_ACTION_SEND) {
        return false;
      }
      submit();
      return true;
    });
    editText.addTextChangedListener(new TextWatcher() {
      @Override
      public void beforeTextChanged(CharSequence s, int start, int count, int after) {}

      @Override
      public void onTextChanged(CharSequence s, int start, int before, int count) {}

      @Override
      public void afterTextChanged(Editable s) {
        if (s.length() > 0) {
          Input.this.listener.onTextChanged();
        }
      }
    });
    row.addView(editText, new LayoutParams(0, LayoutParams.WRAP_CONTENT, 1));

    sendButton = new Button(context);
    sendButton.setText("Send");
    sendButton.setOnClickListener(view -> submit());
    row.addView(sendButton, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
  }

  private void submit() {
    listener.onSubmit(this, getText());
    if (!keepKeyboardOpen) {
      InputMethodManager keyboard = (InputMethodManager) getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
      keyboard.hideSoftInputFromWindow(editText.getWindowToken(), 0);
    }
  }

  public String getText() {
    return editText.getText().toString();
  }

  public void clear() {
    editText.setText("");
  }

  public void setKeepKeyBoardOpen(boolean keepKeyboardOpen) {
    this.keepKeyboardOpen = keepKeyboardOpen;
  }

  public void setLimit(int maxLength) {
    editText.setFilters(new InputFilter[] {new InputFilter.LengthFilter(maxLength)});
  }

  public void showTopDivider() {
    divider.setVisibility(VISIBLE);
  }

  public void setBackgroundConfiguration(Configuration configuration, String colorKey) {
    setBackgroundColor(configuration.getColor(colorKey));
  }

  @Override
  public void setEnabled(boolean enabled) {
    super.setEnabled(enabled);
    editText.setEnabled(enabled);
    sendButton.setEnabled(enabled);
  }
}
