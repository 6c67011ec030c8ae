/*
 * Runs after photos for a fetched report have been requested and closes that flow: if the activity
 * is still active and its progress dialog is still showing, it dismisses the dialog. A non-empty
 * photos list holds the failed downloads and leads to a retry-or-close prompt. An empty list
 * finishes the activity with RESULT_OK.
 */
package nl.brivilio.mobilityservice;

import android.app.Activity;
import android.app.AlertDialog;

import java.util.ArrayList;

class PhotoFetchFinisher implements Runnable
    {
        final ReportFiller filler;
        final ArrayList photos;
        final JsonModel report;

        PhotoFetchFinisher(ReportFiller filler, ArrayList photos, JsonModel report)
        {
            this.filler = filler;
            this.photos = photos;
            this.report = report;
        }

        @Override
        public void run() {

            // If the activity is finishing or the dialog is already gone, nothing happens.
            if (!filler.activity.isFinishing() && filler.activity.progressDialog != null && filler.activity.progressDialog.isShowing())
            {
                filler.activity.progressDialog.dismiss();

                // Each entry is a photo that could not be downloaded.
                if (photos.size() > 0) {

                    ApiClient.getContext(filler.activity);

                    AlertDialog.Builder builder = new AlertDialog.Builder(filler.activity);
                    builder.setMessage("Niet alle foto's konden worden opgehaald.");

                    builder.setPositiveButton("Probeer opnieuw", new RetryClickListener(this));
                    builder.setNegativeButton("OK", new CloseClickListener(this));

                    // Get the AlertDialog from create()
                    AlertDialog dialog = builder.create();

                    dialog.show();
                }
                else
                {
                    filler.activity.setResult(Activity.RESULT_OK);
                    filler.activity.finish();
                }
            }
        }
    }
