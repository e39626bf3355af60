/*
 * Drives the app's badge screens under Robolectric with native graphics, so real bitmaps are drawn
 * and decoded. The tests cover the user's own badge codes, scanning through a camera app played by
 * the test, the scanned list and its export, and the lead-capture contact editor. Codes are made
 * and read with ZXing. scan registers a fake camera activity, taps the scan menu, answers the
 * capture request with a bitmap and passes the result back by hand through returnResult. Results
 * are checked in screen texts, in the app database through count, and in the server's JSON, which
 * serverScan and export read under the server's lock.
 */
package com.teldelor.demo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.provider.MediaStore;
import android.support.v4.app.Fragment;
import android.support.v4.content.FileProvider;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.Switch;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.zxing.BarcodeFormat;
import com.google.zxing.BinaryBitmap;
import com.google.zxing.MultiFormatReader;
import com.google.zxing.MultiFormatWriter;
import com.google.zxing.RGBLuminanceSource;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.common.HybridBinarizer;
import com.teldelor.demo.barcode.EditContactActivity;
import com.teldelor.demo.barcode.capture.BarcodeCaptureActivity;
import com.teldelor.demo.fragments.ContactProductsFragment;
import com.teldelor.demo.models.config.CommonSettings;
import com.teldelor.demo.synchronization.SynchronizationService;
import com.teldelor.demo.tools.AppDelegate;
import com.teldelor.demo.tools.db.DBHelper;

import java.lang.reflect.Field;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.junit.After;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

/**
 * Badges: my badge, scanning a badge (the test plays the camera app), the scanned list with its
 * export, and editing a scanned contact.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class BadgesTest {
    /**
     * Runs once before the tests; each test then logs in on its own AppRun.
     */
    @BeforeClass
    public static void server() {
        AppRun.init();
    }

    private final AppRun run = new AppRun();

    /**
     * Each test is a new install of the app in a new process: what statics keep from the last test
     * (FileProvider's paths, the database helper on the last test's files) is made anew.
     */
    @Before
    public void freshProcess() throws Exception {
        // FileProvider keeps its parsed paths in the static sCache map. Clearing it by reflection
        // makes the next FileProvider use read them again for this test's files.
        Field paths = FileProvider.class.getDeclaredField("sCache");
        paths.setAccessible(true);
        ((Map<?, ?>) paths.get(null)).clear();
        // Setting DBHelper's static instance to null drops the helper kept from the previous test.
        Field db = DBHelper.class.getDeclaredField("instance");
        db.setAccessible(true);
        db.set(null, null);
    }

    /** The user leaves the app: its screens close, so none of them hears the next test's broadcasts. */
    @After
    public void leave() {
        run.close();
    }

    /** Chloe Martin's badge QR code in the app's own format: ", "-separated, URL-encoded fields. */
    private static final String CHLOE_QR = "105, HTE000105, Ms, Chloe, Martin, Buyer, Martin+Logistics, France, Lille, "
            + "chloe.martin%40example.com, , ";

    @Test
    public void myBadgeShowsTheLayoutsRowsAndBothCodes() throws Exception {
        run.loginToMain("victor.hale@example.com", "vip102");
        run.tapDrawerItem("My badge");
        // qrText stays null until the QR view shows a bitmap that decodes, so this waits for the
        // badge to be drawn.
        assertTrue(run.waitUntil(() -> qrText() != null, 20_000));
        Activity main = run.top();
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT, main.getRequestedOrientation());
        // The content frame's texts must start with the badge category, followed by six fields:
        // first and last name, role, company, country and badge code.
        List<String> texts = AppRun.texts(main.findViewById(R.id.content_frame));
        assertEquals("VIP", texts.get(0));
        assertEquals(texts.toString(), texts.subList(1, 7),
                java.util.Arrays.asList("Victor", "Hale", "Investor", "Hale Holdings", "United Kingdom", "HTE000102"));
        // The QR text must match the app's format exactly: URL-encoded, + for spaces, two empty
        // trailing fields.
        assertEquals("102, HTE000102, Mr, Victor, Hale, Investor, Hale+Holdings, United+Kingdom, Leeds, "
                + "victor.hale%40example.com, , ", qrText());
        // The bar code is decoded with the same ZXing reader and must hold only the badge code.
        assertEquals("HTE000102", decode(bitmap(R.id.bar_code)));
    }

    @Test
    public void aScannedBadgeIsConfirmedStoredSentAndListedAndANonBadgeIsRefused() throws Exception {
        run.loginToMain("anna.berg@example.com", "visitor101");
        // the QR code of her own badge, as the app draws it, is read back as her
        run.tapDrawerItem("My badge");
        assertTrue(run.waitUntil(() -> qrText() != null, 20_000));
        // The QR bitmap the app drew is scanned back, which tests the app's encoder and its scan
        // parser together.
        Bitmap badge = bitmap(R.id.qr_code);
        run.tapDrawerItem("Scanned badges");
        run.run(500);
        scan(badge);
        List<String> own = AppRun.texts(ShadowDialog.getLatestDialog().getWindow().getDecorView());
        assertTrue(own.toString(), own.contains("Ms Anna Berg") && own.contains("Berg Metalworks"));
        // Cancel closes the dialog for the user's own badge without saving it.
        ShadowDialog.getLatestDialog().findViewById(R.id.cancel).performClick();

        scan(code(CHLOE_QR, BarcodeFormat.QR_CODE));
        Dialog confirm = ShadowDialog.getLatestDialog();
        List<String> shown = AppRun.texts(confirm.getWindow().getDecorView());
        assertTrue(shown.toString(), shown.containsAll(java.util.Arrays.asList(
                "Ms Chloe Martin", "Buyer", "Martin Logistics", "chloe.martin@example.com")));
        confirm.findViewById(R.id.save).performClick();
        // After saving, the new contact must be the list's first row below the header.
        assertEquals(top(), row("Ms Chloe Martin"));
        assertTrue(run.waitUntil(() -> serverScan(101, 105) != null, 10_000));
        assertEquals(1, count("SELECT * FROM user_scan WHERE visitor_id=105 AND barcode='HTE000105'"));
        // the stored scan takes the id the server gave it: the next sync neither sends it again nor lists it twice
        long id = serverScan(101, 105).get("id").getAsLong();
        assertTrue(run.waitUntil(() -> count("SELECT * FROM user_scan WHERE scan_id=" + id + " AND visitor_id=105") == 1, 10_000));
        // Counts user-data sync requests before starting another, so the wait ends only once a new
        // one has reached the server.
        long syncs = requests("/appuserdata?");
        SynchronizationService.runSynchronizeNow(AppRun.app());
        assertTrue(run.waitUntil(() -> requests("/appuserdata?") > syncs, 20_000));
        run.run(2000);
        assertEquals(1, count("SELECT * FROM user_scan WHERE visitor_id=105"));
        // Exactly one add-scan request for account 105 means the sync did not send the scan again.
        assertEquals(1, requests("add_account_scan=true", "account_id=105"));

        // A QR code whose text is not in the badge format makes the app show its wrong-code
        // message instead of a contact.
        scan(code("Harbour Tech Expo, Hall A", BarcodeFormat.QR_CODE));
        assertTrue(AppRun.texts(run.top().getWindow().getDecorView()).contains(string(R.string.wrong_qr_code)));
    }

    @Test
    public void theScannedListShowsEachScanLooksUpUnknownPersonsAndExports() {
        run.loginToMain("erik.dahl@example.com", "exhibitor111");
        run.tapDrawerItem("Exhibitor scans");
        assertTrue(run.waitUntil(() -> row("Ms Klara Steiner") >= 0 && row("Ms Anna Berg") >= 0, 20_000));
        List<String> anna = rowTexts(row("Ms Anna Berg"));
        assertTrue(anna.toString(), anna.contains("Berg Metalworks")
                && anna.contains(new SimpleDateFormat("dd.MM.yyyy").format(new Date(1810638000L * 1000))));
        assertTrue(rowTexts(row("Ms Klara Steiner")).contains("Windcraft Turbines"));

        // Export shows its message on screen; the server must then hold an export for owner 111
        // listing scan ids 1 and 3.
        tapMenu(string(R.string.menu_export_scans));
        assertTrue(AppRun.texts(run.top().getWindow().getDecorView()).contains(string(R.string.export_scans_message)));
        assertTrue(run.waitUntil(() -> export(111) != null, 10_000));
        assertEquals("[1,3]", export(111).get("scans").toString());
    }

    @Test
    public void aLeadCaptureScanIsEditedSavedAndSent() throws Exception {
        run.loginToMain("mia.lund@example.com", "team112");
        run.tapDrawerItem("Stand scans");
        Activity main = run.top();
        scan(code(CHLOE_QR, BarcodeFormat.QR_CODE));
        // For this account the scan opens the contact editor instead of a confirm dialog. Its
        // product list must hold both products before any choice is made.
        EditContactActivity edit = run.waitFor(EditContactActivity.class, 10_000);
        assertTrue(run.waitUntil(() -> products(edit).getAdapter().getItemCount() == 2, 10_000));
        List<String> shown = AppRun.texts(edit.getWindow().getDecorView());
        assertTrue(shown.toString(), shown.containsAll(java.util.Arrays.asList(
                "Chloe", "Martin", "HTE000105", "Martin Logistics", "Buyer", "chloe.martin@example.com", "Arm-6 cobot")));
        run.type(R.id.notes_edit_text, "Needs 40 cameras");
        // The second star is expected to send hot 2; the contacted switch is toggled once.
        run.click(R.id.button_star_2);
        edit.findViewById(R.id.switch_contacted).performClick();
        products(edit).scrollToPosition(1); // the user swipes to the second product and taps it
        run.run(300);
        // findViewHolderForAdapterPosition gives null for rows that are not laid out, hence the
        // scroll and the 300 ms run first.
        products(edit).findViewHolderForAdapterPosition(1).itemView.performClick();
        tapMenu(string(R.string.save));
        assertTrue(run.waitUntil(edit::isFinishing, 10_000));
        returnResult(edit, main);
        assertEquals(top(), row("Ms Chloe Martin"));

        assertTrue(run.waitUntil(() -> serverScan(112, 105) != null, 10_000));
        JsonObject sent = serverScan(112, 105);
        assertEquals("Needs 40 cameras", sent.get("notes").getAsString());
        assertEquals(2, sent.get("hot").getAsInt());
        assertEquals(1, sent.get("contacted").getAsInt()); // "To contact" switched off
        // Only the tapped second product, id 2, goes with the scan.
        assertEquals("[2]", sent.get("products").toString());
        // the stored scan takes the id the server gave it
        long id = sent.get("id").getAsLong();
        assertTrue(run.waitUntil(() -> count("SELECT * FROM user_scan WHERE scan_id=" + id
                + " AND visitor_id=105 AND hot=2 AND notes='Needs 40 cameras'") == 1, 10_000));
    }

    @Test
    public void aLeadCaptureScanTheServerRefusedIsSentAgainByTheSyncWithItsProducts() throws Exception {
        run.loginToMain("mia.lund@example.com", "team112");
        run.tapDrawerItem("Stand scans");
        Activity main = run.top();
        // A CODE_128 bar code that holds only the badge code of account 103.
        scan(code("HTE000103", BarcodeFormat.CODE_128));
        EditContactActivity edit = run.waitFor(EditContactActivity.class, 10_000);
        assertTrue(run.waitUntil(() -> products(edit).getAdapter().getItemCount() == 2, 10_000));
        // Tapping both rows selects products 1 and 2.
        products(edit).findViewHolderForAdapterPosition(0).itemView.performClick();
        products(edit).scrollToPosition(1);
        run.run(300);
        products(edit).findViewHolderForAdapterPosition(1).itemView.performClick(); // "Arm-6 cobot"
        // the first send reaches no call the server knows, and is refused
        CommonSettings settings = AppDelegate.instance.getCommonSettings();
        String api = settings.getApiUrl();
        settings.setApiUrl(api + "/refused");
        tapMenu(string(R.string.save));
        assertTrue(run.waitUntil(() -> requests("/refused/profileappnew", "badge_scan=true") == 1, 10_000));
        settings.setApiUrl(api);
        returnResult(edit, main);
        // The refused save leaves no scan on the server, so the sync below has to send it.
        assertEquals(null, serverScan(112, 103));

        SynchronizationService.runSynchronizeNow(AppRun.app());
        assertTrue(run.waitUntil(() -> serverScan(112, 103) != null, 20_000));
        // both products go with the scan
        Set<String> sent = new HashSet<>();
        serverScan(112, 103).getAsJsonArray("products").forEach(p -> sent.add(p.getAsString()));
        assertEquals(new HashSet<>(java.util.Arrays.asList("1", "2")), sent);
        // the products follow the scan to the server's id: a later local scan does not inherit them
        long id = serverScan(112, 103).get("id").getAsLong();
        // Once the server's id arrives, product 2's link row must use that id, and no link row may
        // keep a negative scan id.
        assertTrue(run.waitUntil(() -> count("SELECT * FROM user_product4scan WHERE scan=" + id + " AND product=2") == 1, 10_000));
        assertEquals(0, count("SELECT * FROM user_product4scan WHERE scan<0"));
    }

    @Test
    public void twoUnknownBadgesInAnotherPrintersFormatAreStoredAsTwoPersons() throws Exception {
        run.loginToMain("anna.berg@example.com", "visitor101");
        run.tapDrawerItem("Scanned badges");
        run.run(500);
        // tab-separated code, name and company, as another badge printer writes them
        scan(code("EXT-001\tJohn Smith\tSmith Tools", BarcodeFormat.QR_CODE));
        ShadowDialog.getLatestDialog().findViewById(R.id.cancel).performClick();
        // Each unknown badge becomes a visitor row with a negative id. The count going from 1 to 2
        // shows the second scan did not replace the first.
        assertTrue(run.waitUntil(() -> count("SELECT * FROM visitor WHERE visitor_id<0") == 1, 10_000));
        scan(code("EXT-002\tJane Doe\tDoe Metals", BarcodeFormat.QR_CODE));
        ShadowDialog.getLatestDialog().findViewById(R.id.cancel).performClick();
        assertTrue(run.waitUntil(() -> count("SELECT * FROM visitor WHERE visitor_id<0") == 2, 10_000));
    }

    @Test
    public void aContactWithNoPersonFoundIsShownLocked() throws Exception {
        run.loginToMain("mia.lund@example.com", "team112");
        run.tapDrawerItem("Stand scans");
        EditContactActivity edit;
        synchronized (AppRun.server) { // the server answers once the screen shows
            scan(code("XX-404-404", BarcodeFormat.CODE_128));
            edit = run.waitFor(EditContactActivity.class, 10_000);
            // Before the lookup is answered, the notes field is still editable.
            assertTrue(edit.findViewById(R.id.notes_edit_text).isEnabled());
        }
        assertTrue(run.waitUntil(() -> AppRun.texts(edit.getWindow().getDecorView())
                .contains(string(R.string.no_person_found)), 10_000));
        run.run(300);
        // Once the not-found text shows, both the notes field and the save menu item must be
        // disabled.
        assertFalse(edit.findViewById(R.id.notes_edit_text).isEnabled());
        assertFalse(menu(edit).findItem(R.id.save_menu_item).isEnabled());
    }

    @Test
    public void aPersonFoundOnTheServerIsShownAndTheSavedScanListedAtOnceAndAnUnknownCodeIsNotSaved() throws Exception {
        run.loginToMain("anna.berg@example.com", "visitor101");
        run.tapDrawerItem("Scanned badges");
        // without lead capture too, a code the server knows no one for can't be saved
        scan(code("XX-404-404", BarcodeFormat.CODE_128));
        Dialog unknown = ShadowDialog.getLatestDialog();
        // Waiting for the lookup request for this code, then 500 ms, lets the answer reach the
        // dialog before its save button is checked.
        assertTrue(run.waitUntil(() -> requests("barcode=XX-404-404") > 0, 10_000));
        run.run(500);
        assertFalse(unknown.findViewById(R.id.save).isEnabled());
        unknown.findViewById(R.id.cancel).performClick();

        scan(code("GEF000202", BarcodeFormat.CODE_128));
        Dialog dialog = ShadowDialog.getLatestDialog();
        // The dialog must fill in the person the server finds for GEF000202.
        assertTrue(run.waitUntil(() -> AppRun.texts(dialog.getWindow().getDecorView()).contains("Ms Klara Steiner"), 10_000));
        assertTrue(dialog.findViewById(R.id.save).isEnabled());
        dialog.findViewById(R.id.save).performClick();
        run.run(300);
        assertEquals(top(), row("Ms Klara Steiner"));
    }

    @Test
    public void choicesMadeWhileTheServerLooksThePersonUpAreKeptWithOneProductList() throws Exception {
        run.loginToMain("mia.lund@example.com", "team112");
        run.tapDrawerItem("Stand scans");
        Activity main = run.top();
        EditContactActivity edit;
        synchronized (AppRun.server) { // a slow server: it answers once the user has chosen
            scan(code("GEF000202", BarcodeFormat.CODE_128));
            edit = run.waitFor(EditContactActivity.class, 10_000);
            ((Spinner) edit.findViewById(R.id.category_spinner)).setSelection(3); // "Supplier", category 2
            edit.findViewById(R.id.client_switch).performClick();
            run.run(300);
        }
        assertTrue(run.waitUntil(() -> AppRun.texts(run.top().getWindow().getDecorView()).contains("Klara"), 10_000));
        // The spinner position and the client switch set before the lookup answered must survive
        // it.
        assertEquals(3, ((Spinner) edit.findViewById(R.id.category_spinner)).getSelectedItemPosition());
        assertTrue(((Switch) edit.findViewById(R.id.client_switch)).isChecked());
        // Counts ContactProductsFragment children of the editor's fragment; the late answer must
        // not add a second product list.
        int lists = 0;
        for (Fragment f : edit.getSupportFragmentManager().findFragmentByTag("EditContactActivity fragment")
                .getChildFragmentManager().getFragments()) {
            if (f instanceof ContactProductsFragment) lists++;
        }
        assertEquals(1, lists);
        tapMenu(string(R.string.save));
        assertTrue(run.waitUntil(edit::isFinishing, 10_000));
        returnResult(edit, main);
        assertTrue(run.waitUntil(() -> serverScan(112, 202) != null, 10_000));
        // Spinner position 3 is sent as category 2, and the client switch as statusNew 1, both to
        // the server and to the local row.
        assertEquals(2, serverScan(112, 202).get("category").getAsInt());
        assertEquals(1, serverScan(112, 202).get("statusNew").getAsInt());
        assertEquals(1, count("SELECT * FROM user_scan WHERE visitor_id=202 AND category=2 AND statusNew=1"));
    }

    // ---- the user's and the camera app's part

    /** The user taps Scan badge; the camera app takes the picture and hands it back. */
    private void scan(Bitmap picture) throws Exception {
        // Registers a fake camera activity for ACTION_IMAGE_CAPTURE in the default category, so
        // the capture screen has an app to start.
        ComponentName camera = new ComponentName("org.camera", "org.camera.Capture");
        shadowOf(AppRun.app().getPackageManager()).addActivityIfNotPresent(camera);
        shadowOf(AppRun.app().getPackageManager()).addIntentFilterForActivity(camera,
                new IntentFilter(MediaStore.ACTION_IMAGE_CAPTURE) {{ addCategory(Intent.CATEGORY_DEFAULT); }});
        Activity main = run.top();
        // run.external is cleared first, so the request removed below is the one this scan
        // started.
        run.external.clear();
        tapMenu(string(R.string.menu_scan_badge));
        BarcodeCaptureActivity capture = run.waitFor(BarcodeCaptureActivity.class, 10_000);
        assertTrue(run.waitUntil(() -> !run.external.isEmpty(), 10_000));
        Intent request = run.external.remove(0);
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, request.getAction());
        assertNotNull(request.getParcelableExtra(MediaStore.EXTRA_OUTPUT));
        // this camera app leaves the file alone and hands the picture back in "data"
        shadowOf(capture).receiveResult(request, Activity.RESULT_OK, new Intent().putExtra("data", picture));
        assertTrue(run.waitUntil(capture::isFinishing, 20_000));
        // The capture screen's result goes to the screen that was on top before the scan.
        returnResult(capture, main);
    }

    /** Android hands a finished activity's result to the one that started it. */
    private void returnResult(Activity finished, Activity caller) {
        // Passes the finished activity's own intent as the request, together with its result code
        // and data, then runs the app 500 ms so the caller can handle it.
        shadowOf(caller).receiveResult(finished.getIntent(), shadowOf(finished).getResultCode(), shadowOf(finished).getResultIntent());
        run.run(500);
    }

    /**
     * Finds the toolbar item by the title it shows; contentEquals compares against its
     * CharSequence. The item must be enabled, and it is performed as a tap would be. A missing
     * title fails the test.
     */
    private void tapMenu(String title) {
        Menu menu = menu(run.top());
        for (int i = 0; i < menu.size(); i++) {
            if (title.contentEquals(menu.getItem(i).getTitle())) {
                assertTrue(title, menu.getItem(i).isEnabled());
                menu.performIdentifierAction(menu.getItem(i).getItemId(), 0);
                run.run(300);
                return;
            }
        }
        throw new AssertionError("no menu item " + title);
    }

    private static Menu menu(Activity a) {
        return ((Toolbar) a.findViewById(R.id.toolbar)).getMenu();
    }

    // ---- what the screens, the database and the server hold

    /** A picture of a code with this text, as the code's maker draws it. */
    private static Bitmap code(String text, BarcodeFormat format) throws Exception {
        // QR codes are drawn square at 480 by 480; bar codes such as CODE_128 are drawn 480 wide
        // by 160 high.
        int width = 480, height = format == BarcodeFormat.QR_CODE ? 480 : 160;
        BitMatrix matrix = new MultiFormatWriter().encode(text, format, width, height);
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        // Copies the matrix pixel by pixel, black for set modules and white otherwise; a 480 by
        // 160 bar code takes 76,800 setPixel calls.
        for (int x = 0; x < width; x++) {
            for (int y = 0; y < height; y++) bitmap.setPixel(x, y, matrix.get(x, y) ? Color.BLACK : Color.WHITE);
        }
        return bitmap;
    }

    private static String decode(Bitmap bitmap) throws Exception {
        // Reads the ARGB pixels row by row into one array, with a stride equal to the width, as
        // RGBLuminanceSource takes them. ZXing throws when it finds no code.
        int[] pixels = new int[bitmap.getWidth() * bitmap.getHeight()];
        bitmap.getPixels(pixels, 0, bitmap.getWidth(), 0, 0, bitmap.getWidth(), bitmap.getHeight());
        RGBLuminanceSource source = new RGBLuminanceSource(bitmap.getWidth(), bitmap.getHeight(), pixels);
        return new MultiFormatReader().decode(new BinaryBitmap(new HybridBinarizer(source))).getText();
    }

    /**
     * Null when the view is missing or is not yet showing a BitmapDrawable, so callers can poll
     * until the image appears.
     */
    private Bitmap bitmap(int id) {
        ImageView view = run.top().findViewById(id);
        return view != null && view.getDrawable() instanceof BitmapDrawable ? ((BitmapDrawable) view.getDrawable()).getBitmap() : null;
    }

    /**
     * Any decode failure, such as a half-drawn image, counts as null, so waitUntil keeps polling.
     */
    private String qrText() {
        try {
            Bitmap qr = bitmap(R.id.qr_code);
            return qr == null ? null : decode(qr);
        } catch (Exception e) {
            return null;
        }
    }

    private static RecyclerView products(Activity a) {
        return a.findViewById(R.id.products_list);
    }

    /**
     * The list sits inside the content frame under the platform's android.R.id.list id.
     */
    private ListView list() {
        return run.top().findViewById(R.id.content_frame).findViewById(android.R.id.list);
    }

    /**
     * Builds each row from the adapter with no recycled view, so rows off screen can be read too.
     * Positions out of range give an empty list.
     */
    private List<String> rowTexts(int position) {
        ListView list = list();
        if (list == null || list.getAdapter() == null || position < 0 || position >= list.getAdapter().getCount()) return new ArrayList<>();
        return AppRun.texts(list.getAdapter().getView(position, null, list));
    }

    /** The list's first row, below its header (the sponsors). */
    private int top() {
        return list().getHeaderViewsCount();
    }

    /** The position of the first row that shows this text, or -1. */
    private int row(String text) {
        ListView list = list();
        if (list == null || list.getAdapter() == null) return -1;
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            if (rowTexts(i).contains(text)) return i;
        }
        return -1;
    }

    /**
     * Returns how many rows the query yields, which is why callers pass SELECT * with conditions
     * rather than count(*). try-with-resources closes the cursor.
     */
    private static int count(String sql) {
        try (Cursor c = AppDelegate.instance.getDbHelper().getReadableDatabase().rawQuery(sql, null)) {
            return c.getCount();
        }
    }

    private static String string(int id) {
        return AppRun.app().getString(id);
    }

    /** How many requests the server got whose path holds each of these texts. */
    private static long requests(String... parts) {
        // Every given text must appear in a request's path for it to count; with no texts given,
        // every request counts.
        return AppRun.server.requests().stream()
                .filter(r -> java.util.Arrays.stream(parts).allMatch(r.getPath()::contains)).count();
    }

    /**
     * Returns a deep copy of the first server scan matching both the owner and the scanned
     * account, read under the server's lock; null when there is none.
     */
    private static JsonObject serverScan(long owner, long account) {
        synchronized (AppRun.server) {
            for (JsonElement scan : AppRun.event1().getAsJsonArray("scans")) {
                JsonObject s = scan.getAsJsonObject();
                if (s.get("owner_id").getAsLong() == owner && s.get("account_id").getAsLong() == account) return s.deepCopy();
            }
        }
        return null;
    }

    /**
     * Null until the server state has an exports array; after that, a copy of the first export for
     * the owner, or null if it has none.
     */
    private static JsonObject export(long owner) {
        synchronized (AppRun.server) {
            if (!AppRun.event1().has("exports")) return null;
            for (JsonElement e : AppRun.event1().getAsJsonArray("exports")) {
                if (e.getAsJsonObject().get("owner_id").getAsLong() == owner) return e.getAsJsonObject().deepCopy();
            }
        }
        return null;
    }
}
