/*
 * Shows one damage item of the current report, picked by the "damageItemPosition" intent extra,
 * and lets the user set its damage type and add, view or delete its photos. Each change to
 * damageItem is followed by ApiClient.writeReport on the current report. Photos are laid out in
 * rows of fixed-size slots sized from the width of the photos view, so the first layout is posted
 * to run after onCreate. New photos come from the camera, through a fixed temporary file, or from
 * a gallery pick. In both cases a report entry and an empty file are reserved first and removed
 * again if saving the image fails.
 */
package nl.brivilio.mobilityservice;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.text.Html;
import android.util.TypedValue;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.core.content.FileProvider;

import com.joanzapata.iconify.Iconify;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.listener.ImageLoadingListener;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.GregorianCalendar;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ItemDetailDamageItemActivity extends Activity implements View.OnClickListener, InputLayout.InputChangeListener {
    /**
     * Set in onCreate from the report's damageItems array at the requested position. Every other
     * method reads or edits it.
     */
    private JSONObject damageItem;
    /**
     * When true, new photos come from the gallery instead of the camera. It is toggled by the
     * photo_source view and kept across recreation through onSaveInstanceState.
     */
    private boolean pickFromGallery;
    /**
     * Caption of the add-photo tile. Each refreshPhotos creates it anew, and it is null until the
     * first one runs.
     */
    private TextView photoLabel;

    /**
     * Typed text is ignored; only a selection from the list changes the item.
     */
    @Override
    public void onValueTyped(InputLayout layout, String value) {
    }

    @Override
    public void onValueSelected(InputLayout layout, String key, String value) {
        // Only the damage_type input is handled, and the selected key, not the shown value, is
        // stored as damageType.
        if (layout.getId() == R.id.damage_type) {
            JsonModel currentReport = ApiClient.getCurrentReport(this);
            try {
                this.damageItem.put("damageType", key);
            } catch (JSONException e) {
                e.printStackTrace();
            }
            ApiClient.writeReport(this, currentReport);
        }
    }

    /**
     * Returns the slot after currentIndex, or 0 when the row has no room for another 106 dp slot
     * (a 102 dp tile plus 2 dp margins on each side). Example with a 350 px row and 106 px slots:
     * after index 1, 350-212=138 is not below 106, so 2 is returned; after index 2, 350-318=32 is
     * below 106, so 0 starts a new row. A width of 0, as before layout, always gives 0.
     */
    private int nextSlotIndex(int currentIndex) {
        int newCurrent = currentIndex + 1;
        int rowTotalWidth = findViewById(R.id.photos).getWidth();
        int slotSize = ApiClient.dpToPx(this, 106);
        if (rowTotalWidth - (slotSize * newCurrent) < slotSize) {
            return 0;
        }
        return newCurrent;
    }

    /**
     * Appends a horizontal row that is full width and wraps its height. hasPadding adds 10 dp
     * above it to separate it from the previous row.
     */
    private LinearLayout addRow(LinearLayout parentView, boolean hasPadding) {
        LinearLayout row = new LinearLayout(this);
        row.setOrientation(0);
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(-1, -2);
        int topPadding = 0;
        if (hasPadding) {
            topPadding = ApiClient.dpToPx(this, 10);
        }
        row.setPadding(0, topPadding, 0, 0);
        parentView.addView(row, params);
        return row;
    }

    /**
     * Appends a vertical, left-aligned column with 2 dp side margins and weight 1, so the columns
     * of one row share any spare width equally.
     */
    private LinearLayout addColumn(LinearLayout parentView) {
        LinearLayout column = new LinearLayout(this);
        column.setOrientation(1);
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(-2, -2);
        params.gravity = 3;
        params.leftMargin = ApiClient.dpToPx(this, 2);
        params.rightMargin = ApiClient.dpToPx(this, 2);
        params.weight = 1.0f;
        parentView.addView(column, params);
        return column;
    }

    /**
     * Adds one photo tile in a new column and returns the next slot index, so the caller knows
     * when to begin a new row. Tapping the tile opens PhotoViewerActivity with the file path under
     * request code 0; a returned "doDelete" action is handled in onActivityResult. The image loads
     * asynchronously from the report's image file. If loading fails, the whole slot is hidden, yet
     * its slot index has already been counted.
     */
    private int addPhotoThumbnail(int currentSlotIndex, LinearLayout row, JsonModel report, final String photoName) {
        final LinearLayout slot = addColumn(row);
        final File photoFile = ApiClient.getReportImageFile(this, report, photoName);
        final LinearLayout photoContainer = new LinearLayout(this);
        photoContainer.setOrientation(1);
        // The 102×77 dp container holds a wrapper with 1 dp padding around an image capped at
        // 100×75 dp.
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(ApiClient.dpToPx(this, 102), ApiClient.dpToPx(this, 77));
        params.bottomMargin = ApiClient.dpToPx(this, 1);
        slot.addView(photoContainer, params);
        final LinearLayout photoWrapper = new LinearLayout(this);
        photoWrapper.setOrientation(1);
        photoWrapper.setPadding(ApiClient.dpToPx(this, 1), ApiClient.dpToPx(this, 1), ApiClient.dpToPx(this, 1), ApiClient.dpToPx(this, 1));
        LinearLayout.LayoutParams params2 = new LinearLayout.LayoutParams(-2, -2);
        params2.gravity = 1;
        photoContainer.addView(photoWrapper, params2);
        ImageView imageView = new ImageView(this);
        imageView.setMaxWidth(ApiClient.dpToPx(this, 100));
        imageView.setMaxHeight(ApiClient.dpToPx(this, 75));
        imageView.setAdjustViewBounds(true);
        photoWrapper.addView(imageView, new LinearLayout.LayoutParams(-2, -2));
        slot.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(ItemDetailDamageItemActivity.this, PhotoViewerActivity.class);
                Bundle bundles = new Bundle();
                bundles.putString("photoPath", photoFile.getAbsolutePath());
                intent.putExtras(bundles);
                intent.setFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);
                ItemDetailDamageItemActivity.this.startActivityForResult(intent, 0);
            }
        });
        // The loader takes a URI, so the absolute path gets the file scheme prefix.
        ApiClient.getImageLoader(this).displayImage("file:///" + photoFile.getAbsolutePath(), imageView, null, new ImageLoadingListener() {
            @Override
            public void onLoadingStarted(String imageUri, View view) {
            }

            @Override
            public void onLoadingFailed(String imageUri, View view, FailReason failReason) {
                slot.setVisibility(View.GONE);
            }

            @Override
            public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
                // The grey shows only through the wrapper's 1 dp padding, giving a frame once the
                // image is in.
                photoWrapper.setBackgroundColor(Color.parseColor("#bebebe"));
            }

            @Override
            public void onLoadingCancelled(String imageUri, View view) {
            }
        });
        return nextSlotIndex(currentSlotIndex);
    }

    /**
     * Adds an empty tile-sized placeholder with the same margins and weight as a photo column.
     * refreshPhotos uses these to fill the last row, so its spare width is shared as in a full
     * row.
     */
    private LinearLayout addThumbnailSlot(LinearLayout row) {
        LinearLayout slot = new LinearLayout(this);
        slot.setOrientation(1);
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(ApiClient.dpToPx(this, 102), ApiClient.dpToPx(this, 77));
        params.gravity = 3;
        params.leftMargin = ApiClient.dpToPx(this, 2);
        params.rightMargin = ApiClient.dpToPx(this, 2);
        params.weight = 1.0f;
        row.addView(slot, params);
        return slot;
    }

    /**
     * Underlined text on the photo_source toggle names the current source for new photos.
     */
    private void updateSourceText() {
        TextView photoSourceLabel = (TextView) findViewById(R.id.photo_source);
        if (this.pickFromGallery) {
            photoSourceLabel.setText(Html.fromHtml("<u>bron nieuwe foto: galerij</u>"));
        } else {
            photoSourceLabel.setText(Html.fromHtml("<u>bron nieuwe foto: camera</u>"));
        }
    }

    /**
     * Takes a full path, as returned by createPhotoEntry or sent back by the photo viewer. It
     * removes the photo by its file name, which is how entries in the photos array are matched.
     */
    private void deletePhotoByName(String photoPath) {
        removePhoto(ApiClient.getFileName(photoPath));
    }

    /**
     * Deletes the image file, then rebuilds the photos array without every entry carrying that
     * filename and writes the report. If the item has no photos array, only the file is deleted
     * and the report is not written.
     */
    private void removePhoto(String filename) {
        ApiClient.deleteReportImage(this, ApiClient.getCurrentReport(this), filename);
        JSONArray photos = this.damageItem.optJSONArray("photos");
        if (photos != null) {
            JSONArray newPhotos = new JSONArray();
            for (int i = 0; i < photos.length(); i++) {
                JSONObject photo = photos.optJSONObject(i);
                if (!photo.optString("filename").equals(filename)) {
                    newPhotos.put(photo);
                }
            }
            try {
                this.damageItem.put("photos", newPhotos);
            } catch (JSONException e) {
                e.printStackTrace();
            }
            ApiClient.writeReport(this, ApiClient.getCurrentReport(this));
        }
    }

    /**
     * Reserves a new photo. It picks a name from the current time in milliseconds that no file in
     * the report's image folder has yet, creates that empty file, and appends a {filename, type
     * JPEG} entry to the item's photos array, creating the array if absent. It then writes the
     * report and returns the absolute path for the caller to fill with image data.
     */
    private String createPhotoEntry() {
        File newFile = null;
        JsonModel report = ApiClient.getCurrentReport(this);
        String filename = null;
        boolean foundUnique = false;
        // Two calls in the same millisecond would produce the same name, so the loop spins until
        // the clock yields an unused one.
        while (!foundUnique) {
            GregorianCalendar cal = new GregorianCalendar();
            filename = String.valueOf(cal.getTimeInMillis()) + ".jpg";
            newFile = ApiClient.getReportImageFile(this, report, filename);
            if (!newFile.exists()) {
                foundUnique = true;
            }
        }
        String path = newFile.getAbsolutePath();
        try {
            // Creating the file at once claims the name, so a following call sees it as taken.
            newFile.createNewFile();
        } catch (IOException e) {
            e.printStackTrace();
        }
        JSONObject photoObject = new JSONObject();
        try {
            photoObject.put("filename", filename);
            photoObject.put("type", "JPEG");
        } catch (JSONException e) {
            e.printStackTrace();
        }
        try {
            JSONArray photos = this.damageItem.optJSONArray("photos");
            if (photos == null) {
                photos = new JSONArray();
                this.damageItem.put("photos", photos);
            }
            photos.put(photoObject);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        ApiClient.writeReport(this, ApiClient.getCurrentReport(this));
        return path;
    }

    /**
     * Rebuilds the photos area from scratch: a tile per photo, then the add-photo tile, then
     * placeholders to fill its row. A slot index of 0 means a new row is needed. Example with room
     * for three slots and two photos: the first row stays empty and unpadded, the second holds
     * photos at slots 0 and 1, the add tile takes slot 2, and nextSlotIndex(2) returns 0, so no
     * placeholders are added.
     */
    protected void refreshPhotos() {
        LinearLayout photos = (LinearLayout) findViewById(R.id.photos);
        photos.removeAllViews();
        JsonModel report = ApiClient.getCurrentReport(this);
        JSONArray arrayOfDamagePhotos = this.damageItem.optJSONArray("photos");
        int currentSlot = 0;
        LinearLayout row = addRow(photos, false);
        // A null or empty array adds no photo tiles and goes straight to the add tile.
        if (!(arrayOfDamagePhotos == null || arrayOfDamagePhotos.length() == 0)) {
            int c = 0;
            while (c < arrayOfDamagePhotos.length()) {
                if (currentSlot == 0) {
                    row = addRow(photos, true);
                }
                currentSlot = addPhotoThumbnail(currentSlot, row, report, arrayOfDamagePhotos.optJSONObject(c).optString("filename"));
                c++;
            }
        }
        // currentSlot is 0 when there are no photos or when the last photo filled its row, so the
        // add tile starts a fresh row.
        if (currentSlot == 0) {
            row = addRow(photos, true);
        }
        LinearLayout column = addColumn(row);
        LinearLayout photoContainer = new LinearLayout(this);
        photoContainer.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ItemDetailDamageItemActivity.this.checkPermissionAndLaunch();
            }
        });
        photoContainer.setOrientation(1);
        photoContainer.setBackgroundColor(ApiClient.getPrimaryColor());
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(ApiClient.dpToPx(this, 102), ApiClient.dpToPx(this, 77));
        params.bottomMargin = ApiClient.dpToPx(this, 1);
        column.addView(photoContainer, params);
        TextView cameraIcon = new TextView(this);
        cameraIcon.setText("{fa-camera}");
        cameraIcon.setTextSize(TypedValue.COMPLEX_UNIT_SP, 25.0f);
        cameraIcon.setTextColor(Color.WHITE);
        Iconify.addIcons(cameraIcon);
        LinearLayout.LayoutParams params2 = new LinearLayout.LayoutParams(-2, -2);
        params2.gravity = 1;
        params2.setMargins(ApiClient.dpToPx(this, 5), ApiClient.dpToPx(this, 15), ApiClient.dpToPx(this, 5), ApiClient.dpToPx(this, 5));
        photoContainer.addView(cameraIcon, params2);
        // The text is set from pickFromGallery by updateCaptureLabel.
        photoLabel = new TextView(this);
        updateCaptureLabel();
        photoLabel.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14.0f);
        ApiClient.applyRegularFont(this, photoLabel);
        photoLabel.setTextColor(Color.WHITE);
        LinearLayout.LayoutParams params3 = new LinearLayout.LayoutParams(-2, -2);
        params3.gravity = 1;
        params3.setMargins(ApiClient.dpToPx(this, 5), ApiClient.dpToPx(this, 5), ApiClient.dpToPx(this, 5), ApiClient.dpToPx(this, 5));
        photoContainer.addView(photoLabel, params3);
        // Placeholders fill the rest of the add tile's row until the index wraps to 0.
        int currentSlotIndex = nextSlotIndex(currentSlot);
        while (currentSlotIndex != 0) {
            addThumbnailSlot(row);
            currentSlotIndex = nextSlotIndex(currentSlotIndex);
        }
    }

    /**
     * Does nothing until refreshPhotos has created photoLabel.
     */
    private void updateCaptureLabel() {
        if (this.photoLabel != null) {
            String str = this.pickFromGallery ? "Kies foto" : "Maak foto";
            this.photoLabel.setText(Html.fromHtml("<u>" + str + "</u>"));
        }
    }

    /**
     * Gallery mode, or a device without a camera, opens a content chooser answered under request
     * code 1012's sibling 1013. Otherwise the camera writes to capturedImages/image.jpg in the
     * app's files directory through a FileProvider URI, answered under 1012. Each activity that
     * can handle the capture intent is granted read and write access to that URI, because the
     * camera runs in another app.
     */
    private void launchPhotoIntent() {
        if (this.pickFromGallery || !ApiClient.hasCamera(this)) {
            Intent imageIntent = new Intent();
            imageIntent.setType("image/*");
            imageIntent.setAction(Intent.ACTION_GET_CONTENT);
            startActivityForResult(Intent.createChooser(imageIntent, "Selecteer een foto"), 1013);
            return;
        }
        File newFile = new File(getFilesDir(), "capturedImages");
        if (!newFile.exists()) {
            newFile.mkdirs();
        }
        Uri outputFileUri = FileProvider.getUriForFile(this, "nl.brivilio.mobilityservice.fileprovider", new File(newFile, "image.jpg"));
        Intent cameraIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        for (ResolveInfo resolveInfo : getPackageManager().queryIntentActivities(cameraIntent, PackageManager.MATCH_DEFAULT_ONLY)) {
            grantUriPermission(resolveInfo.activityInfo.packageName, outputFileUri, Intent.FLAG_GRANT_WRITE_URI_PERMISSION | Intent.FLAG_GRANT_READ_URI_PERMISSION);
        }
        cameraIntent.putExtra(MediaStore.EXTRA_OUTPUT, outputFileUri);
        startActivityForResult(cameraIntent, 1012);
    }

    /**
     * The CAMERA permission is checked only on the camera path. When it is missing, it is
     * requested under code 498043, and onRequestPermissionsResult launches the camera once it is
     * granted.
     */
    private void checkPermissionAndLaunch() {
        if (this.pickFromGallery || !ApiClient.hasCamera(this)) {
            launchPhotoIntent();
        } else if (ContextCompat.checkSelfPermission(this, Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) {
            ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.CAMERA}, 498043);
        } else {
            launchPhotoIntent();
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent intent) {
        // The camera result: the fixed capture file is renamed onto the path just reserved by
        // createPhotoEntry and compressed there. A failed save shows an error and removes the
        // reserved entry and file. A result other than RESULT_OK changes nothing.
        if (requestCode == 1012) {
            if (resultCode == RESULT_OK) {
                File newFile = new File(getFilesDir(), "capturedImages");
                if (!newFile.exists()) {
                    newFile.mkdirs();
                }
                File tmpFile = new File(newFile, "image.jpg");
                String pathToFile = createPhotoEntry();
                tmpFile.renameTo(new File(pathToFile));
                if (!AppUtils.saveCompressedImage(this, pathToFile)) {
                    AppUtils.showToast(this, "Er is een onbekende fout opgetreden bij het opslaan van de foto.");
                    deletePhotoByName(pathToFile);
                    return;
                }
                refreshPhotos();
            }
        } else if (requestCode == 1013) {
            // The gallery result: a null intent changes nothing. Otherwise the picked image is
            // copied and compressed into a reserved path, and the reservation is undone if that
            // fails.
            if (intent != null) {
                Uri path = intent.getData();
                String pathToFile = createPhotoEntry();
                if (AppUtils.copyAndCompressImage(this, path, pathToFile)) {
                    refreshPhotos();
                    return;
                }
                AppUtils.showToast(this, "Er is een onbekende fout opgetreden bij het opslaan van de foto.");
                deletePhotoByName(pathToFile);
            }
        } else if (intent != null && intent.getStringExtra("action") != null && intent.getStringExtra("action").equals("doDelete")) {
            deletePhotoByName(intent.getStringExtra("photoPath"));
            refreshPhotos();
        }
    }

    @Override
    public void onClick(View v) {
        // Back and edit both just close the screen, since each change has already been written.
        if (v.getId() == R.id.back) {
            finish();
        } else if (v.getId() == R.id.edit) {
            finish();
        } else if (v.getId() == R.id.photo_source) {
            // Flips the photo source and updates both the toggle text and the add tile's caption.
            this.pickFromGallery = !this.pickFromGallery;
            updateSourceText();
            updateCaptureLabel();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Defaults to the first damage item when no position extra is given.
        int extraPos = getIntent().getIntExtra("damageItemPosition", 0);
        this.damageItem = ApiClient.getCurrentReport(this).getArray("damageItems").optJSONObject(extraPos);
        setContentView(R.layout.activity_item_detail_damage_item);
        if (savedInstanceState != null) {
            this.pickFromGallery = savedInstanceState.getBoolean("getPictureFromGallery");
        }
        TextView back = (TextView) findViewById(R.id.back);
        ApiClient.applyRegularFont(this, back);
        Iconify.addIcons(back);
        back.setOnClickListener(this);
        TextView edit = (TextView) findViewById(R.id.edit);
        ApiClient.applyRegularFont(this, edit);
        edit.setOnClickListener(this);
        TextView source = (TextView) findViewById(R.id.photo_source);
        // Without a camera only the gallery can be used, so the source toggle is hidden.
        if (!ApiClient.hasCamera(this)) {
            source.setVisibility(View.GONE);
        }
        ApiClient.applyRegularFont(this, source);
        source.setOnClickListener(this);
        updateSourceText();
        ApiClient.applyRegularFont(this, (TextView) findViewById(R.id.detail_title));
        InputLayout damageInput = (InputLayout) findViewById(R.id.damage_type);
        damageInput.changeListener = this;
        ArrayList<ItemContainerObject> items = new ArrayList<>();
        String currentType = this.damageItem.optString("damageType");
        ItemContainerObject selection = null;
        // The four fixed types use the same string as key and label. The one whose key equals the
        // item's stored damageType becomes the selection.
        ItemContainerObject deukItemObject = AppUtils.addItem(items, "Deuk", "Deuk");
        if (deukItemObject.getItemToStore().get(deukItemObject.getKeyToUseForId()).equals(currentType)) {
            selection = deukItemObject;
        }
        ItemContainerObject krasItemObject = AppUtils.addItem(items, "Kras", "Kras");
        if (krasItemObject.getItemToStore().get(krasItemObject.getKeyToUseForId()).equals(currentType)) {
            selection = krasItemObject;
        }
        ItemContainerObject pitItemObject = AppUtils.addItem(items, "Pit", "Pit");
        if (pitItemObject.getItemToStore().get(pitItemObject.getKeyToUseForId()).equals(currentType)) {
            selection = pitItemObject;
        }
        ItemContainerObject scheurItemObject = AppUtils.addItem(items, "Scheur", "Scheur");
        if (scheurItemObject.getItemToStore().get(scheurItemObject.getKeyToUseForId()).equals(currentType)) {
            selection = scheurItemObject;
        }
        // a stored type outside the fixed list is offered as an extra choice
        if (selection == null && currentType.length() > 0) {
            selection = AppUtils.addItem(items, currentType, currentType);
        }
        damageInput.items = items;
        // With no stored type, the choice dialog opens at once so the user picks one.
        if (selection != null) {
            damageInput.setSelectedItemContainer(selection);
        } else {
            damageInput.showChoiceDialog();
        }
        // Posting defers the first build until after onCreate, because nextSlotIndex needs the
        // measured width of the photos view, which is 0 before layout.
        findViewById(R.id.photos).post(new Runnable() {
            @Override
            public void run() {
                ItemDetailDamageItemActivity.this.refreshPhotos();
            }
        });
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Only a non-empty result for the camera request is handled. A grant launches the camera,
        // and a denial shows a message pointing to the settings.
        if (requestCode == 498043 && grantResults.length != 0) {
            if (grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                launchPhotoIntent();
            } else {
                ApiClient.showMessage(this, "Deze app heeft geen toestemming om de camera te gebruiken. Pas de toestemming aan via instellingen en probeer het opnieuw.");
            }
        }
    }

    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        super.onSaveInstanceState(savedInstanceState);
        // Uses the same key that onCreate reads back.
        savedInstanceState.putBoolean("getPictureFromGallery", this.pickFromGallery);
    }
}
