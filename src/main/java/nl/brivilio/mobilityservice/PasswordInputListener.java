/*
 * First step of setting a new password. An entry shorter than six characters brings up a retry
 * dialog; otherwise a confirmation dialog opens that carries this entry. The activity and current
 * credentials held here are read by the later steps and by the retry listeners.
 */
package nl.brivilio.mobilityservice;

import android.text.InputType;

class PasswordInputListener implements StringListener {

    final LoginActivity activity;
    final String username, password;

    PasswordInputListener(LoginActivity activity, String username, String password) {

        this.activity = activity;
        this.username = username;
        this.password = password;
    }

    @Override
    public void onResult(String s) {

        // Empty input ends the flow without a dialog.
        if(s.equals("")) return;

        // For example, "abc12" (5 characters) is rejected and "abc123" (6) goes on to
        // confirmation.
        if(s.length() < 6) {
            ApiClient.showDialog(activity, "", "Het wachtwoord moet minimaal zes karakters lang zijn.", new RetryPasswordListener(this));
            return;
        }

        InputDialogBuilder inputDialog = new InputDialogBuilder(activity);
        inputDialog.listener = new PasswordConfirmListener(this, s);

        inputDialog.setTitle("Herhaal wachtwoord").setPositiveButton("Opslaan", null).setNegativeButton("Annuleren", null);
        inputDialog.showInputDialog("", "", InputType.TYPE_CLASS_TEXT, InputType.TYPE_TEXT_VARIATION_PASSWORD | InputType.TYPE_CLASS_TEXT);
    }
}
