/*
 * Inflated row for editing one e-mail value held in a JSONObject. The constructor fills the input
 * from the object's "value" entry, focuses the field and forces the soft keyboard open. getEmail
 * writes the edited text back into the same object and returns it. Tapping the icon label reports
 * this view to the SelectionListener.
 */
package nl.brivilio.mobilityservice;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.joanzapata.iconify.Iconify;

import org.json.JSONException;
import org.json.JSONObject;

public class EmailInputView extends LinearLayout implements View.OnClickListener {

    /**
     * The same JSONObject passed in; it is updated in place rather than copied.
     */
    private JSONObject json;
    private SelectionListener listener;

    public EmailInputView(Context context, SelectionListener listener, JSONObject json) {
        super(context);
        this.listener = listener;
        this.json = json;
        LayoutInflater.from(context).inflate(R.layout.email_input_view, this, true);
        TextView actionLabel = (TextView) findViewById(R.id.emailActionLabel);
        actionLabel.setOnClickListener(this);
        Iconify.addIcons(actionLabel);
        InputLayout inputLayout = (InputLayout) findViewById(R.id.input);
        inputLayout.setValueText(json.optString("value"));
        inputLayout.editText.requestFocus();
        InputMethodManager imm = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
        // Forces the keyboard open right away because the field was just focused.
        imm.toggleSoftInput(InputMethodManager.SHOW_FORCED, InputMethodManager.HIDE_IMPLICIT_ONLY);
    }

    protected JSONObject getEmail() {
        InputLayout inputLayout = (InputLayout) findViewById(R.id.input);
        try {
            // Overwrites "value" in the caller's object, so the caller sees the edit even without
            // using the return value.
            json.put("value", inputLayout.getValue());
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return json;
    }

    @Override
    public void onClick(View view) {
        // Only the action label has this view as its click listener, and the callback is skipped
        // when no listener was given.
        if (view.getId() == R.id.emailActionLabel) {
            if (listener != null) {
                listener.onSelected(this);
            }
        }
    }

}
