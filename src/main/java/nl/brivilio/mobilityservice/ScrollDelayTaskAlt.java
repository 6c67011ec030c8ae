package nl.brivilio.mobilityservice;

import java.util.TimerTask;

class ScrollDelayTaskAlt extends TimerTask {
    final ItemDetailActivity activity;
    final int dp;

    ScrollDelayTaskAlt(ItemDetailActivity activity2, int dp2) {
        this.activity = activity2;
        this.dp = dp2;
    }

    @Override // java.util.TimerTask, java.lang.Runnable
    public void run() {
        if (!this.activity.isFinishing()) {
            this.activity.runOnUiThread(new ScrollDelayRunnableAlt(this));
        }
    }
}
