/*
 * AlertDialog builder that shows a text-input dialog: an EditText with 20dp side margins in a
 * vertical layout. It shows the dialog at once and reports the entered text through listener. The
 * caller configures buttons on the builder beforehand. Submitting via the positive button, or
 * Enter in single-line mode, calls listener.onResult and then dismisses.
 */
package nl.brivilio.mobilityservice;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.KeyEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.LinearLayout;

public class InputDialogBuilder extends AlertDialog.Builder {

    /**
     * Receives the entered text; it must be set before the user submits, since both submit paths
     * call it without a null check.
     */
    protected StringListener listener;
    private Context context;

    public InputDialogBuilder(Context context) {
        super(context);
        this.context = context;
    }

    protected AlertDialog showInputDialog(String startValue, String hint, int lines, int inputType) {
        LinearLayout ll = new LinearLayout (this.context);
        ll.setOrientation(LinearLayout.VERTICAL);

        final EditText editText = new EditText(this.context);
        // inputType is applied only in single-line mode; a multi-line field shows the requested
        // number of rows with the default input type.
        if (lines <= 1) {
            editText.setSingleLine(true);
            editText.setInputType(inputType);
        } else {
            editText.setLines(lines);
        }
        editText.setText(startValue);
        editText.setHint(hint);
        LinearLayout.LayoutParams editTextParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        editTextParams.leftMargin = ApiClient.dpToPx(this.context,20);
        editTextParams.rightMargin = ApiClient.dpToPx(this.context,20);
        ll.addView(editText, editTextParams);

        setView(ll);

        final AlertDialog dialog = create();
        editText.setOnKeyListener (new View.OnKeyListener () {

            @Override
            public boolean onKey(View v, int keyCode, KeyEvent event) {
                // Enter submits only in single-line mode; otherwise it returns false so the key is
                // handled normally, for example as a newline.
                if (lines <= 1) {
                    if ((event.getAction() == KeyEvent.ACTION_DOWN) && (keyCode == KeyEvent.KEYCODE_ENTER)) {
                        listener.onResult(editText.getText().toString());
                        dialog.dismiss();
                        return true;
                    }
                }
                return false;
            }

        });
        editText.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if (hasFocus) {
                    // Forces the soft keyboard visible whenever the field gains focus.
                    dialog.getWindow().setSoftInputMode (WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);
                }
            }
        });
        dialog.show();
        // getButton is called after show() because the dialog's buttons are only available once it
        // is shown. Replacing the click listener removes the default auto-dismiss, so it submits
        // and dismisses explicitly.
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                listener.onResult(editText.getText().toString());
                dialog.dismiss();
            }
        });
        // Focus is requested last, after the focus listener is attached, so that listener fires
        // and raises the keyboard.
        editText.setFocusable(true);
        editText.requestFocus();
        return dialog;
    }

}
