package nl.brivilio.mobilityservice;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.SystemClock;
import android.provider.MediaStore;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.file.Files;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowBitmapFactory;
import org.robolectric.shadows.ShadowToast;

import pl.polidea.view.ZoomView;

/** J16-J18: photos, damage and signatures of a report the app made itself. */
public class ReportMediaTest extends AppTestCase {
    private final App app = (App) RuntimeEnvironment.getApplication();

    @Test
    public void photos() throws Exception {
        ItemDetailActivity detail = newReport();
        int[] buttons = {R.id.photoButtonImageView1, R.id.photoButtonImageView2, R.id.photoButtonImageView3, R.id.photoButtonImageView4};
        click(detail.findViewById(buttons[0]));
        assertEquals(Manifest.permission.CAMERA, shadowOf(detail).getLastRequestedPermission().requestedPermissions[0]);
        assertEquals(498043, shadowOf(detail).getNextStartedActivityForResult().requestCode);
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA);
        detail.onRequestPermissionsResult(498043, new String[] {Manifest.permission.CAMERA}, new int[] {PackageManager.PERMISSION_GRANTED});
        for (int i = 0; i < 4; i++) {
            ImageView view = detail.findViewById(buttons[i]);
            int placeholder = shadowOf(view.getDrawable()).getCreatedFromResId();
            if (i > 0) {
                click(view);
            }
            answerCamera(detail, jpeg(2000, 1500));
            assertCompressed(image(saved().getString("generalPhoto" + (i + 1) + "Filename")));
            assertEquals("JPEG", saved().getString("generalPhoto" + (i + 1) + "Type"));
            waitUntil(() -> shadowOf(view.getDrawable()).getCreatedFromResId() != placeholder);
        }
        String general = saved().getString("generalPhoto1Filename");

        TextView source = detail.findViewById(R.id.getPictureSourceLabel);
        assertEquals("bron nieuwe foto: camera", source.getText().toString());
        click(source);
        assertEquals("bron nieuwe foto: galerij", source.getText().toString());
        View extras = detail.findViewById(R.id.extraPhotoParentLayout);
        clickTile(find(extras, "Kies foto"));
        answerGallery(detail, jpeg(1200, 1800));
        String extra = saved().getArray("extraGeneralPhotos").getJSONObject(0).getString("filename");
        assertCompressed(image(extra));
        waitUntil(() -> find(extras, ImageView.class) != null && find(extras, ImageView.class).getDrawable() != null);

        ImageView photo1 = detail.findViewById(buttons[0]);
        click(photo1);
        deleteInViewer(detail);
        assertFalse(image(general).exists());
        assertFalse(saved().hasKey("generalPhoto1Filename"));
        assertEquals(R.drawable.placeholder_left_front, shadowOf(photo1.getDrawable()).getCreatedFromResId());
        clickTile(find(extras, ImageView.class));
        deleteInViewer(detail);
        assertFalse(image(extra).exists());
        assertEquals(0, saved().getArray("extraGeneralPhotos").length());
        assertNull(find(extras, ImageView.class));
        assertTrue(saved().hasKey("generalPhoto2Filename"));
    }

    /** A copied report's extra photo that could not be fetched is taken anew under its own name, and viewed at the screen's size. */
    @Test
    @Config(qualifiers = "xhdpi")
    public void missingExtraPhotoOfACopyIsRetaken() throws Exception {
        server.reports.get("1001").fields.put("extraGeneralPhotos", new JSONArray().put(new JSONObject().put("filename", "side.jpg").put("type", "JPEG")));
        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_CAMERA, true);
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA);
        reports = logIn("field_admin", "Veld-2024");
        click(reports.findViewById(R.id.btnAdd));
        Intent add = shadowOf(reports).getNextStartedActivityForResult().intent;
        AddReportActivity addReport = Robolectric.buildActivity(AddReportActivity.class, add).setup().get();
        ViewGroup found = addReport.findViewById(R.id.listContainer);
        type(addReport, R.id.fieldLicenseNumber, "12-ABC-3");
        waitUntil(() -> found.getChildCount() > 2);
        click(found.getChildAt(2));
        clickButton(waitForMessage(ReportsTest.PHOTOS_FAILED), AlertDialog.BUTTON_NEGATIVE);
        shadowOf(reports).receiveResult(add, Activity.RESULT_OK, null);
        ItemDetailActivity detail = next(reports, ItemDetailActivity.class);
        while (shadowOf(detail).getNextStartedActivityForResult() != null) {
            continue;
        }
        click(detail.findViewById(R.id.photoButtonImageView2));
        answerCamera(detail, jpeg(2000, 1500));
        String general = saved().getString("generalPhoto2Filename");
        ViewGroup extras = detail.findViewById(R.id.extraPhotoParentLayout);
        click(((ViewGroup) extras.getChildAt(0)).getChildAt(0));
        answerCamera(detail, jpeg(2000, 1500));
        assertEquals(general, saved().getString("generalPhoto2Filename"));
        assertEquals("front.jpg", saved().getString("generalPhoto1Filename"));
        assertCompressed(image("side.jpg"));
        waitUntil(() -> find(extras, ImageView.class) != null);

        clickTile(find(extras, ImageView.class));
        PhotoViewerActivity viewer = Robolectric.buildActivity(PhotoViewerActivity.class, shadowOf(detail).getNextStartedActivityForResult().intent).setup().get();
        assertEquals(512, ((BitmapDrawable) ((ImageView) viewer.findViewById(R.id.imgPhoto)).getDrawable()).getBitmap().getWidth());
    }

    @Test
    public void damage() throws Exception {
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA);
        ItemDetailActivity detail = newReport();
        View zoom = detail.findViewById(R.id.zoomView);
        View add = detail.findViewById(R.id.addDamageButton);
        assertEquals(View.INVISIBLE, add.getVisibility());
        float x = zoom.getWidth() * 0.4f;
        float y = zoom.getHeight() * 0.6f;
        doubleTap(zoom, x, y);
        assertEquals(View.VISIBLE, add.getVisibility());
        click(add);
        assertEquals(View.INVISIBLE, add.getVisibility());
        IntentForResult open = shadowOf(detail).getNextStartedActivityForResult();
        assertEquals(4949303, open.requestCode);

        ItemDetailDamageItemActivity item = Robolectric.buildActivity(ItemDetailDamageItemActivity.class, open.intent).setup().get();
        AlertDialog types = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(4, types.getListView().getAdapter().getCount());
        assertEquals("Kras", types.getListView().getAdapter().getItem(1));
        shadowOf(types).clickOnItem(1);
        assertEquals("Kras", saved().getArray("damageItems").getJSONObject(0).getString("damageType"));
        waitUntil(() -> true);
        View photos = item.findViewById(R.id.photos);
        assertTrue(find(photos, "Maak foto").getGlobalVisibleRect(new Rect()));
        clickTile(find(photos, "Maak foto"));
        answerCamera(item, jpeg(1600, 1200));
        click(item.findViewById(R.id.photo_source));
        clickTile(find(photos, "Kies foto"));
        answerGallery(item, jpeg(1200, 1600));
        assertEquals(2, damagePhotos().length());
        File camera = image(damagePhotos().getJSONObject(0).getString("filename"));
        File gallery = image(damagePhotos().getJSONObject(1).getString("filename"));
        assertCompressed(camera);
        assertCompressed(gallery);
        waitUntil(() -> views(photos).stream().filter(v -> v instanceof ImageView && ((ImageView) v).getDrawable() != null).count() == 2);
        clickTile(find(photos, ImageView.class));
        deleteInViewer(item);
        assertFalse(camera.exists());
        assertEquals(1, damagePhotos().length());
        click(item.findViewById(R.id.back));
        assertTrue(item.isFinishing());

        shadowOf(detail).receiveResult(open.intent, Activity.RESULT_CANCELED, null);
        waitUntil(() -> true);
        View list = detail.findViewById(R.id.damageListScrollContainer);
        ViewGroup row = (ViewGroup) find(list, "#1").getParent();
        assertNotNull(find(row, "Kras"));
        assertNotNull(find(row, ImageView.class));
        List<View> markers = markers(detail);
        assertEquals(1, markers.size());
        assertEquals("1", ((TextView) markers.get(0)).getText().toString());
        int[] at = new int[2];
        int[] origin = new int[2];
        markers.get(0).getLocationInWindow(at);
        zoom.getLocationInWindow(origin);
        assertEquals(x, at[0] - origin[0] + ApiClient.dpToPx(app, 11), 2);
        assertEquals(y, at[1] - origin[1] + ApiClient.dpToPx(app, 13), 2);

        click(row.getChildAt(row.getChildCount() - 1));
        clickButton(waitForMessage("Deze schade verwijderen?\n#1 Kras"), AlertDialog.BUTTON_POSITIVE);
        assertEquals(0, saved().getArray("damageItems").length());
        assertFalse(gallery.exists());
        assertNotNull(find(list, "Er zijn geen schadeitems toegevoegd"));
        waitUntil(() -> true);
        assertEquals(0, markers(detail).size());
    }

    @Test
    public void signatures() throws Exception {
        ItemDetailActivity detail = newReport();
        View label = detail.findViewById(R.id.signatureInfoLabelTextView);
        View image = detail.findViewById(R.id.signatureImageView);
        click(label);
        save(detail, signing(detail, 4949302));
        assertSigned("signature", label, image, true);

        click(image);
        AlertDialog choice = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Vervang handtekening", choice.getButton(AlertDialog.BUTTON_POSITIVE).getText().toString());
        clickButton(choice, AlertDialog.BUTTON_POSITIVE);
        save(detail, signing(detail, 4949302));
        assertSigned("signature", label, image, true);

        click(image);
        choice = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Wis handtekening", choice.getButton(AlertDialog.BUTTON_NEUTRAL).getText().toString());
        clickButton(choice, AlertDialog.BUTTON_NEUTRAL);
        assertSigned("signature", label, image, false);

        View msnLabel = detail.findViewById(R.id.signatureMSNInfoLabelTextView);
        View msnImage = detail.findViewById(R.id.signatureMSNImageView);
        click(msnLabel);
        save(detail, signing(detail, 4949304));
        assertSigned("signatureMSN", msnLabel, msnImage, true);
        click(msnImage);
        clickButton(ShadowAlertDialog.getLatestAlertDialog(), AlertDialog.BUTTON_NEUTRAL);
        assertSigned("signatureMSN", msnLabel, msnImage, false);
    }

    /** Signed: name.jpg (a JPEG of the canvas's size) in the report and shown instead of the label; else neither. */
    private void assertSigned(String name, View label, View image, boolean signed) throws Exception {
        File file = image(name + ".jpg");
        assertEquals(signed, file.exists());
        assertEquals(signed ? name + ".jpg" : "", saved().getString(name + "Filename"));
        assertEquals(signed ? "JPEG" : "", saved().getString(name + "Type"));
        assertEquals(signed ? View.VISIBLE : View.GONE, image.getVisibility());
        assertEquals(signed ? View.GONE : View.VISIBLE, label.getVisibility());
        if (signed) {
            BitmapFactory.Options bounds = jpegBounds(file);
            assertEquals(ApiClient.dpToPx(app, 320), bounds.outWidth);
            assertEquals(ApiClient.dpToPx(app, 284), bounds.outHeight);
        }
    }

    /** Drawn for real (native graphics): the saved JPEG holds the last stroke, and not the one cleared before it. */
    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void signatureHoldsWhatWasDrawn() throws Exception {
        ItemDetailActivity detail = newReport();
        click(detail.findViewById(R.id.signatureInfoLabelTextView));
        SignatureActivity signing = signing(detail, 4949302);
        draw(signing, 200);
        click(signing.findViewById(R.id.btnClear));
        draw(signing, 60);
        click(signing.findViewById(R.id.btnSave));
        // decodeFile would need java.io opened to Robolectric's native mode: read the bytes instead
        byte[] jpeg = Files.readAllBytes(image("signature.jpg").toPath());
        Bitmap saved = BitmapFactory.decodeByteArray(jpeg, 0, jpeg.length);
        assertTrue(Color.red(saved.getPixel(160, 60)) < 0xc0);
        assertTrue(Color.red(saved.getPixel(160, 200)) > 0xf0);
        assertTrue(Color.red(saved.getPixel(160, 120)) > 0xf0);
    }

    private static SignatureActivity signing(Activity owner, int requestCode) {
        IntentForResult open = shadowOf(owner).getNextStartedActivityForResult();
        assertEquals(requestCode, open.requestCode);
        return Robolectric.buildActivity(SignatureActivity.class, open.intent).setup().get();
    }

    /** A stroke across the signing canvas at this height: DOWN, MOVEs, UP. */
    private static void draw(SignatureActivity signing, float y) {
        View canvas = signing.findViewById(R.id.signingCanvas);
        long t = SystemClock.uptimeMillis();
        int[] actions = {MotionEvent.ACTION_DOWN, MotionEvent.ACTION_MOVE, MotionEvent.ACTION_MOVE, MotionEvent.ACTION_MOVE, MotionEvent.ACTION_UP};
        for (int i = 0; i < actions.length; i++) {
            canvas.dispatchTouchEvent(MotionEvent.obtain(t, t + i * 20, actions[i], 40 + i * 60, y, 0));
        }
    }

    /** Signs (a stroke), saves, and hands the result back to the owner. */
    private static void save(Activity owner, SignatureActivity signing) {
        draw(signing, 60);
        click(signing.findViewById(R.id.btnSave));
        assertTrue(signing.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(signing).getResultCode());
        shadowOf(owner).receiveResult(signing.getIntent(), Activity.RESULT_OK, null);
    }

    /** Rules: a refused camera is explained; a capture that is no image leaves neither entry nor file (both screens). */
    @Test
    public void refusedCameraAndFailedPhotoSave() throws Exception {
        String refused = "Deze app heeft geen toestemming om de camera te gebruiken. Pas de toestemming aan via instellingen en probeer het opnieuw.";
        String failed = "Er is een onbekende fout opgetreden bij het opslaan van de foto.";
        ShadowBitmapFactory.setAllowInvalidImageData(false); // as on a device: bytes that are no image decode to null
        ItemDetailActivity detail = newReport();
        ZoomView zoom = detail.findViewById(R.id.zoomView);
        zoom.zoomTo(3, zoom.getWidth() / 2f, zoom.getHeight() / 2f);
        click(detail.findViewById(R.id.addDamageButton));
        Intent open = shadowOf(detail).getNextStartedActivityForResult().intent;
        ItemDetailDamageItemActivity item = Robolectric.buildActivity(ItemDetailDamageItemActivity.class, open).setup().get();
        waitUntil(() -> true);
        View photos = item.findViewById(R.id.photos);
        for (Activity screen : new Activity[] {detail, item}) {
            View tiles = screen == detail ? detail.findViewById(R.id.extraPhotoParentLayout) : photos;
            clickTile(find(tiles, "Maak foto"));
            assertEquals(498043, shadowOf(screen).getNextStartedActivityForResult().requestCode);
            shadowOf(app).denyPermissions(Manifest.permission.CAMERA);
            screen.onRequestPermissionsResult(498043, new String[] {Manifest.permission.CAMERA}, new int[] {PackageManager.PERMISSION_DENIED});
            waitForMessage(refused).dismiss();
            assertNull(shadowOf(screen).getNextStartedActivityForResult());

            shadowOf(app).grantPermissions(Manifest.permission.CAMERA);
            clickTile(find(tiles, "Maak foto"));
            ShadowToast.reset();
            answerCamera(screen, "no photo".getBytes());
            assertEquals(failed, ShadowToast.getTextOfLatestToast());
            assertEquals(0, ApiClient.getReportImagesDirectory(app, ApiClient.getCurrentReport(app)).list().length);
            shadowOf(app).denyPermissions(Manifest.permission.CAMERA);
        }
        assertEquals(0, saved().getArray("extraGeneralPhotos").length());
        assertEquals(0, damagePhotos().length());
    }

    // ---- helpers ----

    /** A report the app makes, on a device with a camera. */
    private ItemDetailActivity newReport() {
        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_CAMERA, true);
        ItemDetailActivity detail = newReport("field_admin", "Veld-2024", "GV-123-X");
        while (shadowOf(detail).getNextStartedActivityForResult() != null) {
            continue; // the starts so far were the earlier screens'; from here on only the report's count
        }
        return detail;
    }

    /** A real double tap: two taps 100 ms apart. */
    private static void doubleTap(View view, float x, float y) {
        long t = SystemClock.uptimeMillis();
        for (long down : new long[] {t, t + 100}) {
            view.dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, x, y, 0));
            view.dispatchTouchEvent(MotionEvent.obtain(down, down + 50, MotionEvent.ACTION_UP, x, y, 0));
        }
        waitUntil(() -> true);
    }

    private JsonModel saved() throws Exception {
        JsonModel report = ApiClient.getCurrentReport(app);
        return ApiClient.readReport(app, ApiClient.getReportDirectory(app, report) + "/report.rapp", report.getFileName());
    }

    private JSONArray damagePhotos() throws Exception {
        return saved().getArray("damageItems").getJSONObject(0).getJSONArray("photos");
    }

    private File image(String name) {
        return ApiClient.getReportImageFile(app, ApiClient.getCurrentReport(app), name);
    }

    private static byte[] jpeg(int width, int height) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, out);
        return out.toByteArray();
    }

    private static BitmapFactory.Options jpegBounds(File file) throws Exception {
        byte[] bytes = Files.readAllBytes(file.toPath());
        assertEquals(0xffd8, (bytes[0] & 0xff) << 8 | bytes[1] & 0xff);
        BitmapFactory.Options bounds = new BitmapFactory.Options();
        bounds.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(file.getPath(), bounds);
        return bounds;
    }

    /** The file was rewritten as a JPEG of at most 1024 pixels. */
    private static void assertCompressed(File file) throws Exception {
        BitmapFactory.Options bounds = jpegBounds(file);
        int longest = Math.max(bounds.outWidth, bounds.outHeight);
        assertTrue(longest + " px", longest <= 1024 && longest > 1000);
    }

    /** PhotoViewerActivity, started by the owner, shows the photo; deleting it there answers the owner. */
    private static void deleteInViewer(Activity owner) {
        IntentForResult open = shadowOf(owner).getNextStartedActivityForResult();
        PhotoViewerActivity viewer = Robolectric.buildActivity(PhotoViewerActivity.class, open.intent).setup().get();
        assertTrue(((ImageView) viewer.findViewById(R.id.imgPhoto)).getDrawable() instanceof BitmapDrawable);
        click(viewer.findViewById(R.id.btnPhotoDelete));
        clickButton(waitForMessage("Weet u zeker dat u deze foto wilt verwijderen?"), AlertDialog.BUTTON_POSITIVE);
        assertTrue(viewer.isFinishing());
        shadowOf(owner).receiveResult(open.intent, shadowOf(viewer).getResultCode(), shadowOf(viewer).getResultIntent());
        waitUntil(() -> true);
    }

    /** Plays the camera app: writes the photo where the app expects it and answers RESULT_OK. */
    private void answerCamera(Activity activity, byte[] photo) throws Exception {
        IntentForResult capture = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, capture.intent.getAction());
        assertEquals(1012, capture.requestCode);
        Files.write(new File(app.getFilesDir(), "capturedImages/image.jpg").toPath(), photo);
        shadowOf(activity).receiveResult(capture.intent, Activity.RESULT_OK, null);
        waitUntil(() -> true);
    }

    /** Plays the gallery: the picked content Uri serves the photo. */
    private void answerGallery(Activity activity, byte[] photo) {
        IntentForResult pick = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(1013, pick.requestCode);
        assertEquals(Intent.ACTION_GET_CONTENT, ((Intent) pick.intent.getParcelableExtra(Intent.EXTRA_INTENT)).getAction());
        Uri uri = Uri.parse("content://gallery/" + SystemClock.uptimeMillis() + photo.length);
        shadowOf(app.getContentResolver()).registerInputStream(uri, new ByteArrayInputStream(photo));
        shadowOf(activity).receiveResult(pick.intent, Activity.RESULT_OK, new Intent().setData(uri));
        waitUntil(() -> true);
    }

    /** Clicks the nearest clickable parent of a view (photo tiles). */
    private static void clickTile(View view) {
        while (!view.hasOnClickListeners()) {
            view = (View) view.getParent();
        }
        click(view);
    }

    private static TextView find(View root, String text) {
        return (TextView) views(root).stream().filter(v -> v instanceof TextView && ((TextView) v).getText().toString().equals(text))
                .findFirst().orElse(null);
    }

    private static <T extends View> T find(View root, Class<T> type) {
        return type.cast(views(root).stream().filter(type::isInstance).findFirst().orElse(null));
    }
}
