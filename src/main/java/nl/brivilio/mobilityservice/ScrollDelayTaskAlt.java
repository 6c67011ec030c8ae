/*
 * Timer callback that, unless the activity is finishing, posts a ScrollDelayRunnableAlt for dp to
 * the UI thread, where the scroll view can be changed.
 */
package nl.brivilio.mobilityservice;

import java.util.TimerTask;

class ScrollDelayTaskAlt extends TimerTask {
    final ItemDetailActivity activity;
    final int dp;

    ScrollDelayTaskAlt(ItemDetailActivity activity, int dp) {
        this.activity = activity;
        this.dp = dp;
    }

    @Override
    public void run() {
        if (!this.activity.isFinishing()) {
            this.activity.runOnUiThread(new ScrollDelayRunnableAlt(this));
        }
    }
}
