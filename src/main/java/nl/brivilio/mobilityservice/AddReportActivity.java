/*
 * Lets staff look up a vehicle by license plate and then either start a new report or base one on
 * a report already stored on the server. Typing or pressing enter in the plate field lists the
 * server's reports for that plate, tapping a listed report fetches it in full and passes it to
 * ReportFiller on a new thread, and the search button asks for car details and creates a fresh
 * report. Every server call goes through ApiClient.sendRequest with this activity as callback, and
 * the tag passed there (1 list, 2 single report, 3 car details) selects the branch taken in
 * onResponse.
 */
package nl.brivilio.mobilityservice;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.Bundle;
import android.text.Editable;
import android.text.InputType;
import android.text.TextWatcher;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.joanzapata.iconify.Iconify;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.Map;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLException;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class AddReportActivity extends Activity implements JsonCallback, View.OnClickListener {

    /**
     * Shared between flows: the search button, fetchReport and loadPhotos each replace it when
     * they start work. Tag 2 and tag 3 responses and PhotoFetchFinisher only act while it is still
     * showing, so a response that arrives after it was dismissed is dropped. It has package
     * visibility so PhotoFetchFinisher can dismiss it through the filler's activity.
     */
    AlertDialog progressDialog;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_addreport);
        TextView closeButton = (TextView)findViewById(R.id.buttonClose);
        closeButton.setOnClickListener(this);
        Iconify.addIcons(closeButton);

        TextView licenseLabel = (TextView)findViewById(R.id.labelLicenseNumber);
        ApiClient.applyRegularFont(this, licenseLabel);

        TextView searchButton = (TextView)findViewById(R.id.buttonSearch);
        searchButton.setOnClickListener(this);
        ApiClient.applyRegularFont(this, searchButton);

        TextView licenseTextField = (TextView)findViewById(R.id.fieldLicenseNumber);
        ApiClient.applyRegularFont(this, licenseTextField);
        // Runs a search after each edit once the plate is long enough, so the list refreshes while
        // typing; every qualifying change clears the list and sends a new request.
        licenseTextField.addTextChangedListener(new TextWatcher() {

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count,
                                          int after) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                String value = s.toString();
                // Dashes are removed before the length check and the search, so "AB-12-C" becomes
                // "AB12C" (5 characters, no search) while "AB-12-CD" becomes "AB12CD" (6
                // characters) and is searched.
                value = value.replace("-", "");

                if (value.length() >= 6)
                {
                    searchReports(value);
                }
            }
        });

        licenseTextField.setImeOptions(EditorInfo.IME_ACTION_SEARCH);
        // Upper-case character input, together with the keyboard's search action.
        licenseTextField.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_CAP_CHARACTERS);

        licenseTextField.setOnKeyListener(new View.OnKeyListener()
        {
            public boolean onKey(View v, int keyCode, KeyEvent event)
            {
                // If the event is a key-down event on the "enter" button
                if ((event.getAction() == KeyEvent.ACTION_DOWN) &&
                        (keyCode == KeyEvent.KEYCODE_ENTER))
                {
                    // Perform action on key press
                    String value = licenseTextField.getText().toString();
                    // Enter searches with the raw text, dashes included and with no minimum
                    // length, so even an empty field sends a request; returning true consumes the
                    // key-down, while other keys return false and are handled normally.
                    searchReports(value);
                    return true;
                }
                return false;
            }
        });
    }

    /**
     * Replaces the list contents with a spinner and sends a tag 1 request; the spinner is not
     * removed here but disappears when showReports clears the container. When offline, a message
     * is shown instead and nothing is sent.
     */
    private void searchReports(String licenseNumber)
    {
        LinearLayout listContainer = (LinearLayout)findViewById(R.id.listContainer);

        // clear any existing table rows
        listContainer.removeAllViews();

        if (ApiClient.isNetworkAvailable(this))
        {
            ProgressBar progressBar = new ProgressBar(this, null, android.R.attr.progressBarStyleSmall);
            LinearLayout.LayoutParams childParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
            childParams.setMargins(ApiClient.dpToPx(this, 10), ApiClient.dpToPx(this, 8), ApiClient.dpToPx(this, 10), ApiClient.dpToPx(this, 5));
            childParams.gravity = Gravity.CENTER_HORIZONTAL;
            listContainer.addView(progressBar, childParams);

            // A JSONException from put is only printed, so the request is still sent with whatever
            // fields were set before the failure.
            JSONObject postData = new JSONObject();
            try {
                postData.put("function", "getReports");
                postData.put("licenseNumber",licenseNumber);
            } catch (JSONException e) {
                e.printStackTrace();
            }

            ApiClient.sendRequest(this, this, postData, 1, ApiClient.getServiceUrl(this));
        }
        else
        {
            TextView textView = new TextView(this);
            ApiClient.applyFont(this, textView, false);
            textView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 17);
            textView.setTextColor(ApiClient.getPrimaryColor());
            textView.setText("Kan geen rapporten van de server tonen omdat u offline bent. Controleer uw internetverbinding of kies onderin voor nieuw rapport.");

            LinearLayout.LayoutParams childParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
            childParams.setMargins(ApiClient.dpToPx(this, 10), ApiClient.dpToPx(this, 8), ApiClient.dpToPx(this, 10), ApiClient.dpToPx(this, 5));

            listContainer.addView(textView, childParams);
        }
    }

    /**
     * Dispatches on the tag given to sendRequest; tags other than 1, 2 and 3 are ignored.
     */
    @Override
    public void onResponse(JSONObject response, int tag) {

        // Tag 3 comes from the search button. A report is created whatever the status: with "ok"
        // the server's plate and brand/type are used, otherwise the plate typed in the field is
        // used with an empty brand/type.
        if (tag == 3) {

            if (progressDialog != null && progressDialog.isShowing()) {
                progressDialog.dismiss();

                String licenseNumber = "";
                String brandAndType = "";

                String status = response.optString("status");
                if (status.equals("ok"))
                {
                    brandAndType =  response.optString("brandAndType");
                    licenseNumber =  response.optString("licenseNumber");
                }
                else
                {
                    licenseNumber = AppUtils.getEditTextValue(this, R.id.fieldLicenseNumber);
                    if (licenseNumber == null)
                        licenseNumber = "";
                }

                fillAndFinish(licenseNumber, brandAndType);
            }
        } else if (tag == 1)
        {
            String status = response.optString("status");
            if (status.equals("ok"))
            {
                showReports(response, true);
            }
            else
            {
                // A failed list request clears the list and leaves it empty, with no error text.
                showReports(null, false);
            }
        } else if (tag == 2) {

            // Tag 2 is the full report fetched after a row was tapped. On "ok" the dialog is left
            // open here while ReportFiller runs on a new thread; the other two branches close it
            // and show a message.
            if (progressDialog != null && progressDialog.isShowing()) {

                String status = response.optString("status");

                if (status.equals("ok")) {
                    new Thread(new ReportFiller(this, response)).start();

                } else if (status.equals("reportNotFound")) {

                    progressDialog.dismiss();
                    ApiClient.showMessage(this, "Het rapport bestaat niet meer op de server.");

                } else {
                    progressDialog.dismiss();
                    ApiClient.showMessage(this, "Er is een onbekende fout opgetreden bij het ophalen van het rapport. Probeer het later nog eens.");
                }
            }
        }
    }

    /**
     * Builds a new issue report prefilled from the lookup and the staff member stored last, makes
     * it the current report and writes it, and only then returns RESULT_OK and finishes.
     */
    private void fillAndFinish(String license, String brandAndType)
    {
        JsonModel report = ApiClient.createReport(this);
        report.putString("licenseNumber",AppUtils.normalizePlate(license));

        report.putString("brandAndType",brandAndType);

        report.putString("reportType", "issue");

        SharedPreferences sharedPref = this.getSharedPreferences("settings", Context.MODE_PRIVATE);
        // Missing preferences give empty strings, so the staff fields are never null; the same
        // name fills both staffName and issuedBy.
        String staffName = sharedPref.getString("lastStaffName", "");
        report.putString("staffName", staffName);
        report.putString("issuedBy", staffName);

        String staffId = sharedPref.getString("lastStaffId", "");
        report.putString("staffId",staffId);

        report.putString("addressPrefill", "company");

        ApiClient.setCurrentReport(this, report);
        ApiClient.writeReport(this, report);

        setResult(RESULT_OK);
        finish();
    }

    /**
     * Function to download file from server
     * @param file output file to create
     * @param url String remote file path
     * @return boolean successful or not
     * */
    static boolean downloadFile(File file, String url) {
        // The whole response body is buffered in memory and written to the file only after it has
        // been read in full, reading at most 512 bytes per call.
        final int bufferSize = 512;

        HttpsURLConnection httpConnection = null;
        InputStream is = null;

        boolean error = false;

        try {
            URL myFileUrl = new URL(url);
            httpConnection = (HttpsURLConnection) myFileUrl.openConnection();

            is = httpConnection.getInputStream();

            byte[] byteArray = null;
            byte[] byteChunk = new byte[bufferSize];

            ByteArrayOutputStream baos = new ByteArrayOutputStream();

            int n;
            // read returns -1 at end of stream, which ends the loop.
            while ( (n = is.read(byteChunk)) > 0 )
                baos.write(byteChunk, 0, n);

            byteArray = baos.toByteArray();

            // createNewFile returns false for an existing file, which is ignored; the
            // FileOutputStream then overwrites that file.
            file.createNewFile();
            try (FileOutputStream fos = new FileOutputStream(file)) {
                fos.write(byteArray);
                fos.flush();
            }

        }catch (SSLException e){
            e.printStackTrace();
            error = true;
        } catch (MalformedURLException e) {
            e.printStackTrace();
            error = true;
        } catch (IOException e) {
            e.printStackTrace();
            error = true;
        } catch (Exception e) {
            e.printStackTrace();
            error = true;
        } finally {
            // Close Stream and disconnect HTTPS connection.
            try {
                // Runs on success and on failure, so the stream is closed and the connection
                // dropped in both cases; a failing close is only printed and does not change the
                // result.
                if (is != null)
                    is.close();
            } catch (IOException e) {
                e.printStackTrace();
            }

            if (httpConnection != null)
                httpConnection.disconnect();
        }
        return !error;
    }

    final void addPhoto(String photoUrl, String photoFileName, JsonModel report, ArrayList<Map<String, Object>> photos)
    {
        // A missing name or empty URL is skipped silently and is not counted as a failed photo.
        if (photoFileName == null || photoUrl == null || photoUrl.length() <= 0)
            return;

        // The local target file is derived from the report and the photo's file name.
        File localPhotoFile = ApiClient.getReportImageFile(this, report, photoFileName);

        // keep track of errors
        boolean error = !AddReportActivity.downloadFile(localPhotoFile, photoUrl);

        // The list collects failures only: a failed download appends {imageURL, photoFile} so it
        // can be retried later, and a success adds nothing.
        if (error)
        {
            HashMap<String, Object> photoEntry = new HashMap<>();
            photoEntry.put("imageURL", photoUrl);
            photoEntry.put("photoFile", localPhotoFile);
            photos.add(photoEntry);
        }
    }

    final void loadPhotos(ArrayList<HashMap<String, Object>> photos, String reportFileName)
    {
        // Replaces whatever dialog the field held with a photo progress dialog, then runs
        // PhotoCheckRunnable on a new thread with the photo list and report file name.
        progressDialog = AppUtils.showInfoDialog(this, "Bezig..", "Ophalen van foto's..");
        Thread t = new Thread(new PhotoCheckRunnable(this, photos, reportFileName));
        t.start();
    }

    private void fetchReport(String reportId)
    {
        // The dialog is opened before the request, because the tag 2 branch of onResponse only
        // acts while it is showing.
        progressDialog = AppUtils.showInfoDialog(this,"Bezig..","Rapport wordt opgehaald");

        JSONObject postData = new JSONObject();
        try {
            postData.put("function", "getReport");
            postData.put("reportId",reportId);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        ApiClient.sendRequest(this, this, postData, 2, ApiClient.getServiceUrl(this));
    }

    /**
     * Clears the container, which also removes the spinner added by searchReports. With ok false
     * the list stays empty, and response is then null and is not read.
     */
    private void showReports(JSONObject response, boolean ok)
    {
        LinearLayout listContainer = (LinearLayout)findViewById(R.id.listContainer);

        // clear any existing table rows
        listContainer.removeAllViews();

        if (ok)
        {
            String licenseNumber;
            int count = 0;

            JSONArray reports  = response.optJSONArray("reports");

            licenseNumber = response.optString("licenseNumber");
            // The heading uses the plate returned by the server, normalized; the same variable is
            // reused below for each row's own plate.
            licenseNumber = AppUtils.normalizePlate(licenseNumber);

            TextView textView = new TextView(this);
            ApiClient.applyFont(this, textView, false);
            textView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 17);
            textView.setTextColor(ApiClient.getPrimaryColor());

            int reportCount = reports.length();
            String message;
            // The wording follows the count: 0 gives the "none found" text, exactly 1 the singular
            // text, and for example 3 the plural text beginning with "3".
            if (reportCount == 0)
            {
                message = "Geen rapporten op de server gevonden voor " + licenseNumber + ". Kies onderin voor nieuw rapport.";
            }
            else if (reportCount == 1)
            {
                message = "1 rapport op de server gevonden voor " + licenseNumber + ". Kies een rapport om te gebruiken als basis of kies onderin voor nieuw rapport.";
            }
            else
            {
                message = reportCount + " rapporten op de server gevonden voor " + licenseNumber + ". Kies een rapport om te gebruiken als basis of kies onderin voor nieuw rapport.";
            }
            textView.setText(message);

            LinearLayout.LayoutParams childParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
            childParams.setMargins(ApiClient.dpToPx(this, 10), ApiClient.dpToPx(this, 8), ApiClient.dpToPx(this, 10), ApiClient.dpToPx(this, 5));
            listContainer.addView(textView, childParams);

            for (int i = 0; i < reports.length(); i++) {
                final JSONObject report = reports.optJSONObject(i);

                // count is 0 only before the first row, so the top divider is added once; each row
                // adds its own divider below, so n rows get n + 1 lines.
                if (count == 0) {
                    View lineView = new View(this);
                    lineView.setBackgroundColor(Color.parseColor("#d6d6d6"));

                    childParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, ApiClient.dpToPx(this, 1));
                    listContainer.addView(lineView, childParams);
                }

                LinearLayout layoutRepost = new LinearLayout(this);
                // The listener captures this row's JSON; a tap hides the keyboard and fetches the
                // full report by its "id" field.
                layoutRepost.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        AppUtils.hideKeyboard(AddReportActivity.this);

                        String reportId = report.optString("id");
                        fetchReport(reportId);
                    }
                });
                layoutRepost.setOrientation(LinearLayout.HORIZONTAL);
                childParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);

                layoutRepost.setMinimumHeight(ApiClient.dpToPx(this, 70));
                listContainer.addView(layoutRepost, childParams);

                LinearLayout layoutColumn = new LinearLayout(this);
                layoutColumn.setPadding(ApiClient.dpToPx(this, 15), ApiClient.dpToPx(this, 5), ApiClient.dpToPx(this, 5), ApiClient.dpToPx(this, 5));
                layoutColumn.setMinimumHeight(ApiClient.dpToPx(this, 70));
                layoutColumn.setOrientation(LinearLayout.VERTICAL);
                childParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
                childParams.weight = 1f;
                // The left column (plate and details) and the right column (type and staff) both
                // get weight 1 inside the horizontal row.
                layoutRepost.addView(layoutColumn, childParams);

                TextView labelLicenseNumber = new TextView(this);
                licenseNumber = report.optString("licenseNumber");
                // A report without a plate shows placeholder text instead of an empty label.
                if (licenseNumber.length() == 0) {
                    licenseNumber = "geen kenteken";
                } else {
                    licenseNumber = AppUtils.normalizePlate(licenseNumber);
                }
                ApiClient.applyFont(this, labelLicenseNumber, true);
                labelLicenseNumber.setTextSize(TypedValue.COMPLEX_UNIT_SP, 17);
                labelLicenseNumber.setTextColor(ApiClient.getAccentColor());

                labelLicenseNumber.setText(licenseNumber);
                childParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
                layoutColumn.addView(labelLicenseNumber, childParams);

                TextView labelDetails = new TextView(this);
                String text = "";
                String brandAndType = report.optString("brandAndType");
                if (brandAndType.length() > 0)
                    text += brandAndType;

                String dateTimestamp = report.optString("creationDate");
                try {
                    // creationDate is in seconds. A missing value (optString gives "") or a
                    // non-numeric value throws NumberFormatException, which is printed and leaves
                    // the date out.
                    long dateInSeconds = Long.parseLong(dateTimestamp);

                    // Only a positive timestamp is shown; it is converted to milliseconds, so 90
                    // becomes 90000. A newline separates it from the brand/type only when both are
                    // present.
                    if (dateInSeconds > 0.1)
                    {
                        GregorianCalendar cal = new GregorianCalendar();
                        cal.setTimeInMillis(dateInSeconds * 1000L);

                        if (text.length() > 0)
                            text += "\n";

                        text += AppUtils.formatDateTime(cal);
                    }

                } catch(NumberFormatException nfe) {
                    nfe.printStackTrace();
                }

                ApiClient.applyFont(this, labelDetails, false);
                labelDetails.setTextSize(TypedValue.COMPLEX_UNIT_SP, 17);
                labelDetails.setTextColor(Color.parseColor("#515151"));
                labelDetails.setText(text);
                childParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
                layoutColumn.addView(labelDetails, childParams);


                LinearLayout layoutSubColumn = new LinearLayout(this);
                layoutSubColumn.setPadding(ApiClient.dpToPx(this, 5), ApiClient.dpToPx(this, 5), ApiClient.dpToPx(this, 15), ApiClient.dpToPx(this, 5));
                layoutSubColumn.setMinimumHeight(ApiClient.dpToPx(this, 70));
                layoutSubColumn.setOrientation(LinearLayout.VERTICAL);
                childParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
                childParams.weight = 1f;
                layoutRepost.addView(layoutSubColumn, childParams);

                TextView labelReportTypes = new TextView(this);
                String reportType = report.optString("reportType");
                // Only "issue" and "intake" are translated to display labels; any other type is
                // shown as received.
                if (reportType.equals("issue")) {
                    reportType = "Uitgifte";
                } else if (reportType.equals("intake")) {
                    reportType = "Inname";
                }
                ApiClient.applyFont(this, labelReportTypes, true);
                labelReportTypes.setTextSize(TypedValue.COMPLEX_UNIT_SP, 17);
                labelReportTypes.setTextColor(ApiClient.getAccentColor());
                labelReportTypes.setText(reportType);
                childParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
                layoutSubColumn.addView(labelReportTypes, childParams);

                TextView labelText = new TextView(this);
                // Company name and staff name are joined by a newline only when both are present;
                // either may be missing, which can leave the label empty.
                String staffText = "";
                String companyName = report.optString("companyName");
                if (companyName.length() > 0)
                    staffText += companyName;

                String staffName = report.optString("staffName");
                if (staffName.length() > 0)
                {
                    if (staffText.length() > 0)
                        staffText += "\n";

                    staffText += staffName;
                }

                ApiClient.applyFont(this, labelText, false);
                labelText.setTextSize(TypedValue.COMPLEX_UNIT_SP, 17);
                labelText.setTextColor(Color.parseColor("#515151"));
                labelText.setText(staffText);
                childParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
                layoutSubColumn.addView(labelText, childParams);

                View lineView = new View(this);
                lineView.setBackgroundColor(Color.parseColor("#d6d6d6"));

                childParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, ApiClient.dpToPx(this, 1));
                listContainer.addView(lineView, childParams);

                count++;
            }
        }
    }

    @Override
    public void onClick(View view) {

        int id = view.getId();

        // Closing finishes without setting a result.
        if (id == R.id.buttonClose)
        {
            finish();
        }
        else if (id == R.id.buttonSearch)
        {
            // The search button creates a report rather than listing reports: it sends a tag 3 car
            // lookup with the field text unchanged, dashes included, and a null field value
            // becomes an empty string.
            AppUtils.hideKeyboard(this);

            progressDialog = AppUtils.showInfoDialog(this, "Bezig..", "Rapport wordt aangemaakt");

            JSONObject postData = new JSONObject();
            try {
                postData.put("function", "getCarInfoByLicenseNumber");

                String licenseNumber = AppUtils.getEditTextValue(this, R.id.fieldLicenseNumber);
                if (licenseNumber == null)
                    licenseNumber= "";

                postData.put("licenseNumber", licenseNumber);
            } catch (JSONException e) {
                e.printStackTrace();
            }

            ApiClient.sendRequest(this, this, postData, 3, ApiClient.getServiceUrl(this));
        }
    }
}
