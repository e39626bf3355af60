/*
 * Runs the form registration, the web registration, the external login page, My profile and the
 * profile photo against the shared server. Tests change event 1's app config only through
 * appConfig, which records the first earlier value of each key, so that restoreConfig puts it
 * back, or removes the key if it was absent. The parts a phone's other apps would play, a gallery,
 * the cropper's returned result and a browser, are faked here. watchCrops collects the crop
 * screens the app opens, and pickPicture answers the gallery request and then forwards the crop's
 * result. Form fields are found by their label text: field returns the label's parent layout, and
 * type, select and tapOption work on the widgets inside it.
 */
package com.teldelor.demo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.SystemClock;
import android.support.design.widget.TabLayout;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.AutoCompleteTextView;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RadioButton;
import android.widget.Spinner;
import android.widget.TextView;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonPrimitive;
import com.teldelor.demo.activities.MainActivity;
import com.teldelor.demo.activities.ProfileImageActivity;
import com.teldelor.demo.activities.WebRegisterActivity;
import com.teldelor.demo.activities.register.RegisterActivity;
import com.teldelor.demo.fragments.MyProfileFragment;
import com.teldelor.demo.fragments.myconnections.MyConnectionPagerFragment;
import com.teldelor.demo.models.register.forms.Option;
import com.teldelor.demo.messages.ChatFragment;
import com.teldelor.demo.synchronization.SynchronizationService;
import com.teldelor.demo.tools.AppDelegate;
import com.theartofdev.edmodo.cropper.CropImageActivity;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Base64;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import okhttp3.FormBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

import org.junit.After;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

/** Registration (form and web), external login, my profile and the profile photo. */
@RunWith(RobolectricTestRunner.class)
public class RegistrationProfileTest {
    /**
     * Runs once before the class's tests, so every test here shares one server.
     */
    @BeforeClass
    public static void server() {
        AppRun.init();
    }

    private final AppRun run = new AppRun();
    /**
     * Each config key the test changed, mapped to its value before the first change, or to null if
     * the key was absent; insertion order is kept.
     */
    private final Map<String, JsonElement> changed = new LinkedHashMap<>();
    /**
     * Crop screens in the order the app created them; pickPicture takes them from the front.
     */
    private final List<Activity> crops = new ArrayList<>();

    /** Sets a key of event 1's app config on the server; undone after the test. */
    private void appConfig(String key, JsonElement value) {
        synchronized (AppRun.server) {
            JsonObject app = AppRun.event1()
                    .getAsJsonObject("event").getAsJsonObject("app");
            // Only the first earlier value is kept, so a key set twice in one test is still
            // restored to what it was before the test.
            if (!changed.containsKey(key)) changed.put(key, app.get(key));
            app.add(key, value);
        }
    }

    @After
    public void restoreConfig() {
        // The property is JVM-wide, so it is cleared after each test in case the registration test
        // set it.
        System.clearProperty("robolectric.useRealSpinnerSelection");
        synchronized (AppRun.server) {
            JsonObject app = AppRun.event1()
                    .getAsJsonObject("event").getAsJsonObject("app");
            for (Map.Entry<String, JsonElement> e : changed.entrySet()) {
                // A null entry means the key did not exist before the test, so it is removed
                // rather than set.
                if (e.getValue() == null) app.remove(e.getKey()); else app.add(e.getKey(), e.getValue());
            }
        }
    }

    private void toLogin() {
        // Launches, waits for the event list, opens the first event and waits for the login
        // button.
        run.launch();
        run.waitFor(R.id.eventsListView, 20_000);
        run.clickRow(R.id.eventsListView, 0);
        run.waitFor(R.id.loginButton, 20_000);
    }

    /** A phone has a browser. */
    private static void browser() {
        // Registers a made-up browser activity with the package manager, with a filter for VIEW on
        // https in the default category. This lets an https link from the app resolve to a handler
        // instead of finding none.
        ComponentName browser = new ComponentName("org.browser", "org.browser.Main");
        shadowOf(AppRun.app().getPackageManager()).addActivityIfNotPresent(browser);
        shadowOf(AppRun.app().getPackageManager()).addIntentFilterForActivity(browser,
                new IntentFilter(Intent.ACTION_VIEW) {{ addDataScheme("https"); addCategory(Intent.CATEGORY_DEFAULT); }});
    }

    // ------------------------------------------------------------------ the host's part: gallery and cropper results

    /** Keeps each crop screen the app starts, to hand its result back as Android does. */
    private void watchCrops() {
        // The callback stays registered on the application for the rest of the run; it adds only
        // CropImageActivity instances to crops.
        AppRun.app().registerActivityLifecycleCallbacks(new Application.ActivityLifecycleCallbacks() {
            @Override public void onActivityCreated(Activity a, Bundle b) { if (a instanceof CropImageActivity) crops.add(a); }
            @Override public void onActivityStarted(Activity a) { }
            @Override public void onActivityResumed(Activity a) { }
            @Override public void onActivityPaused(Activity a) { }
            @Override public void onActivityStopped(Activity a) { }
            @Override public void onActivitySaveInstanceState(Activity a, Bundle b) { }
            @Override public void onActivityDestroyed(Activity a) { }
        });
    }

    /** The gallery answers the app's pick with a picture (width x height, one colour); the crop's answer follows. */
    private void pickPicture(Activity caller, int width, int height, int color) throws IOException {
        // Waits until the app's latest outside request is a GET_CONTENT pick, the gallery request
        // this method answers.
        assertTrue("the gallery is asked", run.waitUntil(() -> !run.external.isEmpty()
                && Intent.ACTION_GET_CONTENT.equals(run.external.get(run.external.size() - 1).getAction()), 10_000));
        Intent pick = run.external.get(run.external.size() - 1);
        // A bitmap of one colour at the given size, written as a PNG into the app's cache, stands
        // in for the gallery's picture.
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(color);
        File picture = new File(AppRun.app().getCacheDir(), "IMG_0001.png");
        try (FileOutputStream out = new FileOutputStream(picture)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        // Answers the pick as the gallery would: RESULT_OK with the file's URI as data, delivered
        // to the calling screen.
        shadowOf(caller).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(picture)));
        // The crop screen must have been created and already be finishing, which means it has set
        // its result.
        assertTrue("the crop screen starts", run.waitUntil(() -> !crops.isEmpty() && crops.get(0).isFinishing(), 10_000));
        Activity crop = crops.remove(0);
        // Forwards the crop screen's result code and intent to the caller, with the crop's own
        // intent as the request, as Android would when the crop closes.
        shadowOf(caller).receiveResult(crop.getIntent(), shadowOf(crop).getResultCode(), shadowOf(crop).getResultIntent());
        // Lets the caller finish handling the crop result before the test continues.
        run.run(300);
    }

    // ------------------------------------------------------------------ form fields, found by their labels

    /** The view of the form field with this label, on any tab. */
    private ViewGroup field(String label) {
        // Searches the whole window, not just the visible tab, so fields on any tab the pager has
        // built can be found.
        ViewGroup found = find(run.top().getWindow().getDecorView(), label);
        if (found == null) throw new AssertionError("no field " + label + " on " + AppRun.describe(run.top()));
        return found;
    }

    /**
     * Depth-first and parent-before-children; the first TextView whose text equals the label
     * exactly gives its parent. Because an EditText is a TextView, an input whose text equals a
     * label would match too, and with duplicate labels the earlier one in child order wins.
     */
    private static ViewGroup find(View v, String label) {
        if (v instanceof TextView && label.equals(((TextView) v).getText().toString()) && v.getParent() instanceof ViewGroup) {
            return (ViewGroup) v.getParent();
        }
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                ViewGroup found = find(((ViewGroup) v).getChildAt(i), label);
                if (found != null) return found;
            }
        }
        return null;
    }

    private void type(String label, String text) {
        // Types into the first EditText inside the field's layout.
        AppRun.find(field(label), EditText.class).setText(text);
    }

    /** Picks the option with this text in the field's spinner, once its options are there. */
    private void select(String label, String option) {
        Spinner spinner = AppRun.find(field(label), Spinner.class);
        // Waits for more than one item, so the options loaded from the server are present before
        // one is chosen.
        assertTrue(label + " has options", run.waitUntil(() -> spinner.getAdapter() != null && spinner.getAdapter().getCount() > 1, 10_000));
        // laid out as a frame would, the spinner reports its first option before the user picks
        spinner.forceLayout();
        spinner.measure(View.MeasureSpec.makeMeasureSpec(run.top().getWindow().getDecorView().getWidth(), View.MeasureSpec.AT_MOST),
                View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
        spinner.layout(spinner.getLeft(), spinner.getTop(), spinner.getLeft() + spinner.getMeasuredWidth(), spinner.getTop() + spinner.getMeasuredHeight());
        // Five runner passes let work posted by the layout run before the choice is made.
        steps(5);
        for (int i = 0; i < spinner.getAdapter().getCount(); i++) {
            // Compares each item's string form with the option text exactly, so the match depends
            // on the items' toString.
            if (option.equals(String.valueOf(spinner.getAdapter().getItem(i)))) {
                // as the dropdown does: the selection reaches the listener once, with the next layout
                spinner.setSelection(i, false);
                steps(5);
                // Checks the chosen Option's own selected flag, which shows that the app's
                // listener handled the choice, not just that the widget changed.
                assertTrue(label + ": " + option + " chosen", ((Option) spinner.getSelectedItem()).getSelected());
                return;
            }
        }
        throw new AssertionError("no option " + option + " in " + label);
    }

    private void steps(int count) {
        // Repeats a wait whose condition is already true, count times, so each call only gives the
        // runner one pass to run pending work.
        for (int i = 0; i < count; i++) run.waitUntil(() -> true, 0);
    }

    private void tapOption(String label, Class<? extends TextView> cls, String option) {
        ViewGroup root = field(label);
        // Checks the option views under the field in tree order and clicks the first whose text is
        // exactly the option; no match fails the test.
        for (TextView box : all(root, cls)) {
            if (option.equals(box.getText().toString())) {
                box.performClick();
                return;
            }
        }
        throw new AssertionError("no option " + option + " in " + label);
    }

    /**
     * Collects the root and all descendants that are instances of cls, in depth-first,
     * parent-first order.
     */
    private static <T extends View> List<T> all(View v, Class<T> cls) {
        List<T> out = new ArrayList<>();
        if (cls.isInstance(v)) out.add(cls.cast(v));
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) out.addAll(all(((ViewGroup) v).getChildAt(i), cls));
        }
        return out;
    }

    private static void touch(View v) {
        // A real down-then-up touch at the view's point (5, 5), 50 ms apart, reaches the view's
        // touch handling, which performClick alone does not go through.
        long now = SystemClock.uptimeMillis();
        v.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 5, 5, 0));
        v.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, 5, 5, 0));
    }

    private static int registrations() {
        // Returns 0 when the server has stored no registrations yet.
        return AppRun.event1().has("registrations")
                ? AppRun.event1().getAsJsonArray("registrations").size() : 0;
    }

    // ------------------------------------------------------------------ jobs

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE) // ImageView.setImageURI decodes the cropped picture
    public void registrationFormsAreCheckedPostedAndTheNewAccountLogsIn() throws IOException {
        // the spinner tells of a selection as Android does: with the next layout, once it changed
        System.setProperty("robolectric.useRealSpinnerSelection", "true");
        // Registration must be enabled for the login screen's register button to lead to the form.
        appConfig("enable_register", new JsonPrimitive(true));
        watchCrops();
        toLogin();
        run.click(R.id.registerButton);
        RegisterActivity register = run.waitFor(RegisterActivity.class, 20_000);
        // Waits until both the first tab's field and the last tab's terms are found, so all the
        // form's tabs have been built.
        assertTrue(run.waitUntil(() -> find(register.getWindow().getDecorView(), "Terms") != null
                && find(register.getWindow().getDecorView(), "First name") != null, 20_000));
        List<String> texts = AppRun.texts(register.findViewById(R.id.tabs));
        // The tab title may be shown in capitals or not, so either form is accepted.
        assertTrue(texts.toString(), texts.contains("PERSONAL") || texts.contains("Personal"));

        // tab 1: text fields, the hidden selects filled from the server, a date, the photo
        type("First name", "Nora");
        type("Last name", "Jansen");
        type("E-mail", "anna.berg@example.com");
        type("Password", "harbour27");
        AppRun.find(field("Date of birth"), EditText.class).performClick();
        DatePickerDialog date = (DatePickerDialog) ShadowDialog.getLatestDialog();
        // DatePicker months start at zero, so month index 4 is the fifth month and shows as 05 in
        // the field.
        date.updateDate(1990, 4, 12);
        date.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        run.run(200);
        assertEquals("12/05/1990", AppRun.find(field("Date of birth"), EditText.class).getText().toString());
        select("Country", "Netherlands");
        select("City", "Rotterdam (South Holland)");
        select("Title", "Dr");
        AutoCompleteTextView nationality = AppRun.find(field("Nationality"), AutoCompleteTextView.class);
        // Waits for the nationality list to fill, more than 100 entries, before looking for an
        // item.
        assertTrue(run.waitUntil(() -> nationality.getAdapter() != null && nationality.getAdapter().getCount() > 100, 10_000));
        for (int i = 0; i < nationality.getAdapter().getCount(); i++) {
            if ("Netherlands".equals(String.valueOf(nationality.getAdapter().getItem(i)))) {
                // Calls the item-click listener with the matching position, as a tap on that
                // dropdown row would, without showing the popup.
                nationality.getOnItemClickListener().onItemClick(null, null, i, i);
            }
        }
        // a category with a code asks for it
        select("Category", "Press");
        // Choosing a category that has a code opens a dialog asking for it; entering the code and
        // pressing OK must close it.
        Dialog code = ShadowDialog.getLatestDialog();
        ((EditText) code.findViewById(R.id.input)).setText("PRESS27");
        ((android.support.v7.app.AlertDialog) code).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        assertFalse(code.isShowing());
        // A touch on the photo field's WebView starts the gallery pick that pickPicture answers.
        touch(AppRun.find(field("Photo"), WebView.class));
        pickPicture(register, 300, 200, Color.rgb(0xFF, 0x6F, 0x00));
        // Once the cropped picture is back, the field's ImageView is shown.
        assertEquals(View.VISIBLE, AppRun.find(field("Photo"), ImageView.class).getVisibility());

        // tab 2: a grid, selects, check boxes, radio buttons, the editor's text
        type("Company", "Jansen Energy");
        type("Position", "Engineer");
        select("Industry", "Automation");
        // The multi-select opens a list dialog; items 0 and 2 are ticked, which the answers check
        // later as exactly two interests.
        AppRun.find(field("Interests"), Spinner.class).performClick();
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(2);
        ShadowAlertDialog.getLatestAlertDialog().dismiss();
        tapOption("I plan to attend", CheckBox.class, "Workshops");
        tapOption("Days at the expo", RadioButton.class, "Two days");
        AppRun.find(field("Send me the newsletter"), CheckBox.class).performClick();
        // The terms are loaded as HTML through loadDataWithBaseURL, so their text is read from the
        // last data passed to that call.
        String terms = shadowOf(AppRun.find(field("Terms"), WebView.class)).getLastLoadDataWithBaseURL().data;
        assertTrue(terms, terms.contains("terms of the expo"));

        // tab 3: the user swipes on to it, which drops tab 1's views
        ((TabLayout) register.findViewById(R.id.tabs)).getTabAt(1).select();
        run.run(1000);
        ((TabLayout) register.findViewById(R.id.tabs)).getTabAt(2).select();
        run.run(1000);
        AppRun.find(field("Book me a hotel room"), CheckBox.class).performClick();

        // Register: the empty required field is shown on its tab
        int before = registrations();
        shadowOf(register).clickMenuItem(R.id.register_menu_item);
        run.run(300);
        EditText about = AppRun.find(field("What brings you to the expo?"), EditText.class);
        // The empty required field shows the app's required-field error, and the pager moves to
        // that field's tab, index 1.
        assertEquals(AppRun.app().getString(R.string.filled), String.valueOf(about.getError()));
        assertEquals(1, ((ViewPager) register.findViewById(R.id.container)).getCurrentItem());
        // tab 1's views, made anew, show the choices made
        assertEquals("Dr", String.valueOf(AppRun.find(field("Title"), Spinner.class).getSelectedItem()));
        assertEquals("Rotterdam (South Holland)", String.valueOf(AppRun.find(field("City"), Spinner.class).getSelectedItem()));
        // then the e-mail: a taken one is refused
        about.setText("Energy storage for our plants");
        // With the form complete, the address already in use is refused with the in-use message,
        // and the registration count stays the same.
        shadowOf(register).clickMenuItem(R.id.register_menu_item);
        assertTrue(run.waitUntil(() -> AppRun.texts(register.getWindow().getDecorView())
                .contains(AppRun.app().getString(R.string.email_in_use)), 10_000));
        assertEquals(before, registrations());
        // a new one registers
        type("E-mail", "nora.jansen@example.com");
        shadowOf(register).clickMenuItem(R.id.register_menu_item);
        // A new address registers; the test waits up to 20 seconds for the success dialog.
        assertTrue(run.waitUntil(() -> ShadowDialog.getLatestDialog() instanceof android.support.v7.app.AlertDialog
                && ShadowDialog.getLatestDialog().isShowing()
                && AppRun.texts(ShadowDialog.getLatestDialog().getWindow().getDecorView())
                        .contains(AppRun.app().getString(R.string.register_success)), 20_000));
        // The new record is the one appended at index before, the count taken earlier.
        JsonObject registration = AppRun.event1()
                .getAsJsonArray("registrations").get(before).getAsJsonObject();
        JsonObject answers = registration.getAsJsonObject("answers");
        // The stored answers show how each kind of field is sent: selects and the nationality as
        // their values, the date as year-month-day, check boxes and the radio button as their
        // values, the multi-select and the check-box group as arrays.
        assertTrue(answers.toString(), answers.has("sex") && answers.has("industry"));
        assertEquals("Dr", answers.get("sex").getAsString());
        assertEquals("Netherlands", answers.get("country").getAsString());
        assertEquals("1990-05-12", answers.get("birthday").getAsString());
        assertEquals("Rotterdam (South Holland)", answers.get("city").getAsString());
        assertEquals("Netherlands", answers.get("nationality").getAsString());
        assertEquals("3", answers.get("category_id").getAsString());
        assertEquals("Jansen Energy", answers.get("company").getAsString());
        // the first real option of a single select is sent
        assertEquals("automation", answers.get("industry").getAsString());
        assertEquals(2, answers.getAsJsonArray("interests").size());
        assertTrue(answers.toString(), answers.get("interests").toString().contains("\"robotics\"")
                && answers.get("interests").toString().contains("\"storage\""));
        assertEquals("[\"workshops\"]", answers.get("programme").toString());
        assertEquals("2", answers.get("days").getAsString());
        assertEquals("1", answers.get("newsletter").getAsString());
        assertEquals("1", answers.get("hotel").getAsString());
        long id = registration.get("visitor_id").getAsLong();
        // The server's images hold an entry for a visitor with the new record's id, so the cropped
        // photo was uploaded with the registration.
        assertTrue("the photo came along", AppRun.server.state().getAsJsonArray("images").toString()
                .contains("{\"model\":\"visitor\",\"id\":" + id + ","));
        ((android.support.v7.app.AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Pressing OK on the success dialog returns to the login screen.
        run.waitFor(R.id.loginButton, 10_000);

        // the new account logs in
        run.type(R.id.loginUserEditText, "nora.jansen@example.com");
        run.type(R.id.loginPasswordEditText, "harbour27");
        run.click(R.id.loginButton);
        run.waitFor(MainActivity.class, 60_000);
        // The new account's login ends on the main screen with the user id the server gave the
        // registration.
        assertEquals(id, AppDelegate.instance.getUserId());
    }

    @Test
    public void aGridWithoutItsLabelFlagStillShowsItsFields() {
        appConfig("enable_register", new JsonPrimitive(true));
        // The first field of the second registration form, a grid, is the server's live object;
        // its showl flag is removed and put back in finally.
        JsonObject grid = AppRun.event1().getAsJsonArray("reg_forms").get(1).getAsJsonObject()
                .getAsJsonArray("fields").get(0).getAsJsonObject();
        JsonElement showl;
        synchronized (AppRun.server) {
            showl = grid.remove("showl");
        }
        try {
            toLogin();
            run.click(R.id.registerButton);
            RegisterActivity register = run.waitFor(RegisterActivity.class, 20_000);
            // The grid's Position field must still be built without the flag.
            assertTrue(run.waitUntil(() -> find(register.getWindow().getDecorView(), "Position") != null, 20_000));
        } finally {
            synchronized (AppRun.server) {
                grid.add("showl", showl);
            }
        }
    }

    @Test
    public void withARegisterUrlTheWebPageKeepsItsRegistrationPagesAndHandsOtherLinksOn() {
        appConfig("enable_register", new JsonPrimitive(true));
        // A relative register_url is loaded against the server's address, and serverCredentials
        // become a Basic Authorization header.
        appConfig("register_url", new JsonPrimitive("/index/registration"));
        JsonObject credentials = new JsonObject();
        credentials.addProperty("user", "expo");
        credentials.addProperty("password", "harbour");
        appConfig("serverCredentials", credentials);
        browser();
        toLogin();
        run.click(R.id.registerButton);
        WebRegisterActivity web = run.waitFor(WebRegisterActivity.class, 20_000);
        WebView page = web.findViewById(R.id.registerVebView);
        String frontend = AppRun.server.url();
        assertEquals(frontend + "/index/registration", shadowOf(page).getLastLoadedUrl());
        // Basic authentication sends "user:password" Base64-encoded, here built from the two
        // configured values.
        assertEquals("Basic " + Base64.getEncoder().encodeToString("expo:harbour".getBytes()),
                shadowOf(page).getLastAdditionalHttpHeaders().get("Authorization"));

        // the page: shown, its form sent, the thanks page after it
        WebViewClient client = shadowOf(page).getWebViewClient();
        client.onPageStarted(page, frontend + "/index/registration", null);
        client.onPageFinished(page, frontend + "/index/registration");
        assertFalse(client.shouldOverrideUrlLoading(page, frontend + "/index/doRegistration"));
        client.onPageStarted(page, frontend + "/index/doRegistration", null);
        assertFalse(client.shouldOverrideUrlLoading(page, frontend + "/index/registrationThanks"));
        client.onPageFinished(page, frontend + "/index/registrationThanks");
        // JavaScript stays disabled on this page.
        assertFalse(page.getSettings().getJavaScriptEnabled());
        // a link elsewhere goes to the browser
        assertTrue(client.shouldOverrideUrlLoading(page, "https://harbour-expo.example/terms"));
        run.run(200);
        // The outside request carries the link as its data, which only resolves because browser()
        // registered a handler.
        assertEquals("https://harbour-expo.example/terms", run.external.get(run.external.size() - 1).getDataString());
    }

    @Test
    public void anExternalLoginPageLogsTheUserIn() throws IOException {
        String loginPage = AppRun.server.url() + "/index/loginApp?event_id=1";
        // With an external login URL set, opening the event shows a WebView loading that URL
        // instead of the native login form.
        appConfig("external_login_url", new JsonPrimitive(loginPage));
        run.launch();
        run.waitFor(R.id.eventsListView, 20_000);
        run.clickRow(R.id.eventsListView, 0);
        run.waitFor(R.id.webViewExtLogin, 20_000);
        WebView web = run.top().findViewById(R.id.webViewExtLogin);
        assertEquals(loginPage, shadowOf(web).getLastLoadedUrl());
        // the page: the user sends its form, the server answers with the redirect the WebView follows
        OkHttpClient browser = new OkHttpClient.Builder().followRedirects(false).build();
        Request send = new Request.Builder().url(loginPage).post(new FormBody.Builder()
                .add("username", "anna.berg@example.com").add("password", "visitor101").build()).build();
        String done;
        try (Response response = browser.newCall(send).execute()) {
            done = response.header("Location");
        }
        // The server redirects to a done address that carries the user id and an access token.
        assertTrue(done, done.startsWith(AppRun.server.url() + "/index/loginAppDone?user_id=101&access_token="));
        // The app's client must take over that address, returning true, and use it to log the user
        // in and open the main screen.
        assertTrue(shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, done));
        run.waitFor(MainActivity.class, 60_000);
        assertEquals(101L, AppDelegate.instance.getUserId());
    }

    private Fragment shown() {
        // The fragment currently shown in the main screen's content frame.
        return ((MainActivity) run.top()).getSupportFragmentManager().findFragmentById(R.id.content_frame);
    }

    @Test
    public void myProfileShowsTheUserAndItsButtonsOpenConnectionsAndMessages() {
        // My profile shows the user's name, place, position, company and connection count; its
        // first button opens connections and its second opens messages.
        run.loginToMain("anna.berg@example.com", "visitor101");
        run.tapDrawerItem("My profile");
        run.run(500);
        assertTrue(shown() instanceof MyProfileFragment);
        List<String> texts = AppRun.texts(run.top().findViewById(R.id.content_frame));
        assertTrue(texts.toString(), texts.contains("Ms Anna Berg") && texts.contains("Sweden, Gothenburg") && texts.contains("Production manager")
                && texts.contains("Berg Metalworks") && texts.contains("3 connections") && texts.contains("Messages"));
        ViewGroup buttons = run.top().findViewById(R.id.double_buttons_layout);
        buttons.getChildAt(0).performClick();
        run.run(1000);
        assertTrue(String.valueOf(shown()), shown() instanceof MyConnectionPagerFragment);
        // Going back to My profile through the drawer rebuilds the buttons before the second one
        // is tapped.
        run.tapDrawerItem("My profile");
        run.run(500);
        ((ViewGroup) run.top().findViewById(R.id.double_buttons_layout)).getChildAt(1).performClick();
        run.run(1000);
        assertTrue(String.valueOf(shown()), shown() instanceof ChatFragment);
    }

    /** Whether the view shows a picture of about this colour in its centre. */
    private static boolean shows(ImageView view, int color) {
        // False when nothing is shown or the drawable is not a bitmap.
        if (!(view.getDrawable() instanceof BitmapDrawable)) return false;
        Bitmap b = ((BitmapDrawable) view.getDrawable()).getBitmap();
        // Only the centre pixel is checked, with each channel within 16 of the target. For
        // example, a pixel of (250, 110, 5) counts as the orange (255, 111, 0), since the channel
        // differences are 5, 1 and 5.
        int c = b.getPixel(b.getWidth() / 2, b.getHeight() / 2);
        return Math.abs(Color.red(c) - Color.red(color)) < 16 && Math.abs(Color.green(c) - Color.green(color)) < 16
                && Math.abs(Color.blue(c) - Color.blue(color)) < 16;
    }

    /** Requests for the user's photo made after the request at index from. */
    private static long photoLoadsAfter(int from) {
        // Skips the requests made before index from and counts later ones for visitor 101's image
        // at any size.
        return AppRun.server.requests().stream().skip(from)
                .filter(r -> r.getPath().startsWith("/app/image/?model=visitor&id=101&size=")).count();
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE) // ImageView.setImageURI decodes the cropped picture
    public void aNewProfilePhotoIsCroppedSquareSentAndShown() throws IOException {
        // Photo editing must be enabled for My profile's edit button to open the photo screen.
        appConfig("enable_edit_user_photo", new JsonPrimitive(true));
        watchCrops();
        run.loginToMain("anna.berg@example.com", "visitor101");
        run.tapDrawerItem("My profile");
        run.run(500);
        run.click(R.id.edit_button);
        ProfileImageActivity photo = run.waitFor(ProfileImageActivity.class, 10_000);
        // The photo screen first shows the user's current photo, a purple picture.
        assertTrue("the current photo", run.waitUntil(() -> shows(photo.findViewById(R.id.profileImage), Color.parseColor("#AB47BC")), 20_000));

        shadowOf(photo).clickMenuItem(R.id.menu_profile_take_picture);
        run.run(300);
        int orange = Color.rgb(0xFF, 0x6F, 0x00);
        // A 300 by 200 orange picture is picked; after cropping, the screen shows it.
        pickPicture(photo, 300, 200, orange);
        assertTrue("the cropped picture", shows(photo.findViewById(R.id.profileImage), orange));
        // Marks how many requests were made so far, so only photo loads after the save are counted
        // later.
        int sent = AppRun.server.requests().size();
        shadowOf(photo).clickMenuItem(R.id.menu_profile_save);
        // Saving sends the picture and closes the screen.
        assertTrue(run.waitUntil(photo::isFinishing, 20_000));

        // the server keeps the square picture and serves it as the user's photo
        String data = null;
        // Keeps the data of the last image stored for visitor 101 that carries data.
        for (JsonElement image : AppRun.server.state().getAsJsonArray("images")) {
            JsonObject o = image.getAsJsonObject();
            if (o.has("data") && "visitor".equals(o.get("model").getAsString()) && o.get("id").getAsLong() == 101) data = o.get("data").getAsString();
        }
        assertNotNull(data);
        // Decodes the stored picture on the JVM; 200 by 200 means the 300 by 200 pick was cropped
        // square at its shorter side.
        java.awt.image.BufferedImage square = javax.imageio.ImageIO.read(new java.io.ByteArrayInputStream(Base64.getDecoder().decode(data)));
        assertEquals(200, square.getWidth());
        assertEquals(200, square.getHeight());
        // after the next sync the profile, opened again, loads the new photo
        String signature = AppDelegate.instance.getUser().getPerson().getSignatureString();
        SynchronizationService.runSynchronizeNow(AppRun.app());
        // A sync must change the user's signature string, which is what leads the profile to load
        // the photo again.
        assertTrue(run.waitUntil(() -> !signature.equals(AppDelegate.instance.getUser().getPerson().getSignatureString()), 30_000));
        // Leaving My profile and opening it again builds a new profile screen, which must request
        // the photo after the save and show orange.
        run.tapDrawerItem("My connections");
        run.run(500);
        run.tapDrawerItem("My profile");
        assertTrue(run.waitUntil(() -> photoLoadsAfter(sent) > 0 && shows(run.top().findViewById(R.id.image_view), orange), 20_000));
    }
}
