/*
 * Drives the app's screens under Robolectric the way a patient would, with network requests
 * answered by a LabPortal server started once for the class on a free loopback port. A class-level
 * setup starts that server and a per-test setup makes async tasks run at once, so each step that
 * sends a request must idle the main looper before the reply takes effect. Tests type or scan a
 * code, pick dates, tap rows and buttons, then check the toast or the next started activity. Small
 * helpers locate views by their text, open the started activity and read row colours.
 */
package com.zensario.nisetmobile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.DatePickerDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.graphics.drawable.ColorDrawable;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;

import com.sun.net.httpserver.HttpServer;
import com.zensario.nisetmobile.utils.GetUserInfoTask;

import java.net.ServerSocket;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;

import labportal.LabPortal;

import org.json.JSONArray;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;

/** What a patient does in the app, driven through its screens against the lab portal stand-in. */
@RunWith(RobolectricTestRunner.class)
public class LabResultsTest {

    /**
     * Two inner arrays in the shape LabPortal.surveys builds: iv_id 101 holds a header row
     * (tv_tv_id null, empty result) plus Hemoglobin, and iv_id 102 holds one row with antib_id 7.
     */
    private static final String SURVEYS = "[[{\"fname\":\"Ana\",\"mname\":\"Marija\",\"lname\":\"Petrovska\","
            + "\"labName\":\"City Lab\",\"date\":\"2024-03-05\",\"iv_id\":101,\"surveyName\":\"Blood count\","
            + "\"tv_tv_id\":null,\"surveyResult\":\"\",\"tv_dim\":null,\"surveyMin\":\"\",\"surveyMax\":\"\",\"antib_id\":null},"
            + "{\"fname\":\"Ana\",\"mname\":\"Marija\",\"lname\":\"Petrovska\",\"labName\":\"City Lab\",\"date\":\"2024-03-05\","
            + "\"iv_id\":101,\"surveyName\":\"Hemoglobin\",\"tv_tv_id\":11,\"surveyResult\":\"135\",\"tv_dim\":\"g/L\","
            + "\"surveyMin\":\"120\",\"surveyMax\":\"160\",\"antib_id\":null}],"
            + "[{\"fname\":\"Ana\",\"mname\":\"Marija\",\"lname\":\"Petrovska\",\"labName\":\"North Lab\",\"date\":\"2024-04-10\","
            + "\"iv_id\":102,\"surveyName\":\"Urine culture\",\"tv_tv_id\":null,\"surveyResult\":\"E. coli\",\"tv_dim\":null,"
            + "\"surveyMin\":\"\",\"surveyMax\":\"\",\"antib_id\":7}]]";

    @BeforeClass
    public static void startLabPortal() throws Exception {
        // Port 0 lets the system pick a free port; the started server is read back for the actual
        // port.
        HttpServer portal = LabPortal.start(0, Path.of("stubs/labportal/labportal.tsv"));
        // The base URL with the chosen port is put under labportal.url before any test runs.
        System.setProperty("labportal.url", "http://127.0.0.1:" + portal.getAddress().getPort());
    }

    @Before
    public void runTasksInPlace() {
        // The request runs as soon as it is sent; its reply waits on the main looper like the app's.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
    }

    @Test
    public void typedCodeOpensItsResults() throws Exception {
        MainActivity main = Robolectric.setupActivity(MainActivity.class);
        type(main, "123456789012");
        press(main, "Send");
        // The progress dialog is still up here because, although the request has already run, its
        // reply is only handled when the looper idles.
        ProgressDialog progress = (ProgressDialog) ShadowDialog.getLatestDialog();
        assertTrue(progress.isShowing());
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(progress.isShowing());

        ResultsActivity results = open(main, ResultsActivity.class);
        assertTrue(has(results, "Ana Marija Petrovska"));
        assertTrue(has(results, "North Lab"));

        // A reply of 100 surveys, well over 20480 characters, arrives whole.
        StringBuilder rows = new StringBuilder("P\t111111111111\tAna\tMarija\tPetrovska\tno\n");
        // Each row gets its own iv_id, so surveys() makes 100 inner arrays of about 234 characters
        // each, roughly 23,400 in all.
        for (int id = 1; id <= 100; id++) {
            rows.append("R\t111111111111\tCity Lab\t2024-03-05\t" + id + "\tHemoglobin\t11\t135\tg/L\t120\t160\tnull\n");
        }
        // LabPortal.start reads every line before returning, so the temp file can be deleted
        // straight after.
        Path data = Files.writeString(Files.createTempFile("labportal", ".tsv"), rows);
        HttpServer portal = LabPortal.start(0, data);
        Files.delete(data);
        // The task is built directly with this second server's URL so the reply comes from the
        // 100-survey data, not the class-wide server.
        new GetUserInfoTask(main, "111111111111")
                .execute("http://127.0.0.1:" + portal.getAddress().getPort() + "/mobilepac/validatecode");
        shadowOf(Looper.getMainLooper()).idle();
        portal.stop(0);
        Intent intent = shadowOf(main).getNextStartedActivity();
        // One array element per survey shows no inner array was cut off.
        assertEquals(100, new JSONArray(intent.getStringExtra(GetUserInfoTask.INTENT_DATA)).length());
    }

    @Test
    public void scannedCodeTakesTheTypedPath() {
        MainActivity main = Robolectric.setupActivity(MainActivity.class);
        // A resolver is registered for the SCAN intent so the shadowed package manager finds a
        // scanner activity to start.
        ResolveInfo scanner = new ResolveInfo();
        scanner.activityInfo = new ActivityInfo();
        scanner.activityInfo.packageName = "com.google.zxing.client.android";
        scanner.activityInfo.name = "CaptureActivity";
        Intent scan = new Intent("com.google.zxing.client.android.SCAN").addCategory(Intent.CATEGORY_DEFAULT);
        shadowOf(main.getPackageManager()).addResolveInfoForIntent(scan, scanner);

        press(main, "Scan");
        ShadowActivity.IntentForResult started = shadowOf(main).getNextStartedActivityForResult();
        // A cancelled scan with no data must end in the scan_problem toast.
        shadowOf(main).receiveResult(started.intent, Activity.RESULT_CANCELED, null);
        assertEquals(main.getString(R.string.scan_problem), ShadowToast.getTextOfLatestToast());

        press(main, "Scan");
        started = shadowOf(main).getNextStartedActivityForResult();
        // The scanned code is returned in the SCAN_RESULT extra and then goes to the portal like a
        // typed one.
        shadowOf(main).receiveResult(started.intent, Activity.RESULT_OK,
                new Intent().putExtra("SCAN_RESULT", "123456789012"));
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(has(open(main, ResultsActivity.class), "City Lab"));
    }

    @Test
    public void pickedRangeOpensJustItsSurveys() {
        DatePickerActivity picker = openPicker();
        // The same day for both ends, "to" picked first, is a range of one day.
        pick(picker, R.id.dateTo_editText, 2024, 0, 15);
        pick(picker, R.id.dateFrom_editText, 2024, 0, 15);
        press(picker, "Search");
        shadowOf(Looper.getMainLooper()).idle();

        ResultsActivity results = open(picker, ResultsActivity.class);
        assertTrue(has(results, "Petar Ilija Jovanov"));
        assertTrue(has(results, "2024-01-15"));
        assertFalse(has(results, "2024-06-20"));
    }

    @Test
    public void codeErrorsShowTheirToast() throws Exception {
        MainActivity main = Robolectric.setupActivity(MainActivity.class);
        // Of the lengths used here, 12-digit codes reach the portal, a 13-digit one is rejected
        // and a 14-digit one opens the date picker.
        send(main, "");
        assertEquals(main.getString(R.string.empty_edittext_error), ShadowToast.getTextOfLatestToast());
        send(main, "1234567890123");
        assertEquals(main.getString(R.string.invalid_code), ShadowToast.getTextOfLatestToast());
        send(main, "000000000000");
        assertEquals(main.getString(R.string.incorrect_login_data), ShadowToast.getTextOfLatestToast());
        send(main, "999999999999");
        assertEquals(main.getString(R.string.no_surveys_found), ShadowToast.getTextOfLatestToast());

        // Binding port 0 and closing the socket leaves a port with no listener, so the request
        // fails to connect.
        int closedPort;
        try (ServerSocket socket = new ServerSocket(0)) {
            closedPort = socket.getLocalPort();
        }
        new GetUserInfoTask(main, "123456789012").execute("http://127.0.0.1:" + closedPort + "/mobilepac/validatecode");
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(main.getString(R.string.server_error), ShadowToast.getTextOfLatestToast());

        // With no active network the app must refuse to send and show the connection toast.
        shadowOf(main.getSystemService(ConnectivityManager.class)).setActiveNetworkInfo(null);
        send(main, "123456789012");
        assertEquals(main.getString(R.string.no_connection_error), ShadowToast.getTextOfLatestToast());
        // Nothing consumed the started-activity queue earlier, so this checks that no attempt in
        // the test started an activity.
        assertNull(shadowOf(main).getNextStartedActivity());
    }

    @Test
    public void dateErrorsShowTheirToast() {
        DatePickerActivity picker = openPicker();
        // Month 5 is June; only "from" is set, so Search must complain that a date is empty.
        pick(picker, R.id.dateFrom_editText, 2024, 5, 21);
        press(picker, "Search");
        // These first two toasts are asserted without idling, so they appear as soon as Search is
        // pressed, before any request.
        assertEquals(picker.getString(R.string.empty_date), ShadowToast.getTextOfLatestToast());
        // A "to" of 2024-06-20 falls before the "from" of 2024-06-21.
        pick(picker, R.id.dateTo_editText, 2024, 5, 20);
        press(picker, "Search");
        assertEquals(picker.getString(R.string.date_error), ShadowToast.getTextOfLatestToast());
        // Month 11 makes a valid range ending 2024-12-31; only this search sends a request, so
        // only it needs the idle.
        pick(picker, R.id.dateTo_editText, 2024, 11, 31);
        press(picker, "Search");
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(picker.getString(R.string.result_not_found_for_date), ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(picker).getNextStartedActivity());
    }

    @Test
    public void resultsShowNameAndStripedRows() {
        // The list is fed SURVEYS directly through the intent, bypassing the portal.
        ResultsActivity results = showResults();
        assertTrue(has(results, "Ana Marija Petrovska"));
        ListView list = results.findViewById(R.id.list);
        // Two rows for three JSON objects: one row per inner array, not per element.
        assertEquals(2, list.getChildCount());
        assertTrue(has(results, "2024-03-05") && has(results, "City Lab"));
        assertTrue(has(results, "2024-04-10") && has(results, "North Lab"));
        // Rows alternate colours, starting with colorBackground at index 0.
        assertEquals(results.getColor(R.color.colorBackground), background(list.getChildAt(0)));
        assertEquals(results.getColor(R.color.colorSurveyHeader), background(list.getChildAt(1)));
    }

    @Test
    public void tappedRowShowsItsSurvey() {
        ResultsActivity results = showResults();
        ListView list = results.findViewById(R.id.list);
        list.getChildAt(0).performClick();
        SurveyDetailsActivity first = open(results, SurveyDetailsActivity.class);
        assertTrue(has(first, "City Lab") && has(first, "Ana Marija Petrovska"));
        // Blood count is the row with tv_tv_id null, drawn as a header on its parent's background.
        View header = find(first, "Blood count").get(0);
        assertEquals(first.getColor(R.color.colorUsernameHeader), background((View) header.getParent()));
        // Hemoglobin's surveyResult, tv_dim, surveyMin and surveyMax appear as "Result: 135",
        // "g/L" and "120 - 160".
        assertTrue(has(first, "Result: 135") && has(first, "g/L"));
        assertTrue(has(first, "Reference range") && has(first, "120 - 160"));
        assertFalse(has(first, "North Lab"));

        list.getChildAt(1).performClick();
        SurveyDetailsActivity second = open(results, SurveyDetailsActivity.class);
        assertTrue(has(second, "North Lab") && has(second, "Urine culture") && has(second, "Result: E. coli"));
        assertFalse(has(second, "City Lab") || has(second, "Hemoglobin"));
    }

    @Test
    public void antibiogramOpensFromItsSurveyHeader() {
        ResultsActivity results = showResults();
        ListView list = results.findViewById(R.id.list);
        list.getChildAt(0).performClick();
        // Both rows of iv_id 101 have antib_id null, so no Antibiogram button is shown.
        assertFalse(has(open(results, SurveyDetailsActivity.class), "Antibiogram"));

        list.getChildAt(1).performClick();
        SurveyDetailsActivity details = open(results, SurveyDetailsActivity.class);
        press(details, "Antibiogram");
        Intent started = shadowOf(details).getNextStartedActivity();
        // antib_id is a JSON number, but it is passed on as the string "7".
        assertEquals("7", started.getStringExtra("antibiogramID"));
        // The test passes as long as AntibiogramActivity sets up with this intent without
        // throwing.
        Robolectric.buildActivity(AntibiogramActivity.class, started).setup();
    }

    private static ResultsActivity showResults() {
        Intent intent = new Intent().putExtra(GetUserInfoTask.INTENT_DATA, SURVEYS);
        ResultsActivity results = Robolectric.buildActivity(ResultsActivity.class, intent).setup().get();
        // Idling lets any work the activity posted during setup run before the test inspects it.
        shadowOf(Looper.getMainLooper()).idle();
        return results;
    }

    private static DatePickerActivity openPicker() {
        MainActivity main = Robolectric.setupActivity(MainActivity.class);
        // A 14-digit code leads to the date picker instead of a request.
        send(main, "12345678901234");
        DatePickerActivity picker = open(main, DatePickerActivity.class);
        // The code travels under INTENT_DATA, the same key that carries survey JSON to
        // ResultsActivity.
        assertEquals("12345678901234", picker.getIntent().getStringExtra(GetUserInfoTask.INTENT_DATA));
        return picker;
    }

    private static void send(MainActivity main, String code) {
        type(main, code);
        press(main, "Send");
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static void type(Activity activity, String text) {
        ((EditText) activity.findViewById(R.id.number_editText)).setText(text);
    }

    /** Taps a field of the date picker and sets a date (month from 0) in the dialog it opens. */
    private static void pick(Activity activity, int field, int year, int month, int day) {
        activity.findViewById(field).performClick();
        DatePickerDialog dialog = (DatePickerDialog) ShadowDialog.getLatestDialog();
        dialog.updateDate(year, month, day);
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Opens the activity that the given one started last, and checks it is of the given class. */
    private static <T extends Activity> T open(Activity from, Class<T> type) {
        // getNextStartedActivity consumes the intent, so successive calls return successive
        // starts, as the two row taps rely on.
        Intent intent = shadowOf(from).getNextStartedActivity();
        assertEquals(type.getName(), intent.getComponent().getClassName());
        T activity = Robolectric.buildActivity(type, intent).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        return activity;
    }

    private static void press(Activity activity, String word) {
        // Taps the first view whose text matches; the search matches substrings, so the word must
        // be distinctive on the screen.
        find(activity, word).get(0).performClick();
    }

    private static boolean has(Activity activity, String text) {
        return !find(activity, text).isEmpty();
    }

    private static ArrayList<View> find(Activity activity, String text) {
        ArrayList<View> views = new ArrayList<>();
        // Only views under the decor view are searched, so dialogs in their own windows are not
        // found.
        activity.getWindow().getDecorView().findViewsWithText(views, text, View.FIND_VIEWS_WITH_TEXT);
        return views;
    }

    private static int background(View view) {
        // Assumes the background was set as a plain colour; any other drawable fails the cast.
        return ((ColorDrawable) view.getBackground()).getColor();
    }
}
