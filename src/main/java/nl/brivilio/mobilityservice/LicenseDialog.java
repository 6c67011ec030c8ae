/*
 * Shows one license in a dialog. The text comes from the detail map's "license" entry or from a
 * raw resource read line by line. It is put into the "{licenseText}" placeholder of an HTML asset
 * template and shown in a WebView. The dialog built in showLicenseDialog is kept in a field so the
 * close button, whose listener is this object, can dismiss it. onClick does nothing until a dialog
 * has been shown.
 */
package nl.brivilio.mobilityservice;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.res.AssetManager;
import android.util.Xml;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.webkit.WebView;
import android.widget.TextView;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.HashMap;

public class LicenseDialog implements View.OnClickListener {

	private Activity activity;
	private Dialog dialog;

	public LicenseDialog(Activity activity) {
		this.activity = activity;
	}

	/**
	 * Adds the platform line separator after every line, including the last. For example, lines
	 * "a" and "b" give "a" + sep + "b" + sep, and empty input gives "".
	 */
	private String readAll(BufferedReader reader) throws IOException {
		StringBuilder sb = new StringBuilder();
		String line;
		while ((line = reader.readLine()) != null) {
			sb.append(line);
			sb.append(System.getProperty("line.separator"));
		}
		return sb.toString();
	}

	/**
	 * Any IOException is wrapped in an IllegalStateException, so callers handle no checked
	 * exception. The finally block closes the reader whether or not reading succeeded, and it
	 * ignores a failure to close.
	 */
	protected String loadLicenseText(Context context, int rawResourceId) {
		BufferedReader reader = null;
		try {
			InputStream is = context.getResources().openRawResource(
					rawResourceId);
			if (is == null) {
				throw new IOException("Error opening license file.");
			}
			reader = new BufferedReader(new InputStreamReader(is));
			return readAll(reader);
		} catch (IOException e) {
			throw new IllegalStateException(e);
		} finally {
			try {
				if (reader != null) {
					reader.close();
				}
			} catch (IOException e) {
				// failure to close is ignored
			}
		}
	}

	protected void showLicenseDialog(HashMap<String, Object> licenseDetail) {

		LayoutInflater inflater = (LayoutInflater) activity
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		final View licenseDialog = inflater.inflate(
				R.layout.dialog_license_item, null);

		licenseDialog.findViewById(R.id.dialog_close)
				.setOnClickListener(this);

		String title = (String) licenseDetail.get("title");
		String license = "";
		// Inline "license" text wins over "licenseRawResourceId". When neither key is present, the
		// placeholder is replaced with an empty string.
		if (licenseDetail.containsKey("license")) {
			license = (String) licenseDetail.get("license");
		} else if (licenseDetail.containsKey("licenseRawResourceId")) {
			license = loadLicenseText(activity,
					(Integer) licenseDetail.get("licenseRawResourceId"));
		}

		((TextView) licenseDialog.findViewById(R.id.title)).setText(title);

		AssetManager am = activity.getAssets();
		// The template is copied byte by byte into memory and decoded with the platform default
		// charset. String.replace then swaps every occurrence of the placeholder, not just the
		// first.
		try (InputStream is = am.open("license_item.html")) {
			BufferedInputStream bis = new BufferedInputStream(is);
			ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
			int result = bis.read();
			while (result != -1) {
				byte b = (byte) result;
				byteArrayOutputStream.write(b);
				result = bis.read();
			}
			String htmlTemplate = byteArrayOutputStream.toString();
			String html = htmlTemplate.replace("{licenseText}", license);

			WebView webview = (WebView) licenseDialog
					.findViewById(R.id.webView);
			webview.loadDataWithBaseURL("", html, "text/html",
					Xml.Encoding.UTF_8.toString(), "");
		} catch (IOException e) {
			// If the template cannot be read, the error is only printed and the dialog still opens
			// with the WebView left unloaded.
			e.printStackTrace();
		}

		Dialog licenseDialogDialog = new Dialog(activity,
				R.style.DialogOverlayStyle);
		// Window features must be requested before setContentView, so this order is required.
		licenseDialogDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
		licenseDialogDialog.setCanceledOnTouchOutside(true);
		licenseDialogDialog.setContentView(licenseDialog);
		licenseDialogDialog.show();
		// Kept for onClick; a later call replaces the reference with the newer dialog.
		this.dialog = licenseDialogDialog;
	}

	@Override
	public void onClick(View v) {
		if (v.getId() == R.id.dialog_close) {
			if (dialog != null) {
				dialog.dismiss();
			}
		}

	}

}
