package nl.brivilio.mobilityservice;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.view.View;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.orhanobut.hawk.Hawk;
import com.sun.net.httpserver.HttpServer;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;

public class LoginTest extends AppTestCase {

    private LoginActivity loginScreen() {
        return Robolectric.buildActivity(LoginActivity.class).setup().get();
    }

    private static void submit(LoginActivity login, String username, String password) {
        type(login, R.id.username, username);
        type(login, R.id.password, password);
        click(login.findViewById(R.id.btn_login));
    }

    /** Types into the text field of the latest input dialog and confirms it. */
    private static void answerInputDialog(String title, String text) {
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(title, String.valueOf(shadowOf(dialog).getTitle()));
        ((EditText) views(dialog.getWindow().getDecorView()).stream().filter(EditText.class::isInstance).findFirst().get()).setText(text);
        clickButton(dialog, AlertDialog.BUTTON_POSITIVE);
    }

    @Test
    public void emailAccountLogsInThroughTheRestApi() {
        ReportsActivity reports = logIn("planner@mobility.example", "Plan-2024");
        assertEquals("planner@mobility.example", Hawk.get("username"));
        assertEquals("Plan-2024", Hawk.get("password"));
        assertEquals(server.tokens.keySet().iterator().next(), Hawk.get("userToken"));
        assertEquals("14", ApiClient.getConfiguration(reports).optString("updateId"));
        assertEquals("14", reports.getSharedPreferences("settings", 0).getString("configurationLastUpdateId", ""));
    }

    @Test
    public void loginErrorsAreShown() {
        LoginActivity login = loginScreen();
        submit(login, "", "x");
        waitForMessage("Voer een gebruikersnaam in.");
        submit(login, "planner@mobility.example", "");
        waitForMessage("Voer een wachtwoord in.");
        submit(login, "planner@mobility.example", "wrong");
        waitForMessage("De opgegeven gebruikersnaam en/of het wachtwoord is incorrect.");
        submit(login, "klant@mobility.example", "Klant-2024");
        waitForMessage("Dit account heeft geen toegang tot de app.");
        HttpServer http = ReflectionHelpers.getField(server, "server");
        http.createContext("/api/auth/login", exchange -> {   // refused, with no body
            exchange.sendResponseHeaders(401, -1);
            exchange.close();
        });
        submit(login, "planner@mobility.example", "Plan-2024");
        waitForMessage("Uw inloggegevens zijn niet meer geldig.");
        http.removeContext("/api/auth/login");
        submit(login, "field_admin", "wrong");
        waitForMessage("De opgegeven gebruikersnaam en/of het wachtwoord is incorrect.");
        assertFalse(Hawk.contains("username"));

        ConnectivityManager connectivity = (ConnectivityManager) login.getSystemService(Context.CONNECTIVITY_SERVICE);
        shadowOf(connectivity).setActiveNetworkInfo(null);
        submit(login, "field_admin", "Veld-2024");
        waitForMessage("U bent offline. Controleer de internetverbinding en probeer het opnieuw.");
        assertFalse(login.isFinishing());
    }

    @Test
    public void adminAccountLogsInThroughTheService() {
        ReportsActivity reports = logIn("field_admin", "Veld-2024");
        assertEquals("field_admin", Hawk.get("username"));
        assertFalse(Hawk.contains("userToken"));
        assertEquals(2, ApiClient.getConfiguration(reports).optJSONArray("companies").length());
    }

    @Test
    public void generatedPasswordIsReplaced() {
        LoginActivity login = loginScreen();
        submit(login, "algemeen", "Tijdelijk-81");
        waitUntil(() -> ShadowAlertDialog.getLatestAlertDialog() != null
                && "Stel een nieuw wachtwoord in voor dit account.".equals(String.valueOf(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle())));
        answerInputDialog("Stel een nieuw wachtwoord in voor dit account.", "kort");
        clickButton(waitForMessage("Het wachtwoord moet minimaal zes karakters lang zijn."), AlertDialog.BUTTON_POSITIVE);
        answerInputDialog("Stel een nieuw wachtwoord in voor dit account.", "Nieuw-2025");
        answerInputDialog("Herhaal wachtwoord", "Nieuw-2026");
        clickButton(waitForMessage("De ingevoerde wachtwoorden komen niet overeen."), AlertDialog.BUTTON_POSITIVE);
        answerInputDialog("Stel een nieuw wachtwoord in voor dit account.", "Nieuw-2025");
        answerInputDialog("Herhaal wachtwoord", "Nieuw-2025");
        waitForMessage("Het wachtwoord is ingesteld. U kunt nu hiermee inloggen.");
        assertEquals("Nieuw-2025", server.accounts.get("algemeen").password);
        assertFalse(server.accounts.get("algemeen").passwordIsGenerated);
        assertFalse(Hawk.contains("username"));
    }

    @Test
    public void versionCheckOffersUpdateOrStops() {
        server.newestAppVersion = "2.1";
        LoginActivity login = loginScreen();
        AlertDialog update = waitForMessage("Er is een nieuwe versie beschikbaar.");
        clickButton(update, AlertDialog.BUTTON_NEGATIVE);
        assertFalse(login.isFinishing());

        logIn("field_admin", "Veld-2024");
        server.minimumVersion = 8;
        ApiClient.cacheTimeMillis = 0;
        Robolectric.buildActivity(ReportsActivity.class).setup();
        AlertDialog unsupported = waitForMessage("De versie van deze app wordt niet meer ondersteund. U moet een nieuwe versie downloaden voordat u verder kunt gaan.");
        clickButton(unsupported, AlertDialog.BUTTON_POSITIVE);
        Intent store = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals("market://details?id=nl.brivilio.mobilityservice", store.getDataString());
        assertEquals(0, ApiClient.cacheTimeMillis);
    }

    @Test
    public void storedSessionOpensTheReports() {
        logIn("field_admin", "Veld-2024");
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).create().get();
        assertTrue(login.isFinishing());
        assertEquals(ReportsActivity.class.getName(), shadowOf(login).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void loginScreenMenus() {
        LoginActivity login = loginScreen();
        login.getSharedPreferences("settings", 0).edit().putString("reportId", "1").commit();
        click(login.findViewById(R.id.btn_app_info_settings));
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
        waitForMessage("De tijdelijke bestanden zijn verwijderd.");
        assertFalse(login.getSharedPreferences("settings", 0).contains("reportId"));

        click(login.findViewById(R.id.btn_reset_password));
        assertEquals(server.baseUrl() + "admin/password/reset", shadowOf(login).getNextStartedActivity().getDataString());

        click(login.findViewById(R.id.btn_info));
        AlertDialog info = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("v2.0 is ontwikkeld door Voorbeeld Apps", String.valueOf(shadowOf(info).getTitle()));
        shadowOf(info).clickOnItem(0);
        assertEquals("https://www.voorbeeldapps.example", shadowOf(login).getNextStartedActivity().getDataString());
        shadowOf(info).clickOnItem(1);
        assertEquals("https://www.voorbeeldapps.example/privacybeleid.pdf", shadowOf(login).getNextStartedActivity().getDataString());
        shadowOf(info).clickOnItem(2);

        LinearLayout list = ShadowDialog.getLatestDialog().findViewById(R.id.license_contents);
        String[] titles = {"Crashlytics", "Fabric", "Hawk", "Iconify", "Universal Image Loader", "Zoom View"};
        for (int i = 0; i < titles.length; i++) {
            TextView title = (TextView) list.getChildAt(2 * i);
            assertEquals(titles[i], title.getText().toString());
            click(title);
            Dialog license = ShadowDialog.getLatestDialog();
            assertEquals(titles[i], ((TextView) license.findViewById(R.id.title)).getText().toString());
            String html = shadowOf((WebView) license.findViewById(R.id.webView)).getLastLoadDataWithBaseURL().data;
            assertFalse(html.contains("{licenseText}"));
            assertTrue(html, html.contains(titles[i] + "\n"));
            click(license.findViewById(R.id.dialog_close));
            assertFalse(license.isShowing());
        }
    }
}
