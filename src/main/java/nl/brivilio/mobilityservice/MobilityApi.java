/*
 * Sends HTTPS requests to a JSON web service and turns each reply into a Contact that carries a
 * label ("ok" or "failed"), a user-facing message in value and the parsed JSON object.
 * executeRequest does the work. For token requests it first takes a bearer token from the Hawk
 * cache, or logs in with the stored credentials and caches the token it gets back. It then sends
 * either a JSON body or a multipart body with a JPEG image and maps the status code to a label and
 * a message. On 401 or 403 it drops the cached token and retries once; a second denial broadcasts
 * "actionWithInvalidCredentials". startRequest and startRequestAsync start a background thread,
 * and the showResult methods show a Contact's message in a dialog.
 */
package nl.brivilio.mobilityservice;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.util.Log;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.Iterator;

import javax.net.ssl.HttpsURLConnection;

import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

import com.nostra13.universalimageloader.utils.L;
import com.orhanobut.hawk.Hawk;

public class MobilityApi {
    /**
     * In debug mode this uses the fixed development host. Otherwise it reads the system property
     * mobilityservice.baseUrl and falls back to the default host when that property is unset.
     */
    static String getBaseUrl() {
        if (ApiClient.DEBUG_MODE) {
            return "https://dev.service.example/";
        } else {
            return System.getProperty("mobilityservice.baseUrl", "https://service.example/");
        }
    }

    /**
     * Builds the login body from the Hawk "username" and "password" entries and leaves out any
     * entry that is missing; if storage is not ready it sends an empty object. isUserTokenRequest
     * is false, so executeRequest does not come back here. The token is returned only when the
     * label is "ok", and optString gives "" rather than null when "token" is absent.
     */
    private static String loginWithStoredCredentials(Activity activity, Context context) {
        JSONObject jsonPostBody = new JSONObject();
        if (ApiClient.ensureStorageReady(context)) {
            String username = Hawk.get("username");
            if (username != null) {
                try {
                    jsonPostBody.put("email", username);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
            String password = Hawk.get("password");
            if (password != null) {
                try {
                    jsonPostBody.put("password", password);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }
        Contact contact = executeRequest(activity, context, "auth/login", jsonPostBody, false, "POST", false, null);
        if (contact.label.equals("ok")) {
            return contact.json.optString("token");
        } else {
            return null;
        }
    }

    /**
     * Every endpoint is appended to this URL; for example "auth/login" becomes the base URL
     * followed by "api/auth/login".
     */
    private static String getApiUrl() {
        return getBaseUrl() + "api/";
    }

    /**
     * Forwards with hasRetriedAlready set to false and no bitmap, so requests started here always
     * use a JSON body.
     */
    protected static void startRequest(final Activity activity, final Context context, final String endPoint, final Object jsonPostBody, final ItemSelectListener itemSelectListener, final int counter, final String httpMethod, final boolean userToken, final String contentType) {
        startRequestAsync(activity, context, endPoint, jsonPostBody, itemSelectListener, counter, httpMethod, userToken, contentType, false, null);
    }

    protected static void startRequestAsync(
            final Activity activity,
            final Context context,
            final String endPoint,
            final Object jsonPostBody,
            final ItemSelectListener itemSelectListener,
            final int counter,
            final String httpMethod,
            final boolean userToken,
            final String contentType,
            final boolean hasRetriedAlready,
            final Bitmap bitmap
    ) {
        // Each call gets its own thread, and this method returns before the request runs; any
        // handling of the result and the listener happens inside the runnable.
        new Thread(new ResultRunnable(activity, context, endPoint, jsonPostBody, userToken, contentType, bitmap, httpMethod, counter, itemSelectListener)).start();
    }

    /**
     * Performs blocking network I/O on the calling thread and never returns null. The label is
     * "ok" only for a status below 400, or 422, with a JSON object body that has no non-empty
     * "errors" object.
     */
    static Contact executeRequest(Activity activity, Context context, String endPoint, Object jsonPostBody, boolean isUserTokenRequest, String httpMethod, boolean hasRetriedAlready, Bitmap bitmap) {
        String contentType = "application/json";
        String userToken = null;

        if (isUserTokenRequest) {
            if (ApiClient.ensureStorageReady(context)) {
                userToken = Hawk.get("userToken");
            }
            // With no cached token, the code logs in first. If that login fails, it returns a
            // failed Contact without ever opening the requested endpoint.
            if (userToken == null) {
                userToken = loginWithStoredCredentials(activity, context);

                if (userToken == null) {
                    Contact contact = new Contact();
                    contact.label = "failed";
                    contact.value = "Er is een onbekende fout opgetreden. Probeer het later nog eens.";
                    return contact;
                } else if (ApiClient.ensureStorageReady(context)) {
                    Hawk.put("userToken", userToken);
                }
            }
        }

        String url = MobilityApi.getApiUrl() + endPoint;
        String message = null;
        HttpsURLConnection conn = null;
        JSONObject jsonReturn = null;
        boolean isSuccess = false;
        InputStream is = null;

        try {
            URL urlObj = new URL(url);
            conn = (HttpsURLConnection) urlObj.openConnection();
            conn.setDoInput(true);
            conn.setRequestMethod(httpMethod);

            // Only POST turns on output here, and the body-writing branches below call
            // getOutputStream whenever a body or bitmap is given.
            boolean isPost = httpMethod.equals("POST");
            if (isPost) {
                conn.setDoOutput(true);
            }

            conn.setRequestProperty("Accept", "application/json");
            if (userToken != null && isUserTokenRequest) {
                String basicAuth = "Bearer " + userToken;
                conn.setRequestProperty("Authorization", basicAuth);
            }
            // Connect timeout is 30 s; the read timeout is 10*60*1000 = 600000 ms, ten minutes.
            conn.setConnectTimeout(30000);
            conn.setReadTimeout(10*60*1000);

            String image_boundary_string = null;
            // A bitmap switches the request to multipart/form-data with the fixed boundary, which
            // is reused for every part delimiter below.
            if (bitmap != null) {
                image_boundary_string = "---------------------------14737809831466499882746641449";
                contentType = "multipart/form-data; boundary=" + image_boundary_string;
            }
            conn.setRequestProperty("Content-Type", contentType);

            if (bitmap != null) {
                // multipart body: the image part first, then one part per field of the JSON body
                OutputStream os = conn.getOutputStream();
                OutputStreamWriter wr = new OutputStreamWriter(os, "UTF-8");
                wr.append("\r\n").append("--" + image_boundary_string).append("\r\n");

                if (bitmap != null) {
                    wr.append("Content-Disposition: form-data; name=\"image\"; filename=\"image.jpg\"").append("\r\n");
                    wr.append("Content-Type: application/octet-stream").append("\r\n");
                    wr.append("Content-Transfer-Encoding: binary").append("\r\n");
                    wr.append("\r\n");
                    // The flush pushes the part headers through the writer before the raw image
                    // bytes go to the same stream. Without it, the headers could land after the
                    // JPEG data.
                    wr.flush();

                    // The image is compressed at JPEG quality 75 and written straight to the
                    // connection stream, not through the writer.
                    bitmap.compress(Bitmap.CompressFormat.JPEG, 75, os);
                    os.flush();

                    wr.append("\r\n");
                    wr.append("--" + image_boundary_string);
                    wr.flush();
                }

                // Each key of a JSONObject body becomes one form field holding the value's
                // toString. Any other body type adds no fields in multipart mode.
                if (jsonPostBody != null && jsonPostBody instanceof JSONObject) {
                    JSONObject contactJSON = (JSONObject) jsonPostBody;
                    Iterator<String> keys = contactJSON.keys();
                    while( keys.hasNext() ) {
                        String key = keys.next();
                        Object value = contactJSON.opt(key);
                        wr.append("\r\n").append("Content-Disposition: form-data; name=\"" + key + "\"").append("\r\n");
                        wr.append("\r\n");
                        wr.append(value.toString()).append("\r\n");
                        wr.append("--" + image_boundary_string);
                        wr.flush();
                    }
                }
                // The "--" after the last boundary turns it into the closing delimiter of the
                // multipart body.
                wr.append("--").append("\r\n");
                wr.flush();
            } else if (jsonPostBody != null) {
                OutputStream os = conn.getOutputStream();
                String postText = jsonPostBody.toString();
                OutputStreamWriter wr = new OutputStreamWriter(os, "UTF-8");
                wr.append(postText);
                wr.flush();

                if (ApiClient.DEBUG_MODE) {
                    L.d("will send", postText);
                }
            }

            int responseCode = conn.getResponseCode();

            // Statuses of 400 or more are read from the error stream, which can be null; the read
            // loop's null check then gives an empty body.
            if (responseCode >= 400) {
                is = conn.getErrorStream();
            } else {
                is = conn.getInputStream();
            }

            ByteArrayOutputStream baos = new ByteArrayOutputStream();
            byte[] byteBuffer = new byte[512];
            int byteCount;

            while (is != null && (byteCount = is.read(byteBuffer)) != -1) {
                baos.write(byteBuffer, 0, byteCount);
            }
            byte[] byteArray = baos.toByteArray();
            // The bytes are decoded with the platform default charset.
            String returnJSON = new String(byteArray);
            if (ApiClient.DEBUG_MODE) {
                Log.e("AppLog", "returnJSON:" + returnJSON);
            }

            // A blank body gives null. Only a JSONObject is kept, so an array or a bare value
            // leaves jsonReturn null, and the request then counts as failed.
            Object object = returnJSON.trim().isEmpty() ? null : new JSONTokener(returnJSON).nextValue();
            if (object instanceof JSONObject) {
                jsonReturn = (JSONObject) object;
            }

            Contact contact = null;
            // On the first 401 or 403 with a token, the cached token is deleted and the request is
            // repeated with hasRetriedAlready true, so the retry logs in again for a fresh token.
            // A denial on the retry, or on a request without a token, broadcasts the logout intent
            // and returns a failed Contact.
            if (responseCode == 401 || responseCode == 403) {
                if (isUserTokenRequest && userToken != null && !hasRetriedAlready) {
                    // remove cached userToken and retry request
                    if (ApiClient.ensureStorageReady(context)) {
                        Hawk.delete("userToken");
                    }
                    L.d("access denied for request. did remove userToken and will retry now.");
                    contact = executeRequest(activity, context, endPoint, jsonPostBody, isUserTokenRequest, httpMethod, true, bitmap);
                    return contact;
                } else {
                    L.d("will log out user, endPoint called:" + endPoint);
                    Intent intent =  new Intent("actionWithInvalidCredentials");
                    LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
                    contact = new Contact();
                    contact.label = "failed";
                    contact.value = "Uw inloggegevens zijn niet meer geldig.";
                    return contact;
                }
            } else if (responseCode == 422 || responseCode < 400) {
                if (jsonReturn != null) {
                    isSuccess = true;
                    message = jsonReturn.optString("errorMessage");
                }
            } else {
                // The message is chosen by status: 404 has its own text; for example 503 falls
                // into the >=500 branch and 410 into the general 4xx branch, and both quote the
                // code.
                if (responseCode == 404) {
                    isSuccess = false;
                    message = "De webservice is niet gevonden (HTTP code 404).";
                } else if (responseCode >= 500) {
                    isSuccess = false;
                    message = "De webservice geeft een fout (HTTP code " + responseCode + "). Probeer het nog eens of log opnieuw in.";
                } else if (responseCode >= 400) {
                    isSuccess = false;
                    message = "De webservice is niet beschikbaar (HTTP code " + responseCode + "). Probeer het nog eens of log opnieuw in.";
                }
            }

            // A non-empty "errors" object always ends in failure, even on 200. Its JSON text is
            // appended to the message, and a standard text is used first when the message is
            // empty.
            if (jsonReturn != null) {
                JSONObject errors = jsonReturn.optJSONObject("errors");
                if (errors != null && errors.length() > 0) {
                    String technicalError = errors.toString();
                    if (message.length() == 0) {
                        message = "Er is een onbekende fout opgetreden bij het communiceren met de webservice. Probeer het nog eens of log opnieuw in.";
                    }
                    message += " Technische foutmelding: " + technicalError;
                    isSuccess = false;
                }
            }
        } catch (MalformedURLException e) {
            e.printStackTrace();
            message = "Er is een onbekende fout opgetreden bij het communiceren met de webservice. Probeer het nog eens of log opnieuw in. Technische foutmelding: de URL is onjuist (MalformedURLException, url: " + url + ", " + e.getLocalizedMessage() + ")";
        }
        catch (IOException e) {
            e.printStackTrace();
            message = "Er is een onbekende fout opgetreden bij het communiceren met de webservice. Probeer het nog eens of log opnieuw in. Technische foutmelding: IOException (" + e.getLocalizedMessage() + ")";
            // timeout etc.
        } catch (JSONException e) {
            e.printStackTrace();
            message = "Er is een onbekende fout opgetreden bij het communiceren met de webservice. Probeer het nog eens of log opnieuw in. Technische foutmelding: JSONException (" + e.getLocalizedMessage() + ")";
        } catch (Exception e) {
            e.printStackTrace();
            message = "Er is een onbekende fout opgetreden bij het communiceren met de webservice.  Probeer het nog eens of log opnieuw in. Technische foutmelding: general exception (" + e.getLocalizedMessage() + ")";
        } finally {
            // The finally block runs on the early returns in the 401/403 branch too, so the stream
            // is closed and the connection dropped on every path.
            if (is != null) {
                try {
                    is.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
            if (conn != null) {
                conn.disconnect();
            }
        }

        // contact.json is never null, so callers can read it with opt methods without checking.
        if (jsonReturn == null) {
            jsonReturn = new JSONObject();
        }

        Contact contact = new Contact();
        contact.json = jsonReturn;

        // A null message leaves value as Contact sets it; for example a 200 with an empty body
        // gives a failed Contact whose value is not set here.
        if (message != null) {
            contact.value = message;
        }

        if (isSuccess) {
            contact.label = "ok";
        } else {
            contact.label = "failed";
        }

        return contact;
    }

    static void showResult(Context context, Contact result) {
        showResultWithListener(context, result, null);
    }

    /**
     * With a value, the dialog has an empty title and shows that text; with null, the
     * unknown-error dialog is shown. The listener may be null, as showResult passes it.
     */
    static void showResultWithListener(Context context, Contact result, DialogInterface.OnClickListener listener) {
        String message = result.value;
        if (message != null) {
            ApiClient.showDialog(context, "", message, listener);
        } else {
            ApiClient.showUnknownErrorDialog(context, listener);
        }
    }
}
