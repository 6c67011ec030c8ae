/*
 * Scrolls item_detail_content_container smoothly down by the dp amount of its ScrollDelayTaskAlt,
 * converted to pixels. Nothing happens if the activity is finishing when it runs.
 */
package nl.brivilio.mobilityservice;

import android.widget.ScrollView;

class ScrollDelayRunnableAlt implements Runnable {
    final ScrollDelayTaskAlt task;

    ScrollDelayRunnableAlt(ScrollDelayTaskAlt scrollDelayTaskAlt) {
        this.task = scrollDelayTaskAlt;
    }

    @Override
    public void run() {
        if (!this.task.activity.isFinishing()) {
            ((ScrollView) this.task.activity.findViewById(R.id.item_detail_content_container)).smoothScrollBy(0, ApiClient.dpToPx(this.task.activity, this.task.dp));
        }
    }
}
