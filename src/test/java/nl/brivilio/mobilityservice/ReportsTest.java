package nl.brivilio.mobilityservice;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.orhanobut.hawk.Hawk;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.GregorianCalendar;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

/** J8-J13: the reports list, configuration refresh, log out, and new or copied reports from AddReportActivity. */
public class ReportsTest extends AppTestCase {
    static final String FOUND_ONE = "1 rapport op de server gevonden voor 12-ABC-3. "
            + "Kies een rapport om te gebruiken als basis of kies onderin voor nieuw rapport.";
    static final String PHOTOS_FAILED = "Niet alle foto's konden worden opgehaald.";

    private IntentForResult addIntent;

    // ---- J8 ----

    @Test
    public void listsStoredReportsNewestFirstAndMigratesOldOnes() throws Exception {
        ReportsActivity reports = logIn("field_admin", "Veld-2024");
        ViewGroup list = reports.findViewById(R.id.reportsList);
        assertEquals(List.of("Er zijn geen rapporten aangemaakt."), texts(list));

        long sent = at(2024, 6, 1, 15, 0) / 1000, pdf = at(2024, 6, 2, 8, 45) / 1000;
        save(reports, "b", new JSONObject().put("version", 2).put("creationDate", at(2024, 5, 3, 9, 5))
                .put("licenseNumber", "gv123x").put("brandAndType", "Toyota Yaris Hybrid").put("reportType", "intake")
                .put("staffName", "Karin de Boer").put("summerTires", 1).put("reportSentDate", sent));
        save(reports, "a", new JSONObject().put("version", 3).put("creationDate", at(2024, 6, 1, 14, 30))
                .put("licenseNumber", "12ABC3").put("brandAndType", "Volkswagen Golf 1.5 TSI").put("reportType", "issue")
                .put("companyName", "Autobedrijf De Vries").put("staffName", "Ahmed El Amrani")
                .put("reportSentDate", sent).put("reportSentAsPDFDate", pdf));
        save(reports, "c", new JSONObject().put("version", 1).put("creationDate", at(2023, 11, 30, 23, 59))
                .put("winterTires", 1));

        reports = Robolectric.buildActivity(ReportsActivity.class).setup().get();
        list = reports.findViewById(R.id.reportsList);
        assertEquals(7, list.getChildCount());   // line, then each row followed by a line
        ViewGroup newest = (ViewGroup) list.getChildAt(1), older = (ViewGroup) list.getChildAt(3), oldest = (ViewGroup) list.getChildAt(5);
        List<String> row = texts(newest);
        assertEquals(List.of("12-ABC-3", "Volkswagen Golf 1.5 TSI\n01-07-2024 14:30", "Uitgifte",
                "Autobedrijf De Vries\nAhmed El Amrani"), row.subList(0, 4));
        assertEquals(6, row.size());   // cloud and PDF icons
        row = texts(older);
        assertEquals(List.of("GV-123-X", "Toyota Yaris Hybrid\n03-06-2024 09:05", "Inname", "Karin de Boer"), row.subList(0, 4));
        assertEquals(5, row.size());   // cloud icon only
        assertEquals(List.of("geen kenteken", "\n30-12-2023 23:59", "", ""), texts(oldest));
        assertFalse(oldest.getChildAt(2).hasOnClickListeners());
        assertFalse(row.get(4).contains("{"));

        click(((ViewGroup) newest).getChildAt(2));
        AlertDialog dates = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Rapport verzonden naar de server:\n01-07-2024 15:00\nRapport verzonden als PDF:\n02-07-2024 08:45",
                shadowOf(dates).getMessage().toString());

        JsonModel migrated = read(reports, "b");
        assertEquals(3, migrated.getVersion());
        assertEquals("summerTires", migrated.getString("tires"));
        migrated = read(reports, "c");
        assertEquals(3, migrated.getVersion());
        assertEquals("winterTires", migrated.getString("tires"));
    }

    // ---- J9 ----

    @Test
    public void resumeStoresANewConfiguration() throws Exception {
        ReportsActivity reports = logIn("field_admin", "Veld-2024");
        assertEquals("14", lastUpdateId(reports));
        server.configuration = new JSONObject(server.configuration.toString()).put("updateId", "15")
                .put("staff", new JSONArray().put(new JSONObject().put("id", "23").put("name", "Nieuwe Medewerker")));
        resume(reports);
        waitUntil(() -> "15".equals(lastUpdateId(reports)));
        JSONObject stored = new JSONObject((String) Hawk.get("configuration"));
        assertEquals("Nieuwe Medewerker", stored.getJSONArray("staff").getJSONObject(0).getString("name"));
        assertEquals("Nieuwe Medewerker", ApiClient.getConfiguration(reports).getJSONArray("staff").getJSONObject(0).getString("name"));
    }

    @Test
    public void resumeKeepsAnUpToDateConfigurationAndLogsOutOnInvalidCredentials() throws Exception {
        ReportsActivity reports = logIn("planner@mobility.example", "Plan-2024");
        // same updateId on the server: noUpdateNeeded, only a fresh userToken is taken
        server.configuration = new JSONObject(server.configuration.toString()).put("staff", new JSONArray());
        Set<String> oldTokens = new HashSet<>(server.tokens.keySet());
        Hawk.put("userToken", "stale");
        resume(reports);
        oldTokens.add("stale");
        waitUntil(() -> !oldTokens.contains(Hawk.get("userToken")));
        assertEquals("planner@mobility.example", server.tokens.get((String) Hawk.get("userToken")));
        assertEquals("14", lastUpdateId(reports));
        assertEquals(2, new JSONObject((String) Hawk.get("configuration")).getJSONArray("staff").length());

        server.accounts.get("planner@mobility.example").password = "Ander-2025";
        server.tokens.clear();
        resume(reports);
        AlertDialog dialog = waitForMessage("Uw inloggegevens zijn niet meer geldig. U wordt nu uitgelogd en kunt daarna opnieuw inloggen.");
        assertSessionCleared(reports);
        clickButton(dialog, AlertDialog.BUTTON_POSITIVE);
        assertTrue(reports.isFinishing());
        next(reports, LoginActivity.class);
    }

    // ---- J10 ----

    @Test
    public void logOutAfterConfirming() {
        ReportsActivity reports = logIn("field_admin", "Veld-2024");
        click(reports.findViewById(R.id.btnLogout));
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Uitloggen?", shadowOf(dialog).getMessage().toString());
        clickButton(dialog, AlertDialog.BUTTON_POSITIVE);
        assertSessionCleared(reports);
        assertTrue(reports.isFinishing());
        LoginActivity login = next(reports, LoginActivity.class);
        assertEquals("", ((TextView) login.findViewById(R.id.username)).getText().toString());
    }

    // ---- J11 ----

    @Test
    public void findsServerReportsAfterSixCharactersOrEnter() {
        AddReportActivity add = openAddReport(logIn("field_admin", "Veld-2024"));
        ViewGroup found = add.findViewById(R.id.listContainer);
        type(add, R.id.fieldLicenseNumber, "12-ABC");
        assertEquals(0, found.getChildCount());
        type(add, R.id.fieldLicenseNumber, "12-ABC-3");
        waitUntil(() -> texts(found).contains(FOUND_ONE));
        assertEquals(4, found.getChildCount());   // message, line, report, line
        List<String> row = texts(found.getChildAt(2));
        assertEquals(List.of("12-ABC-3", "Uitgifte", "Autobedrijf De Vries\nKarin de Boer"),
                List.of(row.get(0), row.get(2), row.get(3)));
        assertTrue(row.get(1), row.get(1).startsWith("Volkswagen Golf 1.5 TSI\n0"));

        type(add, R.id.fieldLicenseNumber, "GV-12");
        add.findViewById(R.id.fieldLicenseNumber).dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_ENTER));
        waitUntil(() -> texts(found).equals(List.of("Geen rapporten op de server gevonden voor GV-12. Kies onderin voor nieuw rapport.")));
    }

    // ---- J12 ----

    @Test
    public void newReportFromAPlateIsSavedAndOpened() throws Exception {
        ReportsActivity reports = logIn("field_admin", "Veld-2024");
        AddReportActivity add = openAddReport(reports);
        type(add, R.id.fieldLicenseNumber, "gv123x");
        click(add.findViewById(R.id.buttonSearch));
        waitUntil(add::isFinishing);
        assertEquals(Activity.RESULT_OK, shadowOf(add).getResultCode());

        JsonModel report = ApiClient.getCurrentReport(reports);
        JsonModel saved = read(reports, report.getFileName());
        assertEquals("GV-123-X", saved.getString("licenseNumber"));
        assertEquals("Toyota Yaris Hybrid", saved.getString("brandAndType"));
        assertEquals("issue", saved.getString("reportType"));
        assertEquals("company", saved.getString("addressPrefill"));

        shadowOf(reports).receiveResult(addIntent.intent, Activity.RESULT_OK, null);
        ItemDetailActivity detail = next(reports, ItemDetailActivity.class);
        assertEquals("GV-123-X", ((TextView) detail.findViewById(R.id.headerTextView)).getText().toString());
    }

    // ---- J13 ----

    @Test
    public void copiesAServerReportWithItsPhotos() throws Exception {
        ReportsActivity reports = logIn("field_admin", "Veld-2024");
        AddReportActivity add = searchAndCopy(reports);
        waitUntil(add::isFinishing);
        assertEquals(Activity.RESULT_OK, shadowOf(add).getResultCode());

        JsonModel copy = read(reports, ApiClient.getCurrentReport(reports).getFileName());
        assertEquals("12-ABC-3", copy.getString("licenseNumber"));
        assertEquals("Volkswagen Golf 1.5 TSI", copy.getString("brandAndType"));
        assertEquals("issue", copy.getString("reportType"));
        assertEquals("Jan Jansen", copy.getString("driverName"));
        assertEquals("Karin de Boer", copy.getString("staffName"));
        assertEquals("45210", copy.getString("mileageOut"));
        assertEquals(1717400000000L, copy.getLong("dateOut"));
        assertEquals("front.jpg", copy.getString("generalPhoto1Filename"));
        JSONObject damage = copy.getArray("damageItems").getJSONObject(0);
        assertEquals("Kras", damage.getString("damageType"));
        assertEquals("damage1.jpg", damage.getJSONArray("photos").getJSONObject(0).getString("filename"));
        for (String name : new String[] {"signature.jpg", "front.jpg", "damage1.jpg"}) {
            assertArrayEquals(name, server.images.get("1001/" + name), Files.readAllBytes(image(reports, copy, name).toPath()));
        }

        shadowOf(reports).receiveResult(addIntent.intent, Activity.RESULT_OK, null);
        ItemDetailActivity detail = next(reports, ItemDetailActivity.class);
        waitUntil(() -> true);
        assertTrue(texts(detail.findViewById(R.id.damageListScrollContainer)).containsAll(List.of("#1", "Kras")));
        View marker = markers(detail).get(0);
        View area = (View) marker.getParent();   // the car picture; the damage sits near its lower right corner
        assertEquals(0.9 * area.getWidth(), marker.getLeft() + ApiClient.dpToPx(detail, 11), 3);
        assertEquals(0.95 * area.getHeight(), marker.getTop() + ApiClient.dpToPx(detail, 13), 3);
    }

    // ---- error paths ----

    @Test
    public void offlineUnknownPlateAndReportNotFound() throws Exception {
        ReportsActivity reports = logIn("field_admin", "Veld-2024");
        AddReportActivity add = openAddReport(reports);
        ViewGroup found = add.findViewById(R.id.listContainer);
        ConnectivityManager connectivity = (ConnectivityManager) add.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo network = connectivity.getActiveNetworkInfo();
        shadowOf(connectivity).setActiveNetworkInfo(null);
        type(add, R.id.fieldLicenseNumber, "12-ABC-3");
        assertEquals(List.of("Kan geen rapporten van de server tonen omdat u offline bent. "
                + "Controleer uw internetverbinding of kies onderin voor nieuw rapport."), texts(found));

        shadowOf(connectivity).setActiveNetworkInfo(network);
        type(add, R.id.fieldLicenseNumber, "12-ABC-3");
        waitUntil(() -> texts(found).contains(FOUND_ONE));
        server.reports.remove("1001");
        click(found.getChildAt(2));
        clickButton(waitForMessage("Het rapport bestaat niet meer op de server."), AlertDialog.BUTTON_POSITIVE);
        assertFalse(add.isFinishing());

        type(add, R.id.fieldLicenseNumber, "99zzz1");
        click(add.findViewById(R.id.buttonSearch));
        waitUntil(add::isFinishing);
        assertEquals(Activity.RESULT_OK, shadowOf(add).getResultCode());
        JsonModel report = read(reports, ApiClient.getCurrentReport(reports).getFileName());
        assertEquals("99-ZZZ-1", report.getString("licenseNumber"));
        assertEquals("", report.getString("brandAndType"));
    }

    @Test
    public void failedPhotoDownloadOffersRetryAndOk() throws Exception {
        ReportsActivity reports = logIn("field_admin", "Veld-2024");
        byte[] front = server.images.remove("1001/front.jpg");
        AddReportActivity add = searchAndCopy(reports);
        AlertDialog failed = waitForMessage(PHOTOS_FAILED);
        JsonModel copy = ApiClient.getCurrentReport(reports);
        assertFalse(image(reports, copy, "front.jpg").exists());
        assertTrue(image(reports, copy, "damage1.jpg").exists());
        assertEquals("Probeer opnieuw", failed.getButton(AlertDialog.BUTTON_POSITIVE).getText().toString());

        clickButton(failed, AlertDialog.BUTTON_POSITIVE);   // still missing: asked again
        waitUntil(() -> ShadowAlertDialog.getLatestAlertDialog() != failed && ShadowAlertDialog.getLatestAlertDialog().isShowing()
                && PHOTOS_FAILED.equals(String.valueOf(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage())));
        assertFalse(add.isFinishing());
        server.images.put("1001/front.jpg", front);
        clickButton(ShadowAlertDialog.getLatestAlertDialog(), AlertDialog.BUTTON_POSITIVE);
        waitUntil(add::isFinishing);
        assertEquals(Activity.RESULT_OK, shadowOf(add).getResultCode());
        assertArrayEquals(front, Files.readAllBytes(image(reports, copy, "front.jpg").toPath()));

        server.images.remove("1001/front.jpg");   // OK keeps the copy without the photo
        add = searchAndCopy(reports);
        clickButton(waitForMessage(PHOTOS_FAILED), AlertDialog.BUTTON_NEGATIVE);
        assertTrue(add.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(add).getResultCode());
        copy = ApiClient.getCurrentReport(reports);
        assertEquals("12-ABC-3", read(reports, copy.getFileName()).getString("licenseNumber"));
        assertFalse(image(reports, copy, "front.jpg").exists());
    }

    // ---- helpers ----

    private AddReportActivity openAddReport(ReportsActivity reports) {
        click(reports.findViewById(R.id.btnAdd));
        addIntent = shadowOf(reports).getNextStartedActivityForResult();
        assertNotNull(addIntent);
        assertEquals(1232189, addIntent.requestCode);
        return Robolectric.buildActivity(AddReportActivity.class, addIntent.intent).setup().get();
    }

    /** Finds report 1001 by its plate and taps it. */
    private AddReportActivity searchAndCopy(ReportsActivity reports) {
        AddReportActivity add = openAddReport(reports);
        ViewGroup found = add.findViewById(R.id.listContainer);
        type(add, R.id.fieldLicenseNumber, "12-ABC-3");
        waitUntil(() -> texts(found).contains(FOUND_ONE));
        click(found.getChildAt(2));
        return add;
    }

    /** The user leaves the screen and comes back to it. */
    private static void resume(Activity activity) {
        ReflectionHelpers.callInstanceMethod(Activity.class, activity, "performPause");
        ReflectionHelpers.callInstanceMethod(Activity.class, activity, "performResume",
                ClassParameter.from(boolean.class, false), ClassParameter.from(String.class, "back"));
    }

    private static void assertSessionCleared(Context context) {
        assertFalse(ApiClient.hasUsername(context));
        assertFalse(Hawk.contains("password"));
        assertFalse(Hawk.contains("userToken"));
        assertEquals("", lastUpdateId(context));
    }

    private static String lastUpdateId(Context context) {
        return context.getSharedPreferences("settings", 0).getString("configurationLastUpdateId", "");
    }

    private static long at(int year, int month, int day, int hour, int minute) {
        return new GregorianCalendar(year, month, day, hour, minute).getTimeInMillis();
    }

    private static void save(Context context, String name, JSONObject json) {
        ApiClient.writeReport(context, new JsonModel(json, name));
    }

    private static JsonModel read(Context context, String name) throws Exception {
        return ApiClient.readReport(context, ApiClient.getReportsDirectory(context) + "/" + name + "/report.rapp", name);
    }

    private static File image(Context context, JsonModel report, String name) {
        return ApiClient.getReportImageFile(context, report, name);
    }

    /** The texts of the text views in and under this view, in order. */
    private static List<String> texts(View view) {
        List<String> texts = new ArrayList<>();
        if (view instanceof TextView) {
            texts.add(((TextView) view).getText().toString());
        } else if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                texts.addAll(texts(((ViewGroup) view).getChildAt(i)));
            }
        }
        return texts;
    }
}
