/*
 * Robolectric tests that stand in for the floor plan's JavaScript page. They call the "Android"
 * interface the app registers on its WebViews and read back, in order, the javascript: URLs the
 * app loads in reply, which RecordingWebView keeps. Helpers open the floor plan or a hall plan
 * from the drawer, find a hall's WebView among the ViewPager children by its Hall tag, signal
 * page-finished to the WebView client, and copy an activity result through a Parcel. Every test
 * uses the static server that AppRun.init starts once, with its fixture of halls, sectors and
 * exhibitors. Calls are read only after onPageLoaded or pageFinished, because the app answers
 * those with setData and setHall.
 */
package com.teldelor.demo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.os.Parcel;
import android.os.Parcelable;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.AbsListView;
import android.widget.CheckBox;
import android.widget.ListView;
import android.widget.TextSwitcher;
import android.widget.TextView;

import com.teldelor.demo.exhibitor.ExhibitorProfileShortFragment;
import com.teldelor.demo.floorplan.FloorPlanFilterActivity;
import com.teldelor.demo.floorplan.FloorPlanFiltersActivity;
import com.teldelor.demo.floorplan.FloorPlanInfoHelper;
import com.teldelor.demo.floorplan.HallPlanActivity;
import com.teldelor.demo.floorplan.HallPlanFragment;
import com.teldelor.demo.meeting.MeetingRequestActivity;
import com.teldelor.demo.models.Exhibitor;
import com.teldelor.demo.models.floorplan.Hall;
import com.teldelor.demo.models.floorplan.Sector;
import com.teldelor.demo.models.floorplan.Stand;
import com.teldelor.demo.tools.AppDelegate;
import com.teldelor.demo.tools.WebAppInterface;

import java.io.File;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import okhttp3.HttpUrl;
import okhttp3.mockwebserver.RecordedRequest;

import com.google.gson.JsonObject;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowWebView;

/**
 * Floor plan, hall map, hall plan, the short exhibitor dialog and the floor plan filters. The
 * test plays the floor plan page: it calls the app's Android interface as the page does and
 * reads the page calls the app makes (every loadUrl, kept by the WebView shadow below).
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = FloorPlanTest.RecordingWebView.class)
public class FloorPlanTest {
    /**
     * JUnit 4 runs this once for the whole class, before any test. JUnit also builds a new test
     * instance for each test method, so each test gets its own run field below while all of them
     * share the one server.
     */
    @BeforeClass
    public static void server() {
        AppRun.init();
    }

    private final AppRun run = new AppRun();

    /** A WebView that keeps every URL it is asked to load ("javascript:..." calls included). */
    @Implements(WebView.class)
    public static class RecordingWebView extends ShadowWebView {
        /**
         * A copy-on-write list lets a test read or search the calls, as contains does at the end
         * of the filter test, while more loads may still be added.
         */
        final List<String> urls = new CopyOnWriteArrayList<>();

        @Implementation
        @Override
        protected void loadUrl(String url) {
            urls.add(url);
            // Passing the call on keeps ShadowWebView's own record of the last load, so this
            // shadow adds to Robolectric's behaviour instead of replacing it.
            super.loadUrl(url);
        }
    }

    private static List<String> calls(WebView page) {
        // The cast holds only because @Config installs RecordingWebView for WebView in this class.
        // The live list comes back, so loads made later still appear in it.
        return ((RecordingWebView) Shadow.extract(page)).urls;
    }

    private static WebAppInterface android(WebView page) {
        return (WebAppInterface) shadowOf(page).getJavascriptInterface("Android");
    }

    /** Anna opens a drawer item whose page is a floor plan and waits until the page is loaded. */
    private WebView openPlan(String item) {
        run.loginToMain("anna.berg@example.com", "visitor101");
        run.tapDrawerItem(item);
        // A one-element array lets the lambda, which may only capture effectively final locals,
        // hand the view it found back to this method.
        WebView[] page = new WebView[1];
        // Waits up to 20 s for the view to exist on the top activity and for HTML to be loaded
        // into it. The && makes sure getLastLoadDataWithBaseURL is asked only after the view is
        // found.
        assertTrue(run.waitUntil(() -> (page[0] = run.top().findViewById(R.id.floorPlanWebView)) != null
                && shadowOf(page[0]).getLastLoadDataWithBaseURL() != null, 20_000));
        ShadowWebView.LoadDataWithBaseURL load = shadowOf(page[0]).getLastLoadDataWithBaseURL();
        // The page's relative paths, such as floorplan.js and floorplan/floor.png, resolve against
        // this base, so it must be the helper's local directory as a file URL.
        assertEquals("file://" + FloorPlanInfoHelper.Companion.getInstance().getBaseUrl(), load.baseUrl);
        assertTrue("the floor plan page", load.data.contains("<script src=\"floorplan.js\"></script>"));
        return page[0];
    }

    /** From the floor plan, a tap on the hall opens its plan. */
    private HallPlanActivity openHall(long hallId) {
        WebView floor = openPlan("Floor plan");
        // onPageLoaded comes first, as it does from the real page; the app sends its data only
        // after it. The hall key is "hall_" plus the id, so 2 gives "hall_2", the same key the
        // setData object uses.
        android(floor).onPageLoaded();
        android(floor).tapByHall("hall_" + hallId);
        return run.waitFor(HallPlanActivity.class, 10_000);
    }

    private HallPlanFragment hallPlan() {
        // The cast assumes the hall plan activity is on top, and the fragment is found under the
        // tag that activity uses.
        return (HallPlanFragment) ((HallPlanActivity) run.top()).getSupportFragmentManager()
                .findFragmentByTag(HallPlanActivity.TAG_FRAGMENT);
    }

    /** The hall plan's page of this hall, once the hall plan has made it. */
    private WebView hallPage(long hallId) {
        // The pager's children are only the hall pages made so far, and each one carries its Hall
        // as the view tag.
        ViewPager pager = run.top().findViewById(R.id.viewPager);
        WebView[] page = new WebView[1];
        assertTrue(run.waitUntil(() -> {
            // Children whose tag is not a Hall are skipped. If more than one child matched, the
            // last one would win, and the wait repeats until one is present.
            for (int i = 0; i < pager.getChildCount(); i++) {
                if (pager.getChildAt(i).getTag() instanceof Hall && ((Hall) pager.getChildAt(i).getTag()).getId() == hallId) {
                    page[0] = (WebView) pager.getChildAt(i);
                }
            }
            return page[0] != null;
        }, 10_000));
        return page[0];
    }

    /** The page has loaded in the WebView (the WebView tells its client), as Android does. */
    private void pageFinished(WebView page) {
        // The URL passed is the base URL of the last loaded HTML, the one a real WebView would
        // report. The short run afterwards gives the app time to act on the callback before the
        // caller reads its calls.
        shadowOf(page).getWebViewClient().onPageFinished(page, shadowOf(page).getLastLoadDataWithBaseURL().baseUrl);
        run.run(300);
    }

    /**
     * The hall plan's title. Robolectric's ViewAnimator shadow counts the shown child apart from the
     * view's own index, so TextSwitcher.setText always writes the view getNextView() names: the
     * title set last is there.
     */
    private static String title(Activity a) {
        TextSwitcher switcher = a.findViewById(R.id.pageTitleSwitcher);
        return ((TextView) switcher.getNextView()).getText().toString();
    }

    /** The hall plan comes to show this hall's title. */
    private void assertTitle(Activity a, String title) {
        // Polls for up to 10 s. On failure the message gives the title actually shown and a
        // description of the activity instead of a bare false.
        if (!run.waitUntil(() -> title.equals(title(a)), 10_000)) {
            throw new AssertionError("title " + title(a) + " on " + AppRun.describe(a));
        }
    }

    private ExhibitorProfileShortFragment exhibitorDialog() {
        Fragment[] dialog = new Fragment[1];
        // The dialog is a child fragment of the hall plan fragment, not of the activity. The wait
        // also requires its view, so callers can use getView() without getting null.
        assertTrue(run.waitUntil(() -> (dialog[0] = hallPlan().getChildFragmentManager()
                .findFragmentByTag(HallPlanFragment.TAG_CHILD_EXHIBITOR_PROFILE_DIALOG)) != null
                && dialog[0].getView() != null, 10_000));
        // The extra run lets the dialog fill in its texts and buttons before they are read.
        run.run(500);
        return (ExhibitorProfileShortFragment) dialog[0];
    }

    /**
     * Depth-first search in child order that returns the first AbsListView being shown, skipping
     * hidden ones, or null if there is none.
     */
    private static AbsListView firstList(View v) {
        if (v instanceof AbsListView && v.isShown()) return (AbsListView) v;
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                AbsListView found = firstList(((ViewGroup) v).getChildAt(i));
                if (found != null) return found;
            }
        }
        return null;
    }

    /**
     * The system hands a finished screen's result to the one that asked for it, in a parcel: the
     * caller gets copies of the extras, not the objects the other screen put in.
     */
    private void returnResult(Activity from, Activity to) {
        // The result exists only after the screen has finished, so this waits up to 5 s for
        // isFinishing.
        assertTrue(run.waitUntil(from::isFinishing, 5_000));
        Parcel parcel = Parcel.obtain();
        shadowOf(from).getResultIntent().writeToParcel(parcel, 0);
        // Writing leaves the position at the end, so it is moved back to 0 before the intent is
        // read back as a copy.
        parcel.setDataPosition(0);
        // The intent that started from tells the shadow which startActivityForResult request of to
        // this result answers.
        shadowOf(to).receiveResult(from.getIntent(), shadowOf(from).getResultCode(), Intent.CREATOR.createFromParcel(parcel));
        parcel.recycle();
        run.run(500);
    }

    @Test
    public void aHallAndAStandNamedWithAQuoteReachThePageEscaped() {
        // Index 1 of the fixture halls and index 2 of its sectors are the entries whose names
        // finally restores to "Hall B" and "B-03".
        JsonObject common = AppRun.event1().getAsJsonObject("common");
        JsonObject hall = common.getAsJsonArray("hall").get(1).getAsJsonObject();
        JsonObject sector = common.getAsJsonArray("sectors").get(2).getAsJsonObject();
        // Every test shares this fixture through the static server, so the names are changed under
        // its lock and put back in finally, even when an assertion fails.
        synchronized (AppRun.server) {
            hall.addProperty("name", "Captain's Hall");
            sector.addProperty("name", "Bo's stand");
        }
        try {
            WebView floor = openPlan("Floor plan");
            android(floor).onPageLoaded();
            run.run(300);
            // After onPageLoaded the last three loads are setData, setHall(0) and windowFit(), as
            // the next test checks, so size minus 3 is the data call.
            String data = calls(floor).get(calls(floor).size() - 3);
            // Inside the page's single-quoted JS literals the apostrophe must be written as \'
            // (the Java text "\\'"), or the string would end early.
            assertTrue(data, data.contains("hall_2: {id:2, name:'Captain\\'s Hall'") && data.contains("sector_3: {id:3, name:'Bo\\'s stand'"));
        } finally {
            synchronized (AppRun.server) {
                hall.addProperty("name", "Hall B");
                sector.addProperty("name", "B-03");
            }
        }
    }

    @Test
    public void floorPlanDrawsTheHallsOnTheFloorAndATapOpensTheHall() {
        WebView floor = openPlan("Floor plan");
        // the floor image the sync stored beside the page
        assertTrue(new File(FloorPlanInfoHelper.Companion.getInstance().getBaseUrl(), "floorplan/floor.png").length() > 0);

        android(floor).onPageLoaded();
        run.run(300);
        List<String> calls = calls(floor);
        String data = calls.get(calls.size() - 3);
        // The floor itself is hall_0 with only an image, and its image path is relative to the
        // page's base.
        assertTrue(data, data.startsWith("javascript:FloorPlan.setData({hall_0:{id:0,image:'floorplan/floor.png'},"));
        assertTrue(data, data.contains("hall_1: {id:1, name:'Hall A', image:'floorplan/hall_a.png'")
                && data.contains("points:[[\"0\",\"0\"],[\"400\",\"0\"],[\"400\",\"500\"],[\"0\",\"500\"]]"));
        assertTrue(data, data.contains("hall_2: {id:2, name:'Hall B'") && data.contains("sector_3: {id:3, name:'B-03'"));
        assertEquals("javascript:FloorPlan.setHall(0)", calls.get(calls.size() - 2));
        assertEquals("javascript:FloorPlan.windowFit()", calls.get(calls.size() - 1));

        // The page reports that hall 0 has finished loading, and the app then hides its progress
        // view.
        android(floor).onFinishLoadInfo("0");
        run.run(300);
        assertEquals(View.GONE, run.top().findViewById(R.id.floorPlanProgress).getVisibility());

        android(floor).tapByHall("hall_2");
        HallPlanActivity hall = run.waitFor(HallPlanActivity.class, 10_000);
        // With a default of 0, a missing extra would fail this check rather than pass.
        assertEquals(2L, hall.getIntent().getLongExtra(HallPlanActivity.HALL_ID, 0));
        assertTitle(hall, "Hall B");
    }

    @Test
    public void hallMapShowsTheFloorDataFetchedFromTheFloorDataUrl() {
        WebView floor = openPlan("Hall map");
        // Unlike the floor plan, the hall map uses floor data fetched from the server and cached
        // in preferences. Its image paths are absolute URLs on the server, not local files.
        String fetched = AppDelegate.instance.getSharedPreferences().getString("floor data", null);
        assertNotNull("the floor data is cached", fetched);
        String url = AppRun.server.url();
        assertTrue(fetched, fetched.contains("\"hall_0\":{\"id\":0,\"image\":\"" + url + "/floorplan/floor.png\"}"));
        assertTrue(fetched, fetched.contains("\"hall_1\":{\"id\":1,\"name\":\"Hall A\",\"image\":\"" + url + "/floorplan/hall_a.png\""));

        android(floor).onPageLoaded();
        run.run(300);
        List<String> calls = calls(floor);
        // The cached JSON text goes to the page unchanged, wrapped in the setData call.
        assertEquals("javascript:FloorPlan.setData(" + fetched + ")", calls.get(calls.size() - 3));
        assertEquals("javascript:FloorPlan.setHall(0)", calls.get(calls.size() - 2));

        android(floor).tapByHall("hall_1");
        HallPlanActivity hall = run.waitFor(HallPlanActivity.class, 10_000);
        assertEquals(1L, hall.getIntent().getLongExtra(HallPlanActivity.HALL_ID, 0));
    }

    @Test
    public void hallPlanPagesThroughTheHallsAndAStandOfTwoExhibitorsOffersAChoice() {
        HallPlanActivity hall = openHall(1);
        assertTitle(hall, "Hall A");
        // Hall A is the first page, so there is no previous page.
        assertFalse(hall.findViewById(R.id.previousPage).isEnabled());

        WebView hallA = hallPage(1);
        pageFinished(hallA);
        List<String> calls = calls(hallA);
        // A hall page ends with setData then setHall, and its data opens with that hall itself
        // instead of the floor's hall_0.
        assertTrue(calls.toString(), calls.get(calls.size() - 2).startsWith("javascript:FloorPlan.setData({hall_1: {id:1, name:'Hall A'"));
        assertEquals("javascript:FloorPlan.setHall(1)", calls.get(calls.size() - 1));

        run.click(R.id.nextPage);
        assertTitle(hall, "Hall B");
        // Hall B is the last page, so next is disabled there.
        assertFalse(hall.findViewById(R.id.nextPage).isEnabled());
        run.click(R.id.previousPage);
        assertTitle(hall, "Hall A");

        // A-14 is shared: a chooser names both, and the choice opens that exhibitor's dialog
        android(hallA).tapByStand("2");
        run.run(500);
        Dialog chooser = ShadowDialog.getLatestDialog();
        AbsListView names = ((android.support.v7.app.AlertDialog) chooser).getListView();
        assertEquals("Aalto Sensor Works", names.getAdapter().getItem(0));
        assertEquals("Bluefin Analytics", names.getAdapter().getItem(1));
        // performItemClick needs the row's view, which getView builds here from a null convertView
        // for position 0.
        names.performItemClick(names.getAdapter().getView(0, null, names), 0, 0);
        run.run(300);
        List<String> texts = AppRun.texts(exhibitorDialog().getView());
        assertTrue(texts.toString(), texts.contains("Aalto Sensor Works") && texts.contains("Hall A Stand: A-14")
                && texts.contains("Automation"));
    }

    @Test
    public void shortExhibitorDialogMarksTheStandVisitedAndOffersMeetingMessageAndConnection() {
        openHall(1);
        WebView hallA = hallPage(1);
        pageFinished(hallA);
        // Stand 1 is A-12, which belongs to Nordwind Robotics alone, so the dialog opens at once.
        android(hallA).tapByStand("1");
        ExhibitorProfileShortFragment dialog = exhibitorDialog();
        View view = dialog.getView();
        List<String> texts = AppRun.texts(view);
        assertTrue(texts.toString(), texts.contains("Nordwind Robotics") && texts.contains("Hall A Stand: A-12"));

        // Anna had visited the stand: she unticks it, the server and the DB forget the visit
        CheckBox visited = view.findViewById(R.id.visitedCheck);
        // The fixture starts with this stand visited, so the first click removes the visit.
        assertTrue(visited.isChecked());
        visited.performClick();
        assertTrue(run.waitUntil(() -> !visitedInDb(1, 1), 10_000));
        RecordedRequest visit = null;
        // Keeps the last /visitStand request the server recorded, which is the one this untick
        // sent.
        for (RecordedRequest r : AppRun.server.requests()) if (r.getPath().startsWith("/visitStand")) visit = r;
        HttpUrl url = visit.getRequestUrl();
        // visit=0 asks the server to remove the visit for that exhibitor and sector.
        assertEquals("0", url.queryParameter("visit"));
        assertEquals("1", url.queryParameter("exhibitor_id"));
        assertEquals("1", url.queryParameter("sector_id"));
        assertFalse(AppRun.serverList(101, "visited_stands", 1));
        assertFalse(visited.isChecked());
        // Ticking again brings back the visit in the DB and on the server, so the shared fixture
        // is left as the other tests expect it.
        visited.performClick();
        assertTrue(run.waitUntil(() -> visitedInDb(1, 1), 10_000));
        assertTrue(AppRun.serverList(101, "visited_stands", 1));

        // the connection to Nordwind's admin (111) is dropped
        assertTrue(view.findViewById(R.id.connectionButton).isSelected());
        view.findViewById(R.id.connectionButton).performClick();
        assertTrue(run.waitUntil(() -> !view.findViewById(R.id.connectionButton).isSelected(), 10_000));
        assertFalse(AppRun.serverList(101, "connection", 111));

        view.findViewById(R.id.messageButton).performClick();
        run.run(500);
        assertEquals("Select Contact:", ((TextView) ShadowDialog.getLatestDialog().findViewById(R.id.alertTitle)).getText().toString());
        ShadowDialog.getLatestDialog().dismiss();

        view.findViewById(R.id.meetingButton).performClick();
        Intent meeting = AppRun.started();
        assertEquals(MeetingRequestActivity.class.getName(), meeting.getComponent().getClassName());
        // The extra key is the activity's qualified class name plus ".visitor", and the exhibitor
        // shown in the dialog is passed under it.
        Parcelable visitor = meeting.getParcelableExtra("com.teldelor.demo.meeting.MeetingRequestActivity.visitor");
        assertEquals(1L, ((Exhibitor) visitor).getId());
    }

    @Test
    public void filtersHighlightTheMatchingStandsAndGoToTheirHall() {
        HallPlanActivity hall = openHall(1);
        WebView hallA = hallPage(1);
        pageFinished(hallA);

        // The shadow passes the menu item to the activity as a tap would, which opens the filters
        // screen.
        shadowOf(hall).clickMenuItem(R.id.filterMenuItem);
        FloorPlanFiltersActivity filters = run.waitFor(FloorPlanFiltersActivity.class, 10_000);
        run.run(300);
        // No filter is chosen yet, so nothing is counted.
        assertTrue(AppRun.texts(filters.getWindow().getDecorView()).contains("Found 0 stands at 0 halls"));

        // the category filter lists the exhibitors' categories
        run.clickRow(R.id.listView, 1);
        FloorPlanFilterActivity categories = run.waitFor(FloorPlanFilterActivity.class, 10_000);
        run.run(500);
        List<String> shown = AppRun.texts(categories.getWindow().getDecorView());
        assertTrue(shown.toString(), shown.containsAll(java.util.Arrays.asList("Automation", "Energy", "Packaging")));
        // Back returns without a result, so the filters stay as they were.
        categories.onBackPressed();
        run.waitFor(FloorPlanFiltersActivity.class, 10_000);

        // a country found by search is the one chosen
        run.clickRow(R.id.listView, 0);
        FloorPlanFilterActivity found = run.waitFor(FloorPlanFilterActivity.class, 10_000);
        run.run(500);
        // Searching narrows the list, and the choice is made in the first list shown.
        run.search("ice");
        run.tapRow(firstList(found.getWindow().getDecorView()), "Iceland");
        returnResult(found, filters);
        assertTrue(AppRun.texts(filters.getWindow().getDecorView()).contains("Iceland"));

        // A second country choice, Spain, is made over the earlier one. With Spain chosen, 1 stand
        // in 1 hall matches.
        run.clickRow(R.id.listView, 0);
        FloorPlanFilterActivity countries = run.waitFor(FloorPlanFilterActivity.class, 10_000);
        run.run(500);
        run.tapRow(firstList(countries.getWindow().getDecorView()), "Spain");
        returnResult(countries, filters);
        List<String> texts = AppRun.texts(filters.getWindow().getDecorView());
        assertTrue(texts.toString(), texts.contains("Spain") && texts.contains("Found 1 stands at 1 halls"));

        // a company beside it finds none; clearing that row with its side button counts again
        run.clickRow(R.id.listView, 2);
        FloorPlanFilterActivity companies = run.waitFor(FloorPlanFilterActivity.class, 10_000);
        run.run(500);
        run.tapRow(firstList(companies.getWindow().getDecorView()), "Nordwind Robotics");
        returnResult(companies, filters);
        assertTrue(AppRun.texts(filters.getWindow().getDecorView()).contains("Found 0 stands at 0 halls"));
        ((ListView) filters.findViewById(R.id.listView)).getChildAt(2).findViewById(R.id.side_icon).performClick();
        run.run(500);
        texts = AppRun.texts(filters.getWindow().getDecorView());
        // The cleared row shows its label "Companies" again, and the count goes back to Spain's
        // alone.
        assertTrue(texts.toString(), texts.contains("Companies") && texts.contains("Found 1 stands at 1 halls"));

        shadowOf(filters).clickMenuItem(1);
        // The filters screen finishes with its result, which goes to the hall plan that opened it.
        returnResult(filters, hall);
        // The one matching stand is in Hall B, so the hall plan turns to that hall and highlights
        // stand id 3.
        assertTitle(hall, "Hall B");
        assertTrue(calls(hallA).contains("javascript:FloorPlan.standsHighlight([3])"));
    }

    /**
     * Reads every hall from the DB on each call and looks only at the hall with hallId. It returns
     * the visited flag of the first stand with standId in that hall's sectors, and false when the
     * hall or stand is not found.
     */
    private static boolean visitedInDb(long hallId, long standId) {
        for (Hall hall : AppDelegate.instance.getDbHelper().getAllHalls()) {
            if (hall.getId() != hallId) continue;
            for (Sector sector : hall.getSectors()) {
                for (Stand stand : sector.getStands()) if (stand.getId() == standId) return stand.getVisited();
            }
        }
        return false;
    }
}
