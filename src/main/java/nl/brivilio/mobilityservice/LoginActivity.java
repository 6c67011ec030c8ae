/*
 * Signs the user in and hands over to the reports screen. On resume it may ask the service whether
 * this app version is still supported. On login it checks the fields, then sends the credentials
 * either to the service's "login" function, for names ApiClient.isAdminUser accepts, or to the
 * MobilityApi "auth/login" endpoint. Replies arrive in onResponse under request codes 1 to 4 and
 * in onItemSelected under code 5. A successful login stores the credentials with Hawk and requests
 * the configuration, and once that is saved ReportsActivity opens. The progressDialog field is
 * shared state: the login and configuration handlers drop replies once it is no longer showing.
 */
package nl.brivilio.mobilityservice;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.text.InputType;
import android.view.KeyEvent;
import android.view.View;
import android.widget.TextView;

import com.joanzapata.iconify.Iconify;
import com.nostra13.universalimageloader.utils.L;
import com.orhanobut.hawk.Hawk;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.Hashtable;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class LoginActivity extends Activity implements JsonCallback, View.OnClickListener, ItemSelectListener {
    /**
     * Set by validateAndLogin and by PasswordConfirmListener just before a request goes out. The
     * handlers for codes 2, 3, 4 and 5 act only while it is showing, so a reply that arrives after
     * it was dismissed, or when none was shown, is ignored.
     */
    AlertDialog progressDialog;
    /**
     * Credentials of the login in progress, saved by performLogin so the asynchronous handlers can
     * store them or pass them to the new-password dialog. Those handlers return early while either
     * is null.
     */
    private String username;
    private String password;

    /**
     * Package-private so the retry listeners can restart the password-change flow. The entered
     * text goes to a PasswordInputListener together with the current credentials, which later
     * become the old password in the changePassword request. The input is masked through the
     * password input type.
     */
    final void showNewPasswordDialog(String username, String password) {
        InputDialogBuilder inputDialog = new InputDialogBuilder(this);
        inputDialog.listener = new PasswordInputListener(this, username, password);
        inputDialog.setTitle("Stel een nieuw wachtwoord in voor dit account.").setPositiveButton("Opslaan", null).setNegativeButton("Annuleren", null);
        inputDialog.showInputDialog("", "", InputType.TYPE_CLASS_TEXT, InputType.TYPE_TEXT_VARIATION_PASSWORD | InputType.TYPE_CLASS_TEXT);
    }

    /**
     * Request code 1 routes the reply to the version branch of onResponse, which records when the
     * check happened and may show the update or unsupported dialog.
     */
    private void checkVersion() {
        JSONObject json = new JSONObject();
        try {
            json.put("function", "checkVersion");
        } catch (JSONException e) {
            e.printStackTrace();
        }
        ApiClient.sendRequest(this, this, json, 1, ApiClient.getServiceUrl(this));
    }

    /**
     * Empties the "lastlogin" and "settings" preference files; commit writes them synchronously
     * before the message is shown. Clearing "settings" also removes the configurationLastUpdateId
     * written after a configuration fetch. Values stored with Hawk are not touched here.
     */
    private void clearLocalData() {
        SharedPreferences prefs = getSharedPreferences("lastlogin", Context.MODE_PRIVATE);
        SharedPreferences.Editor edit = prefs.edit();
        edit.clear();
        edit.commit();

        prefs = getSharedPreferences("settings", Context.MODE_PRIVATE);
        edit = prefs.edit();
        edit.clear();
        edit.commit();

        ApiClient.showMessage(this, "De tijdelijke bestanden zijn verwijderd.");
    }

    /**
     * The fields are set first so that the asynchronous handlers can read the credentials. Names
     * accepted by isAdminUser go to the service "login" function under code 2, handled in
     * onResponse. All other names are POSTed to "auth/login" as "email" and "password", and that
     * reply returns under code 5 through onItemSelected.
     */
    private void performLogin(String username, String password) {
        this.username = username;
        this.password = password;

        if(ApiClient.isAdminUser(username)) {
            //Login
            JSONObject json = new JSONObject();
            try {
                json.put("function", "login");
                json.put("username", username);
                json.put("password", password);
            } catch (JSONException e) {
                e.printStackTrace();
            }
            ApiClient.sendRequest(this, this, json, 2, ApiClient.getServiceUrl(this));
        } else {
            JSONObject payload = new JSONObject();
            try {
                payload.put("email", username);
                payload.put("password", password);
            } catch(JSONException e){
                e.printStackTrace();
            }
            MobilityApi.startRequest(this , this, "auth/login", payload, this, 5, null, false, "POST");
        }
    }

    /**
     * Reads both fields and runs the same checks as the Enter key on the password field.
     */
    private void attemptLogin() {
        validateAndLogin(getUsername(), getPassword());
    }

    private String getPassword() {
        String value = ((TextView)findViewById(R.id.password)).getText().toString();

        if(value == null) {
            value = "";
        }
        return value;
    }

    private String getUsername() {
        String value = ((TextView)findViewById(R.id.username)).getText().toString();

        if(value == null) {
            value = "";
        }
        return value;
    }

    /**
     * Finishing this activity after starting ReportsActivity keeps the login screen out of the
     * back stack.
     */
    private void openReports() {
        Intent i = new Intent(this, ReportsActivity.class);
        startActivity(i);
        finish();
    }

    /**
     * Each entry pairs a display title with a raw resource id holding the license text. Every
     * entry needs a String "title", because the comparator casts and compares it.
     */
    private void showLicenses() {
        ArrayList<HashMap<String, Object>> licenses = new ArrayList<>();
        HashMap<String, Object> map = new HashMap<String, Object>();
        map.put("title", "Crashlytics");
        map.put("licenseRawResourceId", R.raw.license_crashlytics);
        licenses.add(map);

        map = new HashMap<String, Object>();
        map.put("title", "Fabric");
        map.put("licenseRawResourceId", R.raw.license_fabric);
        licenses.add(map);

        map = new HashMap<String, Object>();
        map.put("title", "Iconify");
        map.put("licenseRawResourceId", R.raw.license_iconify);
        licenses.add(map);

        map = new HashMap<String, Object>();
        map.put("title", "Universal Image Loader");
        map.put("licenseRawResourceId", R.raw.license_image_loader);
        licenses.add(map);

        map = new HashMap<String, Object>();
        map.put("title", "Zoom View");
        map.put("licenseRawResourceId", R.raw.license_zoom_view);
        licenses.add(map);

        map = new HashMap<String, Object>();
        map.put("title", "Hawk");
        map.put("licenseRawResourceId", R.raw.license_encryption);
        licenses.add(map);

        // The sort is case-sensitive String order, so the list shows Crashlytics, Fabric, Hawk,
        // Iconify, Universal Image Loader, then Zoom View.
        Collections.sort(licenses, new Comparator<HashMap<String, Object>>() {
            @Override
            public int compare(HashMap<String, Object> o1, HashMap<String, Object> o2) {
                return ((String)o1.get("title")).compareTo((String)o2.get("title"));
            }
        });

        LicenseListDialog licenseListDialog = new LicenseListDialog(this);
        licenseListDialog.showLicenseList(licenses);
    }

    /**
     * The network check comes first, so an offline device gets the offline message even when both
     * fields are empty. After that an empty username is reported before an empty password, and a
     * login request is sent only when both are non-empty.
     */
    private void validateAndLogin(String username, String password) {
        AppUtils.hideKeyboard(this);

        if(ApiClient.isNetworkAvailable(this)) {
            if(username.length() == 0) {
                ApiClient.showMessage(this, "Voer een gebruikersnaam in.");
            } else if(password.length() == 0) {
                ApiClient.showMessage(this, "Voer een wachtwoord in.");
            } else {
                // The dialog must be showing before the request is sent, since every login reply
                // handler returns early when it is not.
                progressDialog = AppUtils.showInfoDialog(this, "Bezig..", "Controleren van gegevens");
                performLogin(username, password);
            }
        } else {
            ApiClient.showMessage(this, "U bent offline. Controleer de internetverbinding en probeer het opnieuw.");
        }
    }

    /**
     * The update here is optional. "Update downloaden" opens the app's store listing through an
     * ACTION_VIEW intent and finishes this activity, while "Negeren" just closes the dialog and
     * leaves the login usable.
     */
    private void showUpdateDialog() {
        ApiClient.getContext(this);
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setMessage("Er is een nieuwe versie beschikbaar.").setPositiveButton("Update downloaden", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=nl.brivilio.mobilityservice")));
                finish();
            }
        });

        builder.setNegativeButton("Negeren", null);

        AlertDialog alertDialog = builder.create();
        alertDialog.show();
    }

    /**
     * The user cannot continue past this dialog. It has no dismiss button, and cancelling it (for
     * example with back) finishes the activity, just as the download button does after opening the
     * store listing.
     */
    private void showUnsupportedDialog() {

        L.d("version is no long supported. update link: market://details?id=nl.brivilio.mobilityservice");
        ApiClient.getContext(this);

        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle("Let op!");
        builder.setMessage("De versie van deze app wordt niet meer ondersteund. U moet een nieuwe versie downloaden voordat u verder kunt gaan.").setPositiveButton("Update downloaden", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=nl.brivilio.mobilityservice")));
                finish();
            }
        });

        builder.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                finish();
            }
        });

        AlertDialog alertDialog = builder.create();
        alertDialog.show();
    }

    /**
     * Handles the MobilityApi login result, which arrives with code 5. A label of "ok" means
     * success: the "token" from the reply is stored with the credentials and the configuration is
     * requested under code 3, with the progress dialog still open. Any other label dismisses the
     * dialog and shows an error.
     */
    @Override
    public void onItemSelected(Contact contact, int i) {
        if(i == 5) {
            if (progressDialog != null && progressDialog.isShowing()) {
                if (contact.label.equals("ok")) {
                    String token = contact.json.optString("token");
                    // Without saved credentials nothing further happens: no token is stored and no
                    // configuration is requested.
                    if (username != null && password != null) {
                        // If ensureStorageReady returns false nothing is stored, but the
                        // configuration request below is still sent.
                        if(ApiClient.ensureStorageReady(this)) {
                            Hawk.put("username", username);
                            Hawk.put("password", password);
                            Hawk.put("userToken", token);
                        }
                    } else {
                        return;
                    }

                    JSONObject json = new JSONObject();
                    try {
                        json.put("function", "getConfiguration");
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                    ApiClient.sendRequest(this, this, json, 3, ApiClient.getServiceUrl(this));
                } else {
                    progressDialog.dismiss();
                    JSONObject errors = null;
                    if(contact.json != null) {
                        errors = contact.json.optJSONObject("errors");

                        if(errors != null) {
                            JSONArray errorShortCodes = errors.optJSONArray("errorShortCodes");

                            if(errorShortCodes != null) {
                                // The first recognised short code decides the message and ends the
                                // method. For example, ["unknown", "invalid_login"] skips
                                // "unknown" and shows the incorrect-credentials message.
                                for (int index = 0; index < errorShortCodes.length(); ++index) {
                                    String shortCode = errorShortCodes.optString(index);
                                    if(shortCode.equals("email_not_valid")) {
                                        ApiClient.showMessage(this, "Voer een geldig e-mailadres in.");
                                        return;
                                    } else if(shortCode.equals("invalid_role")) {
                                        ApiClient.showMessage(this, "Dit account heeft geen toegang tot de app.");
                                        return;
                                    } else if(shortCode.equals("invalid_login")) {
                                        ApiClient.showMessage(this, "De opgegeven gebruikersnaam en/of het wachtwoord is incorrect.");
                                        return;
                                    }
                                }
                            }
                        }
                    }
                    // Reached when the reply has no JSON, no "errors" object, no short-code array
                    // or no recognised code.
                    MobilityApi.showResult(this, contact);
                }
            }
        }
    }

    @Override
    public void onResponse(JSONObject jsonObject, int i) {

        if (i == 1) {
            String status = jsonObject.optString("status");
            if (status.equals("ok")) {
                // Records the time of the last successful check, which onResume compares against
                // to skip checks within the hour.
                ApiClient.cacheTimeMillis = (new GregorianCalendar()).getTimeInMillis();

                String versionIsSupported = jsonObject.optString("versionIsSupported");

                // An unsupported version takes precedence over the update flag. Resetting the
                // timestamp to 0 makes the next onResume check again.
                if (versionIsSupported.equals("0")) {
                    ApiClient.cacheTimeMillis = 0;
                    showUnsupportedDialog();
                } else {

                    String updateAvailable = jsonObject.optString("newVersionAvailable");
                    if (updateAvailable.equals("1")) {
                        showUpdateDialog();
                    }
                }
            }
        } else if (i == 2) {
            if (progressDialog == null || !progressDialog.isShowing()) return;

            String status = jsonObject.optString("status");
            if (status.equals("ok")) {
                if(username != null && password != null) {
                    String pwGenerated = jsonObject.optString("passwordIsGenerated");
                    // A server-generated password must be replaced first. The credentials are not
                    // stored and no configuration is fetched. The password field is cleared, and
                    // after the change succeeds the user logs in again with the new password.
                    if(pwGenerated.equals("1")) {
                        ((TextView)findViewById(R.id.password)).setText("");
                        progressDialog.dismiss();
                        showNewPasswordDialog(username, password);
                        return;
                    }

                    // Stored with Hawk only when storage is ready; the configuration request below
                    // is sent either way.
                    if(ApiClient.ensureStorageReady(this)) {
                        Hawk.put("username", username);
                        Hawk.put("password", password);
                    }
                } else {
                    return;
                }

                JSONObject json = new JSONObject();
                try {
                    json.put("function", "getConfiguration");
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                ApiClient.sendRequest(this, this, json, 3, ApiClient.getServiceUrl(this));
            } else if(status.equals("invalidCredentials")) {
                progressDialog.dismiss();
                ApiClient.showMessage(this, "De opgegeven gebruikersnaam en/of het wachtwoord is incorrect.");
            } else {
                progressDialog.dismiss();
                ApiClient.showMessage(this, "Er kon niet worden ingelogd. Controleer uw internetverbinding en probeer het nog eens.");
            }
        } else if(i == 4) {
            // Reply to the changePassword request sent by PasswordConfirmListener, which shows the
            // progress dialog before sending.
            if (progressDialog == null || !progressDialog.isShowing()) return;

            String status = jsonObject.optString("status");
            if (status.equals("ok")) {
                progressDialog.dismiss();
                ApiClient.showMessage(this, "Het wachtwoord is ingesteld. U kunt nu hiermee inloggen.");
            } else {
                progressDialog.dismiss();
                ApiClient.showMessage(this, "Het wachtwoord kon niet worden ingesteld. Controleer uw internetverbinding en probeer het nog eens.");
            }
        } else if (i == 3) {
            if (progressDialog == null || !progressDialog.isShowing()) return;
            // The dialog is dismissed before the status is checked, so it closes on both success
            // and failure.
            progressDialog.dismiss();

            String status = jsonObject.optString("status");
            if (status.equals("ok")) {
                JSONObject configuration = jsonObject.optJSONObject("configuration");

                ApiClient.saveConfiguration(this, configuration);
                SharedPreferences prefs  = getSharedPreferences("settings", Context.MODE_PRIVATE);
                SharedPreferences.Editor edit = prefs.edit();
                // The configuration's "updateId" is kept in the "settings" preferences, which
                // clearLocalData empties.
                edit.putString("configurationLastUpdateId", configuration.optString("updateId"));
                edit.commit();

                openReports();

            } else {
                ApiClient.showMessage(this, "Het configuratiebestand kon niet worden opgehaald. Controleer uw internetverbinding en probeer het nog eens.");
            }
        }

    }

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.btn_login) {
            attemptLogin();
        } else if(v.getId() == R.id.btn_reset_password) {
            // The reset page is opened in a browser at a path under the MobilityApi base URL.
            Uri url = Uri.parse(MobilityApi.getBaseUrl() + "admin/password/reset");
            startActivity(new Intent(Intent.ACTION_VIEW, url));
        } else if(v.getId() == R.id.btn_app_info_settings) {

            // Each list item carries a "key" in its Hashtable. The dialog maps the tapped index
            // back into items, so the adapter must list them in the same order.
            final ArrayList<ItemContainerObject> items = new ArrayList<>();

            Hashtable<String, Object> itemToStore = new Hashtable<>();
            itemToStore.put("key", "removeTemporaryFiles");
            itemToStore.put("title", "Tijdelijke bestanden verwijderen");
            ItemContainerObject itemContainerObject = new ItemContainerObject(itemToStore, "title");
            items.add(itemContainerObject);

            SimpleItemAdapter adapter = new SimpleItemAdapter(this, R.layout.adapter_item_secondary, items);

            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setTitle("Instellingen");
            builder.setNegativeButton("Sluiten", null);
            builder.setAdapter(adapter, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    String key = (String) items.get(which).getItemToStore().get("key");
                    if(key.equals("removeTemporaryFiles")) {
                        clearLocalData();
                    }
                }
            });
            AlertDialog myAlertDialog = builder.create();
            // Tapping outside the dialog closes it, and the list is drawn without dividers.
            myAlertDialog.setCanceledOnTouchOutside(true);
            myAlertDialog.getListView().setDividerHeight(0);
            myAlertDialog.show();
        } else if(v.getId() == R.id.btn_info) {
            // The info list has three keyed items: two open web pages and "licenseBtn" opens the
            // license list.
            final ArrayList<ItemContainerObject> items = new ArrayList<>();

            Hashtable<String, Object> itemToStore = new Hashtable<>();
            itemToStore.put("key", "infoAndContactBtn");
            itemToStore.put("title", "Info en contact ontwikkelaar");
            ItemContainerObject itemContainerObject = new ItemContainerObject(itemToStore, "title");
            items.add(itemContainerObject);

            itemToStore = new Hashtable<>();
            itemToStore.put("key", "privacyPolicy");
            itemToStore.put("title", "Privacybeleid");
            itemContainerObject = new ItemContainerObject(itemToStore, "title");
            items.add(itemContainerObject);

            itemToStore = new Hashtable<>();
            itemToStore.put("key", "licenseBtn");
            itemToStore.put("title", "Licenties");
            itemContainerObject = new ItemContainerObject(itemToStore, "title");
            items.add(itemContainerObject);

            SimpleItemAdapter adapter = new SimpleItemAdapter(this, R.layout.adapter_item_secondary, items);

            ApiClient.getContext(this);

            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setTitle("v2.0" + " is ontwikkeld door Voorbeeld Apps");
            builder.setNegativeButton("Sluiten", null);
            builder.setAdapter(adapter, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    String key = (String) items.get(which).getItemToStore().get("key");
                    if(key.equals("infoAndContactBtn")) {
                        startActivity(new Intent(Intent.ACTION_VIEW,Uri.parse("https://www.voorbeeldapps.example")));
                    } else if(key.equals("licenseBtn")) {
                        showLicenses();
                    } else if(key.equals("privacyPolicy")) {
                        startActivity(new Intent(Intent.ACTION_VIEW,Uri.parse("https://www.voorbeeldapps.example/privacybeleid.pdf")));
                    }
                }
            });
            AlertDialog myAlertDialog = builder.create();
            myAlertDialog.setCanceledOnTouchOutside(true);
            myAlertDialog.getListView().setDividerHeight(0);
            myAlertDialog.show();
        }
    }


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        ApiClient.initDisplayMetrics(this);

        if(ApiClient.hasUsername(this) && ApiClient.getConfiguration(this) != null) {

            openReports();
            finish();
        } else {
            setContentView(R.layout.activity_login);

            TextView settingsButton = (TextView) findViewById(R.id.btn_app_info_settings);
            Iconify.addIcons(settingsButton);
            settingsButton.setOnClickListener(this);

            ApiClient.applyRegularFont(this, (TextView) findViewById(R.id.username));
            TextView password = (TextView) findViewById(R.id.password);
            ApiClient.applyRegularFont(this, password);

            ApiClient.applyRegularFont(this, (TextView) findViewById(R.id.btn_info));
            findViewById(R.id.btn_info).setOnClickListener(this);

            // Only the ACTION_DOWN of Enter starts a login, so the matching ACTION_UP does not
            // start a second attempt. Returning true consumes the key.
            password.setOnKeyListener(new View.OnKeyListener() {

                @Override
                public boolean onKey(View v, int keyCode, KeyEvent event) {

                    if (keyCode == KeyEvent.KEYCODE_ENTER) {
                        if (event.getAction() == KeyEvent.ACTION_DOWN) {
                            attemptLogin();
                            return true;
                        }
                    }
                    return false;
                }
            });

            TextView loginBtn = (TextView)findViewById(R.id.btn_login);
            loginBtn.setOnClickListener(this);
            ApiClient.applyRegularFont(this, loginBtn);

            TextView resetPasswordBtn = (TextView)findViewById(R.id.btn_reset_password);
            resetPasswordBtn.setOnClickListener(this);
            ApiClient.applyRegularFont(this, resetPasswordBtn);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();

        long millis = (new GregorianCalendar()).getTimeInMillis();
        long interval = millis - ApiClient.cacheTimeMillis;

        if((ApiClient.cacheTimeMillis == 0 || interval > 60 * 60 * 1000) && ApiClient.DEBUG_MODE == false) {

            checkVersion();
        }
    }
}
