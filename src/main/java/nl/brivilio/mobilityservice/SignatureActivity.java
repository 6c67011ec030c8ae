/*
 * Saves the signature drawn on the signing canvas as a JPEG image of the current report, then
 * records its file name and type in the report. The caller picks, through intent extras, which
 * report keys hold the name and type and which file name to use. On success it returns RESULT_OK.
 * On a failed save it shows an error and stays open so the user can retry.
 */
package nl.brivilio.mobilityservice;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import java.io.File;
import java.io.FileOutputStream;

public class SignatureActivity extends Activity implements View.OnClickListener {

    private String signatureFilename;
    private String reportKeySignatureFilenameKey;
    private String reportKeySignatureTypeKey;

    public void onClick(View v){
        if(v.getId() == R.id.btnCancel){
            finish();
        } else if(v.getId() == R.id.btnSave){
            JsonModel report = ApiClient.getCurrentReport(this);
            // delete previous image files
            String previousFilename = report.getString(reportKeySignatureFilenameKey);
            if(previousFilename.length() > 0){
                ApiClient.deleteReportImage(this, report, previousFilename);
            }
            ApiClient.deleteReportImage(this, report, signatureFilename);
            File imageFile = ApiClient.getReportImageFile(this, report, signatureFilename);

            ReportSigningCanvas c = (ReportSigningCanvas) findViewById(R.id.signingCanvas);
            // Captures the view as drawn, including the grey background and any stroke in
            // progress, not just the canvas bitmap.
            c.setDrawingCacheEnabled(true);
            c.buildDrawingCache(true);
            Bitmap drawingCache = c.getDrawingCache();
            // The copy is needed because disabling the drawing cache on the next line frees the
            // cached bitmap.
            Bitmap bitmap = drawingCache == null ? null : Bitmap.createBitmap(drawingCache);
            c.setDrawingCacheEnabled(false);
            boolean saveToFileSucceeded = false;
            if(bitmap != null){
                try {
                    imageFile.createNewFile();
                    try (FileOutputStream fos = new FileOutputStream(imageFile)) {
                        // JPEG at quality 75; a false result or any exception leaves
                        // saveToFileSucceeded false, and the report is then left unchanged.
                        saveToFileSucceeded = bitmap.compress(Bitmap.CompressFormat.JPEG, 75, fos);
                        fos.flush();
                    }
                } catch (Exception e){
                    e.printStackTrace();
                    saveToFileSucceeded = false;
                }
            }
            if(saveToFileSucceeded == false){
                ApiClient.showMessage(this, "Er trad een onbekende fout op bij het opslaan van de handtekening. Probeer het later nog eens.");
            } else {
                // The report is updated and written only after the file is saved, so it never
                // points to an image that was not written.
                report.putString(reportKeySignatureFilenameKey, signatureFilename);
                report.putString(reportKeySignatureTypeKey, "JPEG");
                ApiClient.writeReport(this, report);
                setResult(RESULT_OK);
                finish();
            }
        } else if(v.getId() == R.id.btnClear){
            ReportSigningCanvas c = (ReportSigningCanvas) findViewById(R.id.signingCanvas);
            c.clear();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState){
        super.onCreate(savedInstanceState);
        setContentView(R.layout.signature);
        Intent intent = getIntent();
        // These extras name which report fields are set, so the same screen serves any signature
        // slot of the report.
        reportKeySignatureFilenameKey = intent.getStringExtra("reportKeySignatureFilename");
        reportKeySignatureTypeKey = intent.getStringExtra("reportKeySignatureType");
        signatureFilename = intent.getStringExtra("signatureFilename");
        TextView c = (TextView) findViewById(R.id.btnCancel);
        ApiClient.applyRegularFont(this, c);
        c.setOnClickListener(this);
        TextView s = (TextView) findViewById(R.id.btnSave);
        ApiClient.applyRegularFont(this, s);
        s.setOnClickListener(this);
        TextView b = (TextView) findViewById(R.id.btnClear);
        ApiClient.applyRegularFont(this, b);
        b.setOnClickListener(this);
        ApiClient.applyRegularFont(this, (TextView) findViewById(R.id.lblInstruction));
        ApiClient.applyRegularFont(this, (TextView) findViewById(R.id.reportsTitle));
    }

}
