package nl.brivilio.mobilityservice;

import static java.util.Arrays.asList;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.database.DataSetObserver;
import android.graphics.Color;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AutoCompleteTextView;
import android.widget.DatePicker;
import android.widget.ListAdapter;
import android.widget.TextView;
import android.widget.TimePicker;

import com.joanzapata.iconify.fonts.FontAwesomeIcons;

import java.util.ArrayList;
import java.util.GregorianCalendar;
import java.util.List;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

/** J14 (filling in the report) and J15 (company, driver and staff) on ItemDetailActivity. */
public class ReportFieldsTest extends AppTestCase {
    private static final int STAFF = R.id.staffNameInputLayout, COMPANY = R.id.companyNameInputLayout,
            DRIVER = R.id.driverNameInputLayout, PREFILL = R.id.addressPrefillInputLayout;
    private static final int[] ADDRESS = {R.id.addressInputLayout, R.id.postalCodeInputLayout, R.id.cityInputLayout, R.id.phoneInputLayout};
    private static final int[] DEPENDENT = {R.id.chargeKeyInputLayout, R.id.chargeCable230InputLayout,
            R.id.chargeCableMennekesInputLayout, R.id.towbarBallInputLayout, R.id.towbarKeysInputLayout,
            R.id.navigationMediumInputLayout, R.id.fuelCardCodeInputLayout, R.id.carReplacementInPlaceOfInputLayout,
            R.id.carReplacementBecauseOfInputLayout};

    @Test
    public void everyFieldIsSavedAndShownOnReopening() throws Exception {
        ItemDetailActivity d = newReport();
        choose(d, R.id.fuelReservoirInputLayout, 3, 2); // 3/4, then the still empty fuel type opens: Plugin Hybride
        choose(d, R.id.papersTypeInputLayout, 0, 1); // Kentekencard, then number of keys: 2
        choose(d, R.id.tiresInputLayout, 0, 1, 0); // Winterbanden, then exterior normaal, interior schoon
        choose(d, R.id.navigationInputLayout, 1);
        choose(d, R.id.carUsageInputLayout, 3);
        choose(d, R.id.carReplacementBecauseOfInputLayout, 1);
        Object[] switches = {R.id.extraShelfInputLayout, "Hoedenplank", R.id.spareWheelInputLayout, "Bandenreparatieset",
                R.id.tiresExtraLayout, "Lichtmetalen velgen", R.id.towbarInputLayout, "Trekhaak afneembaar",
                R.id.towbarBallInputLayout, "Kogel aanwezig", R.id.towbarKeysInputLayout, "Sleutel(s) manco"};
        for (int i = 0; i < switches.length; i += 2) {
            option(d, (Integer) switches[i], (String) switches[i + 1]);
        }
        int[] yes = {R.id.chargeKeyInputLayout, R.id.chargeCable230InputLayout, R.id.greenCardInputLayout,
                R.id.navigationMediumInputLayout, R.id.carInstOrMaintBookInputLayout, R.id.fuelCardInputLayout};
        for (int id : yes) {
            tick(d, id);
        }
        tick(d, R.id.smokeInputLayout);
        tick(d, R.id.smokeInputLayout); // ticked, then unticked again
        Object[] texts = {R.id.contactPersonNameInputLayout, "Els Visser", R.id.generalRemarksInputLayout, "Sleutels bij de balie",
                R.id.brandAndTypeInputLayout, "Volkswagen Golf Variant", R.id.mileageInputLayout, "45210",
                R.id.stateRemarksInputLayout, "Kras op bumper", R.id.issuedByInputLayout, "Karin de Boer",
                R.id.carReplacementInPlaceOfInputLayout, "GV-123-X", R.id.fuelCardCodeInputLayout, "1234"};
        for (int i = 0; i < texts.length; i += 2) {
            text(d, (Integer) texts[i], (String) texts[i + 1]);
        }
        setDate(d, 2024, 5, 14, 9, 30);
        click(d.findViewById(R.id.contactPersonSexSelector));
        click(d.findViewById(R.id.contactPersonSexSelector)); // m/v -> M -> V
        click(d.findViewById(R.id.driverSexSelector));

        assertStored(d, "contactPersonName=Els Visser;remarks=Sleutels bij de balie;brandAndType=Volkswagen Golf Variant;"
                + "mileageOut=45210;stateRemarks=Kras op bumper;issuedBy=Karin de Boer;fuelReservoir=3/4;fuelType=plugin hybrid;"
                + "papersType=Kentekencard;numberOfKeys=2;tires=winterTires;stateExterior=normaal;stateInterior=schoon;"
                + "navigation=portable;carUsage=Vervangend Vervoer;carReplacementInPlaceOf=GV-123-X;carReplacementBecauseOf=schade;"
                + "parcelShelf=1;tarpaulin=0;spareWheel=0;tireRepairKit=1;alloyWheels=1;hubcaps=0;towbarFixed=0;towbarRemovable=1;"
                + "towbarBall=1;towbarKeys=0;chargeKey=1;chargeCable230V=1;greenCard=1;navigationMedium=1;"
                + "carInstructionOrMaintenanceBook=1;fuelCard=1;smoke=0;fuelCardCode=1234;contactPersonSex=2;driverSex=1;"
                + "dateOut=" + new GregorianCalendar(2024, 5, 14, 9, 30).getTimeInMillis());

        ItemDetailActivity again = reopen(d);
        assertShown(again, texts);
        assertShown(again, R.id.fuelReservoirInputLayout, "3/4", R.id.fuelTypeInputLayout, "Plugin Hybride",
                R.id.papersTypeInputLayout, "Kentekencard", R.id.numberOfKeysInputLayout, "2", R.id.tiresInputLayout, "Winterbanden",
                R.id.stateExteriorInputLayout, "normaal", R.id.stateInteriorInputLayout, "schoon", R.id.navigationInputLayout, "portable",
                R.id.carUsageInputLayout, "Vervangend Vervoer", R.id.carReplacementBecauseOfInputLayout, "schade",
                R.id.dateTakenInputLayout, "14-06-2024 09:30");
        for (int i = 0; i < switches.length; i += 2) {
            assertEquals(switches[i + 1], selected(again, (Integer) switches[i]));
        }
        for (int id : yes) {
            assertTrue(ticked(again, id));
        }
        assertEquals(false, ticked(again, R.id.smokeInputLayout));
        assertEquals("V", sex(again, R.id.contactPersonSexSelector));
        assertEquals("M", sex(again, R.id.driverSexSelector));
        assertVisibility(again, View.VISIBLE, DEPENDENT);
    }

    @Test
    public void staffCompanyAndDriverAreChosenFromTheConfiguration() throws Exception {
        ItemDetailActivity d = newReport();
        pick(d, STAFF, "kar", "Karin de Boer");
        pick(d, COMPANY, "vries", "Autobedrijf De Vries");
        pick(d, DRIVER, "smit", "Sander Smit");

        assertStored(d, "staffName=Karin de Boer;staffId=21;issuedBy=Karin de Boer;companyName=Autobedrijf De Vries;companyId=1;"
                + "driverName=Sander Smit;driverId=13;driverSex=1;receivedBy=Sander Smit;address=Stationsweg 12;postalCode=3811 AB;"
                + "city=Amersfoort;phoneNumber=033-4567890");
        ItemDetailActivity again = reopen(d);
        assertShown(again, STAFF, "Karin de Boer", COMPANY, "Autobedrijf De Vries", DRIVER, "Sander Smit",
                R.id.receivedByInputLayout, "Sander Smit", R.id.issuedByInputLayout, "Karin de Boer");
        assertAddress(again, "Stationsweg 12", "3811 AB", "Amersfoort", "033-4567890");
        assertEquals("M", sex(again, R.id.driverSexSelector));
    }

    @Test
    public void dependentFieldsAreShownAndHiddenWithTheFieldTheyDependOn() throws Exception {
        ItemDetailActivity d = newReport();
        assertVisibility(d, View.GONE, DEPENDENT);
        choose(d, R.id.fuelReservoirInputLayout, 0, 3); // E, then EV
        option(d, R.id.towbarInputLayout, "Trekhaak afneembaar");
        choose(d, R.id.navigationInputLayout, 0);
        tick(d, R.id.fuelCardInputLayout);
        choose(d, R.id.carUsageInputLayout, 3);
        assertVisibility(d, View.VISIBLE, DEPENDENT);

        choose(d, R.id.fuelTypeInputLayout, 1); // diesel
        option(d, R.id.towbarInputLayout, "Trekhaak vast");
        click(field(d, R.id.navigationInputLayout));
        clickButton(ShadowAlertDialog.getLatestAlertDialog(), AlertDialog.BUTTON_NEUTRAL); // Wissen
        tick(d, R.id.fuelCardInputLayout);
        choose(d, R.id.carUsageInputLayout, 2); // Verhuur
        assertVisibility(d, View.GONE, DEPENDENT);
        assertStored(d, "fuelType=diesel;towbarFixed=1;towbarRemovable=0;navigation=;fuelCard=0;carUsage=Verhuur");
        assertVisibility(reopen(d), View.GONE, DEPENDENT);
    }

    @Test
    public void reportTypeMovesDateAndMileageAndSwapsIssuerAndReceiver() throws Exception {
        ItemDetailActivity d = newReport();
        assertEquals("Uitgifte", selected(d, R.id.reportTypeInputLayout));
        assertTitles(d, "Datum uit", "Kilometerstand uit");
        text(d, R.id.mileageInputLayout, "45210");
        text(d, R.id.issuedByInputLayout, "Karin de Boer");
        text(d, R.id.receivedByInputLayout, "Jan Jansen");

        option(d, R.id.reportTypeInputLayout, "Inname");
        assertTitles(d, "Datum in", "Kilometerstand in");
        assertShown(d, R.id.mileageInputLayout, "", R.id.dateTakenInputLayout, "",
                R.id.issuedByInputLayout, "Jan Jansen", R.id.receivedByInputLayout, "Karin de Boer");
        text(d, R.id.mileageInputLayout, "46000");
        setDate(d, 2024, 6, 1, 17, 5);
        assertStored(d, "reportType=intake;mileageOut=45210;mileageIn=46000;issuedBy=Jan Jansen;receivedBy=Karin de Boer;"
                + "dateOut=;dateIn=" + new GregorianCalendar(2024, 6, 1, 17, 5).getTimeInMillis());

        ItemDetailActivity again = reopen(d);
        assertEquals("Inname", selected(again, R.id.reportTypeInputLayout));
        assertTitles(again, "Datum in", "Kilometerstand in");
        assertShown(again, R.id.mileageInputLayout, "46000", R.id.dateTakenInputLayout, "01-07-2024 17:05");
    }

    @Test
    public void addressIsPrefilledFromTheCompanyOrTheDriver() throws Exception {
        ItemDetailActivity d = newReport();
        assertEquals("adres bedrijf", selected(d, PREFILL));
        option(d, PREFILL, "adres bestuurder");
        pick(d, COMPANY, "noord", "Lease Noord B.V.");
        assertAddress(d);
        pick(d, DRIVER, "petra", "Petra Bakker");
        assertAddress(d, "Vismarkt 9", "9712 CB", "Groningen", "06-23456789");
        assertEquals("V", sex(d, R.id.driverSexSelector));
        assertStored(d, "addressPrefill=driver;address=Vismarkt 9;postalCode=9712 CB;city=Groningen;phoneNumber=06-23456789;driverSex=2");

        option(d, PREFILL, "adres bedrijf");
        assertAddress(d, "Zuiderkade 4", "9711 AA", "Groningen", "050-1234567");
        assertStored(d, "addressPrefill=company;address=Zuiderkade 4;postalCode=9711 AA;phoneNumber=050-1234567");
    }

    @Test
    public void driverSuggestionsAreFilteredByTheChosenCompany() {
        ItemDetailActivity d = newReport();
        assertEquals(asList("Jan Jansen", "Petra Bakker", "Sander Smit"), suggest(d, DRIVER, "a"));
        pick(d, COMPANY, "vries", "Autobedrijf De Vries");
        assertEquals(asList("Jan Jansen", "Sander Smit"), suggest(d, DRIVER, "a"));
        pick(d, COMPANY, "noord", "Lease Noord B.V.");
        assertEquals(asList("Petra Bakker"), suggest(d, DRIVER, "a"));
        assertEquals(asList(), suggest(d, DRIVER, "jan"));
        clear(d, COMPANY);
        assertEquals(asList("Jan Jansen", "Petra Bakker", "Sander Smit"), suggest(d, DRIVER, "a"));
    }

    @Test
    public void clearButtonsEmptyTheRelationsTheirAddressAndTheDriversEmail() throws Exception {
        ItemDetailActivity d = newReport();
        pick(d, STAFF, "ahmed", "Ahmed El Amrani");
        pick(d, COMPANY, "vries", "Autobedrijf De Vries");
        pick(d, DRIVER, "jan", "Jan Jansen");
        click(d.findViewById(R.id.sendAsPdfTextView)); // the PDF dialog lists the driver's address; add one more
        Dialog pdf = ShadowDialog.getLatestDialog();
        click(pdf.findViewById(R.id.emailAddButton));
        ViewGroup rows = pdf.findViewById(R.id.emailList);
        ((InputLayout) rows.getChildAt(1).findViewById(R.id.input)).editText.setText("vloot@lease.example");
        pdf.dismiss(); // closing the dialog stores its list
        waitUntil(() -> !pdf.isShowing());
        assertEquals("[{\"value\":\"jan.jansen@example.org\"},{\"value\":\"vloot@lease.example\"}]", stored(d).getString("emailToSendToList"));

        ItemDetailActivity again = reopen(d);
        clear(again, STAFF);
        clear(again, DRIVER);
        clear(again, COMPANY);
        assertShown(again, STAFF, "", DRIVER, "", COMPANY, "");
        assertAddress(again);
        assertStored(again, "staffName=;staffId=;driverName=;driverId=;companyName=;companyId=;address=;postalCode=;city=;phoneNumber=;"
                + "emailToSendToList=[{\"value\":\"vloot@lease.example\"}]");
    }

    private ItemDetailActivity newReport() {
        return ready(newReport("field_admin", "Veld-2024", "12-ABC-3"));
    }

    /** Opens the report anew from its file, as the reports list does. */
    private static ItemDetailActivity reopen(Activity old) throws Exception {
        JsonModel report = stored(old);
        old.finish();
        ApiClient.setCurrentReport(old, report);
        return ready(Robolectric.buildActivity(ItemDetailActivity.class).setup().get());
    }

    private static ItemDetailActivity ready(ItemDetailActivity d) {
        waitUntil(() -> auto(d, STAFF).getAdapter() != null && auto(d, COMPANY).getAdapter() != null && auto(d, DRIVER).getAdapter() != null);
        return d;
    }

    private static JsonModel stored(Activity a) throws Exception {
        JsonModel current = ApiClient.getCurrentReport(a);
        return ApiClient.readReport(a, ApiClient.getReportDirectory(a, current) + "/report.rapp", current.getFileName());
    }

    private static void assertStored(Activity a, String expected) throws Exception {
        JsonModel report = stored(a);
        for (String pair : expected.split(";")) {
            String[] kv = pair.split("=", 2);
            assertEquals(kv[0], kv[1], report.getString(kv[0]));
        }
    }

    private static InputLayout field(Activity a, int id) {
        return (InputLayout) a.findViewById(id);
    }

    private static AutoCompleteTextView auto(Activity a, int id) {
        return (AutoCompleteTextView) field(a, id).editText;
    }

    private static void text(Activity a, int id, String value) {
        field(a, id).editText.setText(value);
    }

    private static String shown(Activity a, int id) {
        InputLayout field = field(a, id);
        return (field.editText != null ? field.editText : field.valueView).getText().toString();
    }

    private static void assertShown(Activity a, Object... idsAndTexts) {
        for (int i = 0; i < idsAndTexts.length; i += 2) {
            assertEquals(idsAndTexts[i + 1], shown(a, (Integer) idsAndTexts[i]));
        }
    }

    private static void assertAddress(Activity a, String... lines) {
        for (int i = 0; i < ADDRESS.length; i++) {
            assertEquals(lines.length == 0 ? "" : lines[i], shown(a, ADDRESS[i]));
        }
    }

    private static void assertVisibility(Activity a, int visibility, int... ids) {
        for (int id : ids) {
            assertEquals(a.getResources().getResourceEntryName(id), visibility, a.findViewById(id).getVisibility());
        }
    }

    private static void assertTitles(Activity a, String date, String mileage) {
        assertEquals(date, field(a, R.id.dateTakenInputLayout).titleView.getText().toString());
        assertEquals(mileage, field(a, R.id.mileageInputLayout).titleView.getText().toString());
    }

    /** Taps a choice field and picks in its dialog, then in each dialog that opens next. */
    private static void choose(Activity a, int id, int... picks) {
        click(field(a, id));
        for (int pick : picks) {
            AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
            assertTrue(dialog.isShowing());
            shadowOf(dialog).clickOnItem(pick);
            waitUntil(() -> !dialog.isShowing());
        }
    }

    /** The labels of a switch's options (id 9230933), or with highlighted set only the highlighted ones. */
    private static List<TextView> options(Activity a, int id, boolean highlighted) {
        ViewGroup row = field(a, id).findViewById(9230932);
        List<TextView> options = new ArrayList<>();
        for (int i = 0; i < row.getChildCount(); i++) {
            View option = row.getChildAt(i);
            if (option.getId() == 9230933 && (!highlighted || ((TextView) option).getCurrentTextColor() == Color.WHITE)) {
                options.add((TextView) option);
            }
        }
        return options;
    }

    private static void option(Activity a, int id, String label) {
        click(options(a, id, false).stream().filter(o -> o.getText().toString().equals(label)).findFirst().get());
    }

    private static String selected(Activity a, int id) {
        List<TextView> selected = options(a, id, true);
        assertEquals(1, selected.size());
        return selected.get(0).getText().toString();
    }

    /** Taps the title row of a yes/no field. */
    private static void tick(Activity a, int id) {
        click((View) field(a, id).titleView.getParent());
    }

    private static boolean ticked(Activity a, int id) {
        CharSequence box = ((TextView) field(a, id).getChildAt(0)).getText();
        return box.toString().equals(String.valueOf(FontAwesomeIcons.fa_check_square_o.character()));
    }

    private static String sex(Activity a, int id) {
        return ((TextView) a.findViewById(id).findViewById(R.id.control_value)).getText().toString();
    }

    /** Taps the date field and answers the date dialog and then the time dialog. */
    private static void setDate(Activity a, int year, int month, int day, int hour, int minute) {
        click(field(a, R.id.dateTakenInputLayout).valueView);
        AlertDialog dateDialog = ShadowAlertDialog.getLatestAlertDialog();
        ((DatePicker) shadowOf(dateDialog).getView()).updateDate(year, month, day);
        clickButton(dateDialog, AlertDialog.BUTTON_POSITIVE);
        AlertDialog timeDialog = ShadowAlertDialog.getLatestAlertDialog();
        TimePicker time = (TimePicker) shadowOf(timeDialog).getView();
        time.setHour(hour);
        time.setMinute(minute);
        clickButton(timeDialog, AlertDialog.BUTTON_POSITIVE);
    }

    /** Types into a suggestion field and returns the suggestions its drop-down shows. */
    private static List<String> suggest(Activity a, int id, String typed) {
        AutoCompleteTextView view = auto(a, id);
        ListAdapter adapter = view.getAdapter();
        boolean[] filtered = {false};
        adapter.registerDataSetObserver(new DataSetObserver() {
            @Override
            public void onChanged() {
                filtered[0] = true;
            }
        });
        view.requestFocus();
        view.setText(typed);
        waitUntil(() -> filtered[0]);
        List<String> names = new ArrayList<>();
        for (int i = 0; view.isPopupShowing() && i < adapter.getCount(); i++) {
            names.add(adapter.getItem(i).toString());
        }
        return names;
    }

    /** Picks a suggestion from the drop-down. */
    private static void pick(Activity a, int id, String typed, String name) {
        AutoCompleteTextView view = auto(a, id);
        reloadingDrivers(a, id, () -> {
            view.setListSelection(suggest(a, id, typed).indexOf(name));
            waitUntil(() -> view.getListSelection() >= 0); // the drop-down lays out its rows
            view.performCompletion();
        });
        assertEquals(name, view.getText().toString());
    }

    /** Taps the clear button (id 9230925) of a suggestion field. */
    private static void clear(Activity a, int id) {
        auto(a, id).requestFocus();
        View button = field(a, id).findViewById(9230925);
        assertEquals(View.VISIBLE, button.getVisibility());
        reloadingDrivers(a, id, () -> click(button));
    }

    /** Choosing or clearing the company reloads the driver suggestions in the background. */
    private static void reloadingDrivers(Activity a, int id, Runnable action) {
        ListAdapter drivers = auto(a, DRIVER).getAdapter();
        action.run();
        waitUntil(() -> id != COMPANY || auto(a, DRIVER).getAdapter() != drivers);
    }
}
