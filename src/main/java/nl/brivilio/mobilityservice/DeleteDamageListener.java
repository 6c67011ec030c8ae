/*
 * Removes a confirmed damage item from the current report, reading the position, item list and
 * photos from the DeleteDamageClickListener it was built with. It rebuilds the damageItems array
 * without that position and saves the report. It then deletes each photo's image file and asks the
 * activity to redraw the list and the damage markers.
 */
package nl.brivilio.mobilityservice;

import android.content.DialogInterface;

import org.json.JSONArray;
import org.json.JSONObject;

class DeleteDamageListener implements DialogInterface.OnClickListener {
    final DeleteDamageClickListener clickListener;

    DeleteDamageListener(DeleteDamageClickListener deleteDamageClickListener) {
        this.clickListener = deleteDamageClickListener;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        // Copies every entry except the confirmed position. With position 1 of three items,
        // entries 0 and 2 remain, now at indices 0 and 1.
        JSONArray remainingDamageItems = new JSONArray();
        for (int i = 0; i< this.clickListener.damageItems.length(); i++) {
            if (i == this.clickListener.position) {
                continue;
            }
            remainingDamageItems.put(this.clickListener.damageItems.optJSONObject(i));
        }
        JsonModel report = ApiClient.getCurrentReport(this.clickListener.activity);
        report.putArray("damageItems", remainingDamageItems);
        // The report is saved before the image files are deleted, so the saved list no longer
        // names them.
        this.clickListener.activity.saveReport();
        if (this.clickListener.photos != null) {
            for (int i = 0; i < this.clickListener.photos.length(); i++) {
                JSONObject photo = this.clickListener.photos.optJSONObject(i);
                ApiClient.deleteReportImage(this.clickListener.activity, report, photo.optString("filename"));
            }
        }
        this.clickListener.activity.renderDamageItems();
        this.clickListener.activity.refreshDamageMarkers();
    }
}
