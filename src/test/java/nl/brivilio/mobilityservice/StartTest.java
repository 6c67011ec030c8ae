package nl.brivilio.mobilityservice;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import java.io.File;
import java.io.FileOutputStream;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

public class StartTest extends AppTestCase {

    @Test
    public void startShowsTheLoginScreen() {
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        assertTrue(login.getApplication() instanceof App);
        assertTrue(login.findViewById(R.id.username) instanceof EditText);
        assertTrue(login.findViewById(R.id.password) instanceof EditText);
        for (int id : new int[] {R.id.btn_login, R.id.btn_reset_password, R.id.btn_info, R.id.btn_app_info_settings}) {
            View button = login.findViewById(id);
            assertEquals(View.VISIBLE, button.getVisibility());
            assertTrue(button.hasOnClickListeners());
        }
    }

    /** Every screen inflates with the views, ids and resources its code looks up. */
    @Test
    public void everyActivityOpens() throws Exception {
        Robolectric.buildActivity(LoginActivity.class).setup();
        Robolectric.buildActivity(ReportsActivity.class).setup();
        Robolectric.buildActivity(AddReportActivity.class).setup();

        App app = (App) RuntimeEnvironment.getApplication();
        JsonModel report = ApiClient.createReport(app);
        report.getArray("damageItems").put(new JSONObject());
        ApiClient.setCurrentReport(app, report);
        ApiClient.writeReport(app, report);
        Activity detail = Robolectric.buildActivity(ItemDetailActivity.class).setup().get();
        assertEquals("Nieuw rapport", ((TextView) detail.findViewById(R.id.headerTextView)).getText().toString());

        Intent damage = new Intent(app, ItemDetailDamageItemActivity.class).putExtra("damageItemPosition", 0);
        Robolectric.buildActivity(ItemDetailDamageItemActivity.class, damage).setup();

        Intent signature = new Intent(app, SignatureActivity.class).putExtra("reportKeySignatureFilename", "signatureFilename")
                .putExtra("reportKeySignatureType", "signatureType").putExtra("signatureFilename", "signature.jpg");
        Robolectric.buildActivity(SignatureActivity.class, signature).setup();

        File photo = ApiClient.getReportImageFile(app, report, "photo.jpg");
        try (FileOutputStream out = new FileOutputStream(photo)) {
            Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 80, out);
        }
        Intent viewer = new Intent(app, PhotoViewerActivity.class).putExtra("photoPath", photo.getAbsolutePath());
        Activity photoViewer = Robolectric.buildActivity(PhotoViewerActivity.class, viewer).setup().get();
        assertNotNull(((ImageView) photoViewer.findViewById(R.id.imgPhoto)).getDrawable());
    }
}
