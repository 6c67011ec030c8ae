/*
 * Provides the screen for filling in and sending a single vehicle report. The report data lives in
 * the current report model returned by ApiClient.getCurrentReport, and saveReport writes it back
 * to storage after most edits. onCreate binds each input field to a report key and registers this
 * activity as its listener. The listener callbacks then store values, show or hide dependent
 * fields, and move focus along fixed chains of fields. Photos, signatures and damage items are
 * edited in child activities and come back through onActivityResult, which redraws the affected
 * section. Sending is a chain of requests told apart by a numeric flag: sendReport (1) creates the
 * server report, each onResponse step calls sendNextPhoto (2) for one entry of the list built by
 * buildPhotoList, and completeReport (3) finishes the report.
 */
package nl.brivilio.mobilityservice;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.text.Html;
import android.text.InputType;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.AutoCompleteTextView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.core.content.FileProvider;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.joanzapata.iconify.Iconify;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.listener.ImageLoadingListener;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.List;
import java.util.Timer;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import pl.polidea.view.ZoomView;

public class ItemDetailActivity extends Activity implements JsonCallback, View.OnClickListener, InputLayout.InputChangeListener, InputLayout.OnValueChangeListener, InputLayout.OnDateSetListener, InputLayout.OnYesNoListener, SelectorListener, InputLayout.OnClearListener, AdapterView.OnItemClickListener, ConfirmListener, InputLayout.OnEnterInterceptor {
    /**
     * Extra name that onActivityResult reads from a returned intent. When its value is "doDelete",
     * the photo named by the "photoPath" extra is deleted and both photo sections are redrawn.
     */
    public static final String RESULT_ACTION_KEY = "action";

    /**
     * Request code passed to ActivityCompat.requestPermissions for the camera permission, and
     * matched in onRequestPermissionsResult to continue the capture.
     */
    private static final int PERMISSION_REQUEST_CODE_CAMERA = 498043;
    /**
     * Request codes for startActivityForResult. onActivityResult compares each result against them
     * to decide whether a signature, a damage item or a photo came back, and therefore which view
     * to refresh.
     */
    private static final int RESULT_OPEN_SIGNATURE = 4949302;
    private static final int RESULT_OPEN_MSN_SIGNATURE = 4949304;
    private static final int RESULT_OPEN_DAMAGE_ITEM = 4949303;
    /**
     * The camera result and the gallery result have separate codes because they deliver the image
     * differently: a temporary file for the camera, a content Uri in the result intent for the
     * gallery.
     */
    private static final int RESULT_TAKE_PHOTO = 1012;
    private static final int RESULT_PICK_PHOTO = 1013;

    /**
     * Marker value stored in currentImageId when the "add new" tile is tapped. onActivityResult
     * compares against it and, on a match, creates a fresh extra-photo file through
     * createPhotoFile instead of writing to a fixed general-photo filename.
     */
    private static final String CURRENT_IMAGE_KEY_ID_EXTRA = "CURRENT_IMAGE_KEY_ID_EXTRA";
    /**
     * Bundle keys under which onSaveInstanceState keeps the pending photo target and the photo
     * source. onCreate restores them, so a camera or gallery result that arrives after the
     * activity was recreated still knows which slot to fill.
     */
    private static final String CURRENT_IMAGE_KEY_ID_KEY = "currentImageId";
    private static final String CURRENT_IMAGE_KEY_FILENAMEKEY = "currentImageKey";
    private static final String CURRENT_IMAGE_KEY_TYPEKEY = "currentImageTypeKey";

    /**
     * Target of the next captured or picked photo: either a general-photo filename, an existing
     * extra-photo filename, or CURRENT_IMAGE_KEY_ID_EXTRA for a new extra photo. It is set before
     * requestCameraAndCapture runs, and onActivityResult calls equals on it, so every photo
     * request path must set it first.
     */
    private String currentImageId;
    /**
     * Report key that receives the filename when a general slot is filled, for example
     * "generalPhoto1Filename". It is null for retakes of extra photos, which makes
     * onActivityResult redraw the extra photos instead of recording a general slot.
     */
    private String currentImageKey;
    /**
     * Companion report key for currentImageKey, for example "generalPhoto1Type". onActivityResult
     * sets it to "JPEG" once the image has been saved.
     */
    private String currentImageTypeKey;

    /**
     * Label inside the "add new photo" tile. renderExtraPhotos creates a new one on every render,
     * so updateTakePhotoLabel only changes the latest one and does nothing before the first
     * render.
     */
    private TextView photoButtonLabel;

    private static final String GET_PICTURE_FROM_GALLERY_KEY = "getPictureFromGallery";

    /**
     * Toggled by tapping getPictureSourceLabel. When it is true, or when the device has no camera,
     * launchPhotoCapture opens the gallery picker instead of the camera. The value is kept across
     * recreation through the instance state.
     */
    private boolean pickFromGallery;

    /**
     * Set before each send starts: false from the send button, true from onConfirm. When true, the
     * payload includes emailToSendToList, the progress messages change, and a successful
     * completion also records reportSentAsPDFDate.
     */
    private boolean sendAsPdf;
    /**
     * Upload queue built by buildPhotoList on every sendReport. Each map holds the keys imageType,
     * imageTypeForDisplay, sendingId, type and filename, and sendingId is the entry's position in
     * the list.
     */
    private ArrayList<HashMap<String, String>> photoSendList;
    /**
     * sendingIds the server acknowledged with status "ok" during the current send. Every
     * sendReport resets it to null, so a retry uploads all entries that were not skipped again.
     */
    private ArrayList<String> sentSendingIds;
    /**
     * sendingIds the user chose to skip after a failure. Unlike sentSendingIds, it survives the
     * sendReport restart that follows a skip. It is cleared only when a send starts from a button
     * or after a successful completion.
     */
    private ArrayList<String> skippedSendingIds;

    /**
     * Most recent zoom factor reported by the ZoomView listener. Above 1 it changes how touches
     * are shared with the scroll view, and above 1.5 it shows the add-damage button and makes
     * markers tappable.
     */
    private float zoomLevel;
    /**
     * Focus point of the last zoom, expressed as twice the fraction of the picker's width or
     * height, so the range is 0 to 2. When addDamageButton is tapped, these values become the new
     * damage item's stored position.
     */
    private float zoomFocusX;
    private float zoomFocusY;

    /**
     * Makes the automatic scroll to the damage picker happen only once per zoom-in past 1.5. It is
     * reset whenever the zoom drops back to 1.5 or below.
     */
    private boolean zoomHintShown;

    /**
     * Receivers registered in onStart. onStop unregisters each of them and sets the list to null,
     * so registration tracks the visible lifetime of the activity.
     */
    private ArrayList<BroadcastReceiver> broadcastReceivers;

    /**
     * sendingId of the photo whose addImage request is in flight. The flag-2 branch of onResponse
     * uses it to record success, to find the label for an error message, or to mark the photo as
     * skipped.
     */
    private String pendingSendingId;

    /**
     * Dialog shown by sendReport for the whole upload chain. Every onResponse branch continues
     * only while this dialog is still showing, so dismissing it stops the chain.
     */
    private AlertDialog progressDialog;

    /**
     * Set on the first onResume, so the company, driver and staff lists are read from the
     * configuration only once per activity instance.
     */
    private boolean companiesLoaded;
    private boolean driversLoaded;
    private boolean staffLoaded;

    /**
     * Suggestion lists filled on background threads in onResume and then handed to the field
     * adapters on the UI thread.
     */
    private ArrayList<ItemContainerObject> companyItems;
    private ArrayList<ItemContainerObject> staffItems;

    /**
     * Company picked from the suggestions, used by loadDriverItems to filter drivers. onCreate
     * rebuilds it from the stored companyId, using the id as the label too, because only the id is
     * read afterwards.
     */
    private ItemContainerObject selectedCompany;
    private ItemContainerObject selectedDriver;
    private ItemContainerObject selectedStaff;


    /**
     * Appends a new damage item at the given 0 to 2 picker coordinates and saves the report. It
     * then opens the damage editor for that item, passing the index of the new last element; with
     * three existing items, for example, damageItemPosition is 3.
     */
    private void addDamageItemAt(float posX, float posY) {
        Intent intent = new Intent(this, ItemDetailDamageItemActivity.class);

        final JsonModel rp = ApiClient.getCurrentReport(this);
        JSONArray damageItems = rp.getArray("damageItems");

        JSONObject damageItem = new JSONObject();
        try {
            // Positions are stored as strings. drawDamageMarkers parses them back with
            // Float.parseFloat and skips the marker if parsing fails.
            damageItem.put("positionX", String.valueOf(posX));
            damageItem.put("positionY", String.valueOf(posY));
        } catch (JSONException e) {
            e.printStackTrace();
        }
        damageItems.put(damageItem);

        // The report is saved before the editor opens, so the new item is already on disk when the
        // child activity starts.
        saveReport();

        Bundle bundle = new Bundle();
        bundle.putInt("damageItemPosition", damageItems.length() - 1);
        intent.putExtras(bundle);

        startActivityForResult(intent, RESULT_OPEN_DAMAGE_ITEM);
    }


    /**
     * Single id given to every marker TextView. refreshDamageMarkers uses it to remove all markers
     * without touching the car image or any other child of the layout.
     */
    private final static int DAMAGE_MARKER_VIEW_ID = 392094;

    /**
     * Places a numbered label on the car image at pixel margins computed by scaleCoordinate.
     * Tapping the label opens the damage item at listPosition. It returns quietly if the picker
     * layout is not in the view tree.
     */
    private void addDamageMarker(int leftMargin, int topMargin, String text, final int listPosition) {
        RelativeLayout rl = (RelativeLayout) findViewById(R.id.damagePickerImageRelativeLayout);
        if (rl == null) return;

        TextView tv = new TextView(this);
        tv.setText(text);
        tv.setId(DAMAGE_MARKER_VIEW_ID);
        tv.setPadding(ApiClient.dpToPx(this, 5), ApiClient.dpToPx(this, 5),
                ApiClient.dpToPx(this, 5), ApiClient.dpToPx(this, 5));
        tv.setTextColor(ApiClient.getPrimaryColor());
        tv.setTextSize(TypedValue.COMPLEX_UNIT_SP, 17);
        tv.setTypeface(Typeface.DEFAULT_BOLD);

        tv.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Taps on a marker are ignored unless the picture is zoomed beyond 1.5, the same
                // threshold at which the add-damage button appears.
                if (zoomLevel < 1.5) return;
                openDamageItem(listPosition);
            }
        });

        RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
        // The label is shifted 11dp to the left and 13dp up, so it sits around the stored point
        // instead of starting at it.
        params.leftMargin = leftMargin - ApiClient.dpToPx(this, 11);
        params.topMargin = topMargin - ApiClient.dpToPx(this, 13);
        rl.addView(tv, params);
    }


    /**
     * Reserves a new file for an extra photo and returns its absolute path. The filename comes
     * from the current time in milliseconds and is regenerated until no file with that name exists
     * in the report's image folder. The method creates the file empty, appends {filename, type
     * "JPEG"} to extraGeneralPhotos and writes the report. The caller then fills the file with
     * image data.
     */
    private String createPhotoFile() {
        JsonModel rp = ApiClient.getCurrentReport(this);

        JSONArray generalPhotos = rp.getArray("extraGeneralPhotos");

        File file = null;
        int count = 1;
        String filename = null;
        // count only serves as a loop flag: it starts at 1 and becomes 0 once a free filename has
        // been found.
        while (count > 0) {

            long timeInMillis = new GregorianCalendar().getTimeInMillis();

            filename = String.valueOf(timeInMillis) + ".jpg";

            file = ApiClient.getReportImageFile(this, rp, filename);
            if (!file.exists()) count = 0;

        }

        final String filePath = file.getAbsolutePath();

        try {
            // A failure to create the file is only logged. The path is returned anyway, and the
            // later write or compress step reports any problem.
            file.createNewFile();
        } catch (IOException e) {
            e.printStackTrace();
        }

        JSONObject imageObject = new JSONObject();
        try {
            imageObject.put("filename", filename);
            imageObject.put("type", "JPEG");
        } catch (JSONException e) {
            e.printStackTrace();
        }

        // The JSON entry is recorded before any image data exists. If saving the image fails,
        // onActivityResult removes the entry again through removePhoto or deletePhoto.
        generalPhotos.put(imageObject);

        ApiClient.writeReport(this, ApiClient.getCurrentReport(this));

        return filePath;
    }


    /**
     * Starts, or restarts, the whole upload. It clears the per-send progress, copies every report
     * field into an addReport request and rebuilds the photo queue. Then it shows the progress
     * dialog and sends request flag 1. The retry and skip buttons also call this method, so the
     * server report is created again and all non-skipped photos are uploaded again.
     */
    private void sendReport() {
        // Progress from any earlier attempt is discarded here, but skippedSendingIds is kept, so
        // choices to skip a photo survive the restart.
        sentSendingIds = null;
        photoSendList = null;

        JsonModel rp = ApiClient.getCurrentReport(this);

        // send
        JSONObject object = new JSONObject();

        try {
            object.put("function", "addReport");
            object.put("reportType", rp.getString("reportType"));

            object.put("reportType", rp.getString("reportType"));
            object.put("companyName", rp.getString("companyName"));
            object.put("contactPersonName", rp.getString("contactPersonName"));
            object.put("contactPersonSex", rp.getString("contactPersonSex"));
            object.put("driverId", rp.getString("driverId"));
            object.put("driverName", rp.getString("driverName"));
            object.put("driverSex", rp.getString("driverSex"));
            object.put("addressPrefill", rp.getString("addressPrefill"));
            object.put("address", rp.getString("address"));
            object.put("postalCode", rp.getString("postalCode"));
            object.put("city", rp.getString("city"));
            object.put("phoneNumber", rp.getString("phoneNumber"));

            object.put("staffId", rp.getString("staffId"));
            object.put("staffName", rp.getString("staffName"));

            object.put("remarks", rp.getString("remarks"));
            object.put("stateRemarks", rp.getString("stateRemarks"));

            object.put("brandAndType", rp.getString("brandAndType"));
            object.put("fuelReservoir", rp.getString("fuelReservoir"));
            object.put("fuelType", rp.getString("fuelType"));
            object.put("mileageIn", rp.getString("mileageIn"));
            object.put("mileageOut", rp.getString("mileageOut"));

            // Dates are kept locally in milliseconds and sent in seconds; for example
            // 1234567890123 becomes "1234567890". The key is left out entirely unless the stored
            // value is positive.
            long dateInLong = rp.getLong("dateIn");
            if (dateInLong > 0.1) {
                long serverValue = dateInLong / 1000L;
                object.put("dateIn", String.valueOf(serverValue));
            }
            long dateOutLong = rp.getLong("dateOut");
            if (dateOutLong > 0.1) {
                long serverValue = dateOutLong / 1000L;
                object.put("dateOut", String.valueOf(serverValue));
            }

            object.put("numberOfKeys", rp.getString("numberOfKeys"));

            // Yes/no and present/absent fields are sent as the ints stored by onYesNoChanged and
            // onValueChanged, not as strings.
            object.put("carInstructionOrMaintenanceBook", rp.getInt("carInstructionOrMaintenanceBook"));
            object.put("radioCDPlayer", rp.getInt("radioCDPlayer"));
            object.put("spareWheel", rp.getInt("spareWheel"));
            object.put("tireRepairKit", rp.getInt("tireRepairKit"));
            object.put("hubcaps", rp.getInt("hubcaps"));
            object.put("alloyWheels", rp.getInt("alloyWheels"));

            object.put("stateInterior", rp.getString("stateInterior"));
            object.put("stateExterior", rp.getString("stateExterior"));
            object.put("papersType", rp.getString("papersType"));
            object.put("greenCard", rp.getInt("greenCard"));
            object.put("parcelShelf", rp.getInt("parcelShelf"));
            object.put("tarpaulin", rp.getInt("tarpaulin"));
            object.put("tires", rp.getString("tires"));
            object.put("towbarFixed", rp.getInt("towbarFixed"));
            object.put("towbarRemovable", rp.getInt("towbarRemovable"));
            object.put("towbarBall", rp.getInt("towbarBall"));
            object.put("towbarKeys", rp.getInt("towbarKeys"));
            object.put("smoke", rp.getInt("smoke"));

            object.put("chargeKey", rp.getInt("chargeKey"));
            object.put("chargeCable230V", rp.getInt("chargeCable230V"));
            object.put("chargeCableMennekes", rp.getInt("chargeCableMennekes"));

            object.put("navigation", rp.getString("navigation"));
            object.put("navigationMedium", rp.getInt("navigationMedium"));
            object.put("carkit", rp.getInt("carkit"));

            object.put("fuelCard", rp.getInt("fuelCard"));
            object.put("fuelCardCode", rp.getString("fuelCardCode"));

            object.put("carReplacementBecauseOf", rp.getString("carReplacementBecauseOf"));
            object.put("carReplacementInPlaceOf", rp.getString("carReplacementInPlaceOf"));

            object.put("receivedBy", rp.getString("receivedBy"));
            object.put("issuedBy", rp.getString("issuedBy"));

            object.put("carUsage", rp.getString("carUsage"));

            object.put("signatureFilename", rp.getString("signatureFilename"));
            object.put("signatureType", rp.getString("signatureType"));

            object.put("signatureMSNFilename", rp.getString("signatureMSNFilename"));
            object.put("signatureMSNType", rp.getString("signatureMSNType"));

            object.put("licenseNumber", rp.getString("licenseNumber"));

            object.put("generalPhoto1Filename", rp.getString("generalPhoto1Filename"));
            object.put("generalPhoto1Type", rp.getString("generalPhoto1Type"));

            object.put("generalPhoto2Filename", rp.getString("generalPhoto2Filename"));
            object.put("generalPhoto2Type", rp.getString("generalPhoto2Type"));

            object.put("generalPhoto3Filename", rp.getString("generalPhoto3Filename"));
            object.put("generalPhoto3Type", rp.getString("generalPhoto3Type"));

            object.put("generalPhoto4Filename", rp.getString("generalPhoto4Filename"));
            object.put("generalPhoto4Type", rp.getString("generalPhoto4Type"));

            // Only type and filename are copied for each extra photo, and entries that are not
            // JSON objects are skipped, so the server receives a trimmed list.
            JSONArray extraGeneralPhotosFrom = rp.getArray("extraGeneralPhotos");
            JSONArray extraGeneralPhotosTo = new JSONArray();
            for (int c = 0; c < extraGeneralPhotosFrom.length(); c++) {
                if (extraGeneralPhotosFrom.optJSONObject(c) == null) continue;
                JSONObject extraGeneralPhotoFrom = extraGeneralPhotosFrom.optJSONObject(c);
                if (extraGeneralPhotoFrom == null) continue;
                JSONObject extraGeneralPhotoTo = new JSONObject();
                extraGeneralPhotoTo.put("type", extraGeneralPhotoFrom.optString("type"));
                extraGeneralPhotoTo.put("filename", extraGeneralPhotoFrom.optString("filename"));
                extraGeneralPhotosTo.put(extraGeneralPhotoTo);
            }
            object.put("extraGeneralPhotos", extraGeneralPhotosTo);

            // The recipient list is sent only for PDF sends, and it is sent exactly as it is
            // stored in the report.
            if (sendAsPdf) {
                object.put("emailToSendToList", rp.getArray("emailToSendToList"));
            }

            // Damage items are rebuilt with just damageType, positionX, positionY and their
            // photos. An item without a photos array is sent with an empty array, and entries that
            // are not objects are dropped.
            JSONArray damageItemsFrom = rp.getArray("damageItems");
            JSONArray damageItemsTo = new JSONArray();
            for (int c = 0; c < damageItemsFrom.length(); c++) {
                JSONObject damageItemFrom = damageItemsFrom.optJSONObject(c);
                if (damageItemFrom == null) continue;
                JSONObject damageItemTo = new JSONObject();

                damageItemTo.put("damageType", damageItemFrom.optString("damageType"));
                damageItemTo.put("positionX", damageItemFrom.optString("positionX"));
                damageItemTo.put("positionY", damageItemFrom.optString("positionY"));

                JSONArray damageItemPhotosFrom = damageItemFrom.optJSONArray("photos");
                JSONArray damageItemPhotosTo = new JSONArray();
                if (damageItemPhotosFrom != null) {
                    for (int c2 = 0; c2 < damageItemPhotosFrom.length(); c2++) {
                        JSONObject damageItemPhotoFrom = damageItemPhotosFrom.optJSONObject(c2);
                        if (damageItemPhotoFrom == null) continue;
                        JSONObject damageItemPhotoTo = new JSONObject();
                        damageItemPhotoTo.put("type", damageItemPhotoFrom.optString("type"));
                        damageItemPhotoTo.put("filename", damageItemPhotoFrom.optString("filename"));
                        damageItemPhotosTo.put(damageItemPhotoTo);
                    }
                }
                damageItemTo.put("photos", damageItemPhotosTo);

                damageItemsTo.put(damageItemTo);
            }
            object.put("damageItems", damageItemsTo);

        } catch (JSONException e) {
            e.printStackTrace();
        }


        // The queue is built after the payload and before the request. When the flag-1 response
        // arrives, sendNextPhoto can then start at once, and sendingIds are numbered afresh from 0
        // on every attempt.
        photoSendList = buildPhotoList();
        // While this dialog is showing, the response branches keep going; closing it ends the
        // chain.
        progressDialog = AppUtils.showInfoDialog(this, "Bezig..", "Rapport wordt aangemaakt");


        // Flag 1 routes the answer to the first branch of onResponse, which stores serverReportId
        // and starts the photo uploads.
        ApiClient.sendRequest(this, this, object, 1, ApiClient.getServiceUrl(this));
    }


    /**
     * SignatureActivity receives the report keys under which to record the signature's filename
     * and type, plus the filename to write. The customer signature and the second signature
     * therefore share one activity and differ only in these extras and in the request code.
     */
    private void openSignatureActivity() {
        Intent intent = new Intent(this, SignatureActivity.class);
        intent.putExtra("reportKeySignatureFilename", "signatureFilename");
        intent.putExtra("reportKeySignatureType", "signatureType");
        intent.putExtra("signatureFilename", "signature.jpg");

        startActivityForResult(intent, RESULT_OPEN_SIGNATURE);
    }

    /**
     * Same as openSignatureActivity, but for the signatureMSN keys and file. The result returns
     * under RESULT_OPEN_MSN_SIGNATURE and refreshes the second signature view.
     */
    private void openMsnSignatureActivity() {
        Intent intent = new Intent(this, SignatureActivity.class);
        intent.putExtra("reportKeySignatureFilename", "signatureMSNFilename");
        intent.putExtra("reportKeySignatureType", "signatureMSNType");
        intent.putExtra("signatureFilename", "signatureMSN.jpg");

        startActivityForResult(intent, RESULT_OPEN_MSN_SIGNATURE);
    }


    /**
     * called when there are no more photos left to send
     */
    private void completeReport() {
        // The dialog stays open through the last step; only its text changes, depending on whether
        // a PDF is being sent.
        if (progressDialog != null) {
            if (sendAsPdf) {
                progressDialog.setMessage("PDF wordt aangemaakt en verzonden...");
            } else {
                progressDialog.setMessage("Rapport wordt verzonden...");
            }
        }

        JSONObject object = new JSONObject();
        try {
            object.put("function", "completeAndSendPDF");
            // serverReportId was stored by the flag-1 response of the same send, so this request
            // refers to the report created moments before.
            object.put("reportId", ApiClient.getCurrentReport(this).getString("serverReportId"));


            // Lists the entries that were skipped and never sent. For example, with ids 0 to 3,
            // sent {0,1,3} and skipped {2}, only entry 2 is reported. The queue's "type" value is
            // sent under "photoType", and "imageType" tells the server which kind of image it was.
            if (skippedSendingIds != null && skippedSendingIds.size() > 0) {
                if (photoSendList != null) {
                    JSONArray skippedImages = new JSONArray();
                    for (HashMap<String, String> map : photoSendList) {
                        String sendingId = map.get("sendingId");

                        if (!(sentSendingIds != null && sentSendingIds.contains(sendingId)) && skippedSendingIds != null && skippedSendingIds.contains(sendingId)) {
                            String imageType = map.get("imageType");

                            String filename = map.get("filename");
                            String photoType = map.get("type");

                            JSONObject skippedPhoto = new JSONObject();
                            skippedPhoto.put("filename", filename);
                            skippedPhoto.put("photoType", photoType);
                            skippedPhoto.put("imageType", imageType);
                            skippedImages.put(skippedPhoto);
                        }
                    }
                    if (skippedImages.length() > 0) {
                        object.put("skippedImages", skippedImages);
                    }
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }

        // Flag 3 routes the answer to the last branch of onResponse, which closes the dialog and
        // records the send dates.
        ApiClient.sendRequest(this, this, object, 3, ApiClient.getServiceUrl(this));
    }


    /**
     * Pixel size of the car picture. onCreate gives it to the damage picker layout as its aspect
     * ratio.
     */
    private final static int CAR_PICTURE_WIDTH = 836;
    private final static int CAR_PICTURE_HEIGHT = 1026;

    /**
     * Converts a stored 0 to 2 position back to pixels. The product is truncated to an int before
     * the integer division by 2. For example, a width of 801 and a position of 1.5 give
     * (int)1201.5 = 1201, and 1201 / 2 = 600.
     */
    private static int scaleCoordinate(float num, float multiplier) {
        return (int) (num * multiplier) / 2;
    }


    /**
     * Returns the picker to 1x zoom with focus (0, 0). After a damage item has been added, this
     * also hides the zoom-only controls through the listener.
     */
    private void resetZoom() {
        ZoomView zv = (ZoomView) findViewById(R.id.zoomView);
        zv.zoomTo(1, 0, 0);
    }


    /**
     * photoIndex 0 to 3 selects one entry of each of the parallel slot lists. If the slot's fixed
     * file does not exist yet, the method remembers the slot and starts a capture. Otherwise it
     * opens the viewer with request code 0, and a "doDelete" result from the viewer is handled in
     * the last branch of onActivityResult.
     */
    private void onGeneralPhotoClicked(int photoIndex) {
        File file = ApiClient.getReportImageFile(this, ApiClient.getCurrentReport(this), getPhotoFileNames().get(photoIndex));
        if (file == null || !file.exists()) {
            currentImageId = getPhotoFileNames().get(photoIndex);
            currentImageKey = getPhotoFilenameKeys().get(photoIndex);
            currentImageTypeKey = getPhotoTypeKeys().get(photoIndex);
            requestCameraAndCapture();
        } else {
            Intent intent = new Intent(this, PhotoViewerActivity.class);
            Bundle bundle = new Bundle();
            bundle.putString("photoPath", file.getAbsolutePath());
            intent.putExtras(bundle);
            intent.setFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);
            startActivityForResult(intent, 0);
        }
    }

    /**
     * Takes a full path and reduces it to a file name with ApiClient.getFileName, because
     * removePhoto compares bare filenames. Both photo sections are redrawn because the file may
     * belong to either.
     */
    private void deletePhoto(String filePath) {
        removePhoto(ApiClient.getFileName(filePath));
        renderGeneralPhotos();
        renderExtraPhotos();
    }


    /**
     * Rebuilds the driver suggestions on a new thread each time it is called: on the first
     * onResume, after a company is picked, and after the company is cleared. selectedCompany is
     * read once at the start of the thread, so a company picked later needs another call.
     */
    private void loadDriverItems() {
        Thread t = new Thread(new Runnable() {
            @Override
            public void run() {
                final ArrayList<ItemContainerObject> driverItems = new ArrayList<>();

                // With no company selected, companyId stays null and every driver passes the
                // filter.
                String companyId = null;
                if (selectedCompany != null) {
                    companyId = (String) selectedCompany.getItemToStore().get(selectedCompany.getKeyToUseForId());
                }


                JSONObject ro = ApiClient.getConfiguration(ItemDetailActivity.this);
                if (ro != null) {
                    JSONArray drivers = ro.optJSONArray("drivers");
                    if (drivers != null) {
                        for (int counter = 0; counter < drivers.length(); counter++) {
                            JSONObject driver = drivers.optJSONObject(counter);
                            if (driver == null) continue;

                            boolean valid = true;
                            // Keeps only drivers of the selected company. With companyId "12", for
                            // example, a driver whose companyId is "7" is dropped, and so is a
                            // driver without the key, because optString returns "" for a missing
                            // key.
                            if (companyId != null && !driver.optString("companyId").equals(companyId)) {
                                valid = false;
                            }

                            if (valid) {
                                String driverId = driver.optString("id");
                                String driverName = driver.optString("name");
                                AppUtils.addItem(driverItems, driverId, driverName);
                            }
                        }
                    }
                }
                // A single placeholder row makes the dropdown show a message. onItemClick
                // recognises the ITEM_CONTAINER_EMPTY_ID id and clears the field instead of
                // selecting it.
                if (driverItems.size() == 0) {
                    AppUtils.addItem(driverItems, "ITEM_CONTAINER_EMPTY_ID", "Geen bestuurders gevonden.");
                }


                // The finishing check runs before posting and again on the UI thread, because the
                // activity can start finishing between the two.
                if (isFinishing()) return;
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        if (isFinishing()) return;

                        // The number passed here is the same one onItemClick compares with the
                        // clicked view's tag to tell a driver click from a company or staff click.
                        // A new adapter replaces the previous one on every call.
                        FilterableItemAdapter adapter = new FilterableItemAdapter(ItemDetailActivity.this, R.layout.simple_list_item_1, 493035);
                        adapter.setItems(driverItems);
                        adapter.notifyDataSetChanged();

                        InputLayout driverNameInputLayout = (InputLayout) findViewById(R.id.driverNameInputLayout);
                        AutoCompleteTextView autoCompleteTextView = (AutoCompleteTextView) driverNameInputLayout.editText;
                        autoCompleteTextView.setAdapter(adapter);
                        autoCompleteTextView.setOnItemClickListener(ItemDetailActivity.this);
                    }
                });

            }
        });
        t.start();

    }


    /**
     * Builds the upload queue in a fixed order: damage-item photos, general photos 1 to 4, extra
     * photos, the signature and then the second signature. Each entry gets a sequential sendingId.
     * Entries with an empty filename are left out, while damage photos and extra photos are taken
     * as listed.
     */
    private ArrayList<HashMap<String, String>> buildPhotoList() {
        ArrayList<HashMap<String, String>> result = new ArrayList<>();
        int sendingCounter = 0;

        JsonModel rp = ApiClient.getCurrentReport(this);
        JSONArray damageItems = rp.getArray("damageItems");
        int counter = 0;
        // counter counts every damage item, including items without photos, so the label "#n"
        // matches the numbering in renderDamageItems. For example, if item 1 has no photos and
        // item 2 has the type "Deuk", item 2's photos are labelled "#2 Deuk".
        for (int c = 0; c < damageItems.length(); c++) {
            JSONObject damageItem = damageItems.optJSONObject(c);
            if (damageItem == null) {
                counter++;
                continue;
            }

            JSONArray photos = damageItem.optJSONArray("photos");
            if (photos == null || photos.length() == 0) {
                counter++;
                continue;
            }

            String damageType = damageItem.optString("damageType");
            String counterText = "#" + (counter + 1);
            if (damageType.length() > 0) {
                counterText += " " + damageType;
            }

            for (int c2 = 0; c2 < photos.length(); c2++) {
                JSONObject photo = photos.optJSONObject(c2);
                if (photo == null) continue;
                HashMap<String, String> hashMap = new HashMap<>();
                hashMap.put("imageType", "damageItem");
                hashMap.put("imageTypeForDisplay", counterText);
                // sendingId is the entry's position in the result as a string, such as "0", "1" or
                // "2". sentSendingIds, skippedSendingIds and pendingSendingId all refer to these
                // strings.
                hashMap.put("sendingId", String.valueOf(sendingCounter));
                hashMap.put("type", photo.optString("type"));
                hashMap.put("filename", photo.optString("filename"));
                sendingCounter++;
                result.add(hashMap);
            }

            counter++;
        }

        // Each general slot is queued only when its stored filename is non-empty. The type comes
        // from the matching generalPhotoNType key.
        String photoFilename = rp.getString("generalPhoto1Filename");
        if (photoFilename.length() > 0) {
            HashMap<String, String> hashMap = new HashMap<>();
            hashMap.put("imageType", "generalPhoto");
            hashMap.put("imageTypeForDisplay", "een algemene foto");
            hashMap.put("sendingId", String.valueOf(sendingCounter));
            hashMap.put("type", rp.getString("generalPhoto1Type"));
            hashMap.put("filename", photoFilename);
            sendingCounter++;
            result.add(hashMap);
        }

        photoFilename = rp.getString("generalPhoto2Filename");
        if (photoFilename.length() > 0) {
            HashMap<String, String> hashMap = new HashMap<>();
            hashMap.put("imageType", "generalPhoto");
            hashMap.put("imageTypeForDisplay", "een algemene foto");
            hashMap.put("sendingId", String.valueOf(sendingCounter));
            hashMap.put("type", rp.getString("generalPhoto2Type"));
            hashMap.put("filename", photoFilename);
            sendingCounter++;
            result.add(hashMap);
        }

        photoFilename = rp.getString("generalPhoto3Filename");
        if (photoFilename.length() > 0) {
            HashMap<String, String> hashMap = new HashMap<>();
            hashMap.put("imageType", "generalPhoto");
            hashMap.put("imageTypeForDisplay", "een algemene foto");
            hashMap.put("sendingId", String.valueOf(sendingCounter));
            hashMap.put("type", rp.getString("generalPhoto3Type"));
            hashMap.put("filename", photoFilename);
            sendingCounter++;
            result.add(hashMap);
        }

        photoFilename = rp.getString("generalPhoto4Filename");
        if (photoFilename.length() > 0) {
            HashMap<String, String> hashMap = new HashMap<>();
            hashMap.put("imageType", "generalPhoto");
            hashMap.put("imageTypeForDisplay", "een algemene foto");
            hashMap.put("sendingId", String.valueOf(sendingCounter));
            hashMap.put("type", rp.getString("generalPhoto4Type"));
            hashMap.put("filename", photoFilename);
            sendingCounter++;
            result.add(hashMap);
        }

        // Extra photos are queued in array order, with their own type and filename.
        JSONArray extraGeneralPhotos = rp.getArray("extraGeneralPhotos");
        for (int c = 0; c < extraGeneralPhotos.length(); c++) {
            if (extraGeneralPhotos.optJSONObject(c) == null) continue;
            JSONObject extraGeneralPhoto = extraGeneralPhotos.optJSONObject(c);
            if (extraGeneralPhoto == null) continue;
            HashMap<String, String> hashMap = new HashMap<>();
            hashMap.put("imageType", "extraGeneralPhoto");
            hashMap.put("imageTypeForDisplay", "een algemene foto");
            hashMap.put("sendingId", String.valueOf(sendingCounter));
            hashMap.put("type", extraGeneralPhoto.optString("type"));
            hashMap.put("filename", extraGeneralPhoto.optString("filename"));
            sendingCounter++;
            result.add(hashMap);
        }

        // Signature entries get imageType "signature". sendNextPhoto leaves them out of the "photo
        // x of y" count and shows a signature message instead.
        photoFilename = rp.getString("signatureFilename");
        if (photoFilename.length() > 0) {
            HashMap<String, String> hashMap = new HashMap<>();
            hashMap.put("imageType", "signature");
            hashMap.put("imageTypeForDisplay", "de handtekening");
            hashMap.put("sendingId", String.valueOf(sendingCounter));
            hashMap.put("type", rp.getString("signatureType"));
            hashMap.put("filename", photoFilename);
            sendingCounter++;
            result.add(hashMap);
        }

        photoFilename = rp.getString("signatureMSNFilename");
        if (photoFilename.length() > 0) {
            HashMap<String, String> hashMap = new HashMap<>();
            hashMap.put("imageType", "signature");
            hashMap.put("imageTypeForDisplay", "de handtekening");
            hashMap.put("sendingId", String.valueOf(sendingCounter));
            hashMap.put("type", rp.getString("signatureMSNType"));
            hashMap.put("filename", photoFilename);
            result.add(hashMap);
        }

        return result;
    }


    /**
     * Returns the email of the configuration driver whose id equals targetId. It returns null when
     * the configuration or its drivers array is missing, or when no driver matches. A matching
     * driver without an email key yields "" rather than null, because optString returns "" for a
     * missing key.
     */
    private String findDriverEmail(String targetId) {
        JSONObject ro = ApiClient.getConfiguration(this);
        if (ro == null) return null;
        JSONArray drivers = ro.optJSONArray("drivers");
        if (drivers == null) return null;
        for (int counter = 0; counter < drivers.length(); counter++) {
            JSONObject driver = drivers.optJSONObject(counter);
            if (driver == null) continue;
            String driverId = driver.optString("id");
            if (driverId.equals(targetId)) {
                return driver.optString("email");
            }
        }
        return null;
    }


    /**
     * The five slot lists are parallel and indexed 0 to 3: placeholder image, fixed filename,
     * image view id, report filename key and report type key. renderGeneralPhotos and
     * onGeneralPhotoClicked rely on all of them keeping the same order and length.
     */
    private ArrayList<Integer> getPhotoPlaceholderIds() {
        ArrayList<Integer> result = new ArrayList<>();
        result.add(R.drawable.placeholder_left_front);
        result.add(R.drawable.placeholder_right_back);
        result.add(R.drawable.placeholder_interior);
        result.add(R.drawable.placeholder_km);
        return result;
    }

    /**
     * The filenames are fixed, so retaking a general photo writes over the same file in the report
     * folder.
     */
    private ArrayList<String> getPhotoFileNames() {
        ArrayList<String> result = new ArrayList<>();
        result.add("general_photo_left_front.jpg");
        result.add("general_photo_right_back.jpg");
        result.add("general_photo_interior.jpg");
        result.add("general_photo_mileage.jpg");
        return result;
    }

    private ArrayList<Integer> getPhotoImageViewIds() {
        ArrayList<Integer> result = new ArrayList<>();
        result.add(R.id.photoButtonImageView1);
        result.add(R.id.photoButtonImageView2);
        result.add(R.id.photoButtonImageView3);
        result.add(R.id.photoButtonImageView4);
        return result;
    }

    private ArrayList<String> getPhotoFilenameKeys() {
        ArrayList<String> result = new ArrayList<>();
        result.add("generalPhoto1Filename");
        result.add("generalPhoto2Filename");
        result.add("generalPhoto3Filename");
        result.add("generalPhoto4Filename");
        return result;
    }

    private ArrayList<String> getPhotoTypeKeys() {
        ArrayList<String> result = new ArrayList<>();
        result.add("generalPhoto1Type");
        result.add("generalPhoto2Type");
        result.add("generalPhoto3Type");
        result.add("generalPhoto4Type");
        return result;
    }

    /**
     * Opens the damage editor for an existing item by index into damageItems. When it returns,
     * onActivityResult redraws the list and the markers whatever the result code.
     */
    private void openDamageItem(int position) {
        Intent intent = new Intent(this, ItemDetailDamageItemActivity.class);
        Bundle bundle = new Bundle();
        bundle.putInt("damageItemPosition", position);
        intent.putExtras(bundle);

        startActivityForResult(intent, RESULT_OPEN_DAMAGE_ITEM);
    }

    /**
     * Clears and rebuilds the damage list from the report. Each row holds the item number, a
     * column of photo thumbnails, the damage type, a vertical divider and a delete icon. Tapping a
     * row opens that item. With no items, a single message is shown instead.
     */
    final void renderDamageItems() {
        final JsonModel rp = ApiClient.getCurrentReport(this);
        JSONArray damageItems = rp.getArray("damageItems");
        LinearLayout damageListScrollContainer = (LinearLayout) findViewById(R.id.damageListScrollContainer);
        damageListScrollContainer.removeAllViews();

        for (int counter = 0; counter < damageItems.length(); counter++) {
            // The divider above the first row is added only once. Each row then adds a divider
            // below itself, so every pair of rows is separated by a single line.
            if (counter == 0) {
                View divider = new View(this);
                divider.setBackgroundColor(Color.parseColor("#d6d6d6"));
                damageListScrollContainer.addView(divider, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 1));
            }

            // Copied into a final local so the click listener opens the item this row was built
            // for.
            final int position = counter;
            final JSONObject damageItem = damageItems.optJSONObject(counter);

            LinearLayout ll = new LinearLayout(this);
            ll.setOrientation(LinearLayout.HORIZONTAL);
            ll.setBackgroundColor(Color.WHITE);
            ll.setMinimumHeight(ApiClient.dpToPx(this, 40));
            ll.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    openDamageItem(position);
                }
            });
            damageListScrollContainer.addView(ll, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));

            TextView textView = new TextView(this);
            textView.setTypeface(Typeface.DEFAULT_BOLD);
            textView.setText("#" + String.valueOf(counter + 1));
            textView.setTextColor(ApiClient.getPrimaryColor());
            textView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14);
            textView.setMinimumWidth(ApiClient.dpToPx(this, 25));

            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
            params.leftMargin = ApiClient.dpToPx(this, 10);
            params.gravity = Gravity.CENTER_VERTICAL;
            ll.addView(textView, params);


            LinearLayout imageContainer = new LinearLayout(this);
            imageContainer.setOrientation(LinearLayout.VERTICAL);
            // The image column is a fixed 100dp wide, and the thumbnails are stacked in it
            // vertically.
            LinearLayout.LayoutParams imgContainerParams = new LinearLayout.LayoutParams(ApiClient.dpToPx(this, 100), LinearLayout.LayoutParams.WRAP_CONTENT);
            imgContainerParams.topMargin = ApiClient.dpToPx(this, 3);
            imgContainerParams.bottomMargin = ApiClient.dpToPx(this, 3);
            imgContainerParams.rightMargin = ApiClient.dpToPx(this, 5);
            imgContainerParams.gravity = Gravity.LEFT | Gravity.CENTER_VERTICAL;
            ll.addView(imageContainer, imgContainerParams);

            JSONArray photos = damageItem.optJSONArray("photos");
            if (photos != null && photos.length() != 0) {
                for (int photoIndex = 0; photoIndex < photos.length(); photoIndex++) {
                    final JSONObject photo = photos.optJSONObject(photoIndex);
                    final ImageView photoView = new ImageView(this);
                    photoView.setAdjustViewBounds(true);
                    photoView.setScaleType(ImageView.ScaleType.FIT_CENTER);
                    LinearLayout.LayoutParams photoParams = new LinearLayout.LayoutParams(ApiClient.dpToPx(this, 100), ApiClient.dpToPx(this, 75));
                    photoParams.topMargin = ApiClient.dpToPx(this, 2);
                    photoParams.bottomMargin = ApiClient.dpToPx(this, 2);
                    imageContainer.addView(photoView, photoParams);

                    File file = ApiClient.getReportImageFile(this, rp, photo.optString("filename"));
                    ApiClient.getImageLoader(this).displayImage("file:///" + file.getAbsolutePath(), photoView, null, new ImageLoadingListener() {
                        @Override
                        public void onLoadingComplete(String s, View view, Bitmap bitmap) {
                        }

                        @Override
                        public void onLoadingStarted(String s, View view) {
                        }

                        @Override
                        public void onLoadingFailed(String s, View view, FailReason failReason) {
                            photoView.setVisibility(View.GONE);
                        }

                        @Override
                        public void onLoadingCancelled(String s, View view) {
                        }
                    });
                }
            }

            String damageTypeText = damageItem.optString("damageType");
            TextView damageTextView = new TextView(this);
            damageTextView.setTextColor(Color.parseColor("#515151"));
            damageTextView.setPaintFlags(damageTextView.getPaintFlags() | Paint.SUBPIXEL_TEXT_FLAG);
            damageTextView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14);
            ApiClient.getRegularTypeface(this);
            Typeface typeface = ApiClient.getRegularTypeface(this);
            // The damage type text is wrapped in a TypefaceSpan covering the whole string, so it
            // uses the app's regular typeface.
            SpannableStringBuilder sb = new SpannableStringBuilder();
            sb.append(damageTypeText);
            TypefaceSpan typefaceSpan = new TypefaceSpan(typeface);
            sb.setSpan(typefaceSpan, 0, sb.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            damageTextView.setText(sb);

            // A width of 0 with weight 1 gives the text all the space left between the image
            // column and the delete icon.
            LinearLayout.LayoutParams damageParams = new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT);
            damageParams.leftMargin = ApiClient.dpToPx(this, 10);
            damageParams.rightMargin = ApiClient.dpToPx(this, 5);
            damageParams.weight = 1;
            damageParams.gravity = Gravity.CENTER_VERTICAL;
            ll.addView(damageTextView, damageParams);

            View vDivider = new View(this);
            vDivider.setBackgroundColor(Color.parseColor("#d6d6d6"));
            ll.addView(vDivider, new LinearLayout.LayoutParams(1, LinearLayout.LayoutParams.MATCH_PARENT));

            TextView tv = new TextView(this);
            // Deleting is handled by DeleteDamageClickListener. It receives the item's index, its
            // label, the live damageItems array and the item's photos.
            tv.setOnClickListener(new DeleteDamageClickListener(this, position, damageTypeText, damageItems, photos));
            tv.setGravity(Gravity.CENTER);
            // Iconify.addIcons replaces the "{fa-trash}" placeholder text with the matching icon
            // glyph.
            tv.setText("{fa-trash}");
            tv.setTextColor(ApiClient.getAccentColor());
            tv.setTextSize(TypedValue.COMPLEX_UNIT_SP, 20);
            Iconify.addIcons(tv);
            ll.addView(tv, new LinearLayout.LayoutParams(ApiClient.dpToPx(this, 40), LinearLayout.LayoutParams.MATCH_PARENT));


            View divider = new View(this);
            divider.setBackgroundColor(Color.parseColor("#d6d6d6"));
            damageListScrollContainer.addView(divider, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 1));
        }

        // Without items, a single line of message text is shown in place of the list.
        if (damageItems.length() == 0) {
            TextView t = new TextView(this);
            ApiClient.applyFont(this, t, false);
            t.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14);
            t.setTextColor(ApiClient.getAccentColor());
            t.setText("Er zijn geen schadeitems toegevoegd");
            LinearLayout.LayoutParams llp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
            llp.setMargins(ApiClient.dpToPx(this, 10), ApiClient.dpToPx(this, 8), ApiClient.dpToPx(this, 10), ApiClient.dpToPx(this, 5));
            damageListScrollContainer.addView(t, llp);
        }
    }


    /**
     * Removes all existing markers and redraws them from the report. It is called after the damage
     * editor returns and when the "damagePickerSizeChanged" broadcast arrives.
     */
    final void refreshDamageMarkers() {
        final RelativeLayout rl = (RelativeLayout) findViewById(R.id.damagePickerImageRelativeLayout);

        if (rl != null) {
            // The loop runs from the last child down to the first, so removing a child never
            // shifts the index of a child that has not been checked yet.
            for (int c = rl.getChildCount() - 1; c >= 0; c--) {
                if (rl.getChildAt(c).getId() == DAMAGE_MARKER_VIEW_ID) {
                    rl.removeViewAt(c);
                }
            }
        }


        // Drawing is posted so it runs after the pending layout pass, when the picker's measured
        // size reflects the current layout.
        rl.post(new Runnable() {
            @Override
            public void run() {
                drawDamageMarkers();
            }
        });
    }

    /**
     * Draws one marker per damage item, scaling the stored 0 to 2 positions by the picker's
     * measured size. For example, on an 800 by 1000 picker, the position (1.0, 0.5) lands at (400,
     * 250). The label c+1 and the index c match the numbering in renderDamageItems.
     */
    private void drawDamageMarkers() {
        JsonModel rp = ApiClient.getCurrentReport(this);
        final JSONArray damageItems = rp.getArray("damageItems");
        final RelativeLayout rl = (RelativeLayout) findViewById(R.id.damagePickerImageRelativeLayout);

        final DamagePickerRelativeLayout dprl = (DamagePickerRelativeLayout) findViewById(R.id.damagePickerRelativeLayout);
        float rlHeight = dprl.getMeasuredHeight();
        float rlWidth = dprl.getMeasuredWidth();

        boolean addedMarker = false;
        for (int c = 0; c < damageItems.length(); c++) {
            JSONObject damageItem = damageItems.optJSONObject(c);
            float item_x;
            float item_y;

            // An item whose stored position is empty or not a number throws NumberFormatException
            // and simply gets no marker; Float.parseFloat("") is one such case.
            try {
                item_x = Float.parseFloat(damageItem.optString("positionX"));
                item_y = Float.parseFloat(damageItem.optString("positionY"));
                addDamageMarker(scaleCoordinate(rlWidth, item_x), scaleCoordinate(rlHeight, item_y), String.valueOf(c + 1), c);
                addedMarker = true;
            } catch (NumberFormatException e) {
            }
        }

        // When no marker was drawn, a GONE child view is added to the picker layout instead.
        if (!addedMarker) {
            View v = new View(this);
            v.setVisibility(View.GONE);
            rl.addView(v, new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT));
        }

    }


    /**
     * Lays the extra photos out two tiles per row. A row is opened on demand and closed once it
     * holds two tiles, followed by the "add new" tile and empty filler tiles up to the end of the
     * row. For example, with three photos the second row holds photo 3 and the add tile; with two
     * photos it holds the add tile and one filler.
     */
    private void renderExtraPhotos() {
        JsonModel rp = ApiClient.getCurrentReport(this);

        LinearLayout photoParentLayout = (LinearLayout) findViewById(R.id.extraPhotoParentLayout);
        photoParentLayout.removeAllViews();
        JSONArray generalPhotos = rp.getArray("extraGeneralPhotos");
        LinearLayout tempContainer = null;
        int counter = 0;
        for (int index = 0; index < generalPhotos.length(); index++) {

            // Entries that are not JSON objects are skipped without using up a tile.
            if (generalPhotos.optJSONObject(index) == null) continue;
            JSONObject photoObject = generalPhotos.optJSONObject(index);
            if (photoObject == null) continue;

            // tempContainer is null whenever the previous row is full, so a new row is created
            // before the next tile.
            if (tempContainer == null) {
                tempContainer = new LinearLayout(this);
                tempContainer.setOrientation(LinearLayout.HORIZONTAL);
                tempContainer.setWeightSum(2);
                photoParentLayout.addView(tempContainer, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT));
            }

            final String filename = photoObject.optString("filename");
            final File file = ApiClient.getReportImageFile(this, rp, filename);

            LinearLayout photoTile = new LinearLayout(this);
            photoTile.setOrientation(LinearLayout.VERTICAL);
            LinearLayout.LayoutParams tileParams = new LinearLayout.LayoutParams(ApiClient.dpToPx(this, 200), LinearLayout.LayoutParams.WRAP_CONTENT);
            tileParams.weight = 1;
            tileParams.setMargins(ApiClient.dpToPx(this, 8), ApiClient.dpToPx(this, 8), ApiClient.dpToPx(this, 8), ApiClient.dpToPx(this, 8));
            tempContainer.addView(photoTile, tileParams);


            // An existing file shows a thumbnail that opens the viewer. A missing file shows a
            // camera icon that retakes the photo into the same filename.
            if (file != null && file.exists()) {
                ImageView photoView = new ImageView(this);
                photoView.setScaleType(ImageView.ScaleType.FIT_CENTER);
                LinearLayout.LayoutParams photoParams = new LinearLayout.LayoutParams(ApiClient.dpToPx(this, 200), ApiClient.dpToPx(this, 150));
                photoParams.gravity = Gravity.CENTER_HORIZONTAL;
                photoTile.addView(photoView, photoParams);

                ApiClient.getImageLoader(this).displayImage("file:///" + file.getAbsolutePath(), photoView, null, new ImageLoadingListener() {
                    @Override
                    public void onLoadingComplete(String s, View view, Bitmap bitmap) {
                    }

                    @Override
                    public void onLoadingStarted(String s, View view) {
                    }

                    @Override
                    public void onLoadingFailed(String s, View view, FailReason failReason) {
                    }

                    @Override
                    public void onLoadingCancelled(String s, View view) {
                    }
                });
                photoTile.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        Intent intent = new Intent(ItemDetailActivity.this, PhotoViewerActivity.class);
                        Bundle bundle = new Bundle();
                        bundle.putString("photoPath", file.getAbsolutePath());
                        intent.putExtras(bundle);
                        intent.setFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);
                        startActivityForResult(intent, 0);
                    }
                });
            } else {
                TextView tv = new TextView(this);
                tv.setText("{fa-camera}");
                tv.setTextColor(ApiClient.getAccentColor());
                tv.setTextSize(TypedValue.COMPLEX_UNIT_SP, 25);
                tv.setGravity(Gravity.CENTER);

                Iconify.addIcons(tv);
                photoTile.addView(tv, new LinearLayout.LayoutParams(ApiClient.dpToPx(this, 200), ApiClient.dpToPx(this, 150)));

                photoTile.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // currentImageKey is null here, so onActivityResult does not record a
                        // general slot; the filename is already listed in extraGeneralPhotos, and
                        // only the extra photos are redrawn.
                        currentImageId = filename;
                        currentImageKey = null;
                        requestCameraAndCapture();
                    }
                });
            }

            // counter holds the number of tiles in the current row. When it reaches 2, the row is
            // closed and counting starts again.
            counter++;
            if (counter > 1) {
                tempContainer = null;
                counter = 0;
            }
        }

        // add new item
        if (tempContainer == null) {
            // The add tile goes into the open row if there is one, or into a new row.
            tempContainer = new LinearLayout(this);
            tempContainer.setOrientation(LinearLayout.HORIZONTAL);
            tempContainer.setWeightSum(2);
            photoParentLayout.addView(tempContainer, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT));
        }

        RelativeLayout addNewLayout = new RelativeLayout(this);
        addNewLayout.setBackgroundColor(ApiClient.getAccentColor());
        addNewLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Marks the next photo as a new extra photo. The file itself is created by
                // createPhotoFile only once the photo result arrives.
                currentImageId = CURRENT_IMAGE_KEY_ID_EXTRA;
                requestCameraAndCapture();
            }
        });
        LinearLayout.LayoutParams parentLayoutParams = new LinearLayout.LayoutParams(ApiClient.dpToPx(this, 200), ApiClient.dpToPx(this, 150));
        parentLayoutParams.weight = 1;
        parentLayoutParams.setMargins(ApiClient.dpToPx(this, 8), ApiClient.dpToPx(this, 8), ApiClient.dpToPx(this, 8), ApiClient.dpToPx(this, 8));
        tempContainer.addView(addNewLayout, parentLayoutParams);

        LinearLayout addNewIconLayout = new LinearLayout(this);
        addNewIconLayout.setOrientation(LinearLayout.VERTICAL);
        RelativeLayout.LayoutParams iconLayoutParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
        iconLayoutParams.addRule(RelativeLayout.CENTER_IN_PARENT, RelativeLayout.TRUE);
        addNewLayout.addView(addNewIconLayout, iconLayoutParams);

        TextView cameraIconTextView = new TextView(this);
        cameraIconTextView.setText("{fa-camera}");
        cameraIconTextView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 25);
        cameraIconTextView.setTextColor(Color.WHITE);
        cameraIconTextView.setGravity(Gravity.CENTER);
        Iconify.addIcons(cameraIconTextView);
        LinearLayout.LayoutParams tvCameraParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        tvCameraParams.gravity = Gravity.CENTER_HORIZONTAL;
        tvCameraParams.setMargins(ApiClient.dpToPx(this, 5), ApiClient.dpToPx(this, 15), ApiClient.dpToPx(this, 5), ApiClient.dpToPx(this, 5));
        addNewIconLayout.addView(cameraIconTextView, tvCameraParams);

        // The label is created anew on each render, and updateTakePhotoLabel sets its text for the
        // current photo source.
        photoButtonLabel = new TextView(this);
        updateTakePhotoLabel();
        photoButtonLabel.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14);
        ApiClient.applyFont(this, photoButtonLabel, true);
        photoButtonLabel.setTextColor(Color.WHITE);
        LinearLayout.LayoutParams tvLayoutParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        tvLayoutParams.gravity = Gravity.CENTER_HORIZONTAL;
        tvLayoutParams.setMargins(ApiClient.dpToPx(this, 5), ApiClient.dpToPx(this, 5), ApiClient.dpToPx(this, 5), ApiClient.dpToPx(this, 5));
        addNewIconLayout.addView(photoButtonLabel, tvLayoutParams);

        // The add tile counts toward the row like a photo tile, which decides whether filler tiles
        // are needed.
        counter++;
        if (counter > 1) {
            tempContainer = null;
            counter = 0;
        }

        // fill the rest of the row with empty tiles
        while (counter != 0) {
            // With one tile in the row, counter is 1: one filler is added, counter becomes 2, and
            // the reset to 0 ends the loop. With a full row, counter is already 0 and nothing is
            // added.
            LinearLayout photoTile = new LinearLayout(this);
            photoTile.setOrientation(LinearLayout.VERTICAL);
            LinearLayout.LayoutParams tileParams = new LinearLayout.LayoutParams(ApiClient.dpToPx(this, 200), LinearLayout.LayoutParams.WRAP_CONTENT);
            tileParams.weight = 1;
            tileParams.setMargins(ApiClient.dpToPx(this, 8), ApiClient.dpToPx(this, 8), ApiClient.dpToPx(this, 8), ApiClient.dpToPx(this, 8));
            tempContainer.addView(photoTile, tileParams);

            counter++;
            if (counter > 1) {
                tempContainer = null;
                counter = 0;
            }
        }


    }

    /**
     * Shows the four general photo slots. Whether a slot shows a photo depends on its fixed
     * filename existing on disk, not on the report keys. The placeholder appears when the file is
     * missing or when loading it fails.
     */
    private void renderGeneralPhotos() {

        JsonModel rp = ApiClient.getCurrentReport(this);


        // The bound of 4 matches the length of each parallel slot list.
        for (int counter = 0; counter < 4; counter++) {
            final String filename = getPhotoFileNames().get(counter);
            final int placeHolderImageId = getPhotoPlaceholderIds().get(counter);

            final File file = ApiClient.getReportImageFile(this, rp, filename);

            final ImageView iv = (ImageView) findViewById(getPhotoImageViewIds().get(counter));

            if (file != null && file.exists()) {
                ApiClient.getImageLoader(this).displayImage("file:///" + file.getAbsolutePath(), iv, null, new ImageLoadingListener() {
                    @Override
                    public void onLoadingComplete(String s, View view, Bitmap bitmap) {
                    }

                    @Override
                    public void onLoadingStarted(String s, View view) {
                    }

                    @Override
                    public void onLoadingFailed(String s, View view, FailReason failReason) {
                        iv.setImageResource(placeHolderImageId);
                    }

                    @Override
                    public void onLoadingCancelled(String s, View view) {
                    }
                });
            } else {
                iv.setImageResource(placeHolderImageId);
            }
        }
    }

    /**
     * Underlines the source text with Html.fromHtml "<u>" and shows gallery or camera according to
     * pickFromGallery.
     */
    private void updatePhotoSourceLabel() {
        TextView textView = (TextView) findViewById(R.id.getPictureSourceLabel);
        if (pickFromGallery) {
            textView.setText(Html.fromHtml("<u>bron nieuwe foto: galerij</u>"));
        } else {
            textView.setText(Html.fromHtml("<u>bron nieuwe foto: camera</u>"));
        }
    }

    /**
     * Shows the customer signature image only when its filename is set, the file exists and
     * BitmapFactory decodes it; otherwise it shows the tappable label. Decoding is synchronous on
     * the calling thread.
     */
    private void updateSignatureView() {
        JsonModel rp = ApiClient.getCurrentReport(this);
        ImageView iv = (ImageView) findViewById(R.id.signatureImageView);
        TextView textView = (TextView) findViewById(R.id.signatureInfoLabelTextView);

        boolean didLoadImage = false;
        String filename = rp.getString("signatureFilename");
        if (filename.length() > 0) {
            File file = ApiClient.getReportImageFile(this, rp, filename);
            if (file.exists()) {
                Bitmap bMap = BitmapFactory.decodeFile(file.getAbsolutePath());
                if (bMap != null) {
                    iv.setImageBitmap(bMap);
                    didLoadImage = true;
                }
            }
        }
        if (didLoadImage) {
            iv.setVisibility(View.VISIBLE);
            textView.setVisibility(View.GONE);
        } else {
            iv.setVisibility(View.GONE);
            textView.setVisibility(View.VISIBLE);
        }
    }


    /**
     * Same logic as updateSignatureView, but for the signatureMSN keys and views.
     */
    private void updateMsnSignatureView() {
        JsonModel rp = ApiClient.getCurrentReport(this);
        ImageView iv = (ImageView) findViewById(R.id.signatureMSNImageView);
        TextView textView = (TextView) findViewById(R.id.signatureMSNInfoLabelTextView);

        boolean didLoadImage = false;
        String filename = rp.getString("signatureMSNFilename");
        if (filename.length() > 0) {
            File file = ApiClient.getReportImageFile(this, rp, filename);
            if (file.exists()) {
                Bitmap bMap = BitmapFactory.decodeFile(file.getAbsolutePath());
                if (bMap != null) {
                    iv.setImageBitmap(bMap);
                    didLoadImage = true;
                }
            }
        }
        if (didLoadImage) {
            iv.setVisibility(View.VISIBLE);
            textView.setVisibility(View.GONE);
        } else {
            iv.setVisibility(View.GONE);
            textView.setVisibility(View.VISIBLE);
        }
    }


    /**
     * Deletes the image file, then clears the report keys that refer to it. The argument is
     * compared as a bare filename against the four general slots in order; only the first match is
     * cleared. Otherwise the extra photos are rebuilt without entries of that filename, which also
     * drops entries that are not objects. The report is saved at the end.
     */
    private void removePhoto(String filePath) {
        ApiClient.deleteReportImage(this, ApiClient.getCurrentReport(this), filePath);
        JsonModel rp = ApiClient.getCurrentReport(this);
        if (filePath.equals(rp.getString("generalPhoto1Filename"))) {
            rp.removeKey("generalPhoto1Filename");
            rp.removeKey("generalPhoto1Type");
        } else if (filePath.equals(rp.getString("generalPhoto2Filename"))) {
            rp.removeKey("generalPhoto2Filename");
            rp.removeKey("generalPhoto2Type");
        } else if (filePath.equals(rp.getString("generalPhoto3Filename"))) {
            rp.removeKey("generalPhoto3Filename");
            rp.removeKey("generalPhoto3Type");
        } else if (filePath.equals(rp.getString("generalPhoto4Filename"))) {
            rp.removeKey("generalPhoto4Filename");
            rp.removeKey("generalPhoto4Type");
        } else {
            // For the extra photos, a new array is built rather than removing entries in place.
            // This drops every entry with a matching filename.
            JSONArray generalPhotos = rp.getArray("extraGeneralPhotos");
            JSONArray newArray = new JSONArray();
            for (int i = 0; i < generalPhotos.length(); i++) {
                if (generalPhotos.optJSONObject(i) == null) continue;
                JSONObject photoObject = generalPhotos.optJSONObject(i);
                if (photoObject == null) continue;
                if (!photoObject.optString("filename").equals(filePath)) {
                    newArray.put(photoObject);
                }
            }
            rp.putArray("extraGeneralPhotos", newArray);
        }
        saveReport();
    }

    /**
     * Writes the shared current report to storage. Callers change the report model first and then
     * call this to persist the change.
     */
    final void saveReport() {
        ApiClient.writeReport(this, ApiClient.getCurrentReport(this));
    }


    /**
     * Uploads exactly one queued entry that is neither sent nor skipped, then returns. The flag-2
     * response calls it again for the next entry. When no entry is left, it calls completeReport.
     * When a photo cannot be loaded, it stops and asks the user to retry, skip or cancel.
     */
    private void sendNextPhoto() {
        boolean didFindPhoto = false;

        if (photoSendList != null) {

            // photoAmount counts every queued entry except signatures, so the progress text only
            // counts photos.
            int photoAmount = 0;
            for (HashMap<String, String> map : photoSendList) {
                if (!map.get("imageType").equals("signature")) photoAmount++;
            }

            for (HashMap<String, String> map : photoSendList) {
                final String sendingId = map.get("sendingId");

                // skip if already sent or skipped
                if ((sentSendingIds != null && sentSendingIds.contains(sendingId)) ||
                        skippedSendingIds != null && skippedSendingIds.contains(sendingId))
                    continue;

                // This is the 1-based position of the entry about to be sent. For example, with 2
                // sent and 1 skipped out of 5 photos, it shows "foto 4 van 5".
                int sentAndSkipped = (sentSendingIds != null ? sentSendingIds.size() + 1 : 1) + (skippedSendingIds != null ? skippedSendingIds.size() : 0);
                String imageType = map.get("imageType");
                String imageTypeText = map.get("imageTypeForDisplay");

                String filename = map.get("filename");
                String photoType = map.get("type");

                didFindPhoto = true;

                if (imageType.equals("signature")) {
                    if (progressDialog != null)
                        progressDialog.setMessage("Verzenden van handtekening...");
                } else {
                    if (progressDialog != null)
                        progressDialog.setMessage("Verzenden van foto " + sentAndSkipped + " van " + photoAmount + "...");
                }

                JsonModel rp = ApiClient.getCurrentReport(this);
                File file = ApiClient.getReportImageFile(this, rp, filename);

                // The bitmap is loaded synchronously with the target size that
                // AppUtils.getScaledSize returns for a 1024 by 1024 box. A missing or unreadable
                // file gives null.
                Bitmap bitmap = ApiClient.getLiteImageLoader(this).loadImageSync("file:///" + file.getAbsolutePath(), AppUtils.getScaledSize(file.getAbsolutePath(), 1024, 1024));

                // When the image cannot be loaded, didFindPhoto is already true, so completeReport
                // is not called. The chain stops here until the user chooses an action.
                if (bitmap == null) {

                    if (progressDialog != null && progressDialog.isShowing()) {
                        progressDialog.dismiss();

                        String errorText = imageTypeText == null ? "Er is een fout opgetreden bij het verzenden van een foto" : "Er is een fout opgetreden bij het verzenden van " + imageTypeText;

                        ApiClient.getContext(this);
                        AlertDialog.Builder builder = new AlertDialog.Builder(this);
                        builder.setMessage(errorText)
                                .setPositiveButton("Opnieuw proberen", new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        // Retrying restarts from sendReport, which creates the
                                        // server report again and resends every entry that was not
                                        // skipped.
                                        sendReport();
                                    }
                                });
                        builder.setNeutralButton("Foto overslaan", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // The skip is recorded before sendReport runs, so the rebuilt
                                // queue passes over this entry and completeReport reports it under
                                // skippedImages.
                                if (skippedSendingIds == null) {
                                    skippedSendingIds = new ArrayList<>();
                                }
                                skippedSendingIds.add(sendingId);

                                sendReport();
                            }
                        });
                        // Cancelling leaves the skip list unchanged. The next send started from a
                        // button clears it.
                        builder.setNegativeButton("Annuleren", null);

                        builder.create().show();
                    }
                    break;
                }


                // The id is stored before the request, so the response can be matched to this
                // entry.
                pendingSendingId = sendingId;

                // send now
                JSONObject photo = new JSONObject();
                try {
                    photo.put("function", "addImage");
                    photo.put("reportId", rp.getString("serverReportId"));
                    photo.put("sendingId", sendingId);
                    photo.put("type", photoType);
                    photo.put("filename", filename);

                } catch (JSONException e) {
                    e.printStackTrace();
                }

                // Flag 2 routes the answer to the photo branch of onResponse. The loaded bitmap is
                // passed along with the JSON request.
                ApiClient.startRequestThread(this, this, photo, 2, ApiClient.getServiceUrl(this), bitmap);

                // Only one entry is sent per call.
                break;
            }
        }

        // Nothing left to send, because the queue is empty or every entry is sent or skipped, so
        // the report is finished.
        if (!didFindPhoto) {
            completeReport();
        }
    }


    /**
     * Sets the "add new" tile's text to "Kies foto" for the gallery or "Maak foto" for the camera,
     * underlined. It does nothing until renderExtraPhotos has created the label.
     */
    private void updateTakePhotoLabel() {
        if (photoButtonLabel != null) {
            String text = "Maak foto";
            if (pickFromGallery) {
                text = "Kies foto";
            }

            photoButtonLabel.setText(Html.fromHtml("<u>" + text + "</u>"));
        }
    }

    /**
     * Points the shared date and mileage fields at the keys of the current report type. For
     * "issue" they show the "uit" titles with dateOut and mileageOut; for "intake" the "in" titles
     * with dateIn and mileageIn. For any other type both fields are hidden.
     */
    private void updateDateAndMileage() {
        JsonModel rp = ApiClient.getCurrentReport(this);
        String reportType = rp.getString("reportType");

        InputLayout mileageInputLayout = (InputLayout) findViewById(R.id.mileageInputLayout);
        InputLayout dateInputLayout = (InputLayout) findViewById(R.id.dateTakenInputLayout);

        if (reportType.equals("issue")) {
            dateInputLayout.setTitleValue("Datum uit");
            mileageInputLayout.setTitleValue("Kilometerstand uit");

            dateInputLayout.setVisibility(View.VISIBLE);
            mileageInputLayout.setVisibility(View.VISIBLE);
            // valueDate is assigned directly, and refreshDate(false) then updates the displayed
            // value.
            dateInputLayout.valueDate = rp.getLong("dateOut");
            dateInputLayout.refreshDate(false);
            mileageInputLayout.setValueText(rp.getString("mileageOut"));
        } else if (reportType.equals("intake")) {
            dateInputLayout.setTitleValue("Datum in");
            mileageInputLayout.setTitleValue("Kilometerstand in");

            dateInputLayout.setVisibility(View.VISIBLE);
            mileageInputLayout.setVisibility(View.VISIBLE);
            dateInputLayout.valueDate = rp.getLong("dateIn");
            dateInputLayout.refreshDate(false);
            mileageInputLayout.setValueText(rp.getString("mileageIn"));
        } else {
            dateInputLayout.setVisibility(View.GONE);
            mileageInputLayout.setVisibility(View.GONE);
        }
    }

    /**
     * Opens the gallery when pickFromGallery is set or the device has no camera. Otherwise it
     * opens the camera, which writes to a fixed temporary file. The result comes back under
     * RESULT_PICK_PHOTO or RESULT_TAKE_PHOTO.
     */
    private void launchPhotoCapture() {
        if (pickFromGallery || !ApiClient.hasCamera(this)) {
            Intent intent = new Intent();
            intent.setType("image/*");
            intent.setAction(Intent.ACTION_GET_CONTENT);
            startActivityForResult(Intent.createChooser(intent, "Selecteer een foto"), RESULT_PICK_PHOTO);
        } else {
            // Every capture uses the same temporary path, capturedImages/image.jpg under the app's
            // files folder. onActivityResult renames that file into the report folder.
            File mediaStorageDir = new File(getFilesDir(), "capturedImages");
            if (!mediaStorageDir.exists()) {
                mediaStorageDir.mkdirs();
            }

            // FileProvider.getUriForFile throws IllegalArgumentException unless a provider with
            // this authority is configured to share the capturedImages folder.
            Uri uri = FileProvider.getUriForFile(this, "nl.brivilio.mobilityservice.fileprovider", new File(mediaStorageDir, "image.jpg"));

            final Intent captureIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);

            // Read and write access to the content Uri is granted to every activity that can
            // handle the capture intent, so whichever camera app the user picks can write the
            // image.
            List<ResolveInfo> resInfoList = getPackageManager().queryIntentActivities(captureIntent, PackageManager.MATCH_DEFAULT_ONLY);
            for (ResolveInfo resolveInfo : resInfoList) {
                String packageName = resolveInfo.activityInfo.packageName;
                grantUriPermission(packageName, uri, Intent.FLAG_GRANT_WRITE_URI_PERMISSION | Intent.FLAG_GRANT_READ_URI_PERMISSION);
            }

            // EXTRA_OUTPUT makes the camera app write the full image to the Uri instead of
            // returning a thumbnail.
            captureIntent.putExtra(MediaStore.EXTRA_OUTPUT, uri);

            startActivityForResult(captureIntent, RESULT_TAKE_PHOTO);
        }
    }


    /**
     * The camera permission is only needed on the camera path. If it is not granted yet, the
     * request is made, and onRequestPermissionsResult calls launchPhotoCapture once it is granted.
     */
    private void requestCameraAndCapture() {
        if (!pickFromGallery && ApiClient.hasCamera(this)) {
            if (ContextCompat.checkSelfPermission(this, Manifest.permission.CAMERA)
                    != PackageManager.PERMISSION_GRANTED) {
                ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.CAMERA}, PERMISSION_REQUEST_CODE_CAMERA);
                // handle permission on result
            } else {
                launchPhotoCapture();
            }
        } else {
            launchPhotoCapture();
        }
    }


    /**
     * Shows the license number in the header once it has at least six characters after dashes are
     * removed, for example "AB-12-CD" becomes "AB12CD". Shorter input shows "Nieuw rapport".
     * AppUtils.normalizePlate formats the text.
     */
    private void updateTitle() {
        TextView headerTextView = (TextView) findViewById(R.id.headerTextView);
        ApiClient.applyFont(this, headerTextView, true);

        JsonModel rp = ApiClient.getCurrentReport(this);
        String typeValue = rp.getString("licenseNumber").replace("-", "");

        String text = "Nieuw rapport";
        if (typeValue.length() >= 6) {
            text = AppUtils.normalizePlate(typeValue);
        }

        headerTextView.setText(text);
    }


    /**
     * Handles choice fields: it stores the chosen value under the field's report key and saves.
     * Some fields then lead on to the next empty field: fuel reservoir opens fuel type, which
     * focuses mileage; tires opens the exterior state, which opens the interior state, which
     * focuses the state remarks; papers type opens the number of keys.
     */
    @Override
    public void onValueSelected(InputLayout sender, String newValue, String displayValue) {
        if (sender.getId() == R.id.fuelReservoirInputLayout) {
            JsonModel rp = ApiClient.getCurrentReport(this);
            rp.putString("fuelReservoir", newValue);
            saveReport();

            InputLayout fuelTypeInputLayout = (InputLayout) findViewById(R.id.fuelTypeInputLayout);
            // The next choice dialog opens only when that field is still empty, so re-editing a
            // value does not force a walk through the whole chain again.
            if (fuelTypeInputLayout.getValue().length() == 0) {
                AppUtils.hideKeyboard(this);
                fuelTypeInputLayout.showChoiceDialog();
            }

        } else if (sender.getId() == R.id.stateInteriorInputLayout) {
            JsonModel rp = ApiClient.getCurrentReport(this);
            rp.putString("stateInterior", newValue);
            saveReport();

            InputLayout stateRemarksInputLayout = (InputLayout) findViewById(R.id.stateRemarksInputLayout);
            stateRemarksInputLayout.editText.requestFocus();
            AppUtils.showKeyboard(this);

        } else if (sender.getId() == R.id.fuelTypeInputLayout) {
            JsonModel rp = ApiClient.getCurrentReport(this);
            rp.putString("fuelType", newValue);
            saveReport();

            // The charging fields are shown only for "plugin hybrid" and "ev", the same rule
            // onCreate applies when restoring the form.
            if (newValue.equals("plugin hybrid") || newValue.equals("ev")) {
                findViewById(R.id.chargeKeyInputLayout).setVisibility(View.VISIBLE);
                findViewById(R.id.chargeCable230InputLayout).setVisibility(View.VISIBLE);
                findViewById(R.id.chargeCableMennekesInputLayout).setVisibility(View.VISIBLE);
            } else {
                findViewById(R.id.chargeKeyInputLayout).setVisibility(View.GONE);
                findViewById(R.id.chargeCable230InputLayout).setVisibility(View.GONE);
                findViewById(R.id.chargeCableMennekesInputLayout).setVisibility(View.GONE);
            }


            // Mileage gets focus only when it is visible, which is when the report type is "issue"
            // or "intake".
            InputLayout mileageInputLayout = (InputLayout) findViewById(R.id.mileageInputLayout);
            if (mileageInputLayout.getVisibility() == View.VISIBLE) {
                mileageInputLayout.editText.requestFocus();
                AppUtils.showKeyboard(this);
            }
        } else if (sender.getId() == R.id.numberOfKeysInputLayout) {
            JsonModel rp = ApiClient.getCurrentReport(this);
            rp.putString("numberOfKeys", newValue);
            saveReport();

        } else if (sender.getId() == R.id.tiresInputLayout) {
            JsonModel rp = ApiClient.getCurrentReport(this);
            rp.putString("tires", newValue);
            saveReport();

            InputLayout stateExteriorInputLayout = (InputLayout) findViewById(R.id.stateExteriorInputLayout);
            if (stateExteriorInputLayout.getValue().length() == 0) {
                AppUtils.hideKeyboard(this);
                stateExteriorInputLayout.showChoiceDialog();
            }


        } else if (sender.getId() == R.id.stateExteriorInputLayout) {
            JsonModel rp = ApiClient.getCurrentReport(this);
            rp.putString("stateExterior", newValue);
            saveReport();

            InputLayout stateInteriorInputLayout = (InputLayout) findViewById(R.id.stateInteriorInputLayout);
            if (stateInteriorInputLayout.getValue().length() == 0) {
                AppUtils.hideKeyboard(this);
                stateInteriorInputLayout.showChoiceDialog();
            }

        } else if (sender.getId() == R.id.navigationInputLayout) {
            JsonModel rp = ApiClient.getCurrentReport(this);
            rp.putString("navigation", newValue);
            saveReport();

            // The navigation-medium question is shown only when a navigation type is set.
            if (newValue != null && newValue.length() > 0) {
                findViewById(R.id.navigationMediumInputLayout).setVisibility(View.VISIBLE);
            } else {
                findViewById(R.id.navigationMediumInputLayout).setVisibility(View.GONE);
            }
        } else if (sender.getId() == R.id.carUsageInputLayout) {
            JsonModel rp = ApiClient.getCurrentReport(this);
            rp.putString("carUsage", newValue);
            saveReport();

            // "Vervangend Vervoer" reveals both replacement fields and focuses the "in place of"
            // field. Pressing Enter there, in interceptEnter, then opens the "because of" choice.
            if (newValue != null && newValue.equals("Vervangend Vervoer")) {
                findViewById(R.id.carReplacementBecauseOfInputLayout).setVisibility(View.VISIBLE);
                findViewById(R.id.carReplacementInPlaceOfInputLayout).setVisibility(View.VISIBLE);
                InputLayout carReplacementInPlaceOfInputLayout = (InputLayout) findViewById(R.id.carReplacementInPlaceOfInputLayout);
                carReplacementInPlaceOfInputLayout.editText.requestFocus();
                AppUtils.showKeyboard(this);
            } else {
                findViewById(R.id.carReplacementBecauseOfInputLayout).setVisibility(View.GONE);
                findViewById(R.id.carReplacementInPlaceOfInputLayout).setVisibility(View.GONE);
            }


        } else if (sender.getId() == R.id.carReplacementBecauseOfInputLayout) {
            JsonModel rp = ApiClient.getCurrentReport(this);
            rp.putString("carReplacementBecauseOf", newValue);
            saveReport();

        } else if (sender.getId() == R.id.papersTypeInputLayout) {
            JsonModel rp = ApiClient.getCurrentReport(this);
            rp.putString("papersType", newValue);
            saveReport();

            // After the papers type, the number-of-keys dialog opens if that field is still empty.
            InputLayout numberOfKeysInputLayout = (InputLayout) findViewById(R.id.numberOfKeysInputLayout);
            if (numberOfKeysInputLayout.getValue().length() == 0) {
                AppUtils.hideKeyboard(this);
                numberOfKeysInputLayout.showChoiceDialog();
            }


        }
    }

    /**
     * Handles switch-style fields. Pairs of mutually exclusive options are stored as two 0/1 ints,
     * and tri-state fields are stored as 1, 0 or a missing key. The report type and address
     * prefill also update related fields.
     */
    @Override
    public void onValueChanged(InputLayout sender, String newValue) {

        if (sender.getId() == R.id.reportTypeInputLayout) {
            JsonModel rp = ApiClient.getCurrentReport(this);
            String oldType = rp.getString("reportType");
            rp.putString("reportType", newValue);
            // Switching directly between "issue" and "intake" swaps receivedBy and issuedBy in the
            // report and in the fields. For example, receivedBy "A" and issuedBy "B" become
            // receivedBy "B" and issuedBy "A". Switching from or to an empty type swaps nothing.
            if (newValue != null && ((oldType.equals("issue") && newValue.equals("intake")) || (oldType.equals("intake") && newValue.equals("issue")))) {
                String oldReceivedBy = rp.getString("receivedBy");
                String oldIssuedBy = rp.getString("issuedBy");

                InputLayout receivedByInputLayout = (InputLayout) findViewById(R.id.receivedByInputLayout);
                InputLayout issuedByInputLayout = (InputLayout) findViewById(R.id.issuedByInputLayout);

                receivedByInputLayout.setValueText(oldIssuedBy);
                issuedByInputLayout.setValueText(oldReceivedBy);

                rp.putString("receivedBy", oldIssuedBy);
                rp.putString("issuedBy", oldReceivedBy);
            }
            saveReport();

            // Refreshes the date and mileage fields so they show the keys of the new type.
            updateDateAndMileage();

        } else if (sender.getId() == R.id.tiresExtraLayout) {
            JsonModel rp = ApiClient.getCurrentReport(this);
            boolean shouldHaveHubcaps = false;
            boolean shouldHaveAlloyWheels = false;
            // Exactly one of the pair gets 1. For example, "hubcaps" gives hubcaps 1 and
            // alloyWheels 0, and any other value, including null, sets both to 0.
            if (newValue != null && newValue.equals("hubcaps")) {
                shouldHaveHubcaps = true;
            } else if (newValue != null && newValue.equals("alloyWheels")) {
                shouldHaveAlloyWheels = true;
            }


            if (shouldHaveHubcaps) {
                rp.putInt("hubcaps", 1);
            } else {
                rp.putInt("hubcaps", 0);
            }

            if (shouldHaveAlloyWheels) {
                rp.putInt("alloyWheels", 1);
            } else {
                rp.putInt("alloyWheels", 0);
            }

            saveReport();

        } else if (sender.getId() == R.id.spareWheelInputLayout) {
            JsonModel rp = ApiClient.getCurrentReport(this);
            boolean shouldHaveSpareWheel = false;
            boolean shouldHaveTireRepairKit = false;
            if (newValue != null && newValue.equals("spareWheel")) {
                shouldHaveSpareWheel = true;
            } else if (newValue != null && newValue.equals("tireRepairKit")) {
                shouldHaveTireRepairKit = true;
            }


            if (shouldHaveSpareWheel) {
                rp.putInt("spareWheel", 1);
            } else {
                rp.putInt("spareWheel", 0);
            }

            if (shouldHaveTireRepairKit) {
                rp.putInt("tireRepairKit", 1);
            } else {
                rp.putInt("tireRepairKit", 0);
            }

            saveReport();

        } else if (sender.getId() == R.id.addressPrefillInputLayout) {
            JsonModel rp = ApiClient.getCurrentReport(this);
            rp.putString("addressPrefill", newValue);
            saveReport();

            // Prefill copies address, postal code, city and phone from the configuration entry
            // matching the stored companyId or driverId. If the configuration or the matching
            // entry is missing, nothing changes.
            if (newValue != null && newValue.equals("company")) {

                String companyId = rp.getString("companyId");

                JSONObject ro = ApiClient.getConfiguration(this);
                if (ro == null) return;

                JSONArray companies = ro.optJSONArray("companies");
                if (companies == null) return;

                for (int c = 0; c < companies.length(); c++) {
                    JSONObject company = companies.optJSONObject(c);
                    if (company == null) continue;
                    if (company.optString("id").equals(companyId)) {
                        InputLayout addressInputLayout = (InputLayout) findViewById(R.id.addressInputLayout);
                        addressInputLayout.setValueText(company.optString("address"));

                        InputLayout postalCodeInputLayout = (InputLayout) findViewById(R.id.postalCodeInputLayout);
                        postalCodeInputLayout.setValueText(company.optString("postalCode"));

                        InputLayout cityInputLayout = (InputLayout) findViewById(R.id.cityInputLayout);
                        cityInputLayout.setValueText(company.optString("city"));

                        InputLayout phoneInputLayout = (InputLayout) findViewById(R.id.phoneInputLayout);
                        phoneInputLayout.setValueText(company.optString("phoneNumber"));

                        // The values are read back from the fields after setValueText, so the
                        // report stores exactly what the fields display.
                        rp.putString("address", addressInputLayout.getValue());
                        rp.putString("postalCode", postalCodeInputLayout.getValue());
                        rp.putString("city", cityInputLayout.getValue());
                        rp.putString("phoneNumber", phoneInputLayout.getValue());

                        saveReport();
                        // The method returns after the first matching company, so later entries
                        // with the same id are ignored.
                        return;

                    }
                }
            } else if (newValue != null && newValue.equals("driver")) {

                String driverId = rp.getString("driverId");

                JSONObject ro = ApiClient.getConfiguration(this);
                if (ro == null) return;

                JSONArray drivers = ro.optJSONArray("drivers");
                if (drivers == null) return;

                for (int c = 0; c < drivers.length(); c++) {
                    JSONObject driver = drivers.optJSONObject(c);
                    if (driver == null) continue;
                    if (driver.optString("id").equals(driverId)) {
                        InputLayout addressInputLayout = (InputLayout) findViewById(R.id.addressInputLayout);
                        addressInputLayout.setValueText(driver.optString("address"));

                        InputLayout postalCodeInputLayout = (InputLayout) findViewById(R.id.postalCodeInputLayout);
                        postalCodeInputLayout.setValueText(driver.optString("postalCode"));

                        InputLayout cityInputLayout = (InputLayout) findViewById(R.id.cityInputLayout);
                        cityInputLayout.setValueText(driver.optString("city"));

                        InputLayout phoneInputLayout = (InputLayout) findViewById(R.id.phoneInputLayout);
                        phoneInputLayout.setValueText(driver.optString("phoneNumber"));

                        rp.putString("address", addressInputLayout.getValue());
                        rp.putString("postalCode", postalCodeInputLayout.getValue());
                        rp.putString("city", cityInputLayout.getValue());
                        rp.putString("phoneNumber", phoneInputLayout.getValue());

                        saveReport();
                        return;

                    }
                }
            }

        } else if (sender.getId() == R.id.extraShelfInputLayout) {
            JsonModel rp = ApiClient.getCurrentReport(this);
            boolean shouldHaveParcelShelf = false;
            boolean shouldHaveTarpaulin = false;
            if (newValue != null && newValue.equals("parcelShelf")) {
                shouldHaveParcelShelf = true;
            } else if (newValue != null && newValue.equals("tarpaulin")) {
                shouldHaveTarpaulin = true;
            }


            if (shouldHaveParcelShelf) {
                rp.putInt("parcelShelf", 1);
            } else {
                rp.putInt("parcelShelf", 0);
            }

            if (shouldHaveTarpaulin) {
                rp.putInt("tarpaulin", 1);
            } else {
                rp.putInt("tarpaulin", 0);
            }

            saveReport();

        } else if (sender.getId() == R.id.towbarInputLayout) {
            JsonModel rp = ApiClient.getCurrentReport(this);
            boolean shouldHaveTowbarFixed = false;
            boolean shouldHaveTowbarRemovable = false;
            if (newValue != null && newValue.equals("towbarFixed")) {
                shouldHaveTowbarFixed = true;
            } else if (newValue != null && newValue.equals("towbarRemovable")) {
                shouldHaveTowbarRemovable = true;
            }


            if (shouldHaveTowbarFixed) {
                rp.putInt("towbarFixed", 1);
            } else {
                rp.putInt("towbarFixed", 0);
            }

            if (shouldHaveTowbarRemovable) {
                rp.putInt("towbarRemovable", 1);
            } else {
                rp.putInt("towbarRemovable", 0);
            }

            saveReport();

            // The ball and keys questions are shown only for a removable towbar. Hiding them keeps
            // their stored values.
            if (shouldHaveTowbarRemovable) {
                findViewById(R.id.towbarBallInputLayout).setVisibility(View.VISIBLE);
                findViewById(R.id.towbarKeysInputLayout).setVisibility(View.VISIBLE);
            } else {
                findViewById(R.id.towbarBallInputLayout).setVisibility(View.GONE);
                findViewById(R.id.towbarKeysInputLayout).setVisibility(View.GONE);
            }


        } else if (sender.getId() == R.id.towbarBallInputLayout) {
            JsonModel rp = ApiClient.getCurrentReport(this);
            boolean shouldHaveBall = false;
            boolean shouldNotHaveBall = false;
            if (newValue != null && newValue.equals("present")) {
                shouldHaveBall = true;
            } else if (newValue != null && newValue.equals("shortage")) {
                shouldNotHaveBall = true;
            }


            // Tri-state value: "present" stores 1, "shortage" stores 0, and anything else removes
            // the key. onCreate reads a missing key as -1 and selects neither option.
            if (shouldHaveBall) {
                rp.putInt("towbarBall", 1);
            } else if (shouldNotHaveBall) {
                rp.putInt("towbarBall", 0);
            } else {
                rp.removeKey("towbarBall");
            }

            saveReport();

        } else if (sender.getId() == R.id.towbarKeysInputLayout) {
            JsonModel rp = ApiClient.getCurrentReport(this);
            boolean shouldHaveKeys = false;
            boolean shouldNotHaveKeys = false;
            if (newValue != null && newValue.equals("present")) {
                shouldHaveKeys = true;
            } else if (newValue != null && newValue.equals("shortage")) {
                shouldNotHaveKeys = true;
            }


            if (shouldHaveKeys) {
                rp.putInt("towbarKeys", 1);
            } else if (shouldNotHaveKeys) {
                rp.putInt("towbarKeys", 0);
            } else {
                rp.removeKey("towbarKeys");
            }

            saveReport();

        }
    }

    /**
     * Called by the email dialog when the user confirms a PDF send. A test account or a missing
     * network stops it with a message. Otherwise a new PDF send starts with an empty skip list.
     */
    @Override
    public void onConfirm(EmailListDialog emailListDialog) {
        AppUtils.hideKeyboard(this);
        if (ApiClient.isTestUser(this)) {
            ApiClient.showMessage(this, "Omdat u bent ingelogd met een testaccount, kunnen rapporten niet naar de server worden verzonden.");
            return;
        }
        if (!ApiClient.isNetworkAvailable(this)) {
            ApiClient.showMessage(this, "U bent offline. Controleer uw internetverbinding en probeer het opnieuw.");
            return;
        }
        sendAsPdf = true;
        skippedSendingIds = null;
        sendReport();
    }

    /**
     * Dispatches server answers by request flag: 1 for addReport, 2 for addImage, 3 for
     * completeAndSendPDF. Every branch acts only while the progress dialog is still showing.
     */
    @Override
    public void onResponse(JSONObject result, int flag) {
        if (flag == 1) {
            if (progressDialog != null && progressDialog.isShowing()) {
                String status = result.optString("status");
                // On "ok", the server's reportId is stored as serverReportId, which the addImage
                // and completeAndSendPDF requests of the same send refer to.
                if (status.equals("ok")) {
                    JsonModel rp = ApiClient.getCurrentReport(this);
                    rp.putString("serverReportId", result.optString("reportId"));
                    ApiClient.writeReport(this, rp);

                    sendNextPhoto();
                } else if (status.equals("invalidCredentials")) {
                    ApiClient.clearSession(this);

                    AlertDialog.Builder builder = new AlertDialog.Builder(this);
                    builder.setMessage("Uw inloggegevens zijn niet meer geldig. U wordt nu uitgelogd en kunt daarna opnieuw inloggen.")
                            .setPositiveButton("OK", new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    Intent i = new Intent(ItemDetailActivity.this, LoginActivity.class);
                                    startActivity(i);
                                    finish();
                                }
                            });
                    // Dismissing the dialog by cancelling leads to the login screen just like the
                    // OK button.
                    builder.setOnCancelListener(new DialogInterface.OnCancelListener() {
                        @Override
                        public void onCancel(DialogInterface dialog) {
                            Intent i = new Intent(ItemDetailActivity.this, LoginActivity.class);
                            startActivity(i);
                            finish();
                        }
                    });

                    builder.create().show();


                    Intent localIntent = new Intent("actionWithInvalidCredentials");
                    LocalBroadcastManager.getInstance(this).sendBroadcast(localIntent);
                } else {
                    progressDialog.dismiss();
                    ApiClient.showMessage(this, "Er is een onbekende fout opgetreden bij het versturen. Probeer het later nog eens.");
                }
            }
        } else if (flag == 2) {
            if (progressDialog != null && progressDialog.isShowing()) {
                if (result.optString("status").equals("ok")) {

                    // The acknowledged id is recorded before sendNextPhoto runs, so that call
                    // moves on to the next entry.
                    if (sentSendingIds == null) sentSendingIds = new ArrayList<>();
                    sentSendingIds.add(pendingSendingId);

                    sendNextPhoto();
                } else {
                    progressDialog.dismiss();

                    // Looks up the failed entry's label by pendingSendingId so the error message
                    // can name it, for example "#2 Deuk" or "de handtekening".
                    String imageTypeText = null;
                    if (pendingSendingId != null && photoSendList != null) {
                        for (HashMap<String, String> map : photoSendList) {
                            if (map.get("sendingId").equals(pendingSendingId)) {
                                imageTypeText = map.get("imageTypeForDisplay");
                                break;
                            }
                        }
                    }

                    String errorText = imageTypeText == null ? "Er is een fout opgetreden bij het verzenden van een foto" : "Er is een fout opgetreden bij het verzenden van " + imageTypeText;

                    ApiClient.getContext(this);
                    AlertDialog.Builder builder = new AlertDialog.Builder(this);
                    builder.setMessage(errorText)
                            .setPositiveButton("Opnieuw proberen", new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    sendReport();
                                }
                            });
                    builder.setNeutralButton("Foto overslaan", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            if (skippedSendingIds == null) {
                                skippedSendingIds = new ArrayList<>();
                            }
                            // The id to skip is read from pendingSendingId at the moment the
                            // button is tapped.
                            skippedSendingIds.add(pendingSendingId);

                            sendReport();
                        }
                    });
                    builder.setNegativeButton("Annuleren", null);

                    builder.create().show();
                }
            }
        } else if (flag == 3) {
            if (progressDialog != null && progressDialog.isShowing()) {
                progressDialog.dismiss();
                // After success, the skip state and the queue are cleared and the send time is
                // stored in seconds. reportSentAsPDFDate is set only for PDF sends, while
                // reportSentDate is set every time.
                if (result.optString("status").equals("ok")) {
                    skippedSendingIds = null;
                    photoSendList = null;

                    JsonModel rp = ApiClient.getCurrentReport(this);

                    GregorianCalendar now = new GregorianCalendar();

                    if (sendAsPdf) {
                        rp.putLong("reportSentAsPDFDate", now.getTimeInMillis() / 1000L);
                    }
                    rp.putLong("reportSentDate", now.getTimeInMillis() / 1000L);

                    saveReport();

                    ApiClient.showMessage(this, "Het rapport is succesvol verzonden.");
                } else {
                    ApiClient.showMessage(this, "Er is een onbekende fout opgetreden bij het versturen. Probeer het later nog eens.");
                }
            }
        }
    }


    /**
     * Stores the sex value chosen on the contact-person or driver selector as an int under the
     * matching report key.
     */
    @Override
    public void onValueSelected(MaleFemaleSelectorView sender, int selectedSex) {
        if (sender.getId() == R.id.contactPersonSexSelector) {
            JsonModel rp = ApiClient.getCurrentReport(this);
            rp.putInt("contactPersonSex", selectedSex);
            saveReport();
        } else if (sender.getId() == R.id.driverSexSelector) {
            JsonModel rp = ApiClient.getCurrentReport(this);
            rp.putInt("driverSex", selectedSex);
            saveReport();
        }
    }

    /**
     * Handles free-text fields, storing each value under its report key. The license number also
     * updates the header. Staff and driver names are copied into the handover fields according to
     * the report type.
     */
    @Override
    public void onValueTyped(InputLayout sender, String newValue) {
        if (sender.getId() == R.id.licenseNumberInputLayout) {
            JsonModel rp = ApiClient.getCurrentReport(this);
            rp.putString("licenseNumber", newValue);
            saveReport();

            // The header follows the license number as it is typed.
            updateTitle();

        } else if (sender.getId() == R.id.companyNameInputLayout) {
            JsonModel rp = ApiClient.getCurrentReport(this);
            rp.putString("companyName", newValue);
            saveReport();

        } else if (sender.getId() == R.id.generalRemarksInputLayout) {
            JsonModel rp = ApiClient.getCurrentReport(this);
            rp.putString("remarks", newValue);
            saveReport();

        } else if (sender.getId() == R.id.stateRemarksInputLayout) {
            JsonModel rp = ApiClient.getCurrentReport(this);
            rp.putString("stateRemarks", newValue);
            saveReport();

        } else if (sender.getId() == R.id.staffNameInputLayout) {
            JsonModel rp = ApiClient.getCurrentReport(this);
            rp.putString("staffName", newValue);


            // The name is also kept in the "settings" preferences as lastStaffName. commit writes
            // it synchronously.
            SharedPreferences prefs = getSharedPreferences("settings", MODE_PRIVATE);
            SharedPreferences.Editor editor = prefs.edit();
            editor.putString("lastStaffName", newValue);
            editor.commit();

            // The staff member fills issuedBy for an "issue" report and receivedBy for an "intake"
            // report; the driver name is copied the other way round.
            String reportType = rp.getString("reportType");
            if (reportType.equals("issue")) {
                InputLayout issuedByInputLayout = (InputLayout) findViewById(R.id.issuedByInputLayout);
                issuedByInputLayout.setValueText(newValue);
                rp.putString("issuedBy", newValue);
            } else if (reportType.equals("intake")) {
                InputLayout receivedByInputLayout = (InputLayout) findViewById(R.id.receivedByInputLayout);
                receivedByInputLayout.setValueText(newValue);
                rp.putString("receivedBy", newValue);
            }

            saveReport();

        } else if (sender.getId() == R.id.contactPersonNameInputLayout) {
            JsonModel rp = ApiClient.getCurrentReport(this);
            rp.putString("contactPersonName", newValue);
            saveReport();

        } else if (sender.getId() == R.id.brandAndTypeInputLayout) {
            JsonModel rp = ApiClient.getCurrentReport(this);
            rp.putString("brandAndType", newValue);
            saveReport();

        } else if (sender.getId() == R.id.addressInputLayout) {
            JsonModel rp = ApiClient.getCurrentReport(this);
            rp.putString("address", newValue);
            saveReport();

        } else if (sender.getId() == R.id.driverNameInputLayout) {
            JsonModel rp = ApiClient.getCurrentReport(this);
            rp.putString("driverName", newValue);
            // The driver fills receivedBy for an "issue" report and issuedBy for an "intake"
            // report.
            String reportType = rp.getString("reportType");
            if (reportType.equals("issue")) {
                InputLayout receivedByInputLayout = (InputLayout) findViewById(R.id.receivedByInputLayout);
                receivedByInputLayout.setValueText(newValue);
                rp.putString("receivedBy", newValue);
            } else if (reportType.equals("intake")) {
                InputLayout issuedByInputLayout = (InputLayout) findViewById(R.id.issuedByInputLayout);
                issuedByInputLayout.setValueText(newValue);
                rp.putString("issuedBy", newValue);
            }

            saveReport();

        } else if (sender.getId() == R.id.postalCodeInputLayout) {
            JsonModel rp = ApiClient.getCurrentReport(this);
            rp.putString("postalCode", newValue);
            saveReport();

        } else if (sender.getId() == R.id.cityInputLayout) {
            JsonModel rp = ApiClient.getCurrentReport(this);
            rp.putString("city", newValue);
            saveReport();

        } else if (sender.getId() == R.id.phoneInputLayout) {
            JsonModel rp = ApiClient.getCurrentReport(this);
            rp.putString("phoneNumber", newValue);
            saveReport();

        } else if (sender.getId() == R.id.mileageInputLayout) {
            JsonModel rp = ApiClient.getCurrentReport(this);
            // Mileage is stored under mileageOut for "issue" or mileageIn for "intake". For any
            // other type the value is not stored, but the report is still saved.
            String reportType = rp.getString("reportType");
            if (reportType.equals("issue")) {
                rp.putString("mileageOut", newValue);
            } else if (reportType.equals("intake")) {
                rp.putString("mileageIn", newValue);
            }
            saveReport();

        } else if (sender.getId() == R.id.fuelCardCodeInputLayout) {
            JsonModel rp = ApiClient.getCurrentReport(this);
            rp.putString("fuelCardCode", newValue);
            saveReport();

        } else if (sender.getId() == R.id.carReplacementInPlaceOfInputLayout) {
            JsonModel rp = ApiClient.getCurrentReport(this);
            rp.putString("carReplacementInPlaceOf", newValue);
            saveReport();

        } else if (sender.getId() == R.id.receivedByInputLayout) {
            JsonModel rp = ApiClient.getCurrentReport(this);
            rp.putString("receivedBy", newValue);
            saveReport();

        } else if (sender.getId() == R.id.issuedByInputLayout) {
            JsonModel rp = ApiClient.getCurrentReport(this);
            rp.putString("issuedBy", newValue);
            saveReport();

        }
    }

    /**
     * Handles the clear button on company, driver and staff fields. Each resets its selection and
     * stored name and id. Company and driver also clear the address fields when they were the
     * prefill source.
     */
    @Override
    public void onClear(InputLayout sender) {
        if (sender.getId() == R.id.companyNameInputLayout) {
            JsonModel rp = ApiClient.getCurrentReport(this);

            InputLayout addressPrefillInputLayout = (InputLayout) findViewById(R.id.addressPrefillInputLayout);
            ItemContainerObject addressPrefillItemContainer = addressPrefillInputLayout.getSelectedItemContainer();
            // The address fields are wiped only when the prefill switch is set to "company". An
            // address typed or prefilled from the driver stays.
            final boolean shouldDeleteAddress = addressPrefillItemContainer != null && addressPrefillItemContainer.getItemToStore().get(addressPrefillItemContainer.getKeyToUseForId()).equals("company");
            if (shouldDeleteAddress) {

                InputLayout addressInputLayout = (InputLayout) findViewById(R.id.addressInputLayout);
                addressInputLayout.setValueText(null);

                InputLayout postalCodeInputLayout = (InputLayout) findViewById(R.id.postalCodeInputLayout);
                postalCodeInputLayout.setValueText(null);

                InputLayout cityInputLayout = (InputLayout) findViewById(R.id.cityInputLayout);
                cityInputLayout.setValueText(null);

                InputLayout phoneInputLayout = (InputLayout) findViewById(R.id.phoneInputLayout);
                phoneInputLayout.setValueText(null);

                rp.putString("address", null);
                rp.putString("postalCode", null);
                rp.putString("city", null);
                rp.putString("phoneNumber", null);
            }

            selectedCompany = null;
            rp.putString("companyName", null);
            rp.putString("companyId", null);

            saveReport();

            // With selectedCompany now null, the driver list is reloaded without a company filter.
            loadDriverItems();
        } else if (sender.getId() == R.id.driverNameInputLayout) {
            JsonModel rp = ApiClient.getCurrentReport(this);

            InputLayout addressPrefillInputLayout = (InputLayout) findViewById(R.id.addressPrefillInputLayout);
            ItemContainerObject addressPrefillItemContainer = addressPrefillInputLayout.getSelectedItemContainer();
            boolean shouldDeleteAddress = addressPrefillItemContainer != null && addressPrefillItemContainer.getItemToStore().get(addressPrefillItemContainer.getKeyToUseForId()).equals("driver");
            if (shouldDeleteAddress) {

                InputLayout addressInputLayout = (InputLayout) findViewById(R.id.addressInputLayout);
                addressInputLayout.setValueText(null);

                InputLayout postalCodeInputLayout = (InputLayout) findViewById(R.id.postalCodeInputLayout);
                postalCodeInputLayout.setValueText(null);

                InputLayout cityInputLayout = (InputLayout) findViewById(R.id.cityInputLayout);
                cityInputLayout.setValueText(null);

                InputLayout phoneInputLayout = (InputLayout) findViewById(R.id.phoneInputLayout);
                phoneInputLayout.setValueText(null);

                rp.putString("address", null);
                rp.putString("postalCode", null);
                rp.putString("city", null);
                rp.putString("phoneNumber", null);
            }


            // Every entry in emailToSendToList whose value equals the cleared driver's email is
            // removed. The driverId is read before it is nulled below.
            String driverId = rp.getString("driverId");
            String driverEmail = findDriverEmail(driverId);
            if (driverEmail != null) {
                JSONArray emailList = rp.getArray("emailToSendToList");
                boolean foundDriver = false;
                if (emailList != null) {
                    for (int i = 0; i < emailList.length(); i++) {
                        JSONObject object = emailList.optJSONObject(i);
                        if (object == null) continue;
                        if (object.optString("value").equals(driverEmail)) {
                            foundDriver = true;
                            break;
                        }
                    }
                }
                if (foundDriver) {
                    JSONArray newList = new JSONArray();
                    for (int i = 0; i < emailList.length(); i++) {
                        JSONObject object = emailList.optJSONObject(i);
                        if (object == null) continue;
                        if (!object.optString("value").equals(driverEmail)) {
                            newList.put(object);
                        }
                    }
                    rp.putArray("emailToSendToList", newList);
                }
            }


            // The driver's sex value is left as it is; only the selection, name and id are
            // cleared.
            selectedDriver = null;
            rp.putString("driverName", null);
            rp.putString("driverId", null);
            saveReport();
        } else if (sender.getId() == R.id.staffNameInputLayout) {
            JsonModel rp = ApiClient.getCurrentReport(this);

            selectedStaff = null;
            rp.putString("staffName", null);
            rp.putString("staffId", null);
            saveReport();
        }
    }


    /**
     * Stores the picked date under dateOut for "issue" or dateIn for "intake". sendReport later
     * divides it by 1000 when building the request.
     */
    @Override
    public void onDateSet(InputLayout sender, long newValue) {
        if (sender.getId() == R.id.dateTakenInputLayout) {
            JsonModel rp = ApiClient.getCurrentReport(this);
            String reportType = rp.getString("reportType");
            if (reportType.equals("issue")) {
                rp.putLong("dateOut", newValue);
            } else if (reportType.equals("intake")) {
                rp.putLong("dateIn", newValue);
            }
            saveReport();

        }
    }

    /**
     * Stores yes/no answers as ints under the field's report key. The fuel card answer also shows
     * or hides the code field.
     */
    @Override
    public void onYesNoChanged(InputLayout sender, int newValue) {
        if (sender.getId() == R.id.navigationMediumInputLayout) {
            JsonModel rp = ApiClient.getCurrentReport(this);
            rp.putInt("navigationMedium", newValue);
            saveReport();

        } else if (sender.getId() == R.id.greenCardInputLayout) {
            JsonModel rp = ApiClient.getCurrentReport(this);
            rp.putInt("greenCard", newValue);
            saveReport();

        } else if (sender.getId() == R.id.carInstOrMaintBookInputLayout) {
            JsonModel rp = ApiClient.getCurrentReport(this);
            rp.putInt("carInstructionOrMaintenanceBook", newValue);
            saveReport();

        } else if (sender.getId() == R.id.radioCDInputLayout) {
            JsonModel rp = ApiClient.getCurrentReport(this);
            rp.putInt("radioCDPlayer", newValue);
            saveReport();

        } else if (sender.getId() == R.id.smokeInputLayout) {
            JsonModel rp = ApiClient.getCurrentReport(this);
            rp.putInt("smoke", newValue);
            saveReport();

        } else if (sender.getId() == R.id.chargeKeyInputLayout) {
            JsonModel rp = ApiClient.getCurrentReport(this);
            rp.putInt("chargeKey", newValue);
            saveReport();

        } else if (sender.getId() == R.id.chargeCable230InputLayout) {
            JsonModel rp = ApiClient.getCurrentReport(this);
            rp.putInt("chargeCable230V", newValue);
            saveReport();

        } else if (sender.getId() == R.id.chargeCableMennekesInputLayout) {
            JsonModel rp = ApiClient.getCurrentReport(this);
            rp.putInt("chargeCableMennekes", newValue);
            saveReport();

        } else if (sender.getId() == R.id.adapterForCarkitInputLayout) {
            JsonModel rp = ApiClient.getCurrentReport(this);
            rp.putInt("carkit", newValue);
            saveReport();

        } else if (sender.getId() == R.id.fuelCardInputLayout) {
            JsonModel rp = ApiClient.getCurrentReport(this);
            rp.putInt("fuelCard", newValue);
            saveReport();

            // The fuel card code field is shown only for the value 1.
            if (newValue == 1) {
                findViewById(R.id.fuelCardCodeInputLayout).setVisibility(View.VISIBLE);
            } else {
                findViewById(R.id.fuelCardCodeInputLayout).setVisibility(View.GONE);
            }

        }
    }


    /**
     * Moves focus along a fixed field order when Enter is pressed: staff, company, contact person,
     * driver; address, postal code, city, phone, remarks, license number, brand and type, and then
     * the fuel reservoir choice if it is empty. Returning true tells the InputLayout the key was
     * handled; false is returned for fields not listed here, or when the next choice already has a
     * value.
     */
    @Override
    public boolean interceptEnter(InputLayout sender) {
        if (sender.getId() == R.id.brandAndTypeInputLayout) {
            InputLayout fuelReservoirInputLayout = (InputLayout) findViewById(R.id.fuelReservoirInputLayout);
            if (fuelReservoirInputLayout.getValue().length() == 0) {
                AppUtils.hideKeyboard(this);
                fuelReservoirInputLayout.showChoiceDialog();
                return true;
            }
        } else if (sender.getId() == R.id.staffNameInputLayout) {
            InputLayout companyNameInputLayout = (InputLayout) findViewById(R.id.companyNameInputLayout);
            companyNameInputLayout.editText.requestFocus();
            return true;
        } else if (sender.getId() == R.id.companyNameInputLayout) {
            InputLayout contactPersonNameInputLayout = (InputLayout) findViewById(R.id.contactPersonNameInputLayout);
            contactPersonNameInputLayout.editText.requestFocus();
            return true;
        } else if (sender.getId() == R.id.contactPersonNameInputLayout) {
            InputLayout driverNameInputLayout = (InputLayout) findViewById(R.id.driverNameInputLayout);
            driverNameInputLayout.editText.requestFocus();
            return true;
        } else if (sender.getId() == R.id.addressInputLayout) {
            InputLayout postalCodeInputLayout = (InputLayout) findViewById(R.id.postalCodeInputLayout);
            postalCodeInputLayout.editText.requestFocus();
            return true;
        } else if (sender.getId() == R.id.postalCodeInputLayout) {
            InputLayout cityInputLayout = (InputLayout) findViewById(R.id.cityInputLayout);
            cityInputLayout.editText.requestFocus();
            return true;
        } else if (sender.getId() == R.id.cityInputLayout) {
            InputLayout phoneInputLayout = (InputLayout) findViewById(R.id.phoneInputLayout);
            phoneInputLayout.editText.requestFocus();
            return true;
        } else if (sender.getId() == R.id.phoneInputLayout) {
            InputLayout generalRemarksInputLayout = (InputLayout) findViewById(R.id.generalRemarksInputLayout);
            generalRemarksInputLayout.editText.requestFocus();
            return true;
        } else if (sender.getId() == R.id.generalRemarksInputLayout) {
            InputLayout licenseNumberInputLayout = (InputLayout) findViewById(R.id.licenseNumberInputLayout);
            licenseNumberInputLayout.editText.requestFocus();
            return true;
        } else if (sender.getId() == R.id.licenseNumberInputLayout) {
            InputLayout brandAndTypeInputLayout = (InputLayout) findViewById(R.id.brandAndTypeInputLayout);
            brandAndTypeInputLayout.editText.requestFocus();
            return true;
        } else if (sender.getId() == R.id.carReplacementInPlaceOfInputLayout) {
            InputLayout carReplacementBecauseOfInputLayout = (InputLayout) findViewById(R.id.carReplacementBecauseOfInputLayout);
            if (carReplacementBecauseOfInputLayout.getValue().length() == 0) {
                AppUtils.hideKeyboard(this);
                carReplacementBecauseOfInputLayout.showChoiceDialog();
                return true;
            }

        } else if (sender.getId() == R.id.receivedByInputLayout) {
            InputLayout issuedByInputLayout = (InputLayout) findViewById(R.id.issuedByInputLayout);
            issuedByInputLayout.editText.requestFocus();
            return true;

        }

        return false;
    }

    /**
     * Routes child-activity results by request code: signatures refresh their view and scroll,
     * damage items redraw the list and markers, and camera or gallery photos are stored into the
     * pending slot. Any other result carrying RESULT_ACTION_KEY, such as the photo viewer's delete
     * action, is handled last.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
        super.onActivityResult(requestCode, resultCode, intent);
        if (requestCode == RESULT_OPEN_SIGNATURE) {
            if (resultCode == RESULT_OK) {
                updateSignatureView();
                // The scroll target is 100, plus 80 when the signature image is visible.
                // ScrollDelayTask runs it after 100 ms, after the refreshed view has had a chance
                // to lay out.
                int scrollTo = 100;
                ImageView iv = (ImageView) findViewById(R.id.signatureImageView);
                if (iv.getVisibility() != View.GONE) scrollTo += 80;

                Timer scrollTimer = new Timer();
                scrollTimer.schedule(new ScrollDelayTask(this, scrollTo), 100);
            }
        } else if (requestCode == RESULT_OPEN_MSN_SIGNATURE) {
            if (resultCode == RESULT_OK) {
                updateMsnSignatureView();
                int scrollTo = 100;
                ImageView iv = (ImageView) findViewById(R.id.signatureMSNImageView);
                if (iv.getVisibility() != View.GONE) scrollTo += 80;

                Timer scrollTimer = new Timer();
                scrollTimer.schedule(new ScrollDelayTaskAlt(this, scrollTo), 100);
            }
        } else if (requestCode == RESULT_OPEN_DAMAGE_ITEM) {
            // This branch does not check the result code, so the list and markers are redrawn
            // however the editor was left.
            renderDamageItems();
            refreshDamageMarkers();
        } else if (requestCode == RESULT_TAKE_PHOTO) {
            if (resultCode == Activity.RESULT_OK) {
                File mediaStorageDir = new File(getFilesDir(), "capturedImages");
                if (!mediaStorageDir.exists()) {
                    mediaStorageDir.mkdirs();
                }

                File tempFile = new File(mediaStorageDir, "image.jpg");


                final JsonModel rp = ApiClient.getCurrentReport(this);
                File newFile;

                // A general slot or an existing extra filename is written at its own path. A new
                // extra photo first gets a reserved file from createPhotoFile.
                if (!currentImageId.equals(CURRENT_IMAGE_KEY_ID_EXTRA)) {
                    newFile = ApiClient.getReportImageFile(this, rp, currentImageId);
                } else {
                    String filePath = createPhotoFile();
                    newFile = new File(filePath);
                }

                // The temporary camera file is moved into the report folder, and
                // AppUtils.saveCompressedImage then processes it at the new path.
                tempFile.renameTo(newFile);

                boolean success = AppUtils.saveCompressedImage(this, newFile.getAbsolutePath());

                if (!success) {
                    AppUtils.showToast(this, "Er is een onbekende fout opgetreden bij het opslaan van de foto.");
                    // On failure, removePhoto deletes the file by name, which also removes the
                    // extraGeneralPhotos entry that createPhotoFile added.
                    removePhoto(newFile.getName());
                } else {
                    // Only general slots are recorded here. Extra photos are already listed in the
                    // report by createPhotoFile, or were listed before a retake.
                    if (!currentImageId.equals(CURRENT_IMAGE_KEY_ID_EXTRA) && currentImageKey != null) {
                        rp.putString(currentImageKey, currentImageId);
                        rp.putString(currentImageTypeKey, "JPEG");

                        saveReport();

                        renderGeneralPhotos();
                    } else {
                        renderExtraPhotos();
                    }
                }

            }
        } else if (requestCode == RESULT_PICK_PHOTO) {
            // A cancelled picker returns no intent, and nothing changes.
            if (intent == null) return;
            Uri selectedImageUri = intent.getData();

            final JsonModel rp = ApiClient.getCurrentReport(this);
            File file;
            if (!currentImageId.equals(CURRENT_IMAGE_KEY_ID_EXTRA)) {
                file = ApiClient.getReportImageFile(this, rp, currentImageId);
            } else {
                String filePath = createPhotoFile();
                file = new File(filePath);
            }

            // The picked content Uri is copied into the report file and compressed in one step.
            boolean success = AppUtils.copyAndCompressImage(this, selectedImageUri, file.getAbsolutePath());
            if (success) {
                if (!currentImageId.equals(CURRENT_IMAGE_KEY_ID_EXTRA) && currentImageKey != null) {
                    rp.putString(currentImageKey, currentImageId);
                    rp.putString(currentImageTypeKey, "JPEG");

                    saveReport();

                    renderGeneralPhotos();
                } else {
                    renderExtraPhotos();
                }
            } else {
                AppUtils.showToast(this, "Er is een onbekende fout opgetreden bij het opslaan van de foto.");
                // deletePhoto removes the partly written file and its report entry, then redraws
                // both photo sections.
                deletePhoto(file.getAbsolutePath());
            }


        } else if (intent != null && intent.getStringExtra(RESULT_ACTION_KEY) != null) {
            // The photo viewer reports a delete with action "doDelete" and the path of the photo
            // it showed.
            if (intent.getStringExtra(RESULT_ACTION_KEY).equals("doDelete")) {
                deletePhoto(intent.getStringExtra("photoPath"));

                renderGeneralPhotos();
                renderExtraPhotos();
            }
        }
    }

    /**
     * Dispatches taps on the header actions, the signature views, the damage button, the four
     * general photo slots and the photo source label.
     */
    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.closeActivityTextView) {
            finish();
        } else if (v.getId() == R.id.sendReportTextView) {
            AppUtils.hideKeyboard(this);
            if (ApiClient.isTestUser(this)) {
                ApiClient.showMessage(this, "Omdat u bent ingelogd met een testaccount, kunnen rapporten niet naar de server worden verzonden.");
                return;
            }
            if (!ApiClient.isNetworkAvailable(this)) {
                ApiClient.showMessage(this, "U bent offline. Controleer uw internetverbinding en probeer het opnieuw.");
                return;
            }
            // A plain send clears the PDF flag and any skipped photos from an earlier attempt
            // before starting.
            sendAsPdf = false;
            skippedSendingIds = null;
            sendReport();
        } else if (v.getId() == R.id.sendAsPdfTextView) {
            // Builds the recipient list for the email dialog from a copy of the stored list,
            // adding the current driver's email when it is not already there. The dialog calls
            // onConfirm when the user confirms.
            JsonModel rp = ApiClient.getCurrentReport(this);

            JSONArray emailList = new JSONArray();


            JSONArray emailListFrom = rp.getArray("emailToSendToList");
            if (emailListFrom != null) {

                for (int i = 0; i < emailListFrom.length(); i++) {
                    JSONObject object = emailListFrom.optJSONObject(i);
                    if (object == null) continue;
                    emailList.put(object);
                }
            }

            String driverId = rp.getString("driverId");
            String driverEmail = findDriverEmail(driverId);

            if (driverEmail != null) {
                boolean foundDriver = false;
                for (int i = 0; i < emailList.length(); i++) {
                    JSONObject object = emailList.optJSONObject(i);
                    if (object == null) continue;
                    if (object.optString("value").equals(driverEmail)) {
                        foundDriver = true;
                        break;
                    }
                }
                if (!foundDriver) {
                    JSONObject object = new JSONObject();
                    try {
                        object.put("value", driverEmail);
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                    emailList.put(object);
                }
            }

            // An empty list gets one empty object, so the dialog always receives at least one
            // entry.
            if (emailList.length() == 0) {

                emailList.put(new JSONObject());
            }


            EmailListDialog emailDialog = new EmailListDialog(this, this);
            emailDialog.showDialog(emailList);
        } else if (v.getId() == R.id.deleteReportTextView) {
            AppUtils.hideKeyboard(this);
            ApiClient.getContext(this);
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setMessage("Wilt u dit rapport verwijderen?");
            // Confirming deletes the report's directory through ApiClient.clearReportDirectory and
            // then closes the screen.
            builder.setPositiveButton("Verwijderen", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    ApiClient.clearReportDirectory(ItemDetailActivity.this, ApiClient.getCurrentReport(ItemDetailActivity.this));
                    finish();
                }
            });
            builder.setNegativeButton("Annuleren", null);

            builder.create().show();
        } else if (v.getId() == R.id.signatureInfoLabelTextView) {
            openSignatureActivity();
        } else if (v.getId() == R.id.signatureMSNInfoLabelTextView) {
            openMsnSignatureActivity();
        } else if (v.getId() == R.id.signatureImageView) {
            AppUtils.hideKeyboard(this);
            ApiClient.getContext(this);
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setTitle("Handtekening");
            // Tapping an existing signature offers to replace it in SignatureActivity or to wipe
            // it: the file is deleted, the filename and type keys are set to null, and the report
            // is written.
            builder.setPositiveButton("Vervang handtekening", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    openSignatureActivity();
                }
            });
            builder.setNeutralButton("Wis handtekening", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    JsonModel rp = ApiClient.getCurrentReport(ItemDetailActivity.this);
                    String filename = rp.getString("signatureFilename");
                    if (filename.length() > 0) {
                        ApiClient.deleteReportImage(ItemDetailActivity.this, rp, filename);
                    }
                    rp.putString("signatureFilename", null);
                    rp.putString("signatureType", null);

                    ApiClient.writeReport(ItemDetailActivity.this, rp);

                    updateSignatureView();
                }
            });
            builder.setNegativeButton("Annuleren", null);

            builder.create().show();
        } else if (v.getId() == R.id.signatureMSNImageView) {
            AppUtils.hideKeyboard(this);
            ApiClient.getContext(this);
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setTitle("Handtekening");
            builder.setPositiveButton("Vervang handtekening", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    openMsnSignatureActivity();
                }
            });
            builder.setNeutralButton("Wis handtekening", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    JsonModel rp = ApiClient.getCurrentReport(ItemDetailActivity.this);
                    String filename = rp.getString("signatureMSNFilename");
                    if (filename.length() > 0) {
                        ApiClient.deleteReportImage(ItemDetailActivity.this, rp, filename);
                    }
                    rp.putString("signatureMSNFilename", null);
                    rp.putString("signatureMSNType", null);

                    ApiClient.writeReport(ItemDetailActivity.this, rp);

                    updateMsnSignatureView();
                }
            });
            builder.setNegativeButton("Annuleren", null);

            builder.create().show();
        } else if (v.getId() == R.id.addDamageButton) {
            // The new damage item is placed at the last zoom focus. The zoom is then reset, which
            // also hides the zoom-only controls.
            addDamageItemAt(zoomFocusX, zoomFocusY);
            resetZoom();
        } else if (v.getId() == R.id.photoButtonImageView1) {
            onGeneralPhotoClicked(0);
        } else if (v.getId() == R.id.photoButtonImageView2) {
            onGeneralPhotoClicked(1);
        } else if (v.getId() == R.id.photoButtonImageView3) {
            onGeneralPhotoClicked(2);
        } else if (v.getId() == R.id.photoButtonImageView4) {
            onGeneralPhotoClicked(3);
        } else if (v.getId() == R.id.getPictureSourceLabel) {
            // Switching the photo source updates both the source label and the text of the "add
            // new" tile.
            pickFromGallery = !pickFromGallery;
            updatePhotoSourceLabel();
            updateTakePhotoLabel();
        }
    }

    /**
     * Builds the form from the current report. It restores the pending photo target, then binds
     * every field: it registers this activity as listener, fills the stored value and builds the
     * option lists. It sets up the signature views and the zoomable damage picker, and finally
     * draws the damage list and the date and mileage fields.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_item_detail);

        // The pending photo target and the photo source are restored so a photo result delivered
        // after recreation is stored in the right place.
        if (savedInstanceState != null) {
            currentImageId = savedInstanceState.getString(CURRENT_IMAGE_KEY_ID_KEY, null);
            currentImageKey = savedInstanceState.getString(CURRENT_IMAGE_KEY_FILENAMEKEY, null);
            currentImageTypeKey = savedInstanceState.getString(CURRENT_IMAGE_KEY_TYPEKEY, null);
            pickFromGallery = savedInstanceState.getBoolean(GET_PICTURE_FROM_GALLERY_KEY, false);
        }

        // The keyboard stays hidden when the screen opens, even though many fields can take focus.
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);

        updateTitle();
        TextView closeActivityTextView = (TextView) findViewById(R.id.closeActivityTextView);
        closeActivityTextView.setOnClickListener(this);
        Iconify.addIcons(closeActivityTextView);
        ApiClient.applyFont(this, (TextView) findViewById(R.id.headerTextView), true);

        ApiClient.applyFont(this, (TextView) findViewById(R.id.genericHeader2), true);
        ApiClient.applyFont(this, (TextView) findViewById(R.id.genericHeader3), true);
        ApiClient.applyFont(this, (TextView) findViewById(R.id.genericHeader4), true);
        ApiClient.applyFont(this, (TextView) findViewById(R.id.genericHeader5), true);
        ApiClient.applyFont(this, (TextView) findViewById(R.id.genericHeader6), true);
        ApiClient.applyFont(this, (TextView) findViewById(R.id.genericHeader7), true);
        ApiClient.applyFont(this, (TextView) findViewById(R.id.genericHeader8), true);
        ApiClient.applyFont(this, (TextView) findViewById(R.id.genericHeader9), true);


        final TextView photoSourceLabel = (TextView) findViewById(R.id.getPictureSourceLabel);
        // Without a camera, launchPhotoCapture always uses the gallery, so the source toggle is
        // hidden.
        if (!ApiClient.hasCamera(this)) {
            photoSourceLabel.setVisibility(View.GONE);
        }
        ApiClient.applyFont(this, photoSourceLabel, true);
        photoSourceLabel.setOnClickListener(this);

        updatePhotoSourceLabel();

        findViewById(R.id.photoButtonImageView1).setOnClickListener(this);
        findViewById(R.id.photoButtonImageView2).setOnClickListener(this);
        findViewById(R.id.photoButtonImageView3).setOnClickListener(this);
        findViewById(R.id.photoButtonImageView4).setOnClickListener(this);


        final JsonModel rp = ApiClient.getCurrentReport(this);

        // report type
        InputLayout reportTypeInputLayout = (InputLayout) findViewById(R.id.reportTypeInputLayout);
        reportTypeInputLayout.expandItemsOnFocus = true;
        reportTypeInputLayout.valueListener = this;
        String value = rp.getString("reportType");
        ArrayList<ItemContainerObject> items = new ArrayList<>();
        ItemContainerObject issueItem = AppUtils.addItem(items, "issue", "Uitgifte");
        ItemContainerObject intakeItem = AppUtils.addItem(items, "intake", "Inname");
        ItemContainerObject toSelect = null;
        // A stored type other than "issue" or "intake" is added as an extra option with the value
        // as its label, so the saved value still shows as selected.
        if (value.length() > 0) {
            if (value.equals("issue")) toSelect = issueItem;
            else if (value.equals("intake")) toSelect = intakeItem;
            if (toSelect == null) toSelect = AppUtils.addItem(items, value, value);
        }
        reportTypeInputLayout.setSwitchValues(items);
        if (toSelect != null) reportTypeInputLayout.updateSwitchSelection(toSelect, 1, false);

        // staff name
        InputLayout staffNameInputLayout = (InputLayout) findViewById(R.id.staffNameInputLayout);
        staffNameInputLayout.changeListener = this;
        staffNameInputLayout.clearListener = this;
        value = rp.getString("staffName");
        staffNameInputLayout.setValueText(value);
        staffNameInputLayout.editText.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_CAP_WORDS);
        staffNameInputLayout.enterListener = this;

        // company name
        InputLayout companyNameInputLayout = (InputLayout) findViewById(R.id.companyNameInputLayout);
        companyNameInputLayout.changeListener = this;
        companyNameInputLayout.clearListener = this;
        value = rp.getString("companyName");
        companyNameInputLayout.setValueText(value);
        companyNameInputLayout.editText.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_CAP_WORDS);
        companyNameInputLayout.enterListener = this;

        // contact person
        InputLayout contactPersonNameInputLayout = (InputLayout) findViewById(R.id.contactPersonNameInputLayout);
        contactPersonNameInputLayout.changeListener = this;
        value = rp.getString("contactPersonName");
        contactPersonNameInputLayout.setValueText(value);
        contactPersonNameInputLayout.enterListener = this;

        MaleFemaleSelectorView contactPersonSexSelector = (MaleFemaleSelectorView) findViewById(R.id.contactPersonSexSelector);
        contactPersonSexSelector.listener = this;
        int valueInt = rp.getInt("contactPersonSex");
        contactPersonSexSelector.setState(valueInt);


        // driver name
        InputLayout driverNameInputLayout = (InputLayout) findViewById(R.id.driverNameInputLayout);
        driverNameInputLayout.changeListener = this;
        driverNameInputLayout.clearListener = this;
        value = rp.getString("driverName");
        driverNameInputLayout.setValueText(value);
        MaleFemaleSelectorView driverSexSelector = (MaleFemaleSelectorView) findViewById(R.id.driverSexSelector);
        driverSexSelector.listener = this;
        valueInt = rp.getInt("driverSex");
        driverSexSelector.setState(valueInt);

        // license number
        InputLayout licenseNumberInputLayout = (InputLayout) findViewById(R.id.licenseNumberInputLayout);
        licenseNumberInputLayout.changeListener = this;
        value = rp.getString("licenseNumber");
        licenseNumberInputLayout.setValueText(value);
        licenseNumberInputLayout.enterListener = this;


        // address prefill
        InputLayout addressPrefillInputLayout = (InputLayout) findViewById(R.id.addressPrefillInputLayout);
        addressPrefillInputLayout.valueListener = this;
        addressPrefillInputLayout.expandItemsOnFocus = true;
        // Choice fields follow one pattern: each fixed option is compared with the stored value,
        // and the selection variable ends up holding the matching option. A non-empty stored value
        // that matches no option is appended as its own option. An empty stored value selects
        // nothing.
        String addressPrefillValue = rp.getString("addressPrefill");
        ArrayList<ItemContainerObject> addressPrefillItems = new ArrayList<>();
        ItemContainerObject addressPrefillItemCompany = AppUtils.addItem(addressPrefillItems, "company", "adres bedrijf");
        String addressPrefillItemCompanyValue = (String) addressPrefillItemCompany.getItemToStore().get(addressPrefillItemCompany.getKeyToUseForId());
        if (!addressPrefillItemCompanyValue.equals(addressPrefillValue)) {
            addressPrefillItemCompany = null;
        }
        ItemContainerObject addressPrefillItemDriver = AppUtils.addItem(addressPrefillItems, "driver", "adres bestuurder");
        String addressPrefillItemDriverValue = (String) addressPrefillItemDriver.getItemToStore().get(addressPrefillItemDriver.getKeyToUseForId());
        if (addressPrefillItemDriverValue.equals(addressPrefillValue)) {
            addressPrefillItemCompany = addressPrefillItemDriver;
        }
        if (addressPrefillItemCompany == null) {
            if (addressPrefillValue.length() > 0) {
                addressPrefillItemCompany = AppUtils.addItem(addressPrefillItems, addressPrefillValue, addressPrefillValue);
            }
        }
        addressPrefillInputLayout.setSwitchValues(addressPrefillItems);
        if (addressPrefillItemCompany != null) {
            addressPrefillInputLayout.updateSwitchSelection(addressPrefillItemCompany, 1, false);
        }


        // address
        InputLayout addressInputLayout = (InputLayout) findViewById(R.id.addressInputLayout);
        addressInputLayout.changeListener = this;
        value = rp.getString("address");
        addressInputLayout.setValueText(value);
        addressInputLayout.enterListener = this;

        // postal code
        InputLayout postalCodeInputLayout = (InputLayout) findViewById(R.id.postalCodeInputLayout);
        postalCodeInputLayout.changeListener = this;
        value = rp.getString("postalCode");
        postalCodeInputLayout.setValueText(value);
        postalCodeInputLayout.enterListener = this;

        // city
        InputLayout cityInputLayout = (InputLayout) findViewById(R.id.cityInputLayout);
        cityInputLayout.changeListener = this;
        value = rp.getString("city");
        cityInputLayout.setValueText(value);
        cityInputLayout.enterListener = this;

        // phone
        InputLayout phoneInputLayout = (InputLayout) findViewById(R.id.phoneInputLayout);
        phoneInputLayout.changeListener = this;
        value = rp.getString("phoneNumber");
        phoneInputLayout.setValueText(value);
        phoneInputLayout.enterListener = this;

        // remarks
        InputLayout remarksInputLayout = (InputLayout) findViewById(R.id.generalRemarksInputLayout);
        remarksInputLayout.changeListener = this;
        value = rp.getString("remarks");
        remarksInputLayout.setValueText(value);
        remarksInputLayout.enterListener = this;

        // brand
        InputLayout brandInputLayout = (InputLayout) findViewById(R.id.brandAndTypeInputLayout);
        brandInputLayout.changeListener = this;
        value = rp.getString("brandAndType");
        brandInputLayout.setValueText(value);
        brandInputLayout.enterListener = this;

        // fuel reservoir
        InputLayout fuelReservoirInputLayout = (InputLayout) findViewById(R.id.fuelReservoirInputLayout);
        fuelReservoirInputLayout.changeListener = this;
        ArrayList<ItemContainerObject> fuelReservoirItems = new ArrayList<>();
        // For example, a stored "3/4" selects the fourth option. A stored "7/8" matches none of
        // them, so an extra "7/8" option is appended and selected.
        String fuelReservoirValue = rp.getString("fuelReservoir");
        ItemContainerObject fuelReservoirEmpty = AppUtils.addItem(fuelReservoirItems, "E", "E");
        String fuelReservoirEmptyValue = (String) fuelReservoirEmpty.getItemToStore().get(fuelReservoirEmpty.getKeyToUseForId());
        if (!fuelReservoirEmptyValue.equals(fuelReservoirValue)) {
            fuelReservoirEmpty = null;
        }
        ItemContainerObject fuelReservoirQuarter = AppUtils.addItem(fuelReservoirItems, "1/4", "1/4");
        String fuelReservoirQuarterValue = (String) fuelReservoirQuarter.getItemToStore().get(fuelReservoirQuarter.getKeyToUseForId());
        if (fuelReservoirQuarterValue.equals(fuelReservoirValue)) {
            fuelReservoirEmpty = fuelReservoirQuarter;
        }
        ItemContainerObject fuelReservoirHalf = AppUtils.addItem(fuelReservoirItems, "1/2", "1/2");
        String fuelReservoirHalfValue = (String) fuelReservoirHalf.getItemToStore().get(fuelReservoirHalf.getKeyToUseForId());
        if (fuelReservoirHalfValue.equals(fuelReservoirValue)) {
            fuelReservoirEmpty = fuelReservoirHalf;
        }
        ItemContainerObject fuelReservoirThreeQuarter = AppUtils.addItem(fuelReservoirItems, "3/4", "3/4");
        String fuelReservoirThreeQuarterValue = (String) fuelReservoirThreeQuarter.getItemToStore().get(fuelReservoirThreeQuarter.getKeyToUseForId());
        if (fuelReservoirThreeQuarterValue.equals(fuelReservoirValue)) {
            fuelReservoirEmpty = fuelReservoirThreeQuarter;
        }
        ItemContainerObject fuelReservoirFull = AppUtils.addItem(fuelReservoirItems, "F", "F");
        String fuelReservoirFullValue = (String) fuelReservoirFull.getItemToStore().get(fuelReservoirFull.getKeyToUseForId());
        if (fuelReservoirFullValue.equals(fuelReservoirValue)) {
            fuelReservoirEmpty = fuelReservoirFull;
        }
        if (fuelReservoirEmpty == null) {
            if (fuelReservoirValue.length() > 0) {
                fuelReservoirEmpty = AppUtils.addItem(fuelReservoirItems, fuelReservoirValue, fuelReservoirValue);
            }
        }
        // List-choice fields get their options through the items field and
        // setSelectedItemContainer, while switch fields use setSwitchValues and
        // updateSwitchSelection.
        fuelReservoirInputLayout.items = fuelReservoirItems;
        if (fuelReservoirEmpty != null) {
            fuelReservoirInputLayout.setSelectedItemContainer(fuelReservoirEmpty);
        }


        // fuel type
        InputLayout fuelTypeInputLayout = (InputLayout) findViewById(R.id.fuelTypeInputLayout);
        fuelTypeInputLayout.changeListener = this;
        ArrayList<ItemContainerObject> fuelTypeItems = new ArrayList<>();
        String fuelTypeValue = rp.getString("fuelType");
        ItemContainerObject fuelTypePetrol = AppUtils.addItem(fuelTypeItems, "benzine", "benzine");
        String fuelTypePetrolValue = (String) fuelTypePetrol.getItemToStore().get(fuelTypePetrol.getKeyToUseForId());
        if (!fuelTypePetrolValue.equals(fuelTypeValue)) {
            fuelTypePetrol = null;
        }
        ItemContainerObject fuelTypeDiesel = AppUtils.addItem(fuelTypeItems, "diesel", "diesel");
        String fuelTypeDieselValue = (String) fuelTypeDiesel.getItemToStore().get(fuelTypeDiesel.getKeyToUseForId());
        if (fuelTypeDieselValue.equals(fuelTypeValue)) {
            fuelTypePetrol = fuelTypeDiesel;
        }
        ItemContainerObject fuelTypePluginHybrid = AppUtils.addItem(fuelTypeItems, "plugin hybrid", "Plugin Hybride");
        String fuelTypePluginHybridValue = (String) fuelTypePluginHybrid.getItemToStore().get(fuelTypePluginHybrid.getKeyToUseForId());
        if (fuelTypePluginHybridValue.equals(fuelTypeValue)) {
            fuelTypePetrol = fuelTypePluginHybrid;
        }
        ItemContainerObject fuelTypeEv = AppUtils.addItem(fuelTypeItems, "ev", "EV");
        String fuelTypeEvValue = (String) fuelTypeEv.getItemToStore().get(fuelTypeEv.getKeyToUseForId());
        if (fuelTypeEvValue.equals(fuelTypeValue)) {
            fuelTypePetrol = fuelTypeEv;
        }

        if (fuelTypePetrol == null) {
            if (fuelTypeValue.length() > 0) {
                fuelTypePetrol = AppUtils.addItem(fuelTypeItems, fuelTypeValue, fuelTypeValue);
            }
        }
        fuelTypeInputLayout.items = fuelTypeItems;
        if (fuelTypePetrol != null) {
            fuelTypeInputLayout.setSelectedItemContainer(fuelTypePetrol);
        }


        // mileage
        InputLayout mileageInputLayout = (InputLayout) findViewById(R.id.mileageInputLayout);
        mileageInputLayout.changeListener = this;
        mileageInputLayout.enterListener = this;

        // date
        InputLayout dateTakenInputLayout = (InputLayout) findViewById(R.id.dateTakenInputLayout);
        dateTakenInputLayout.dateListener = this;
        // The date field is refreshed here before it has a value. updateDateAndMileage at the end
        // of onCreate loads the stored date for the report type.
        dateTakenInputLayout.refreshDate(false);

        // papers type
        InputLayout papersTypeInputLayout = (InputLayout) findViewById(R.id.papersTypeInputLayout);
        papersTypeInputLayout.changeListener = this;
        ArrayList<ItemContainerObject> papersTypeItems = new ArrayList<>();
        String papersTypeValue = rp.getString("papersType");
        ItemContainerObject papersTypeCard = AppUtils.addItem(papersTypeItems, "Kentekencard", "Kentekencard");
        String papersTypeCardValue = (String) papersTypeCard.getItemToStore().get(papersTypeCard.getKeyToUseForId());
        if (!papersTypeCardValue.equals(papersTypeValue)) {
            papersTypeCard = null;
        }
        ItemContainerObject papersTypeLicensePlate = AppUtils.addItem(papersTypeItems, "Kentekenpapieren", "Kentekenpapieren");
        String papersTypeLicensePlateValue = (String) papersTypeLicensePlate.getItemToStore().get(papersTypeLicensePlate.getKeyToUseForId());
        if (papersTypeLicensePlateValue.equals(papersTypeValue)) {
            papersTypeCard = papersTypeLicensePlate;
        }
        ItemContainerObject papersTypeCopyLicensePlate = AppUtils.addItem(papersTypeItems, "Kopie Kenteken", "Kopie Kenteken");
        String papersTypeCopyLicensePlateValue = (String) papersTypeCopyLicensePlate.getItemToStore().get(papersTypeCopyLicensePlate.getKeyToUseForId());
        if (papersTypeCopyLicensePlateValue.equals(papersTypeValue)) {
            papersTypeCard = papersTypeCopyLicensePlate;
        }
        if (papersTypeCard == null) {
            if (papersTypeValue.length() > 0) {
                papersTypeCard = AppUtils.addItem(papersTypeItems, papersTypeValue, papersTypeValue);
            }
        }
        papersTypeInputLayout.items = papersTypeItems;
        if (papersTypeCard != null) {
            papersTypeInputLayout.setSelectedItemContainer(papersTypeCard);
        }


        // number of keys
        InputLayout numberOfKeysInputLayout = (InputLayout) findViewById(R.id.numberOfKeysInputLayout);
        numberOfKeysInputLayout.changeListener = this;
        ArrayList<ItemContainerObject> numberOfKeysItems = new ArrayList<>();
        String numberOfKeysValue = rp.getString("numberOfKeys");
        ItemContainerObject numberOfKeysObj = null;
        // The options are the numbers 1 to 6. A stored value such as "8" is appended as a seventh
        // option.
        for (int i = 1; i <= 6; i++) {
            ItemContainerObject numberOfKeysObjTmp = AppUtils.addItem(numberOfKeysItems, String.valueOf(i), String.valueOf(i));
            String numberOfKeysObjTmpValue = (String) numberOfKeysObjTmp.getItemToStore().get(numberOfKeysObjTmp.getKeyToUseForId());
            if (numberOfKeysObjTmpValue.equals(numberOfKeysValue)) {
                numberOfKeysObj = numberOfKeysObjTmp;
            }
        }
        if (numberOfKeysObj == null) {
            if (numberOfKeysValue.length() > 0) {
                numberOfKeysObj = AppUtils.addItem(numberOfKeysItems, numberOfKeysValue, numberOfKeysValue);
            }
        }
        numberOfKeysInputLayout.items = numberOfKeysItems;
        if (numberOfKeysObj != null) {
            numberOfKeysInputLayout.setSelectedItemContainer(numberOfKeysObj);
        }

        // green card
        InputLayout greenCardInputLayout = (InputLayout) findViewById(R.id.greenCardInputLayout);
        greenCardInputLayout.yesNoListener = this;
        greenCardInputLayout.setYesNoState(rp.getInt("greenCard"), false);


        // navigation
        InputLayout navigationInputLayout = (InputLayout) findViewById(R.id.navigationInputLayout);
        navigationInputLayout.changeListener = this;
        ArrayList<ItemContainerObject> navigationItems = new ArrayList<>();
        String navigationValue = rp.getString("navigation");
        ItemContainerObject navigationInbouw = AppUtils.addItem(navigationItems, "inbouw", "inbouw");
        String navigationInbouwValue = (String) navigationInbouw.getItemToStore().get(navigationInbouw.getKeyToUseForId());
        if (!navigationInbouwValue.equals(navigationValue)) {
            navigationInbouw = null;
        }
        ItemContainerObject navigationPortable = AppUtils.addItem(navigationItems, "portable", "portable");
        String navigationPortableValue = (String) navigationPortable.getItemToStore().get(navigationPortable.getKeyToUseForId());
        if (navigationPortableValue.equals(navigationValue)) {
            navigationInbouw = navigationPortable;
        }
        if (navigationInbouw == null) {
            if (navigationValue.length() > 0) {
                navigationInbouw = AppUtils.addItem(navigationItems, navigationValue, navigationValue);
            }
        }
        navigationInputLayout.items = navigationItems;
        if (navigationInbouw != null) {
            navigationInputLayout.setSelectedItemContainer(navigationInbouw);
        }

        // navigation medium
        InputLayout navigationMediumInputLayout = (InputLayout) findViewById(R.id.navigationMediumInputLayout);
        navigationMediumInputLayout.yesNoListener = this;
        navigationMediumInputLayout.setYesNoState(rp.getInt("navigationMedium"), false);
        // The medium question is hidden until a navigation type is stored, matching
        // onValueSelected.
        if (navigationValue == null || navigationValue.length() == 0) {
            navigationMediumInputLayout.setVisibility(View.GONE);
        }

        // extra shelf
        InputLayout extraShelfInputLayout = (InputLayout) findViewById(R.id.extraShelfInputLayout);
        extraShelfInputLayout.valueListener = this;
        extraShelfInputLayout.expandItemsOnFocus = true;
        int shouldHaveParcelShelf = rp.getInt("parcelShelf");
        int shouldHaveTarpaulin = rp.getInt("tarpaulin");
        ArrayList<ItemContainerObject> extraShelfItems = new ArrayList<>();
        ItemContainerObject parcelShelf = AppUtils.addItem(extraShelfItems, "parcelShelf", "Hoedenplank");
        ItemContainerObject tarpaulin = AppUtils.addItem(extraShelfItems, "tarpaulin", "Afdekzeil");
        extraShelfInputLayout.setSwitchValues(extraShelfItems);
        // When both flags are set, the parcel shelf wins, because its check comes first. The same
        // rule applies to the spare-wheel, tire-extra and towbar switches below.
        if (shouldHaveParcelShelf == 1) {
            extraShelfInputLayout.updateSwitchSelection(parcelShelf, 1, false);
        } else if (shouldHaveTarpaulin == 1) {
            extraShelfInputLayout.updateSwitchSelection(tarpaulin, 1, false);
        }

        // spare wheel
        InputLayout spareWheelInputLayout = (InputLayout) findViewById(R.id.spareWheelInputLayout);
        spareWheelInputLayout.valueListener = this;
        spareWheelInputLayout.expandItemsOnFocus = true;
        int shouldHaveSpareWheel = rp.getInt("spareWheel");
        int shouldHaveTireRepairKit = rp.getInt("tireRepairKit");
        ArrayList<ItemContainerObject> spareWheelItems = new ArrayList<>();
        ItemContainerObject spareWheel = AppUtils.addItem(spareWheelItems, "spareWheel", "Reservewiel");
        ItemContainerObject tireRepairKit = AppUtils.addItem(spareWheelItems, "tireRepairKit", "Bandenreparatieset");
        spareWheelInputLayout.setSwitchValues(spareWheelItems);
        if (shouldHaveSpareWheel == 1) {
            spareWheelInputLayout.updateSwitchSelection(spareWheel, 1, false);
        } else if (shouldHaveTireRepairKit == 1) {
            spareWheelInputLayout.updateSwitchSelection(tireRepairKit, 1, false);
        }

        // extra tires
        InputLayout tiresExtraLayout = (InputLayout) findViewById(R.id.tiresExtraLayout);
        tiresExtraLayout.valueListener = this;
        tiresExtraLayout.expandItemsOnFocus = true;
        int shouldHaveHubcaps = rp.getInt("hubcaps");
        int shouldHaveAlloyWheels = rp.getInt("alloyWheels");
        ArrayList<ItemContainerObject> tiresExtraItems = new ArrayList<>();
        ItemContainerObject alloyWheels = AppUtils.addItem(tiresExtraItems, "alloyWheels", "Lichtmetalen velgen");
        ItemContainerObject hubcaps = AppUtils.addItem(tiresExtraItems, "hubcaps", "Wieldoppen");
        tiresExtraLayout.setSwitchValues(tiresExtraItems);
        if (shouldHaveHubcaps == 1) {
            tiresExtraLayout.updateSwitchSelection(hubcaps, 1, false);
        } else if (shouldHaveAlloyWheels == 1) {
            tiresExtraLayout.updateSwitchSelection(alloyWheels, 1, false);
        }

        // towbar
        InputLayout towbarInputLayout = (InputLayout) findViewById(R.id.towbarInputLayout);
        towbarInputLayout.valueListener = this;
        towbarInputLayout.expandItemsOnFocus = true;
        int shouldHaveTowbarFixed = rp.getInt("towbarFixed");
        int shouldHaveTowbarRemovable = rp.getInt("towbarRemovable");
        ArrayList<ItemContainerObject> towbarItems = new ArrayList<>();
        ItemContainerObject towbarFixed = AppUtils.addItem(towbarItems, "towbarFixed", "Trekhaak vast");
        ItemContainerObject towbarRemovable = AppUtils.addItem(towbarItems, "towbarRemovable", "Trekhaak afneembaar");
        towbarInputLayout.setSwitchValues(towbarItems);
        if (shouldHaveTowbarFixed == 1) {
            towbarInputLayout.updateSwitchSelection(towbarFixed, 1, false);
        } else if (shouldHaveTowbarRemovable == 1) {
            towbarInputLayout.updateSwitchSelection(towbarRemovable, 1, false);
        }

        // towbar ball
        InputLayout towbarBallInputLayout = (InputLayout) findViewById(R.id.towbarBallInputLayout);
        towbarBallInputLayout.valueListener = this;
        towbarBallInputLayout.expandItemsOnFocus = true;
        // -1 stands for a missing key, so neither "present" nor "shortage" is selected.
        int shouldHaveBall = -1;
        if (rp.hasKey("towbarBall")) {
            shouldHaveBall = rp.getInt("towbarBall");
        }
        ArrayList<ItemContainerObject> towbarBallItems = new ArrayList<>();
        ItemContainerObject towbarBallPresent = AppUtils.addItem(towbarBallItems, "present", "Kogel aanwezig");
        ItemContainerObject towbarBallAbsent = AppUtils.addItem(towbarBallItems, "shortage", "Kogel manco");
        towbarBallInputLayout.setSwitchValues(towbarBallItems);
        if (shouldHaveBall == 1) {
            towbarBallInputLayout.updateSwitchSelection(towbarBallPresent, 1, false);
        } else if (shouldHaveBall == 0) {
            towbarBallInputLayout.updateSwitchSelection(towbarBallAbsent, 1, false);
        }
        // The ball and keys questions are visible only when towbarRemovable is 1, matching
        // onValueChanged.
        if (shouldHaveTowbarRemovable != 1) {
            towbarBallInputLayout.setVisibility(View.GONE);
        }

        // towbar keys
        InputLayout towbarKeysInputLayout = (InputLayout) findViewById(R.id.towbarKeysInputLayout);
        towbarKeysInputLayout.valueListener = this;
        towbarKeysInputLayout.expandItemsOnFocus = true;
        int shouldHaveKeys = -1;
        if (rp.hasKey("towbarKeys")) {
            shouldHaveKeys = rp.getInt("towbarKeys");
        }
        ArrayList<ItemContainerObject> towbarKeysItems = new ArrayList<>();
        ItemContainerObject towbarKeysPresent = AppUtils.addItem(towbarKeysItems, "present", "Sleutel(s) aanwezig");
        ItemContainerObject towbarKeysAbsent = AppUtils.addItem(towbarKeysItems, "shortage", "Sleutel(s) manco");
        towbarKeysInputLayout.setSwitchValues(towbarKeysItems);
        if (shouldHaveKeys == 1) {
            towbarKeysInputLayout.updateSwitchSelection(towbarKeysPresent, 1, false);
        } else if (shouldHaveKeys == 0) {
            towbarKeysInputLayout.updateSwitchSelection(towbarKeysAbsent, 1, false);
        }
        if (shouldHaveTowbarRemovable != 1) {
            towbarKeysInputLayout.setVisibility(View.GONE);
        }


        // tires
        InputLayout tiresInputLayout = (InputLayout) findViewById(R.id.tiresInputLayout);
        tiresInputLayout.changeListener = this;
        ArrayList<ItemContainerObject> tiresItems = new ArrayList<>();
        String tiresValue = rp.getString("tires");
        ItemContainerObject tiresWinter = AppUtils.addItem(tiresItems, "winterTires", "Winterbanden");
        String tiresWinterValue = (String) tiresWinter.getItemToStore().get(tiresWinter.getKeyToUseForId());
        if (!tiresWinterValue.equals(tiresValue)) {
            tiresWinter = null;
        }
        ItemContainerObject tiresSummer = AppUtils.addItem(tiresItems, "summerTires", "Zomerbanden");
        String tiresSummerValue = (String) tiresSummer.getItemToStore().get(tiresSummer.getKeyToUseForId());
        if (tiresSummerValue.equals(tiresValue)) {
            tiresWinter = tiresSummer;
        }
        ItemContainerObject tiresAllSeason = AppUtils.addItem(tiresItems, "allSeasonTires", "AllSeason banden");
        String tiresAllSeasonValue = (String) tiresAllSeason.getItemToStore().get(tiresAllSeason.getKeyToUseForId());
        if (tiresAllSeasonValue.equals(tiresValue)) {
            tiresWinter = tiresAllSeason;
        }
        if (tiresWinter == null) {
            if (tiresValue.length() > 0) {
                tiresWinter = AppUtils.addItem(tiresItems, tiresValue, tiresValue);
            }
        }
        tiresInputLayout.items = tiresItems;
        if (tiresWinter != null) {
            tiresInputLayout.setSelectedItemContainer(tiresWinter);
        }

        // state interior
        InputLayout stateInteriorInputLayout = (InputLayout) findViewById(R.id.stateInteriorInputLayout);
        stateInteriorInputLayout.changeListener = this;
        ArrayList<ItemContainerObject> stateInteriorItems = new ArrayList<>();
        String stateInteriorValue = rp.getString("stateInterior");
        ItemContainerObject stateInteriorClean = AppUtils.addItem(stateInteriorItems, "schoon", "schoon");
        String stateInteriorCleanValue = (String) stateInteriorClean.getItemToStore().get(stateInteriorClean.getKeyToUseForId());
        if (!stateInteriorCleanValue.equals(stateInteriorValue)) {
            stateInteriorClean = null;
        }
        ItemContainerObject stateInteriorNormal = AppUtils.addItem(stateInteriorItems, "normaal", "normaal");
        String stateInteriorNormalValue = (String) stateInteriorNormal.getItemToStore().get(stateInteriorNormal.getKeyToUseForId());
        if (stateInteriorNormalValue.equals(stateInteriorValue)) {
            stateInteriorClean = stateInteriorNormal;
        }
        ItemContainerObject stateInteriorDirty = AppUtils.addItem(stateInteriorItems, "vies", "vies");
        String stateInteriorDirtyValue = (String) stateInteriorDirty.getItemToStore().get(stateInteriorDirty.getKeyToUseForId());
        if (stateInteriorDirtyValue.equals(stateInteriorValue)) {
            stateInteriorClean = stateInteriorDirty;
        }
        if (stateInteriorClean == null) {
            if (stateInteriorValue.length() > 0) {
                stateInteriorClean = AppUtils.addItem(stateInteriorItems, stateInteriorValue, stateInteriorValue);
            }
        }
        stateInteriorInputLayout.items = stateInteriorItems;
        if (stateInteriorClean != null) {
            stateInteriorInputLayout.setSelectedItemContainer(stateInteriorClean);
        }

        // state exterior
        InputLayout stateExteriorInputLayout = (InputLayout) findViewById(R.id.stateExteriorInputLayout);
        stateExteriorInputLayout.changeListener = this;
        ArrayList<ItemContainerObject> stateExteriorItems = new ArrayList<>();
        String stateExteriorValue = rp.getString("stateExterior");
        ItemContainerObject stateExteriorClean = AppUtils.addItem(stateExteriorItems, "schoon", "schoon");
        String stateExteriorCleanValue = (String) stateExteriorClean.getItemToStore().get(stateExteriorClean.getKeyToUseForId());
        if (!stateExteriorCleanValue.equals(stateExteriorValue)) {
            stateExteriorClean = null;
        }
        ItemContainerObject stateExteriorNormal = AppUtils.addItem(stateExteriorItems, "normaal", "normaal");
        String stateExteriorNormalValue = (String) stateExteriorNormal.getItemToStore().get(stateExteriorNormal.getKeyToUseForId());
        if (stateExteriorNormalValue.equals(stateExteriorValue)) {
            stateExteriorClean = stateExteriorNormal;
        }
        ItemContainerObject stateExteriorDirty = AppUtils.addItem(stateExteriorItems, "vies", "vies");
        String stateExteriorDirtyValue = (String) stateExteriorDirty.getItemToStore().get(stateExteriorDirty.getKeyToUseForId());
        if (stateExteriorDirtyValue.equals(stateExteriorValue)) {
            stateExteriorClean = stateExteriorDirty;
        }
        if (stateExteriorClean == null) {
            if (stateExteriorValue.length() > 0) {
                stateExteriorClean = AppUtils.addItem(stateExteriorItems, stateExteriorValue, stateExteriorValue);
            }
        }
        stateExteriorInputLayout.items = stateExteriorItems;
        if (stateExteriorClean != null) {
            stateExteriorInputLayout.setSelectedItemContainer(stateExteriorClean);
        }


        // state remarks
        InputLayout stateRemarksInputLayout = (InputLayout) findViewById(R.id.stateRemarksInputLayout);
        stateRemarksInputLayout.changeListener = this;
        value = rp.getString("stateRemarks");
        stateRemarksInputLayout.setValueText(value);


        // smoke
        InputLayout smokeInputLayout = (InputLayout) findViewById(R.id.smokeInputLayout);
        smokeInputLayout.yesNoListener = this;
        smokeInputLayout.setYesNoState(rp.getInt("smoke"), false);


        // car instructions or maintenance book
        InputLayout carInstOrMaintBookLayout = (InputLayout) findViewById(R.id.carInstOrMaintBookInputLayout);
        carInstOrMaintBookLayout.yesNoListener = this;
        carInstOrMaintBookLayout.setYesNoState(rp.getInt("carInstructionOrMaintenanceBook"), false);


        // carkit
        InputLayout carkitInputLayout = (InputLayout) findViewById(R.id.adapterForCarkitInputLayout);
        carkitInputLayout.yesNoListener = this;
        carkitInputLayout.setYesNoState(rp.getInt("carkit"), false);


        // radio cd player
        InputLayout radioCdPlayerInputLayout = (InputLayout) findViewById(R.id.radioCDInputLayout);
        radioCdPlayerInputLayout.yesNoListener = this;
        radioCdPlayerInputLayout.setYesNoState(rp.getInt("radioCDPlayer"), false);


        // fuel card
        InputLayout fuelCardInputLayout = (InputLayout) findViewById(R.id.fuelCardInputLayout);
        fuelCardInputLayout.yesNoListener = this;
        int fuelCardValue = rp.getInt("fuelCard");
        fuelCardInputLayout.setYesNoState(fuelCardValue, false);
        InputLayout fuelCardCodeInputLayout = (InputLayout) findViewById(R.id.fuelCardCodeInputLayout);
        fuelCardCodeInputLayout.changeListener = this;
        value = rp.getString("fuelCardCode");
        fuelCardCodeInputLayout.setValueText(value);
        if (fuelCardValue != 1) {
            fuelCardCodeInputLayout.setVisibility(View.GONE);
        }


        // charge key
        InputLayout chargeKeyInputLayout = (InputLayout) findViewById(R.id.chargeKeyInputLayout);
        chargeKeyInputLayout.yesNoListener = this;
        chargeKeyInputLayout.setYesNoState(rp.getInt("chargeKey"), false);

        // charge cable 230v
        InputLayout chargeCableInputLayout = (InputLayout) findViewById(R.id.chargeCable230InputLayout);
        chargeCableInputLayout.yesNoListener = this;
        chargeCableInputLayout.setYesNoState(rp.getInt("chargeCable230V"), false);

        // charge cable mennekes
        InputLayout chargeCableMennekesInputLayout = (InputLayout) findViewById(R.id.chargeCableMennekesInputLayout);
        chargeCableMennekesInputLayout.yesNoListener = this;
        chargeCableMennekesInputLayout.setYesNoState(rp.getInt("chargeCableMennekes"), false);

        // The charging fields are hidden unless the stored fuel type is "plugin hybrid" or "ev".
        String currentFuelType = rp.getString("fuelType");
        if (!currentFuelType.equals("plugin hybrid") && !currentFuelType.equals("ev")) {
            chargeKeyInputLayout.setVisibility(View.GONE);
            chargeCableInputLayout.setVisibility(View.GONE);
            chargeCableMennekesInputLayout.setVisibility(View.GONE);
        }


        // car usage
        InputLayout carUsageInputLayout = (InputLayout) findViewById(R.id.carUsageInputLayout);
        carUsageInputLayout.changeListener = this;
        ArrayList<ItemContainerObject> carUsageItems = new ArrayList<>();
        String carUsageValue = rp.getString("carUsage");
        ItemContainerObject carUsageShortLease = AppUtils.addItem(carUsageItems, "Shortlease", "Shortlease");
        String carUsageShortLeaseValue = (String) carUsageShortLease.getItemToStore().get(carUsageShortLease.getKeyToUseForId());
        if (!carUsageShortLeaseValue.equals(carUsageValue)) {
            carUsageShortLease = null;
        }
        ItemContainerObject carUsageLongLease = AppUtils.addItem(carUsageItems, "Longlease", "Longlease");
        String carUsageLongLeaseValue = (String) carUsageLongLease.getItemToStore().get(carUsageLongLease.getKeyToUseForId());
        if (carUsageLongLeaseValue.equals(carUsageValue)) {
            carUsageShortLease = carUsageLongLease;
        }
        ItemContainerObject carUsageRental = AppUtils.addItem(carUsageItems, "Verhuur", "Verhuur");
        String carUsageRentalValue = (String) carUsageRental.getItemToStore().get(carUsageRental.getKeyToUseForId());
        if (carUsageRentalValue.equals(carUsageValue)) {
            carUsageShortLease = carUsageRental;
        }
        ItemContainerObject carUsageReplacementCar = AppUtils.addItem(carUsageItems, "Vervangend Vervoer", "Vervangend Vervoer");
        String carUsageReplacementCarValue = (String) carUsageReplacementCar.getItemToStore().get(carUsageReplacementCar.getKeyToUseForId());
        if (carUsageReplacementCarValue.equals(carUsageValue)) {
            carUsageShortLease = carUsageReplacementCar;
        }
        if (carUsageShortLease == null) {
            if (carUsageValue.length() > 0) {
                carUsageShortLease = AppUtils.addItem(carUsageItems, carUsageValue, carUsageValue);
            }
        }
        carUsageInputLayout.items = carUsageItems;
        if (carUsageShortLease != null) {
            carUsageInputLayout.setSelectedItemContainer(carUsageShortLease);
        }



        // replacement car
        InputLayout carReplacementInPlaceOfInputLayout = (InputLayout) findViewById(R.id.carReplacementInPlaceOfInputLayout);
        carReplacementInPlaceOfInputLayout.changeListener = this;
        value = rp.getString("carReplacementInPlaceOf");
        carReplacementInPlaceOfInputLayout.setValueText(value);
        carReplacementInPlaceOfInputLayout.enterListener = this;

        InputLayout carReplacementBecauseOfInputLayout = (InputLayout) findViewById(R.id.carReplacementBecauseOfInputLayout);
        carReplacementBecauseOfInputLayout.changeListener = this;
        ArrayList<ItemContainerObject> carReplacementBecauseOfItems = new ArrayList<>();
        String carReplacementBecauseOfValue = rp.getString("carReplacementBecauseOf");
        ItemContainerObject carReplacementBecauseOfMaintenance = AppUtils.addItem(carReplacementBecauseOfItems, "onderhoud", "onderhoud");
        String carReplacementBecauseOfMaintenanceValue = (String) carReplacementBecauseOfMaintenance.getItemToStore().get(carReplacementBecauseOfMaintenance.getKeyToUseForId());
        if (!carReplacementBecauseOfMaintenanceValue.equals(carReplacementBecauseOfValue)) {
            carReplacementBecauseOfMaintenance = null;
        }
        ItemContainerObject carReplacementBecauseOfSchade = AppUtils.addItem(carReplacementBecauseOfItems, "schade", "schade");
        String carReplacementBecauseOfSchadeValue = (String) carReplacementBecauseOfSchade.getItemToStore().get(carReplacementBecauseOfSchade.getKeyToUseForId());
        if (carReplacementBecauseOfSchadeValue.equals(carReplacementBecauseOfValue)) {
            carReplacementBecauseOfMaintenance = carReplacementBecauseOfSchade;
        }
        if (carReplacementBecauseOfMaintenance == null) {
            if (carReplacementBecauseOfValue.length() > 0) {
                carReplacementBecauseOfMaintenance = AppUtils.addItem(carReplacementBecauseOfItems, carReplacementBecauseOfValue, carReplacementBecauseOfValue);
            }
        }
        carReplacementBecauseOfInputLayout.items = carReplacementBecauseOfItems;
        if (carReplacementBecauseOfMaintenance != null) {
            carReplacementBecauseOfInputLayout.setSelectedItemContainer(carReplacementBecauseOfMaintenance);
        }
        // The replacement fields stay hidden unless car usage is "Vervangend Vervoer".
        if (carUsageValue == null || !carUsageValue.equals("Vervangend Vervoer")) {
            carReplacementBecauseOfInputLayout.setVisibility(View.GONE);
            carReplacementInPlaceOfInputLayout.setVisibility(View.GONE);
        }



        // received by
        InputLayout receivedByInputLayout = (InputLayout) findViewById(R.id.receivedByInputLayout);
        receivedByInputLayout.changeListener = this;
        value = rp.getString("receivedBy");
        receivedByInputLayout.setValueText(value);
        receivedByInputLayout.enterListener = this;

        // issued by
        InputLayout issuedByInputLayout = (InputLayout) findViewById(R.id.issuedByInputLayout);
        issuedByInputLayout.changeListener = this;
        value = rp.getString("issuedBy");
        issuedByInputLayout.setValueText(value);


        // The selections are rebuilt from the stored ids, with each id also used as its label.
        // Only the id is read later, for example by loadDriverItems to filter drivers.
        String companyId = rp.getString("companyId");
        if (companyId.length() > 0) {
            selectedCompany = AppUtils.createItem(companyId, companyId);
        }

        String driverId = rp.getString("driverId");
        if (driverId.length() > 0) {
            selectedDriver = AppUtils.createItem(driverId, driverId);
        }

        String staffId = rp.getString("staffId");
        if (staffId.length() > 0) {
            selectedStaff = AppUtils.createItem(staffId, staffId);
        }


        TextView signatureInfoLabel = (TextView) findViewById(R.id.signatureInfoLabelTextView);
        ApiClient.applyFont(this, signatureInfoLabel, true);
        signatureInfoLabel.setOnClickListener(this);
        ImageView signatureImageView = (ImageView) findViewById(R.id.signatureImageView);
        signatureImageView.setOnClickListener(this);

        TextView signatureInfoLabelMSN = (TextView) findViewById(R.id.signatureMSNInfoLabelTextView);
        ApiClient.applyFont(this, signatureInfoLabelMSN, true);
        signatureInfoLabelMSN.setOnClickListener(this);
        ImageView signatureImageViewMSN = (ImageView) findViewById(R.id.signatureMSNImageView);
        signatureImageViewMSN.setOnClickListener(this);

        TextView sendReportTextView = (TextView) findViewById(R.id.sendReportTextView);
        ApiClient.applyFont(this, sendReportTextView, true);
        sendReportTextView.setOnClickListener(this);

        TextView sendAsPdfTextView = (TextView) findViewById(R.id.sendAsPdfTextView);
        ApiClient.applyFont(this, sendAsPdfTextView, true);
        sendAsPdfTextView.setOnClickListener(this);

        TextView deleteReportTextView = (TextView) findViewById(R.id.deleteReportTextView);
        ApiClient.applyFont(this, deleteReportTextView, true);
        deleteReportTextView.setOnClickListener(this);


        // Both signature views start from the files currently referenced in the report.
        updateSignatureView();
        updateMsnSignatureView();


        ((ImageView) findViewById(R.id.zoomLabel1)).setColorFilter(ApiClient.getPrimaryColor());

        final ZoomView zoomView = (ZoomView) findViewById(R.id.zoomView);
        final DamagePickerRelativeLayout dprl = (DamagePickerRelativeLayout) findViewById(R.id.damagePickerRelativeLayout);

        // The picker keeps the car picture's 836 by 1026 aspect ratio, so stored 0 to 2 positions
        // map to the same spot on the car at any size.
        dprl.aspectWidth = CAR_PICTURE_WIDTH;
        dprl.aspectHeight = CAR_PICTURE_HEIGHT;

        ApiClient.applyFont(this, (TextView) findViewById(R.id.genericHeader1), true);
        ApiClient.applyFont(this, (TextView) findViewById(R.id.damagePickerInfoLabel), false);
        ApiClient.applyFont(this, (TextView) findViewById(R.id.addNewDamageLabelTextView), true);
        ((ImageView) findViewById(R.id.pickerImageView)).setImageResource(R.drawable.damage_picker_car);

        ScrollView scrollView = (ScrollView) findViewById(R.id.itemDetailScrollView);
        if (scrollView != null) {
            // Touches on the scroll view are passed on by returning false. The zoom level decides
            // only whether the zoom view's parent may intercept them.
            scrollView.setOnTouchListener(new View.OnTouchListener() {
                @Override
                public boolean onTouch(View v, MotionEvent event) {
                    if (zoomLevel > 1) {
                        zoomView.getParent().requestDisallowInterceptTouchEvent(false);
                        return false;
                    }
                    zoomView.getParent().requestDisallowInterceptTouchEvent(true);
                    return false;
                }
            });
        }


        // While the picture is zoomed, the zoom view claims its touches so panning does not scroll
        // the page; at 1x, dragging scrolls the page. Returning false leaves the touch to
        // ZoomView's own handling.
        zoomView.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                if (zoomLevel > 1) {
                    // prevent the parent from intercepting touches while zoomed in
                    v.getParent().requestDisallowInterceptTouchEvent(true);
                    return false;
                }
                // allow scrolling on the parent
                v.getParent().requestDisallowInterceptTouchEvent(false);
                return false;
            }
        });

        // Tracks every zoom change. Crossing 1.5 switches the header and zoom labels and the
        // add-damage button. The first zoom-in past 1.5 scrolls the picker into view when it is
        // partly off screen. Every call records the focus point and the zoom level.
        zoomView.setListner(new ZoomView.ZoomViewListener() {
            @Override
            public void onZoomStarted(float zoom, float centerX, float centerY) {
                // zoomLevel still holds the previous value here, so the controls switch only on
                // the call where the zoom crosses 1.5.
                if (zoom > 1.5) {
                    if (zoomLevel <= 1.5) {
                        findViewById(R.id.zoomLabel1).setVisibility(View.VISIBLE);
                        findViewById(R.id.genericHeader1).setVisibility(View.INVISIBLE);
                        findViewById(R.id.addDamageButton).setVisibility(View.VISIBLE);
                        findViewById(R.id.zoomLabel2).setVisibility(View.VISIBLE);

                    }

                    // The auto-scroll runs once per zoom-in and only when the top or bottom edge
                    // of the picker lies outside the scroll view's visible area.
                    if (!zoomHintShown) {
                        zoomHintShown = true;

                        ScrollView sv = (ScrollView) findViewById(R.id.itemDetailScrollView);
                        Rect shouldScrollScrollBounds = new Rect();
                        sv.getHitRect(shouldScrollScrollBounds);
                        if (!findViewById(R.id.damagePickerTopView).getLocalVisibleRect(shouldScrollScrollBounds)
                                || !findViewById(R.id.damagePickerBottomView).getLocalVisibleRect(shouldScrollScrollBounds)) {
                            // sum the offsets up to the scroll view to scroll the damage picker into view
                            View checkView = (View) dprl.getParent();
                            int scrollOffset = 0;
                            // Adds up the top offsets from the picker's parent up to the scroll
                            // view to get the picker's position inside the scrolled content.
                            for (; checkView != null && checkView.getId() != sv.getId(); checkView = (View) checkView.getParent()) {
                                scrollOffset += checkView.getTop();
                            }

                            int pickerHeight = findViewById(R.id.pickerImageView).getHeight();

                            Rect scrollBounds = new Rect();
                            sv.getLocalVisibleRect(scrollBounds);
                            int horizontalSize = scrollBounds.right - scrollBounds.left;
                            int verticalSize = scrollBounds.bottom - scrollBounds.top;

                            // Aims at the middle of the picker minus 50dp. For example, with an
                            // offset of 1200 px, a picker 800 px tall and 50dp equal to 150 px,
                            // the target is 1450. When the visible area is taller than it is wide,
                            // another 150dp is subtracted.
                            int scrollTarget = scrollOffset + pickerHeight / 2 - ApiClient.dpToPx(ItemDetailActivity.this, 50);

                            sv.smoothScrollTo(0, horizontalSize < verticalSize ? scrollTarget - ApiClient.dpToPx(ItemDetailActivity.this, 150) : scrollTarget);
                        }
                    }
                } else {
                    // Zooming back to 1.5 or below allows the auto-scroll again on the next
                    // zoom-in.
                    zoomHintShown = false;

                    if (zoomLevel > 1.5) {
                        findViewById(R.id.zoomLabel1).setVisibility(View.INVISIBLE);
                        findViewById(R.id.genericHeader1).setVisibility(View.VISIBLE);
                        findViewById(R.id.zoomLabel2).setVisibility(View.INVISIBLE);
                        findViewById(R.id.addDamageButton).setVisibility(View.INVISIBLE);
                    }
                }

                // The focus is converted to twice the fraction of the picker's size, after the
                // absolute layout margin is subtracted. For example, centerY 500 with topMargin 0
                // on a picker 1000 px tall gives 1.0; centerX 200 with leftMargin 0 on a picker
                // 800 px wide gives 0.5.
                ViewGroup.MarginLayoutParams lp = (ViewGroup.MarginLayoutParams) dprl.getLayoutParams();

                float newCenterY = (centerY - Math.abs(lp.topMargin)) * 2.0F / dprl.getMeasuredHeight();
                float newCenterX = (centerX - Math.abs(lp.leftMargin)) * 2.0F / dprl.getMeasuredWidth();

                zoomFocusX = newCenterX;
                zoomFocusY = newCenterY;

                // The zoom is stored last, so the comparisons above can see the previous value.
                zoomLevel = zoom;
            }


            @Override
            public void onZoomEnded(float zoom, float centerX, float centerY) {

            }

            @Override
            public void onZooming(float zoom, float centerX, float centerY) {

            }
        });

        findViewById(R.id.addDamageButton).setOnClickListener(this);

        // The damage list and the date and mileage fields are drawn once all listeners are in
        // place. The photos are drawn in onResume.
        renderDamageItems();
        updateDateAndMileage();
    }

    /**
     * Handles picks from the company, driver and staff suggestion lists. The clicked view's tag
     * tells them apart: it is compared with the same numbers that were given to each list's
     * adapter when it was built.
     */
    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // The company tag matches the adapter built in onResume for the company list.
        if (view.getTag() != null && view.getTag().getClass().equals(Integer.class) && (Integer) view.getTag() == 493034) {
            InputLayout companyNameInputLayout = (InputLayout) findViewById(R.id.companyNameInputLayout);
            FilterableItemAdapter adapter = (FilterableItemAdapter) ((AutoCompleteTextView) companyNameInputLayout.editText).getAdapter();
            selectedCompany = adapter.getItem(position);
            String companyId = (String) selectedCompany.getItemToStore().get(selectedCompany.getKeyToUseForId());

            JsonModel rp = ApiClient.getCurrentReport(this);
            rp.putString("companyId", companyId);

            InputLayout addressPrefillInputLayout = (InputLayout) findViewById(R.id.addressPrefillInputLayout);
            ItemContainerObject addressPrefillItemContainer = addressPrefillInputLayout.getSelectedItemContainer();
            boolean shouldFillAddress = addressPrefillItemContainer != null && addressPrefillItemContainer.getItemToStore().get(addressPrefillItemContainer.getKeyToUseForId()).equals("company");
            if (shouldFillAddress) {
                JSONObject ro = ApiClient.getConfiguration(this);
                if (ro != null) {

                    JSONArray companies = ro.optJSONArray("companies");
                    if (companies != null) {
                        for (int c = 0; c < companies.length(); c++) {
                            JSONObject company = companies.optJSONObject(c);
                            if (company == null) continue;
                            if (company.optString("id").equals(companyId)) {
                                InputLayout addressInputLayout = (InputLayout) findViewById(R.id.addressInputLayout);
                                addressInputLayout.setValueText(company.optString("address"));

                                InputLayout postalCodeInputLayout = (InputLayout) findViewById(R.id.postalCodeInputLayout);
                                postalCodeInputLayout.setValueText(company.optString("postalCode"));

                                InputLayout cityInputLayout = (InputLayout) findViewById(R.id.cityInputLayout);
                                cityInputLayout.setValueText(company.optString("city"));

                                InputLayout phoneInputLayout = (InputLayout) findViewById(R.id.phoneInputLayout);
                                phoneInputLayout.setValueText(company.optString("phoneNumber"));

                                rp.putString("address", addressInputLayout.getValue());
                                rp.putString("postalCode", postalCodeInputLayout.getValue());
                                rp.putString("city", cityInputLayout.getValue());
                                rp.putString("phoneNumber", phoneInputLayout.getValue());

                                break;
                            }
                        }
                    }
                }
            }

            // The driver list is reloaded for the newly picked company, and the report is saved
            // with the new companyId and any prefilled address.
            loadDriverItems();
            saveReport();
        } else if (view.getTag() != null && view.getTag().getClass().equals(Integer.class) && (Integer) view.getTag() == 493035) {
            InputLayout driverNameInputLayout = (InputLayout) findViewById(R.id.driverNameInputLayout);
            AutoCompleteTextView autoCompleteTextView = (AutoCompleteTextView) driverNameInputLayout.editText;
            FilterableItemAdapter adapter = (FilterableItemAdapter) autoCompleteTextView.getAdapter();
            selectedDriver = adapter.getItem(position);
            // Picking the "no drivers found" placeholder clears the field and the selection and
            // stores nothing.
            if (selectedDriver.getItemToStore().get(selectedDriver.getKeyToUseForId()).equals("ITEM_CONTAINER_EMPTY_ID")) {
                autoCompleteTextView.setText(null);
                selectedDriver = null;
                return;
            }


            JsonModel rp = ApiClient.getCurrentReport(this);

            // The email of the previously stored driver is removed from the recipient list before
            // the new driver is stored.
            String oldDriverId = rp.getString("driverId");
            String driverEmail = findDriverEmail(oldDriverId);

            if (driverEmail != null) {
                JSONArray emailList = rp.getArray("emailToSendToList");
                boolean foundDriver = false;
                if (emailList != null) {
                    for (int i = 0; i < emailList.length(); i++) {
                        JSONObject object = emailList.optJSONObject(i);
                        if (object == null) continue;
                        if (object.optString("value").equals(driverEmail)) {
                            foundDriver = true;
                            break;
                        }
                    }
                }
                if (foundDriver) {
                    JSONArray newList = new JSONArray();
                    for (int i = 0; i < emailList.length(); i++) {
                        JSONObject object = emailList.optJSONObject(i);
                        if (object == null) continue;
                        if (!object.optString("value").equals(driverEmail)) {
                            newList.put(object);
                        }
                    }
                    rp.putArray("emailToSendToList", newList);
                }
            }


            String driverId = (String) selectedDriver.getItemToStore().get(selectedDriver.getKeyToUseForId());


            // driverSex stays 0 when the configuration has no matching driver, and the selector
            // and report are set to that value.
            int driverSexInt = 0;
            JSONObject ro = ApiClient.getConfiguration(this);
            if (ro != null) {
                JSONArray drivers = ro.optJSONArray("drivers");
                if (drivers != null) {
                    for (int c = 0; c < drivers.length(); c++) {
                        JSONObject driver = drivers.optJSONObject(c);
                        if (driver == null) continue;
                        if (driver.optString("id").equals(driverId)) {

                            // auto fill address
                            InputLayout addressPrefillInputLayout = (InputLayout) findViewById(R.id.addressPrefillInputLayout);
                            ItemContainerObject addressPrefillItemContainer = addressPrefillInputLayout.getSelectedItemContainer();
                            boolean shouldFillAddress = addressPrefillItemContainer != null && addressPrefillItemContainer.getItemToStore().get(addressPrefillItemContainer.getKeyToUseForId()).equals("driver");
                            if (shouldFillAddress) {

                                InputLayout addressInputLayout = (InputLayout) findViewById(R.id.addressInputLayout);
                                addressInputLayout.setValueText(driver.optString("address"));

                                InputLayout postalCodeInputLayout = (InputLayout) findViewById(R.id.postalCodeInputLayout);
                                postalCodeInputLayout.setValueText(driver.optString("postalCode"));

                                InputLayout cityInputLayout = (InputLayout) findViewById(R.id.cityInputLayout);
                                cityInputLayout.setValueText(driver.optString("city"));

                                InputLayout phoneInputLayout = (InputLayout) findViewById(R.id.phoneInputLayout);
                                phoneInputLayout.setValueText(driver.optString("phoneNumber"));

                                rp.putString("address", addressInputLayout.getValue());
                                rp.putString("postalCode", postalCodeInputLayout.getValue());
                                rp.putString("city", cityInputLayout.getValue());
                                rp.putString("phoneNumber", phoneInputLayout.getValue());
                            }

                            driverSexInt = driver.optInt("driverSex");
                            break;
                        }
                    }
                }
            }

            MaleFemaleSelectorView driverSexSelector = (MaleFemaleSelectorView) findViewById(R.id.driverSexSelector);
            driverSexSelector.setState(driverSexInt);

            rp.putInt("driverSex", driverSexInt);
            rp.putString("driverId", driverId);
            saveReport();
        } else if (view.getTag() != null && view.getTag().getClass().equals(Integer.class) && (Integer) view.getTag() == 493036) {
            InputLayout staffNameInputLayout = (InputLayout) findViewById(R.id.staffNameInputLayout);
            FilterableItemAdapter adapter = (FilterableItemAdapter) ((AutoCompleteTextView) staffNameInputLayout.editText).getAdapter();
            selectedStaff = adapter.getItem(position);
            String staffId = (String) selectedStaff.getItemToStore().get(selectedStaff.getKeyToUseForId());

            JsonModel rp = ApiClient.getCurrentReport(this);
            rp.putString("staffId", staffId);

            // The staff id is also kept in the "settings" preferences as lastStaffId, next to
            // lastStaffName.
            SharedPreferences prefs = getSharedPreferences("settings", MODE_PRIVATE);
            SharedPreferences.Editor editor = prefs.edit();
            editor.putString("lastStaffId", staffId);
            editor.commit();

            saveReport();
        }
    }


    /**
     * Continues a camera request once the user has answered the permission prompt. An empty result
     * means the request was interrupted, and nothing happens. A denial shows a message pointing
     * the user to the settings.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        switch (requestCode) {
            case PERMISSION_REQUEST_CODE_CAMERA: {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length == 0) break;

                if (grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    launchPhotoCapture();
                } else {
                    ApiClient.showMessage(this, "Deze app heeft geen toestemming om de camera te gebruiken. Pas de toestemming aan via instellingen en probeer het opnieuw.");
                }
            }
        }
    }


    /**
     * Loads the company, driver and staff suggestions from the configuration once per activity
     * instance, on background threads. It redraws both photo sections on every resume, so photos
     * changed while the screen was hidden appear.
     */
    @Override
    protected void onResume() {
        super.onResume();

        if (!companiesLoaded) {
            companiesLoaded = true;
            Thread t = new Thread(new Runnable() {
                @Override
                public void run() {
                    // The list is created and filled on the background thread, and handed to the
                    // adapter only on the UI thread.
                    companyItems = new ArrayList<>();
                    JSONObject ro = ApiClient.getConfiguration(ItemDetailActivity.this);
                    if (ro != null) {
                        JSONArray companies = ro.optJSONArray("companies");
                        if (companies != null) {
                            for (int counter = 0; counter < companies.length(); counter++) {
                                JSONObject company = companies.optJSONObject(counter);
                                if (company == null) continue;


                                String companyId = company.optString("id");
                                String companyName = company.optString("name");
                                AppUtils.addItem(companyItems, companyId, companyName);
                            }
                        }
                    }


                    if (isFinishing()) return;
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            if (isFinishing()) return;

                            FilterableItemAdapter adapter = new FilterableItemAdapter(ItemDetailActivity.this, R.layout.simple_list_item_1, 493034);
                            adapter.setItems(companyItems);
                            adapter.notifyDataSetChanged();
                            InputLayout companyNameInputLayout = (InputLayout) findViewById(R.id.companyNameInputLayout);
                            AutoCompleteTextView autoCompleteTextView = (AutoCompleteTextView) companyNameInputLayout.editText;
                            autoCompleteTextView.setAdapter(adapter);
                            autoCompleteTextView.setOnItemClickListener(ItemDetailActivity.this);
                        }
                    });

                }
            });
            t.start();
        }


        if (!driversLoaded) {
            driversLoaded = true;
            loadDriverItems();
        }


        if (!staffLoaded) {
            staffLoaded = true;
            Thread t = new Thread(new Runnable() {
                @Override
                public void run() {
                    staffItems = new ArrayList<>();
                    JSONObject ro = ApiClient.getConfiguration(ItemDetailActivity.this);
                    if (ro != null) {

                        JSONArray staffList = ro.optJSONArray("staff");
                        if (staffList != null) {
                            for (int counter = 0; counter < staffList.length(); counter++) {
                                JSONObject staff = staffList.optJSONObject(counter);
                                if (staff == null) continue;


                                String staffId = staff.optString("id");
                                String staffName = staff.optString("name");
                                AppUtils.addItem(staffItems, staffId, staffName);
                            }
                        }
                    }


                    if (isFinishing()) return;
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            if (isFinishing()) return;

                            FilterableItemAdapter adapter = new FilterableItemAdapter(ItemDetailActivity.this, R.layout.simple_list_item_1, 493036);
                            adapter.setItems(staffItems);
                            adapter.notifyDataSetChanged();
                            InputLayout staffNameInputLayout = (InputLayout) findViewById(R.id.staffNameInputLayout);
                            AutoCompleteTextView autoCompleteTextView = (AutoCompleteTextView) staffNameInputLayout.editText;
                            autoCompleteTextView.setAdapter(adapter);
                            autoCompleteTextView.setOnItemClickListener(ItemDetailActivity.this);
                        }
                    });

                }
            });
            t.start();
        }

        // The photos are redrawn on every resume, unlike the one-time suggestion lists.
        renderGeneralPhotos();
        renderExtraPhotos();
    }


    /**
     * Saves only the photo target values that are set, plus the photo source flag. onCreate reads
     * them back with null or false as defaults.
     */
    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if (currentImageId != null) outState.putString(CURRENT_IMAGE_KEY_ID_KEY, currentImageId);
        if (currentImageKey != null) outState.putString(CURRENT_IMAGE_KEY_FILENAMEKEY, currentImageKey);
        if (currentImageTypeKey != null)
            outState.putString(CURRENT_IMAGE_KEY_TYPEKEY, currentImageTypeKey);

        outState.putBoolean(GET_PICTURE_FROM_GALLERY_KEY, pickFromGallery);
    }

    /**
     * Registers, for as long as the screen is visible, a local receiver for
     * "damagePickerSizeChanged" that redraws the damage markers on the UI thread.
     */
    @Override
    protected void onStart() {
        super.onStart();
        broadcastReceivers = new ArrayList<>();

        BroadcastReceiver receiver = new BroadcastReceiver() {
            @Override
            public void onReceive(final Context context, Intent intent) {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        refreshDamageMarkers();
                    }
                });
            }
        };

        broadcastReceivers.add(receiver);
        LocalBroadcastManager.getInstance(this).registerReceiver(receiver, new IntentFilter("damagePickerSizeChanged"));
    }

    /**
     * Unregisters every receiver added in onStart and sets the list to null, so a later onStart
     * starts with a fresh list.
     */
    @Override
    protected void onStop() {
        super.onStop();
        if (broadcastReceivers != null) {
            for (BroadcastReceiver receiver : broadcastReceivers) {
                LocalBroadcastManager.getInstance(this).unregisterReceiver(receiver);
            }
            broadcastReceivers = null;
        }
    }
}
