/*
 * Builds a dialog that lists license titles. For each detail map it adds a multi-line title
 * TextView and a 1 dp grey divider to the license_contents container, in list order. Tapping a
 * title opens a new LicenseDialog for the same map, and nothing here dismisses the list while that
 * dialog is open. As in LicenseDialog, the shown dialog is stored so the close button, handled by
 * this object, can dismiss it.
 */
package nl.brivilio.mobilityservice;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.HashMap;

public class LicenseListDialog implements View.OnClickListener {

    private Activity activity;
    private Dialog dialog;

    public LicenseListDialog(Activity activity) {
        this.activity = activity;
    }

    /**
     * Each map is expected to hold a "title" string, which is cast directly. An empty list adds no
     * rows but still shows the dialog.
     */
    protected void showLicenseList(ArrayList<HashMap<String, Object>> licenseDetails) {

        LayoutInflater inflater = (LayoutInflater) activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        final View licenseListDialog = inflater.inflate(
                R.layout.dialog_license_list, null);

        licenseListDialog.findViewById(R.id.dialog_close)
                .setOnClickListener(this);

        LinearLayout licenseContents = (LinearLayout) licenseListDialog
                .findViewById(R.id.license_contents);

        // 一つずつtextViewを作成しlistに表示
        for (final HashMap<String, Object> licenseDetail : licenseDetails) {
            String title = (String) licenseDetail.get("title");

            TextView textView = new TextView(activity);
            textView.setText(title);
            textView.setTextColor(Color.parseColor("#333333"));
            textView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 13); // spで指定
            textView.setSingleLine(false);
            // The listener captures this iteration's licenseDetail, so each row opens its own
            // entry. Every tap creates a fresh LicenseDialog.
            textView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    new LicenseDialog(activity).showLicenseDialog(licenseDetail); // ライセンスtextViewをタッチするとライセンス全文を表示する
                }
            });
            textView.setGravity(Gravity.LEFT | Gravity.CENTER_VERTICAL);
            // The 40 dp minimum is converted to pixels through ApiClient.dpToPx.
            textView.setMinHeight((ApiClient.dpToPx(activity, 40))); // dpで指定しとく

            // Each row spans the full width with its height wrapping the text. It has 13 dp side
            // margins and 5 dp above and below.
            LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
            lp.leftMargin = ApiClient.dpToPx(licenseContents.getContext(), 13);
            lp.rightMargin = ApiClient.dpToPx(licenseContents.getContext(), 13);
            lp.topMargin = ApiClient.dpToPx(licenseContents.getContext(), 5);
            lp.bottomMargin = ApiClient.dpToPx(licenseContents.getContext(), 5);
            licenseContents.addView(textView, lp);

            View space = new View(activity);
            space.setBackgroundColor(Color.parseColor("#CCCCCC"));
            // The divider is 1 dp high and indented 13 dp only on the left, so it runs to the
            // right edge.
            lp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, ApiClient.dpToPx(activity, 1)); // dpで指定
            lp.leftMargin = ApiClient.dpToPx(licenseContents.getContext(), 13);
            licenseContents.addView(space, lp);
        }

        // Unlike LicenseDialog, this dialog uses the default theme rather than DialogOverlayStyle.
        Dialog licenseListDialogDialog = new Dialog(activity);
        licenseListDialogDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        licenseListDialogDialog.setCanceledOnTouchOutside(true);
        licenseListDialogDialog.setContentView(licenseListDialog);
        licenseListDialogDialog.show();

        this.dialog = licenseListDialogDialog;

    }

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.dialog_close) {
            if (dialog != null) {
                dialog.dismiss();
            }
        }
    }

}
