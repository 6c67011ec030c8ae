/*
 * Delivers a finished request's Contact, with the position taken from the ResultRunnable, to that
 * runnable's listener; nothing is delivered if the activity is already finishing.
 */
package nl.brivilio.mobilityservice;

class CallbackRunnable implements Runnable {

    final ResultRunnable resultRunnable;
    final Contact contact;

    CallbackRunnable(ResultRunnable resultRunnable, Contact contact) {
        this.resultRunnable = resultRunnable;
        this.contact = contact;
    }

    @Override
    public void run() {
        if (resultRunnable.activity.isFinishing()) {
            return;
        }
        resultRunnable.listener.onItemSelected(contact, resultRunnable.position);
    }

}
