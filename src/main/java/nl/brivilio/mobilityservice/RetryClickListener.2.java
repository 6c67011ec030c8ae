package nl.brivilio.mobilityservice;

import android.content.DialogInterface;

class RetryClickListener implements DialogInterface.OnClickListener {
    final PhotoFetchFinisher finisher;

    RetryClickListener(PhotoFetchFinisher finisher)
    {
        this.finisher = finisher;
    }

    @Override
    public void onClick(DialogInterface view, int which) {
        finisher.filler.activity.loadPhotos(finisher.photos, finisher.report.getFileName());
    }
}
