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
import android.app.Dialog;
import android.content.Context;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AutoCompleteTextView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.joanzapata.iconify.fonts.FontAwesomeIcons;
import com.orhanobut.hawk.Hawk;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.GregorianCalendar;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Random;
import java.util.Set;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowBitmapFactory;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowInstrumentation;

import stub.backend.StandInServer;

/** J19-J21: sending a report, sending it as PDF by e-mail, deleting it (ItemDetailActivity, EmailListDialog). */
public class SendReportTest extends AppTestCase {
    private static final String PHOTO = "general_photo_left_front.jpg";
    private static final String SUCCESS = "Het rapport is succesvol verzonden.";

    @Test
    public void sendsTheReportWithItsPhotos() throws Exception {
        ItemDetailActivity detail = newReport("field_admin", "Veld-2024");
        addPhotoAndSignature(detail);
        List<String> progress = sendReadingProgress(detail.findViewById(R.id.sendReportTextView), SUCCESS);

        JsonModel report = ApiClient.getCurrentReport(detail);
        StandInServer.Report sent = server.reports.get(report.getString("serverReportId"));
        assertTrue(sent.completed);
        assertNull(sent.skippedImages);
        assertTrue(sent.pdfSentTo.isEmpty());
        JSONObject fields = sent.fields;
        assertEquals("5-TXK-78", fields.getString("licenseNumber"));
        assertEquals("Renault Kangoo E-Tech", fields.getString("brandAndType"));
        assertEquals("issue", fields.getString("reportType"));
        assertEquals(PHOTO, fields.getString("generalPhoto1Filename"));
        assertEquals("signature.jpg", fields.getString("signatureFilename"));
        for (String key : new String[] {"companyName", "driverId", "mileageOut", "tires", "smoke", "extraGeneralPhotos", "damageItems"}) {
            assertTrue(key, fields.has(key));
        }
        assertFalse(fields.has("emailToSendToList"));
        Bitmap photo = decode(server.images.get(sent.id + "/" + PHOTO));
        assertEquals(Arrays.asList(480, 360), Arrays.asList(photo.getWidth(), photo.getHeight()));
        assertNotNull(decode(server.images.get(sent.id + "/signature.jpg")));
        assertEquals(2, server.images.keySet().stream().filter(k -> k.startsWith(sent.id + "/")).count());
        assertEquals(Arrays.asList("Rapport wordt aangemaakt", "Verzenden van foto 1 van 1...", "Verzenden van handtekening...",
                "Rapport wordt verzonden...", SUCCESS), progress);

        long sentDate = report.getLong("reportSentDate");
        assertTrue(Math.abs(System.currentTimeMillis() / 1000 - sentDate) < 60);
        assertEquals(0, report.getLong("reportSentAsPDFDate"));
        assertEquals(Arrays.asList(FontAwesomeIcons.fa_cloud_upload), listedIcons(detail));
        assertEquals("Rapport verzonden naar de server:\n" + date(sentDate), message(ShadowAlertDialog.getLatestAlertDialog()));
    }

    @Test
    public void sendsAsPdfToTheListedAddresses() throws Exception {
        ItemDetailActivity detail = newReport("field_admin", "Veld-2024");
        chooseDriver(detail, "Jan");
        LinearLayout rows = openEmailList(detail);
        assertEquals(Arrays.asList("jan.jansen@example.org"), addresses(rows));
        Dialog dialog = ShadowDialog.getLatestDialog();
        click(dialog.findViewById(R.id.emailAddButton));
        click(dialog.findViewById(R.id.emailAddButton));
        address(rows, 1, "planning@mobility.example");
        address(rows, 2, "weg@example.org");
        click(rows.getChildAt(2).findViewById(R.id.emailActionLabel));
        assertEquals(Arrays.asList("jan.jansen@example.org", "planning@mobility.example"), addresses(rows));
        click(dialog.findViewById(R.id.emailSubmitButton));
        assertFalse(dialog.isShowing());
        waitUntil(() -> isShowing(SUCCESS));

        JsonModel report = ApiClient.getCurrentReport(detail);
        StandInServer.Report sent = server.reports.get(report.getString("serverReportId"));
        assertEquals(Arrays.asList("jan.jansen@example.org", "planning@mobility.example"), sent.pdfSentTo);
        assertEquals("11", sent.fields.getString("driverId"));
        assertTrue(sent.completed);
        long pdfDate = report.getLong("reportSentAsPDFDate");
        assertTrue(Math.abs(System.currentTimeMillis() / 1000 - pdfDate) < 60);
        assertEquals(Arrays.asList(FontAwesomeIcons.fa_cloud_upload, FontAwesomeIcons.fa_file_pdf_o), listedIcons(detail));
        assertEquals("Rapport verzonden naar de server:\n" + date(report.getLong("reportSentDate"))
                + "\nRapport verzonden als PDF:\n" + date(pdfDate), message(ShadowAlertDialog.getLatestAlertDialog()));
    }

    @Test
    public void deletesAReportAfterConfirming() {
        ItemDetailActivity detail = newReport("field_admin", "Veld-2024");
        File folder = ApiClient.getReportDirectory(detail, ApiClient.getCurrentReport(detail));
        assertTrue(folder.isDirectory());
        click(detail.findViewById(R.id.deleteReportTextView));
        AlertDialog confirm = waitForMessage("Wilt u dit rapport verwijderen?");
        assertEquals("Verwijderen", confirm.getButton(AlertDialog.BUTTON_POSITIVE).getText().toString());
        clickButton(confirm, AlertDialog.BUTTON_POSITIVE);
        assertTrue(detail.isFinishing());
        assertFalse(folder.exists());
        ShadowInstrumentation.getInstrumentation().callActivityOnResume(reports);
        LinearLayout list = reports.findViewById(R.id.reportsList);
        assertEquals(1, list.getChildCount());
        assertEquals("Er zijn geen rapporten aangemaakt.", ((TextView) list.getChildAt(0)).getText().toString());
    }

    /** A photo the server refuses: retry, then skip (named in skippedImages); an unreadable photo: cancel. */
    @Test
    public void aFailingPhotoOffersRetrySkipAndCancel() throws Exception {
        ItemDetailActivity detail = newReport("field_admin", "Veld-2024");
        addPhotoAndSignature(detail);
        server.maxImageBytes = 30000;
        String failed = "Er is een fout opgetreden bij het verzenden van een algemene foto";
        click(detail.findViewById(R.id.sendReportTextView));
        AlertDialog choice = waitForMessage(failed);
        List<Dialog> shown = ShadowDialog.getShownDialogs();
        AlertDialog progress = (AlertDialog) shown.get(shown.indexOf(choice) - 1);
        assertEquals("Verzenden van foto 1 van 1...", message(progress));
        assertEquals("Opnieuw proberen", choice.getButton(AlertDialog.BUTTON_POSITIVE).getText().toString());
        assertEquals("Foto overslaan", choice.getButton(AlertDialog.BUTTON_NEUTRAL).getText().toString());
        assertEquals("Annuleren", choice.getButton(AlertDialog.BUTTON_NEGATIVE).getText().toString());
        clickButton(choice, AlertDialog.BUTTON_POSITIVE);
        waitUntil(() -> ShadowAlertDialog.getLatestAlertDialog() != progress && isShowing(failed));
        assertEquals(3, server.reports.size());
        clickButton(ShadowAlertDialog.getLatestAlertDialog(), AlertDialog.BUTTON_NEUTRAL);
        waitUntil(() -> isShowing(SUCCESS));

        String id = ApiClient.getCurrentReport(detail).getString("serverReportId");
        StandInServer.Report sent = server.reports.get(id);
        assertTrue(sent.completed);
        JSONObject skipped = sent.skippedImages.getJSONObject(0);
        assertEquals(1, sent.skippedImages.length());
        assertEquals(PHOTO, skipped.getString("filename"));
        assertEquals("generalPhoto", skipped.getString("imageType"));
        assertNull(server.images.get(id + "/" + PHOTO));
        assertNotNull(decode(server.images.get(id + "/signature.jpg")));

        // the photo file is emptied before the next send: it cannot be read (as on a device, no stand-in bitmap)
        ShadowBitmapFactory.setAllowInvalidImageData(false);
        new FileOutputStream(ApiClient.getReportImageFile(detail, ApiClient.getCurrentReport(detail), PHOTO)).close();
        server.maxImageBytes = 5 << 20;
        long sentDate = ApiClient.getCurrentReport(detail).getLong("reportSentDate");
        click(detail.findViewById(R.id.sendReportTextView));
        AlertDialog unreadable = waitForMessage(failed);
        assertEquals("Foto overslaan", unreadable.getButton(AlertDialog.BUTTON_NEUTRAL).getText().toString());
        clickButton(unreadable, AlertDialog.BUTTON_NEGATIVE);
        assertFalse(unreadable.isShowing());
        String newId = ApiClient.getCurrentReport(detail).getString("serverReportId");
        assertFalse(newId.equals(id));
        assertFalse(server.reports.get(newId).completed);
        assertTrue(server.images.keySet().stream().noneMatch(k -> k.startsWith(newId + "/")));
        assertEquals(sentDate, ApiClient.getCurrentReport(detail).getLong("reportSentDate"));
    }

    @Test
    public void theTestAccountCannotSend() throws Exception {
        ItemDetailActivity detail = newReport("apple_test", "Review-2024");
        String refused = "Omdat u bent ingelogd met een testaccount, kunnen rapporten niet naar de server worden verzonden.";
        click(detail.findViewById(R.id.sendReportTextView));
        waitForMessage(refused);
        clickButton(ShadowAlertDialog.getLatestAlertDialog(), AlertDialog.BUTTON_POSITIVE);
        address(openEmailList(detail), 0, "klant@example.org");
        click(ShadowDialog.getLatestDialog().findViewById(R.id.emailSubmitButton));
        waitForMessage(refused);
        assertEquals(1, server.reports.size());
        assertEquals(0, ApiClient.getCurrentReport(detail).getLong("reportSentDate"));
    }

    /** Offline and an invalid address are refused with their messages; expired credentials log out. */
    @Test
    public void offlineInvalidAddressAndExpiredCredentials() throws Exception {
        ItemDetailActivity detail = newReport("field_admin", "Veld-2024");
        ConnectivityManager connectivity = (ConnectivityManager) detail.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo online = connectivity.getActiveNetworkInfo();
        shadowOf(connectivity).setActiveNetworkInfo(null);
        String offline = "U bent offline. Controleer uw internetverbinding en probeer het opnieuw.";
        click(detail.findViewById(R.id.sendReportTextView));
        waitForMessage(offline);

        LinearLayout rows = openEmailList(detail);
        Dialog dialog = ShadowDialog.getLatestDialog();
        address(rows, 0, "geen-adres");
        click(dialog.findViewById(R.id.emailSubmitButton));
        waitForMessage("geen-adres is geen geldig e-mailadres.");
        assertTrue(dialog.isShowing());
        address(rows, 0, "klant@example.org");
        click(dialog.findViewById(R.id.emailSubmitButton));
        assertFalse(dialog.isShowing());
        waitForMessage(offline);
        assertEquals(1, server.reports.size());

        shadowOf(connectivity).setActiveNetworkInfo(online);
        server.accounts.get("field_admin").password = "Nieuw-2025";
        click(detail.findViewById(R.id.sendReportTextView));
        AlertDialog loggedOut = waitForMessage("Uw inloggegevens zijn niet meer geldig. U wordt nu uitgelogd en kunt daarna opnieuw inloggen.");
        assertFalse(Hawk.contains("username"));
        clickButton(loggedOut, AlertDialog.BUTTON_POSITIVE);
        assertTrue(detail.isFinishing());
        assertTrue(reports.isFinishing());
        next(detail, LoginActivity.class);
    }

    // ---- helpers ----

    private ItemDetailActivity newReport(String username, String password) {
        return newReport(username, password, "5-TXK-78");
    }

    /** General photo 1 through the camera (a real 480x360 JPEG) and the customer's signature through SignatureActivity. */
    private void addPhotoAndSignature(ItemDetailActivity detail) throws Exception {
        shadowOf(detail.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        shadowOf(detail.getPackageManager()).setSystemFeature(PackageManager.FEATURE_CAMERA, true);
        click(detail.findViewById(R.id.photoButtonImageView1));
        ShadowActivity.IntentForResult capture = shadowOf(detail).getNextStartedActivityForResult();
        assertEquals(1012, capture.requestCode);
        int[] pixels = new int[480 * 360];
        Random random = new Random(6);
        for (int i = 0; i < pixels.length; i++) {
            pixels[i] = 0xff000000 | random.nextInt(0xffffff);
        }
        Bitmap picture = Bitmap.createBitmap(pixels, 480, 360, Bitmap.Config.ARGB_8888);
        try (FileOutputStream out = new FileOutputStream(new File(detail.getFilesDir(), "capturedImages/image.jpg"))) {
            picture.compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
        shadowOf(detail).receiveResult(capture.intent, Activity.RESULT_OK, null);

        click(detail.findViewById(R.id.signatureInfoLabelTextView));
        ShadowActivity.IntentForResult sign = shadowOf(detail).getNextStartedActivityForResult();
        SignatureActivity signature = Robolectric.buildActivity(SignatureActivity.class, sign.intent).setup().get();
        click(signature.findViewById(R.id.btnSave));
        assertTrue(signature.isFinishing());
        shadowOf(detail).receiveResult(sign.intent, Activity.RESULT_OK, null);
    }

    /**
     * Clicks send and runs the app until `end` shows, reading the dialog message after each answer. The stand-in
     * answers one call at a time under its own lock; holding it while the main looper runs keeps answers apart.
     */
    private List<String> sendReadingProgress(View send, String end) throws InterruptedException {
        Set<String> seen = new LinkedHashSet<>();
        long deadline = System.currentTimeMillis() + 20000;
        synchronized (server) {
            click(send);
            seen.add(message(ShadowAlertDialog.getLatestAlertDialog()));
            while (!isShowing(end)) {
                assertTrue("timed out", System.currentTimeMillis() < deadline);
                server.wait(10);
                shadowOf(Looper.getMainLooper()).idle();
                seen.add(message(ShadowAlertDialog.getLatestAlertDialog()));
            }
        }
        return new ArrayList<>(seen);
    }

    /** Types into the driver field and picks the first suggestion, as the auto-complete list does. */
    private static void chooseDriver(ItemDetailActivity detail, String typed) {
        InputLayout driver = detail.findViewById(R.id.driverNameInputLayout);
        AutoCompleteTextView field = (AutoCompleteTextView) driver.editText;
        waitUntil(() -> field.getAdapter() != null);
        field.requestFocus();
        field.setText(typed);
        waitUntil(() -> field.getAdapter().getCount() > 0);
        View item = ((FilterableItemAdapter) field.getAdapter()).getView(0, null, (ViewGroup) driver);
        field.setText(((TextView) item.findViewById(R.id.itemTitleLabel)).getText());
        field.getOnItemClickListener().onItemClick(null, item, 0, 0);
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Clicks send-as-PDF and returns the rows of the e-mail list dialog. */
    private static LinearLayout openEmailList(ItemDetailActivity detail) {
        click(detail.findViewById(R.id.sendAsPdfTextView));
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        return dialog.findViewById(R.id.emailList);
    }

    private static void address(LinearLayout rows, int row, String text) {
        ((InputLayout) rows.getChildAt(row).findViewById(R.id.input)).editText.setText(text);
    }

    private static List<String> addresses(LinearLayout rows) {
        List<String> result = new ArrayList<>();
        for (int i = 0; i < rows.getChildCount(); i++) {
            result.add(((InputLayout) rows.getChildAt(i).findViewById(R.id.input)).getValue());
        }
        return result;
    }

    /** Closes the report, returns to the list and reads the icons of its one row; clicks them (sent-dates dialog). */
    private List<FontAwesomeIcons> listedIcons(ItemDetailActivity detail) {
        click(detail.findViewById(R.id.closeActivityTextView));
        assertTrue(detail.isFinishing());
        ShadowInstrumentation.getInstrumentation().callActivityOnResume(reports);
        LinearLayout list = reports.findViewById(R.id.reportsList);
        assertEquals(3, list.getChildCount());
        ViewGroup right = (ViewGroup) ((ViewGroup) list.getChildAt(1)).getChildAt(2);
        ViewGroup icons = (ViewGroup) right.getChildAt(0);
        List<FontAwesomeIcons> result = new ArrayList<>();
        for (int i = 0; i < icons.getChildCount(); i++) {
            String text = ((TextView) icons.getChildAt(i)).getText().toString();
            for (FontAwesomeIcons icon : FontAwesomeIcons.values()) {
                if (text.equals(String.valueOf(icon.character()))) {
                    result.add(icon);
                }
            }
        }
        click(right);
        return result;
    }

    private static String message(AlertDialog dialog) {
        return dialog == null ? "" : String.valueOf(shadowOf(dialog).getMessage());
    }

    private static Bitmap decode(byte[] jpeg) {
        assertNotNull(jpeg);
        assertEquals((byte) 0xFF, jpeg[0]);
        assertEquals((byte) 0xD8, jpeg[1]);
        return BitmapFactory.decodeByteArray(jpeg, 0, jpeg.length);
    }

    private static String date(long seconds) {
        GregorianCalendar calendar = new GregorianCalendar();
        calendar.setTimeInMillis(seconds * 1000);
        return AppUtils.formatDateTime(calendar);
    }
}
