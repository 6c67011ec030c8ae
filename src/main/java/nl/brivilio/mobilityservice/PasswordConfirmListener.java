/*
 * Second step of setting a new password: the repeated entry is compared with the first. On a
 * mismatch, a dialog whose button runs RetryConfirmListener restarts from the first entry. On a
 * match, the activity's progress dialog is shown and changePassword is sent under code 4 with the
 * old credentials and the new password, and LoginActivity.onResponse handles the reply.
 */
package nl.brivilio.mobilityservice;

import org.json.JSONException;
import org.json.JSONObject;

class PasswordConfirmListener implements StringListener {

    final String firstPassword;
    final PasswordInputListener inputListener;

    PasswordConfirmListener(PasswordInputListener inputListener, String firstPassword) {

        this.inputListener = inputListener;
        this.firstPassword = firstPassword;
    }

    @Override
    public void onResult(String s) {

        // Empty input ends the flow with no message.
        if(s.equals("")) return;

        if(firstPassword.equals(s) == false) {
            ApiClient.showDialog(inputListener.activity, "", "De ingevoerde wachtwoorden komen niet overeen.", new RetryConfirmListener(this));
        } else {
            // Assigned on the activity before sending, because the code 4 handler ignores replies
            // unless this dialog is showing.
            inputListener.activity.progressDialog = AppUtils.showInfoDialog(inputListener.activity, "Bezig..", "Bezig met opslaan..");

            JSONObject json = new JSONObject();
            try {
                json.put("function", "changePassword");
                json.put("username", inputListener.username);
                json.put("password", inputListener.password);
                json.put("newPassword", s);
            } catch (JSONException e) {
                e.printStackTrace();
            }
            ApiClient.sendRequest(inputListener.activity, inputListener.activity, json, 4, ApiClient.getServiceUrl(inputListener.activity));
        }
    }
}
