/*
 * Asks the user to confirm deleting one damage item before anything is removed. The fields hold
 * everything the confirming DeleteDamageListener needs: the activity, the item list, the position
 * and the item's photos.
 */
package nl.brivilio.mobilityservice;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.view.View;

import org.json.JSONArray;

class DeleteDamageClickListener implements View.OnClickListener {
    final ItemDetailActivity activity;
    final JSONArray damageItems;
    final int position;
    final String label;
    final JSONArray photos;

    DeleteDamageClickListener(ItemDetailActivity activity, int position, String label, JSONArray damageItems, JSONArray photos) {
        this.activity = activity;
        this.position = position;
        this.label = label;
        this.damageItems = damageItems;
        this.photos = photos;
    }

    @Override
    public void onClick(View v) {
        // Numbering is 1-based. Position 0 with label "Deuk" shows "#1 Deuk", and an empty label
        // leaves just "#1".
        String damageLabel = "#" + (this.position + 1);
        if (this.label.length() > 0) {
            damageLabel += " " + this.label;
        }
        ApiClient.getContext(this.activity);
        AlertDialog.Builder dialog = new AlertDialog.Builder(this.activity);
        dialog.setMessage("Deze schade verwijderen?\n" + damageLabel);
        dialog.setPositiveButton("Ja", new DeleteDamageListener(this));
        // The negative button does nothing. The dialog just closes and the report is left
        // untouched.
        dialog.setNegativeButton("Nee", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
            }
        });
        dialog.create().show();
    }
}
