/*
 * Notifies a caller once the email dialog has validated, saved and closed.
 */
package nl.brivilio.mobilityservice;

public interface ConfirmListener {
    public void onConfirm(EmailListDialog dialog);
}
