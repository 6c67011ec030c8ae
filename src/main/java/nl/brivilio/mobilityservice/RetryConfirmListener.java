/*
 * Button handler of the mismatch dialog. It reopens the first new-password dialog with the
 * credentials held by the PasswordInputListener, so both entries are asked for again.
 */
package nl.brivilio.mobilityservice;

import android.content.DialogInterface;

class RetryConfirmListener implements DialogInterface.OnClickListener {

    private final PasswordConfirmListener listener;

    RetryConfirmListener(PasswordConfirmListener listener) {

        this.listener = listener;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {

        listener.inputListener.activity.showNewPasswordDialog(listener.inputListener.username, listener.inputListener.password);
    }
}
