package nl.brivilio.mobilityservice;

import android.app.Activity;
import android.content.DialogInterface;

class CloseClickListener implements DialogInterface.OnClickListener {
    final PhotoFetchFinisher finisher;

    CloseClickListener(PhotoFetchFinisher finisher)
    {
        this.finisher = finisher;
    }

    @Override
    public void onClick(DialogInterface view, int which) {
        finisher.filler.activity.setResult(Activity.RESULT_OK);
        finisher.filler.activity.finish();
    }
}
