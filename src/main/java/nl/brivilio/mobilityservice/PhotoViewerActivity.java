/*
 * Shows one photo, read from the file path in the "photoPath" extra and rotated by its EXIF
 * orientation, with close and delete buttons. After confirmation, delete finishes with
 * RESULT_CANCELED and extras returnedFrom "PhotoView", action "doDelete" and the path, for the
 * caller to act on. Close replaces the intent's extras with an empty bundle and finishes without
 * calling setResult. If the image cannot be decoded, a spinner is shown in place of the image
 * container.
 */
package nl.brivilio.mobilityservice;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.media.ExifInterface;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.joanzapata.iconify.Iconify;

import java.io.IOException;

public class PhotoViewerActivity extends Activity implements View.OnClickListener{
    /**
     * Filled in onCreate and read when a delete is confirmed.
     */
    private String photoPath = "";

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.btnPhotoCloseAndCancel) {
            Bundle returnData = new Bundle();

            // Since setResult is not called on this path, the caller gets Android's default
            // result, RESULT_CANCELED with no data.
            getIntent().replaceExtras(returnData);
            finish();
        } else if(v.getId() == R.id.btnPhotoDelete) {
            ApiClient.getContext(this);

            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setMessage("Weet u zeker dat u deze foto wilt verwijderen?").setPositiveButton("Ja", new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int id) {
                    Bundle returnData = new Bundle();

                    returnData.putString("returnedFrom", "PhotoView");
                    returnData.putString("action", "doDelete");
                    returnData.putString("photoPath", photoPath);

                    getIntent().replaceExtras(returnData);    // now getIntent().getExtras() returns the Bundle WITH data

                    // A delete also returns RESULT_CANCELED, so the caller has to read the
                    // "action" extra to tell it apart from closing.
                    setResult(RESULT_CANCELED, getIntent());

                    finish();
                }
            });

            builder.setNegativeButton("Nee", new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int id) {}
            });

            AlertDialog alertDialog = builder.create();
            alertDialog.show();
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        ApiClient.lockPortrait(this);
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_photoviewer);

        TextView deleteButton = (TextView)findViewById(R.id.btnPhotoDelete);
        Iconify.addIcons(deleteButton);

        deleteButton.setOnClickListener(this);

        TextView closeButton = (TextView)findViewById(R.id.btnPhotoCloseAndCancel);
        Iconify.addIcons(closeButton);

        closeButton.setOnClickListener(this);

        // The intent must carry extras; without them getExtras() returns null and this line
        // throws.
        photoPath = getIntent().getExtras().getString("photoPath");

        Bitmap myBitmap = null;
        try {
            // The target size comes from the screen width passed through pxToDp. An
            // OutOfMemoryError or IOException leaves myBitmap null, which leads to the spinner
            // branch below.
            myBitmap = AppUtils.decodeSampledBitmap(photoPath, ApiClient.pxToDp(this, ApiClient.getScreenWidth(this)));
        } catch (OutOfMemoryError e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }

        if(myBitmap != null) {
            // Only the three plain rotation tags map to degrees; mirrored, transposed or undefined
            // orientations, and an unreadable file, all give 0.
            int orientation = 0;
            try {
                ExifInterface exif = new ExifInterface(photoPath);

                orientation = exif.getAttributeInt(
                        ExifInterface.TAG_ORIENTATION,
                        ExifInterface.ORIENTATION_NORMAL);

                if (orientation == ExifInterface.ORIENTATION_NORMAL) {
                    orientation = 0;
                } else if (orientation == ExifInterface.ORIENTATION_ROTATE_180) {
                    orientation = 180;
                } else if (orientation == ExifInterface.ORIENTATION_ROTATE_90) {
                    orientation = 90;
                } else if (orientation == ExifInterface.ORIENTATION_ROTATE_270) {
                    orientation = 270;
                } else {
                    orientation = 0;
                }
            } catch (IOException e) {
                e.printStackTrace();
            }


            // Rotating by 0 leaves the image as decoded. With 90 degrees, a 4000x3000 bitmap
            // becomes 3000x4000. The last argument turns on filtering.
            Matrix matrix = new Matrix();
            matrix.postRotate(orientation);
            Bitmap bitmap = Bitmap.createBitmap(myBitmap, 0,0, myBitmap.getWidth(), myBitmap.getHeight(), matrix, true);


            ImageView photoView = (ImageView)findViewById(R.id.imgPhoto);
            photoView.setImageBitmap(bitmap);
        } else {
            findViewById(R.id.progressBarSpinner).setVisibility(View.VISIBLE);
            findViewById(R.id.imgPhotoContainer).setVisibility(View.GONE);
        }


    }
}
