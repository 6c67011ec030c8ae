/*
 * Shows a modal dialog with one editable row per email JSON object, lets the user add blank rows
 * or remove rows, and writes the rows back into the current report under "emailToSendToList".
 * showDialog must run first, because it creates dialogView and dialog, which every other method
 * uses. Submitting checks each non-empty address; only if all pass does it save, dismiss and call
 * the ConfirmListener. Saving also runs from the dismiss listener, so the list is written whenever
 * the dialog closes, including a back-button close that skips validation.
 */
package nl.brivilio.mobilityservice;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.text.TextUtils;
import android.util.Patterns;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.joanzapata.iconify.Iconify;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * This dialog contains a list of editable emails
 */
public class EmailListDialog implements View.OnClickListener, SelectionListener {
    private Activity activity;
    private ConfirmListener listener;
    /**
     * Null until showDialog runs.
     */
    private Dialog dialog;
    /**
     * Holds the emailList container that rows are added to, read from and removed from.
     */
    private View dialogView;

    public EmailListDialog(final Activity activity, final ConfirmListener listener) {
        this.activity = activity;
        this.listener = listener;
    }

    /**
     * Each row gets this dialog as its SelectionListener, so onSelected can later remove it; rows
     * are appended, so view order follows insertion order.
     */
    private void addEmailRow(final JSONObject email) {
        final LinearLayout containerList = (LinearLayout) dialogView.findViewById(R.id.emailList);
        final EmailInputView emailInput = new EmailInputView(this.activity, this, email);

        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        // A 5 dp margin above and below each row, converted to pixels for the current screen
        // density.
        params.topMargin = ApiClient.dpToPx(containerList.getContext(), 5);
        params.bottomMargin = ApiClient.dpToPx(containerList.getContext(), 5);

        containerList.addView(emailInput, params);
    }

    /**
     * The null check covers calls made before showDialog has created the dialog.
     */
    private void dismissDialog() {
        if (dialog != null) {
            dialog.dismiss();
        }
    }

    /**
     * Saves before dismissing; the dismiss then triggers the dismiss listener, which saves the
     * same rows a second time.
     */
    private void saveAndDismiss() {
        saveEmails();
        dismissDialog();
    }

    /**
     * Rebuilds the array from the rows now on screen and replaces the stored array outright, so
     * removed rows drop out and the order follows the views.
     */
    private void saveEmails() {
        final LinearLayout containerList = (LinearLayout) dialogView.findViewById(R.id.emailList);

        JsonModel report = ApiClient.getCurrentReport(this.activity);
        JSONArray items = new JSONArray();

        for (int i = 0; i < containerList.getChildCount(); i++) {
            final View row = containerList.getChildAt(i);
            // An exact class match, so other child views and any subclass of EmailInputView are
            // skipped.
            if (row.getClass().equals(EmailInputView.class)) {
                final EmailInputView checkInput = (EmailInputView) row;
                final JSONObject item = checkInput.getEmail();
                // Rows whose getEmail returns null are left out of the saved list.
                if (item != null) {
                    items.put(item);
                }
            }
        }

        report.putArray("emailToSendToList", items);
        ApiClient.writeReport(this.activity, report);
    }

    @Override
    public void onSelected(EmailInputView view) {
        final LinearLayout containerList = (LinearLayout) dialogView.findViewById(R.id.emailList);
        containerList.removeView(view);
    }

    /**
     * Entries of items that are not JSON objects are skipped, so an array of plain strings shows
     * no rows.
     */
    protected void showDialog(JSONArray items) {
        LayoutInflater inflater = (LayoutInflater) this.activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // Inflated without a parent; it is attached when it becomes the dialog's content view.
        dialogView = inflater.inflate(R.layout.emails_layout, null);

        TextView emailLabelText = (TextView) dialogView.findViewById(R.id.emailLabelText);
        ApiClient.applyRegularFont(this.activity, emailLabelText);

        for (int i = 0; i < items.length(); i++) {
            final JSONObject item = items.optJSONObject(i);
            if (item != null) {
                this.addEmailRow(item);
            }
        }

        TextView addEmailButton = (TextView) dialogView.findViewById(R.id.emailAddButton);
        Iconify.addIcons(addEmailButton);
        addEmailButton.setOnClickListener(this);

        TextView submitButton = (TextView) dialogView.findViewById(R.id.emailSubmitButton);
        ApiClient.applyRegularFont(this.activity, submitButton);
        submitButton.setOnClickListener(this);

        dialog = new Dialog(this.activity);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        // Touching outside does not close the dialog.
        dialog.setCanceledOnTouchOutside(false);

        dialog.setContentView(dialogView);

        // Any dismissal, whether by submit or back button, saves the rows without validating them.
        dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialogInterface) {
                saveEmails();
            }
        });

        dialog.show();
    }

    public static final boolean isValidEmail(CharSequence target) {
        if (TextUtils.isEmpty(target)) {
            return false;
        }
        else {
            return Patterns.EMAIL_ADDRESS.matcher(target).matches();
        }
    }

    @Override
    public void onClick(View v) {
        // Dispatches on the id of the clicked view; this handler serves both the submit and add
        // buttons.
        if (v.getId() == R.id.emailSubmitButton) {
            // every non-empty address has to be valid before the list is saved

            final LinearLayout containerList = (LinearLayout) dialogView.findViewById(R.id.emailList);

            boolean valid = true;
            for (int i = 0; i < containerList.getChildCount(); i++) {
                final View row = containerList.getChildAt(i);
                if (row.getClass().equals(EmailInputView.class)) {
                    final EmailInputView checkInput = (EmailInputView) row;
                    final JSONObject item = checkInput.getEmail();
                    if (item != null) {
                        final String email = item.optString("value");
                        // Empty values pass, so blank rows do not block submitting; the first bad
                        // address shows a message, stops the loop and leaves the dialog open.
                        if ((email.length() > 0) && (!isValidEmail(email))) {
                            ApiClient.showMessage(this.activity, email + " is geen geldig e-mailadres.");
                            valid = false;
                            break;
                        }
                    }
                }
            }

            if (valid) {
                this.saveAndDismiss();

                // The listener may be null; it is called only after the rows are saved and the
                // dialog dismissed.
                if (this.listener != null) {
                    this.listener.onConfirm(this);
                }
            }
        }
        else if (v.getId() == R.id.emailAddButton) {
            // A new row starts from an empty JSON object.
            this.addEmailRow(new JSONObject());
        }
    }
}
