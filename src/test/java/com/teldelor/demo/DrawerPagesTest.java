/*
 * Tests that log in as a visitor, open one drawer page each and read what content_frame shows.
 * They cover the info tabs and the HTML loaded into their WebView, the app's name and version, the
 * order, icons and link of the documents, the order of the contacts, and the sponsor pager. That
 * pager appears both on the main screen and in the exhibitor list's header. openPage is the shared
 * path: log in, tap the drawer item, wait, and return the texts of content_frame, which the
 * ordering checks compare by index.
 */
package com.teldelor.demo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.ListView;

import java.util.List;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Drawer pages: info pages, About app, documents, organiser contacts and the sponsor carousel. */
@RunWith(RobolectricTestRunner.class)
public class DrawerPagesTest {
    /**
     * Runs once per class, before the first instance and so before its AppRun is created.
     */
    @BeforeClass
    public static void server() {
        AppRun.init();
    }

    private final AppRun run = new AppRun();

    /**
     * Logs in each time it is called, so each test calls it at most once. The asserts that use
     * indexes rely on the returned texts following the order of the views.
     */
    private List<String> openPage(String title) {
        run.loginToMain("anna.berg@example.com", "visitor101");
        run.tapDrawerItem(title);
        run.run(500);
        return AppRun.texts(run.top().findViewById(R.id.content_frame));
    }

    @Test
    public void infoPagesShowATabPerEntryWithItsTitleAndText() {
        List<String> texts = openPage("About the expo");
        // Both entries' tab labels must be among the page's texts.
        assertTrue(texts.toString(), texts.contains("welcome") && texts.contains("hours"));
        WebView page = run.top().findViewById(R.id.infoPageInfoView);
        // Robolectric's shadow records the HTML last given to loadDataWithBaseURL, so the check
        // reads that data instead of a rendered page.
        String html = shadowOf(page).getLastLoadDataWithBaseURL().data;
        assertTrue(html, html.contains("Welcome") && html.contains("Three days of automation, data and energy technology"));
    }

    @Test
    public void aboutAppShowsTheAppsNameAndVersion() {
        List<String> texts = openPage("About the app");
        assertTrue(texts.contains("Teldelor Demo"));
        // Built from BuildConfig, so the expected text follows the build itself: a name "x" and
        // code 7 give "Version x (7)".
        assertTrue(texts.contains("Version " + BuildConfig.VERSION_NAME + " (" + BuildConfig.VERSION_CODE + ")"));
    }

    @Test
    public void documentsAreSortedWithTheirIconsAndATapOpensTheLink() {
        // a phone has a browser
        ComponentName browser = new ComponentName("org.browser", "org.browser.Main");
        shadowOf(AppRun.app().getPackageManager()).addActivityIfNotPresent(browser);
        // The filter matches https view intents in the default category, so the document's link
        // resolves to this activity.
        shadowOf(AppRun.app().getPackageManager()).addIntentFilterForActivity(browser,
                new IntentFilter(Intent.ACTION_VIEW) {{ addDataScheme("https"); addCategory(Intent.CATEGORY_DEFAULT); }});
        List<String> texts = openPage("Documents");
        // The documents' sort order must put these three titles first, in this order.
        assertEquals("Site map", texts.get(0));
        assertEquals("Exhibitor manual", texts.get(1));
        assertEquals("Visitor guide", texts.get(2));
        ListView list = run.top().findViewById(android.R.id.list);
        ImageView icon = list.getChildAt(0).findViewById(R.id.icon);
        // The shadow remembers which resource the drawable was created from; that resource's entry
        // name must start with ic_mime_.
        int iconRes = shadowOf(icon.getDrawable()).getCreatedFromResId();
        assertTrue(AppRun.app().getResources().getResourceEntryName(iconRes).startsWith("ic_mime_"));
        list.performItemClick(list.getChildAt(0), 0, 0);
        // The intent that the row tap launched.
        Intent open = AppRun.started();
        assertEquals(Intent.ACTION_VIEW, open.getAction());
        assertEquals("https://harbour-expo.example/docs/site_map.png", open.getDataString());
    }

    @Test
    public void contactsFollowTheirSortOrderWithMailLinks() {
        List<String> texts = openPage("Contacts");
        // indexOf gives -1 for a missing title, so requiring services >= 0 together with strictly
        // rising indexes also fails when any of the three is missing.
        int services = texts.indexOf("Exhibitor services"), press = texts.indexOf("Press office"), organiser = texts.indexOf("Organiser");
        assertTrue(texts.toString(), services >= 0 && services < press && press < organiser);
        assertTrue(texts.contains("press@harbour-expo.example"));
        // the partner desk shares the press office's sort value: both show, between their neighbours
        int partners = texts.indexOf("Partner desk");
        // Equal sort values must keep both entries; a missing partner desk gives -1 and fails the
        // first comparison.
        assertTrue(texts.toString(), services < partners && partners < organiser && organiser < texts.indexOf("Visitor services"));
    }

    /** Taps the sponsor Nordwind Robotics in the pager of sponsors and waits for its exhibitor's profile. */
    private void tapNordwind(ViewGroup pager) {
        // Scans only the pager's current children and keeps the last one showing the sponsor; a
        // page that is not laid out is not found.
        View nordwind = null;
        for (int i = 0; i < pager.getChildCount(); i++) {
            if (AppRun.texts(pager.getChildAt(i)).contains("Nordwind Robotics")) nordwind = pager.getChildAt(i);
        }
        assertNotNull("the pager shows the sponsor", nordwind);
        nordwind.performClick();
        // Opening the profile may need a load first, so the wait allows up to twenty seconds.
        run.waitFor(com.teldelor.demo.exhibitor.ExhibitorProfileActivity.class, 20_000);
        assertTrue(AppRun.texts(run.top().getWindow().getDecorView()).contains("Nordwind Robotics"));
    }

    @Test
    public void aSponsorTappedInTheDrawerOrAListsHeaderOpensItsExhibitor() {
        run.loginToMain("anna.berg@example.com", "visitor101");
        tapNordwind(run.top().findViewById(R.id.scrollPager));
        // Finishing the profile returns to MainActivity before the second way in is tried.
        run.top().finish();
        run.waitFor(com.teldelor.demo.activities.MainActivity.class, 10_000);

        // the exhibitor list's header shows the sponsors too
        run.tapDrawerItem("Exhibitors");
        run.run(1000);
        // The header's pager is found by its class inside content_frame.
        tapNordwind(AppRun.find(run.top().findViewById(R.id.content_frame), com.teldelor.demo.ui.widget.AutoScrollViewPager.class));
    }
}
