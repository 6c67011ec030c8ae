package nl.brivilio.mobilityservice;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.core.content.FileProvider;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;
import java.util.stream.Collectors;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.util.ReflectionHelpers;

import stub.backend.StandInServer;

/** Runs the app in Robolectric against a fresh backend stand-in; drives screens the way a user does. */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestCase {
    protected StandInServer server;
    protected ReportsActivity reports;

    @Before
    public void startBackend() throws Exception {
        server = StandInServer.start(0);
        System.setProperty("mobilityservice.serviceUrl", server.serviceUrl());
        System.setProperty("mobilityservice.baseUrl", server.baseUrl());
        // ApiClient keeps the session in statics; a new test is a new install
        for (String name : new String[] {"configuration", "currentReport", "imageLoader", "liteImageLoader"}) {
            Field field = ApiClient.class.getDeclaredField(name);
            field.setAccessible(true);
            field.set(null, null);
        }
        Field loaded = ApiClient.class.getDeclaredField("settingsLoaded");
        loaded.setAccessible(true);
        loaded.set(null, false);
        ApiClient.cacheTimeMillis = 0;
        // FileProvider keeps its roots in a static cache; each test has a new files folder
        ((Map<?, ?>) ReflectionHelpers.getStaticField(FileProvider.class, "sCache")).clear();
    }

    @After
    public void stopBackend() {
        server.stop();
    }

    /** Runs the main looper until the condition holds (background requests answer on it). */
    protected static void waitUntil(BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 20000;
        while (true) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) {
                return;
            }
            if (System.currentTimeMillis() > end) {
                fail("timed out");
            }
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }
        }
    }

    /** Whether the latest alert dialog shows this message. */
    protected static boolean isShowing(String message) {
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        return dialog != null && dialog.isShowing() && message.equals(String.valueOf(shadowOf(dialog).getMessage()));
    }

    /** Waits for an alert dialog with this message and returns it. */
    protected static AlertDialog waitForMessage(String message) {
        waitUntil(() -> isShowing(message));
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    /** The view and all views under it. */
    protected static List<View> views(View root) {
        List<View> views = new ArrayList<>();
        views.add(root);
        for (int i = 0; i < views.size(); i++) {
            if (views.get(i) instanceof ViewGroup) {
                ViewGroup group = (ViewGroup) views.get(i);
                for (int c = 0; c < group.getChildCount(); c++) {
                    views.add(group.getChildAt(c));
                }
            }
        }
        return views;
    }

    /** The damage markers on the report screen's car picture. */
    protected static List<View> markers(Activity detail) {
        return views(detail.findViewById(R.id.damagePickerImageRelativeLayout)).stream().filter(v -> v.getId() == 392094).collect(Collectors.toList());
    }

    protected static void click(View view) {
        assertNotNull(view);
        view.performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    protected static void clickButton(AlertDialog dialog, int which) {
        click(dialog.getButton(which));
    }

    protected static void type(Activity activity, int id, String text) {
        ((TextView) activity.findViewById(id)).setText(text);
    }

    /** Starts the activity that this one launched, as the system would. */
    protected static <T extends Activity> T next(Activity from, Class<T> type) {
        Intent intent = shadowOf(from).getNextStartedActivity();
        assertNotNull("no activity started", intent);
        assertEquals(type.getName(), intent.getComponent().getClassName());
        return Robolectric.buildActivity(type, intent).setup().get();
    }

    /** Logs in through the login screen and returns the reports screen it opens. */
    protected ReportsActivity logIn(String username, String password) {
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        type(login, R.id.username, username);
        type(login, R.id.password, password);
        click(login.findViewById(R.id.btn_login));
        waitUntil(login::isFinishing);
        return next(login, ReportsActivity.class);
    }

    /** Logs in, adds a report for the plate on the add screen and follows it into the report screen. */
    protected ItemDetailActivity newReport(String username, String password, String plate) {
        reports = logIn(username, password);
        click(reports.findViewById(R.id.btnAdd));
        Intent add = shadowOf(reports).getNextStartedActivityForResult().intent;
        AddReportActivity addReport = Robolectric.buildActivity(AddReportActivity.class, add).setup().get();
        type(addReport, R.id.fieldLicenseNumber, plate);
        click(addReport.findViewById(R.id.buttonSearch));
        waitUntil(addReport::isFinishing);
        shadowOf(reports).receiveResult(add, Activity.RESULT_OK, null);
        return next(reports, ItemDetailActivity.class);
    }
}
