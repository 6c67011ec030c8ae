/*
 * Shows the home list of reports stored on the device, newest first, and migrates old report
 * versions as it reads them. Each onResume rebuilds the list, always fetches configuration
 * changes, and asks for a version check at most once an hour outside debug mode. Both server calls
 * answer through onResponse, told apart by request code 1 (version) or 2 (configuration). The add
 * button starts report creation and, on success, opens the current report. Logout and a local
 * "actionWithInvalidCredentials" broadcast both end the activity.
 */
package nl.brivilio.mobilityservice;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.joanzapata.iconify.Iconify;
import com.nostra13.universalimageloader.utils.L;
import com.orhanobut.hawk.Hawk;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.GregorianCalendar;

import org.json.JSONException;
import org.json.JSONObject;

public class ReportsActivity extends Activity implements JsonCallback, View.OnClickListener {

    /**
     * Receivers registered in onCreate; kept so onDestroy can unregister each one and then drop
     * the list.
     */
    private ArrayList<BroadcastReceiver> mBroadcastReceivers;

    /**
     * Request code 1 routes the answer to the version branch of onResponse; if building the JSON
     * fails, the error is only printed and the request is still sent.
     */
    private void requestVersionCheck(){
        JSONObject j = new JSONObject();
        try {
            j.put("function", "checkVersion");
        } catch(JSONException e){
            e.printStackTrace();
        }
        ApiClient.sendRequest(this, this, j, 1, ApiClient.getServiceUrl(this));
    }

    /**
     * Sent dates are stored in seconds and scaled to milliseconds here; for example 1700000000
     * becomes 1700000000000 ms. Since the values are longs, "> 0.1" means any positive value. If
     * neither date is set, only the not-yet-sent text is shown.
     */
    private void showSentDates(JsonModel report){
        long sentDate = report.getLong("reportSentDate");
        String s = "";
        if(sentDate > 0.1){
            GregorianCalendar g = new GregorianCalendar();
            g.setTimeInMillis(sentDate * 1000);
            s = "Rapport verzonden naar de server:\n" + AppUtils.formatDateTime(g);
        }
        long pdfSentDate = report.getLong("reportSentAsPDFDate");
        if(pdfSentDate > 0.1){
            GregorianCalendar g = new GregorianCalendar();
            if(s.length() > 0){
                s += "\n";
            }
            g.setTimeInMillis(pdfSentDate * 1000);
            s += "Rapport verzonden als PDF:\n" + AppUtils.formatDateTime(g);
        }
        if(s.length() == 0){
            s += "Het rapport is nog niet verzonden naar de server.";
        }
        ApiClient.showMessage(this, s);
    }

    /**
     * Sends the update id saved from the last successful answer, which is empty on first run, so
     * the server can answer "noUpdateNeeded" when nothing changed; request code 2 routes the
     * answer in onResponse.
     */
    private void fetchConfiguration(){
        SharedPreferences settings = getSharedPreferences("settings", Context.MODE_PRIVATE);
        JSONObject j = new JSONObject();
        try {
            j.put("function", "getConfiguration");
            j.put("lastUpdateId", settings.getString("configurationLastUpdateId", ""));
        } catch(JSONException e){
            e.printStackTrace();
        }
        ApiClient.sendRequest(this, this, j, 2, ApiClient.getServiceUrl(this));
    }

    /**
     * The report goes to the detail screen through ApiClient's current-report slot, not through
     * intent extras.
     */
    private void openReport(final JsonModel report){
        ApiClient.setCurrentReport(this, report);
        Intent intent = new Intent(this, ItemDetailActivity.class);
        startActivity(intent);
    }

    private void refreshReportList(){
        final LinearLayout reportList = (LinearLayout) findViewById(R.id.reportsList);
        // The list is rebuilt from scratch on every call, so old rows must go first or each
        // onResume would append duplicates.
        reportList.removeAllViews();
        File directory = ApiClient.getReportsDirectory(this);
        L.d("refreshing list for" + directory.getAbsolutePath());
        // Each subdirectory is one report holding a report.rapp file; listFiles gives null when
        // the directory can't be listed, which leaves the list empty.
        File[] subdirectories = directory.listFiles();
        ArrayList<JsonModel> reports = new ArrayList<JsonModel>();
        if(subdirectories != null){
            for(int i = 0; i < subdirectories.length; i += 1){
                File subdirectory = subdirectories[i];
                // A report that fails to read is skipped after logging, so one bad file does not
                // hide the rest.
                try {
                    reports.add(ApiClient.readReport(this, subdirectory.getAbsolutePath() + "/report.rapp", subdirectory.getName()));
                } catch (IOException e) {
                    e.printStackTrace();
                } catch (ClassNotFoundException e) {
                    e.printStackTrace();
                }
            }
        }
        // Sorts by creationDate in descending order: comparing a report created at 100 with one
        // created at 200 returns 1, so the one at 200 comes first; equal dates keep no set order.
        Collections.sort(reports, new Comparator<JsonModel>(){
            @Override
            public int compare(JsonModel lhs, JsonModel rhs) {
                long ltime = lhs.getLong("creationDate");
                long rtime = rhs.getLong("creationDate");
                if(ltime < rtime){
                    return 1;
                } else if(ltime > rtime){
                    return -1;
                } else {
                    return 0;
                }
            }
        });
        int i =0;
        for(final JsonModel report : reports){

            // Reports below version 3 get the single "tires" field; summer tires win when both
            // flags are 1, neither flag leaves "tires" unset, and the version bump is written back
            // so this runs once per report.
            if(report.getVersion() < 3){
                // migrate the tire fields of older report versions
                int winterTires = report.getInt("winterTires");
                int summerTires = report.getInt("summerTires");
                if(summerTires == 1){
                    report.putString("tires", "summerTires");
                } else if(winterTires == 1){
                    report.putString("tires", "winterTires");
                }
                report.setVersion(3);
                ApiClient.writeReport(this, report);
            }

            // A divider goes above the first row only; every row adds its own divider below it.
            if(i == 0){
                View line = new View(this);
                line.setBackgroundColor(Color.parseColor("#d6d6d6"));
                LinearLayout.LayoutParams linlp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, ApiClient.dpToPx(this, 1));
                reportList.addView(line, linlp);

            }
            // Each row has three columns: left and center share the width equally (weight 1, width
            // 0) and right is a fixed 55 dp icon column.
            LinearLayout item = new LinearLayout(this);
            item.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                openReport(report);
                }
            });
            item.setMinimumHeight(ApiClient.dpToPx(this, 85));
            item.setOrientation(LinearLayout.HORIZONTAL);
            LinearLayout.LayoutParams linlp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
            reportList.addView(item, linlp);

            LinearLayout left = new LinearLayout(this);
            left.setPadding(ApiClient.dpToPx(this, 15), ApiClient.dpToPx(this, 5), ApiClient.dpToPx(this, 5), ApiClient.dpToPx(this, 5));
            left.setOrientation(LinearLayout.VERTICAL);
            linlp = new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT);
            linlp.weight = 1;
            item.addView(left, linlp);

            TextView lblPlate = new TextView(this);
            lblPlate.setGravity(Gravity.LEFT);
            String plate = report.getString("licenseNumber");
            // An empty license number shows a placeholder text instead of a normalized plate.
            plate = plate.length() == 0 ? "geen kenteken" : AppUtils.normalizePlate(plate);
            ApiClient.applyFont(this, lblPlate, true);
            lblPlate.setTextSize(TypedValue.COMPLEX_UNIT_SP, 17);
            lblPlate.setTextColor(ApiClient.getAccentColor());
            lblPlate.setText(plate);
            linlp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
            linlp.gravity = Gravity.CENTER_VERTICAL;
            left.addView(lblPlate, linlp);

            TextView lblModelAndDate = new TextView(this);
            String modelAndDate = "";
            String brandAndType = report.getString("brandAndType");
            if (brandAndType.length() > 0){
                modelAndDate += brandAndType;
            }
            // Unlike the sent dates, creationDate is passed on as milliseconds with no scaling.
            long date = report.getLong("creationDate");
            if(date > 0.1) {
                GregorianCalendar g = new GregorianCalendar();
                g.setTimeInMillis(date);
                modelAndDate += "\n" + AppUtils.formatDateTime(g);
            }
            ApiClient.applyFont(this, lblModelAndDate, false);
            lblModelAndDate.setTextSize(TypedValue.COMPLEX_UNIT_SP, 17);
            lblModelAndDate.setTextColor(Color.parseColor("#515151"));
            lblModelAndDate.setText(modelAndDate);
            linlp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
            linlp.gravity = Gravity.CENTER_VERTICAL;
            left.addView(lblModelAndDate, linlp);

            LinearLayout center = new LinearLayout(this);
            center.setPadding(ApiClient.dpToPx(this, 5), ApiClient.dpToPx(this, 5), ApiClient.dpToPx(this, 15), ApiClient.dpToPx(this, 5));
            center.setOrientation(LinearLayout.VERTICAL);
            linlp = new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT);
            linlp.weight = 1;
            item.addView(center, linlp);

            String reportType = report.getString("reportType");
            TextView lblType = new TextView(this);
            // Only the two known types are translated; any other value is shown as stored.
            if(reportType.equals("issue")){
                reportType = "Uitgifte";
            } else if(reportType.equals("intake")){
                reportType = "Inname";
            }
            ApiClient.applyFont(this, lblType, true);
            lblType.setTextSize(TypedValue.COMPLEX_UNIT_SP, 17);
            lblType.setTextColor(ApiClient.getAccentColor());
            lblType.setText(reportType);
            center.addView(lblType, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT));

            TextView lblcompanyAndStaff = new TextView(this);
            String companyAndStaff = "";
            String companyName = report.getString("companyName");
            if (companyName.length() > 0){
                companyAndStaff += companyName;
            }
            String staffName = report.getString("staffName");
            // Company and staff are split by a newline only when both are non-empty, so one alone
            // never leaves a blank line.
            if (staffName.length() > 0){
                if(companyAndStaff.length() > 0) {
                    companyAndStaff += "\n";
                }
                companyAndStaff += staffName;
            }
            ApiClient.applyFont(this, lblcompanyAndStaff, false);
            lblcompanyAndStaff.setTextSize(TypedValue.COMPLEX_UNIT_SP, 17);
            lblcompanyAndStaff.setTextColor(Color.parseColor("#515151"));
            lblcompanyAndStaff.setText(companyAndStaff);
            center.addView(lblcompanyAndStaff, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));

            LinearLayout right = new LinearLayout(this);
            right.setOrientation(LinearLayout.VERTICAL);
            item.addView(right, new LinearLayout.LayoutParams(ApiClient.dpToPx(this, 55), LinearLayout.LayoutParams.MATCH_PARENT));

            LinearLayout iconsLayout = new LinearLayout(this);
            iconsLayout.setOrientation(LinearLayout.HORIZONTAL);
            linlp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.MATCH_PARENT);
            linlp.gravity = Gravity.CENTER_HORIZONTAL;
            right.addView(iconsLayout, linlp);

            boolean showSendMessage = false;
            if(report.getLong("reportSentDate") > 0.1){
                showSendMessage = true;
            }
            boolean showPdfMessage = false;
            if(report.getLong("reportSentAsPDFDate") > 0.1){
                showPdfMessage = true;
            }
            // The upload icon shows when either date is set, but the PDF icon only when the PDF
            // date is set.
            if(showSendMessage || showPdfMessage){
                TextView lblSentWebIcon = new TextView(this);
                lblSentWebIcon.setText("{fa-cloud-upload}");
                lblSentWebIcon.setTextSize(TypedValue.COMPLEX_UNIT_SP, 17);
                lblSentWebIcon.setTextColor(ApiClient.getPrimaryColor());
                Iconify.addIcons(lblSentWebIcon);
                linlp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
                linlp.gravity = Gravity.CENTER_VERTICAL;
                iconsLayout.addView(lblSentWebIcon, linlp);
            }
            if(showPdfMessage){
                TextView lblSentPdfIcon = new TextView(this);
                lblSentPdfIcon.setText("{fa-file-pdf-o}");
                lblSentPdfIcon.setTextSize(TypedValue.COMPLEX_UNIT_SP, 17);
                lblSentPdfIcon.setTextColor(ApiClient.getPrimaryColor());
                Iconify.addIcons(lblSentPdfIcon);
                linlp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
                linlp.leftMargin = ApiClient.dpToPx(this, 8);
                linlp.gravity = Gravity.CENTER_VERTICAL;
                iconsLayout.addView(lblSentPdfIcon, linlp);
            }
            // The icon column opens the sent dates only when it shows an icon, so empty columns
            // stay inert.
            if(showSendMessage || showPdfMessage){
                right.setOnClickListener(new View.OnClickListener() {
                    public void onClick(View v) {
                        showSentDates(report);
                    }
                });
            }

            View line = new View(this);
            line.setBackgroundColor(Color.parseColor("#d6d6d6"));
            linlp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, ApiClient.dpToPx(this, 1));
            reportList.addView(line, linlp);

            i += 1;
        }
        // i counts rows added, so zero here means no readable reports at all.
        if(i == 0){
            TextView lblNoReports = new TextView(this);
            ApiClient.applyFont(this, lblNoReports, false);
            lblNoReports.setTextSize(TypedValue.COMPLEX_UNIT_SP, 17);
            lblNoReports.setTextColor(ApiClient.getPrimaryColor());
            lblNoReports.setText("Er zijn geen rapporten aangemaakt.");
            LinearLayout.LayoutParams linlp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
            linlp.setMargins(ApiClient.dpToPx(this, 10), ApiClient.dpToPx(this, 8), ApiClient.dpToPx(this, 10), ApiClient.dpToPx(this, 5));
            reportList.addView(lblNoReports, linlp);
        }
    }

    /**
     * Optional update: "Negeren" just dismisses, while downloading opens the app's store page
     * through a market URI and closes this activity.
     */
    private void showUpdateDialog(){
        ApiClient.getContext(this);
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setMessage("Er is een nieuwe versie beschikbaar.")
                .setPositiveButton("Update downloaden", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=nl.brivilio.mobilityservice"));
                        startActivity(browserIntent);
                        finish();
                    }
                });
        builder.setNegativeButton("Negeren", null);
        AlertDialog dialog = builder.create();
        dialog.show();
    }

    /**
     * Has no dismiss button, and a cancel also finishes the activity, so the user cannot go on
     * with an unsupported version.
     */
    private void showUnsupportedDialog(){
        L.d("version is no long supported. update link: market://details?id=nl.brivilio.mobilityservice");
        ApiClient.getContext(this);
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle("Let op!");
        builder.setMessage("De versie van deze app wordt niet meer ondersteund. U moet een nieuwe versie downloaden voordat u verder kunt gaan.")
                .setPositiveButton("Update downloaden", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=nl.brivilio.mobilityservice"));
                        startActivity(browserIntent);
                        finish();
                    }
                });
        builder.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                finish();
            }
        });
        AlertDialog dialog = builder.create();
        dialog.show();
    }

    @Override
    public void onResponse(JSONObject json, int requestCode){
        // Version answer: an "ok" status stamps the check time so onResume skips checks for the
        // next hour. Resetting the stamp to 0 for an unsupported version forces a new check on the
        // next resume.
        if(requestCode == 1){
            String status = json.optString("status");
            if(status.equals("ok")){
                GregorianCalendar g = new GregorianCalendar();
                ApiClient.cacheTimeMillis = g.getTimeInMillis();
                String versionIsSupported = json.optString("versionIsSupported");
                if (versionIsSupported.equals("0")) {
                    ApiClient.cacheTimeMillis = 0;
                    showUnsupportedDialog();
                } else {
                    String newVersionAvailable = json.optString("newVersionAvailable");
                    if (newVersionAvailable.equals("1")) {
                        showUpdateDialog();
                    }
                }
            }
        } else if(requestCode == 2){
            // A user token is saved whenever one comes back, whatever the status, but only if the
            // storage reports ready.
            String userToken = json.optString("userToken");
            if(userToken.length() > 0){
                if(ApiClient.ensureStorageReady(this)) {
                    Hawk.put("userToken", userToken);
                }
            }
            String status = json.optString("status");
            if(status.equals("ok")){
                // Saves the new configuration and its update id for the next fetchConfiguration,
                // then tells local listeners through a "configurationUpdated" broadcast.
                JSONObject configuration = json.optJSONObject("configuration");
                ApiClient.saveConfiguration(this, configuration);
                SharedPreferences settings = getSharedPreferences("settings", Context.MODE_PRIVATE);
                SharedPreferences.Editor editor = settings.edit();
                editor.putString("configurationLastUpdateId", configuration.optString("updateId"));
                editor.commit();
                Intent intent = new Intent("configurationUpdated");
                LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
            } else if(status.equals("invalidCredentials")){
                // The session is cleared before the dialog, so confirming and cancelling both lead
                // to the login screen and close this activity.
                ApiClient.clearSession(this);
                AlertDialog.Builder builder = new AlertDialog.Builder(this);
                builder.setMessage("Uw inloggegevens zijn niet meer geldig. U wordt nu uitgelogd en kunt daarna opnieuw inloggen.")
                        .setPositiveButton("OK", new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                                Intent intent = new Intent(ReportsActivity.this, LoginActivity.class);
                                startActivity(intent);
                                finish();
                            }
                        });
                builder.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        Intent intent = new Intent(ReportsActivity.this, LoginActivity.class);
                        startActivity(intent);
                        finish();
                    }
                });
                AlertDialog dialog = builder.create();
                dialog.show();
            } else if(status.equals("noUpdateNeeded")){
                // all good
            }
        }
    }

    @Override
    protected void onActivityResult(final int requestCode, final int resultCode, final Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Matches the request code used when the add button starts AddReportActivity; only
        // RESULT_OK opens the report, so a cancelled or other result changes nothing.
        if(requestCode == 1232189) {
            if (resultCode != RESULT_CANCELED) {
                if (resultCode == RESULT_OK) {
                    openReport(ApiClient.getCurrentReport(this));
                }
            }
        }
    }

    /**
     * Logout only clears the session after the user confirms; cancelling keeps everything as is.
     */
    public void onClick(View v){
        if(v.getId() == R.id.btnLogout){
            ApiClient.getContext(this);
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setMessage("Uitloggen?");
            builder.setPositiveButton("Uitloggen", new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int id) {
                    ApiClient.clearSession(ReportsActivity.this);
                    Intent intent = new Intent(ReportsActivity.this, LoginActivity.class);
                    startActivity(intent);
                    finish();
                }
            });
            builder.setNegativeButton("Annuleren", null);
            AlertDialog dialog = builder.create();
            dialog.show();
        } else if(v.getId() == R.id.btnAdd){
            Intent intent = new Intent(this, AddReportActivity.class);
            startActivityForResult(intent, 1232189);
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState){
        super.onCreate(savedInstanceState);
        setContentView(R.layout.reports);
        TextView btnLogout = (TextView) findViewById(R.id.btnLogout);
        btnLogout.setOnClickListener(this);
        ApiClient.applyRegularFont(this, btnLogout);
        ApiClient.applyRegularFont(this, (TextView) findViewById(R.id.reportsTitle));
        TextView btnAdd = (TextView) findViewById(R.id.btnAdd);
        btnAdd.setOnClickListener(this);
        ApiClient.applyRegularFont(this, btnAdd);
        TextView lblVersion = (TextView) findViewById(R.id.lblVersion);
        // The version label shows only in debug mode and is removed from layout otherwise.
        if(ApiClient.DEBUG_MODE){
            lblVersion.setText("v2.0");
        } else {
            lblVersion.setVisibility(View.GONE);
        }
        mBroadcastReceivers = new ArrayList<BroadcastReceiver>();
        BroadcastReceiver messageReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // Finishing only when not already finishing avoids a second finish call.
                if(!isFinishing()) {
                    // credentials were reported as invalid, so close self
                    finish();
                }
            }
        };
        mBroadcastReceivers.add(messageReceiver);
        LocalBroadcastManager.getInstance(this).registerReceiver(messageReceiver, new IntentFilter("actionWithInvalidCredentials"));
    }

    @Override
    public void onDestroy(){
        super.onDestroy();
        // The null check and reset make a second onDestroy pass do nothing.
        if(mBroadcastReceivers != null) {
            for (BroadcastReceiver r : mBroadcastReceivers) {
                LocalBroadcastManager.getInstance(this).unregisterReceiver(r);
            }
            mBroadcastReceivers = null;
        }
    }

    @Override
    protected void onResume(){
        super.onResume();
        GregorianCalendar g = new GregorianCalendar();
        long now = g.getTimeInMillis();
        L.d("checkVersion last check time", now - ApiClient.cacheTimeMillis);
        // One hour is 3600 × 1000 = 3,600,000 ms; a resume 30 minutes after the last check
        // (1,800,000 ms) skips it, while a stamp of 0 always checks. Debug builds never send the
        // check.
        if(ApiClient.cacheTimeMillis == 0 || (now - ApiClient.cacheTimeMillis > 3600 * 1000)){
            L.d("checkVersion start");
            if(!ApiClient.DEBUG_MODE) {
                requestVersionCheck();
            }
        }
        // Configuration and the report list are refreshed on every resume, so returning from a
        // report shows its latest saved state.
        fetchConfiguration();
        refreshReportList();
    }

}
