/*
 * Performs one MobilityApi request with the stored arguments, tags the resulting Contact with kind
 * and position, and passes it to the listener. When an activity is present, delivery is posted to
 * its UI thread through CallbackRunnable; otherwise the listener runs on the current thread. With
 * no listener, the request still runs but its result is dropped.
 */
package nl.brivilio.mobilityservice;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;

final class ResultRunnable implements Runnable {

    final Activity activity;
    final Context context;
    final String method;
    final Object body;
    final boolean silent;
    final String tag;
    final Bitmap image;
    final String kind;
    final int position;
    final ItemSelectListener listener;

    ResultRunnable(Activity activity, Context context, String method, Object body, boolean silent, String tag, Bitmap image, String kind, int position, ItemSelectListener listener) {
        this.activity = activity;
        this.context = context;
        this.method = method;
        this.body = body;
        this.silent = silent;
        this.tag = tag;
        this.image = image;
        this.kind = kind;
        this.position = position;
        this.listener = listener;
    }

    @Override
    public void run() {
        Contact contact = MobilityApi.executeRequest(activity, context, method, body, silent, tag, false, image);
        contact.kind = kind;
        contact.position = position;
        if (listener != null) {
            // A result labelled "actionWithInvalidCredentials" is never passed to the listener.
            if ((contact.label != null) && contact.label.equals("actionWithInvalidCredentials")) {
                return;
            }
            if (activity != null) {
                activity.runOnUiThread(new CallbackRunnable(this, contact));
            }
            else {
                listener.onItemSelected(contact, position);
            }
        }
    }

}
