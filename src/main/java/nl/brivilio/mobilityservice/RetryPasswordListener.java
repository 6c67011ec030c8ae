/*
 * Button handler of the too-short dialog. It reopens the new-password dialog with the same
 * credentials, so the user can enter a longer password.
 */
package nl.brivilio.mobilityservice;

import android.content.DialogInterface;

class RetryPasswordListener implements DialogInterface.OnClickListener {

    final PasswordInputListener listener;

    RetryPasswordListener(PasswordInputListener listener) {

        this.listener = listener;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {

        listener.activity.showNewPasswordDialog(listener.username, listener.password);
    }
}
