/*
 * Sends the given JSON as a multipart/form-data HTTPS POST, optionally followed by a JPEG of the
 * bitmap, and parses the reply as a JSON object. run first adds device, app and credential fields
 * to the caller's json object in place, so the caller sees those changes. It does blocking network
 * I/O and hands results back through activity.runOnUiThread. A reply that parses as JSON gets a
 * ResultDelivery; any exception or non-JSON reply gets a FailureDelivery; while the activity is
 * finishing, nothing is delivered.
 */
package nl.brivilio.mobilityservice;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.os.Build;
import android.util.Log;

import com.orhanobut.hawk.Hawk;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.net.MalformedURLException;
import java.net.URL;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLException;

import org.json.JSONException;
import org.json.JSONObject;

final class MultipartUploadTask implements Runnable {
    final Activity activity;
    final JSONObject json;
    final String url;
    final Bitmap bitmap;
    final JsonCallback listener;
    final int code;

    MultipartUploadTask(final Activity activity, final JSONObject json, final String url, final Bitmap bitmap, final JsonCallback listener, final int code) {
        this.activity = activity;
        this.json = json;
        this.url = url;
        this.bitmap = bitmap;
        this.listener = listener;
        this.code = code;
    }

    @Override
    public void run() {
        // Becomes true only when the reply parses as JSON, and decides after cleanup whether
        // failure is reported.
        boolean callDone = false;
        JSONObject returnVal = null;

        HttpsURLConnection urlConnection = null;
        InputStream in = null;
        try {
            // The device ID comes from the private "settings" preferences and is added only when
            // present.
            String deviceStr = activity.getSharedPreferences("settings", Context.MODE_PRIVATE).getString("deviceID", null);
            if (deviceStr != null) {
                json.put("deviceID", deviceStr);
            }
            // These fixed fields overwrite any same-named keys the caller supplied.
            json.put("os", "android");
            json.put("version", 7);
            json.put("osVersion", String.valueOf(Build.VERSION.SDK_INT));
            json.put("appVersion", "2.0");

            // Stored credentials fill only keys the caller left out, and each Hawk read depends on
            // ApiClient.ensureStorageReady returning true first.
            if (!json.has("password")) {
                if (ApiClient.ensureStorageReady(activity) && Hawk.contains("password")) {
                    json.put("password", (String) Hawk.get("password"));
                }
            }
            if (!json.has("userToken")) {
                if (ApiClient.ensureStorageReady(activity) && Hawk.contains("userToken")) {
                    json.put("userToken", (String) Hawk.get("userToken"));
                }
            }
            if (!json.has("username")) {
                if (ApiClient.ensureStorageReady(activity) && Hawk.contains("username")) {
                    json.put("username", (String) Hawk.get("username"));
                }
            }

            // Serialized once, so the logged copy is built from the same text that is sent, and
            // masking it leaves the sent body unchanged.
            final String jsonStr = json.toString();
            if (ApiClient.DEBUG_MODE) {
                // credentials are masked before the request is logged
                final JSONObject logged = new JSONObject(jsonStr);
                if (logged.has("password")) logged.put("password", "***");
                if (logged.has("userToken")) logged.put("userToken", "***");
                Log.e("AppLog", "request:" + logged.toString());
            }

            final URL url = new URL(MultipartUploadTask.this.url);
            // A non-HTTPS URL makes this cast throw, which the generic handler catches, so the
            // caller gets a failure.
            urlConnection = (HttpsURLConnection) url.openConnection();

            urlConnection.setDoOutput(true);
            final String boundary = "---------------------------14737809831466499882746641449";
            urlConnection.setRequestProperty("Content-Type", "multipart/form-data; boundary=" + boundary);

            final OutputStream outputStream = urlConnection.getOutputStream();
            final OutputStreamWriter writer = new OutputStreamWriter(outputStream, "UTF-8");
            // The first part carries the JSON text as the field "json", with CRLF line endings as
            // multipart framing requires.
            writer.append("--" + boundary).append("\r\n");
            writer.append("Content-Disposition: form-data; name=\"json\"").append("\r\n");
            writer.append("Content-Type: text/plain; charset=" + "UTF-8").append("\r\n");
            writer.append("\r\n");
            writer.append(jsonStr).append("\r\n");
            // The flush is needed because the JPEG bytes go straight to outputStream; without it,
            // buffered headers would be written after the image data.
            writer.flush();

            if (bitmap != null) {
                writer.append("--" + boundary).append("\r\n");
                writer.append("Content-Disposition: form-data; name=\"imageFile\"; filename=\"imageFile\"").append("\r\n");
                writer.append("Content-Type: application/octet-stream").append("\r\n");
                writer.append("Content-Transfer-Encoding: binary").append("\r\n");
                writer.append("\r\n");
                writer.flush();

                // JPEG at quality 75, written as raw bytes.
                bitmap.compress(Bitmap.CompressFormat.JPEG, 75, outputStream);
                outputStream.flush();

                // The CRLF after the binary data ends that part before the closing boundary.
                writer.append("\r\n");
                writer.flush();
            }

            writer.append("\r\n").flush();
            // The closing boundary carries a trailing "--"; closing the writer also closes the
            // request stream.
            writer.append("--" + boundary + "--").append("\r\n");

            writer.close();

            in = urlConnection.getInputStream();

            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            byte[] data = new byte[512];
            int nRead;

            // Reads the whole reply in 512-byte chunks before decoding it.
            while ((nRead = in.read(data)) != -1) {
                bytes.write(data, 0, nRead);
            }

            byte[] byteArray = bytes.toByteArray();
            // Decoded with the platform default charset.
            String str = new String(byteArray);
            if (ApiClient.DEBUG_MODE) Log.e("AppLog", "returnJSON:" + str);

            try {
                returnVal = new JSONObject(str);
                callDone = true;
            }
            catch (JSONException e) {
                e.printStackTrace();
            }

            // Success is posted only when the reply parsed and the activity is still active.
            if (callDone && !activity.isFinishing()) {
                activity.runOnUiThread(new ResultDelivery(this, returnVal));
            }
        }
        catch (SSLException e) {
            e.printStackTrace();
        }
        catch (MalformedURLException e) {
            e.printStackTrace();
        }
        catch (IOException e) {
            e.printStackTrace();
        }
        catch (Exception e) {
            e.printStackTrace();
        }
        finally {

            // The stream and connection are released on every path, including failures.
            if (in != null) {
                try {
                    in.close();
                }
                catch (IOException e) {
                    e.printStackTrace();
                }
            }

            if (urlConnection != null) {
                urlConnection.disconnect();
            }
        }

        // Runs after cleanup, so failure is reported once for any exception or unparsable reply,
        // and never for an activity that is finishing.
        if (!callDone && !activity.isFinishing()) {
            activity.runOnUiThread(new FailureDelivery(this));
        }
    }
}
