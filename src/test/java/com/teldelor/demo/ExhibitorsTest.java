/*
 * Tests of the exhibitor and product catalogues that check the lists against the app's own SQLite
 * tables through query. They cover search, category and country filters together with the filter
 * row's clear button, and stars that change connections and favourites both in the DB and on the
 * server. They also cover the profiles reached from rows and the buttons on those profiles. Each
 * catalogue is a pager fragment in content_frame: its items and categories fragments come from its
 * own getters, while the Countries fragment is found among its child fragments by child. Two tests
 * change the mock server itself: one points the API URL at a refusing path, and one adds an
 * exhibitor to event1's data under the server's lock, then restores both in a finally block.
 */
package com.teldelor.demo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.Drawable;
import android.support.design.widget.TabLayout;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.ListFragment;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ListView;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.teldelor.demo.exhibitor.ExhibitorCataloguePagerFragment;
import com.teldelor.demo.exhibitor.ExhibitorProfileActivity;
import com.teldelor.demo.floorplan.HallPlanActivity;
import com.teldelor.demo.fragments.catalogues.CategoriesFragment;
import com.teldelor.demo.fragments.catalogues.CountriesFragment;
import com.teldelor.demo.fragments.myconnections.MyConnectionsFragment;
import com.teldelor.demo.meeting.MeetingRequestActivity;
import com.teldelor.demo.messages.ChatActivity;
import com.teldelor.demo.models.Exhibitor;
import com.teldelor.demo.models.config.CommonSettings;
import com.teldelor.demo.models.floorplan.Hall;
import com.teldelor.demo.products.ProductProfileActivity;
import com.teldelor.demo.sliding.SlidingFragment;
import com.teldelor.demo.tools.AppDelegate;

import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.junit.After;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;

/** Exhibitor and product catalogues, profiles and favourites, reached from the drawer. */
@RunWith(RobolectricTestRunner.class)
public class ExhibitorsTest {
    @BeforeClass
    public static void server() {
        AppRun.init();
    }

    private final AppRun run = new AppRun();

    /** Screens left open would still hear the next test's broadcasts. */
    @After
    public void closeScreens() {
        run.close();
    }

    // --- helpers: what the user sees and taps, and what the DB and the server hold ---

    private Fragment page() {
        // The cast assumes the top activity is a FragmentActivity; the result is whatever fragment
        // is now in content_frame, or null.
        return ((FragmentActivity) run.top()).getSupportFragmentManager().findFragmentById(R.id.content_frame);
    }

    /**
     * Returns the first attached child fragment of that class; if none is attached yet, the
     * AssertionError names both the class and the parent.
     */
    private static <T> T child(Fragment parent, Class<T> cls) {
        for (Fragment f : parent.getChildFragmentManager().getFragments()) if (cls.isInstance(f)) return cls.cast(f);
        throw new AssertionError("no " + cls.getSimpleName() + " in " + parent);
    }

    /** Taps the row's star and waits for the app's DB to hold the answer. */
    private void tapStar(ListView list, String text, String sql, String id, boolean added) {
        int i = AppRun.rowOf(list, text);
        list.getAdapter().getView(i, null, list).findViewById(R.id.star_wrapper).performClick();
        assertTrue(run.waitUntil(() -> query(sql).contains(id) == added, 10_000));
    }

    /** The star of the row showing this text, drawn as the row shows it. */
    private static Bitmap star(ListView list, String text) {
        Drawable star = ((ImageView) list.getAdapter().getView(AppRun.rowOf(list, text), null, list).findViewById(R.id.star_icon)).getDrawable();
        // Draws the drawable at its intrinsic size into an ARGB bitmap so that two stars can be
        // compared pixel by pixel with sameAs; real drawing needs native graphics mode.
        Bitmap drawn = Bitmap.createBitmap(star.getIntrinsicWidth(), star.getIntrinsicHeight(), Bitmap.Config.ARGB_8888);
        star.setBounds(0, 0, drawn.getWidth(), drawn.getHeight());
        star.draw(new Canvas(drawn));
        return drawn;
    }

    /**
     * Reads the first column of every row as a string into a set, so duplicates collapse and order
     * is lost; args bind the ? placeholders.
     */
    private static Set<String> query(String sql, String... args) {
        Set<String> out = new HashSet<>();
        Cursor c = AppDelegate.instance.getDbHelper().getReadableDatabase().rawQuery(sql, args);
        while (c.moveToNext()) out.add(c.getString(0));
        c.close();
        return out;
    }

    private static List<String> texts(Activity a) {
        return AppRun.texts(a.getWindow().getDecorView());
    }

    /** Opens the catalogue's Countries tab, searches and taps the row showing the country. */
    private void searchAndTapCountry(SlidingFragment pager, String search, String country) {
        ((TabLayout) pager.getView().findViewById(R.id.slidingTabs)).getTabAt(2).select();
        run.run(500);
        run.search(search);
        ListView countries = child(pager, CountriesFragment.class).getView().findViewById(R.id.countriesList);
        // The search must narrow the list to exactly the one expected country, or the equality
        // check fails.
        assertEquals(java.util.Arrays.asList(country), AppRun.rows(countries));
        run.tapRow(countries, country);
    }

    // --- jobs ---

    @Test
    public void aStarChangeTheServerRefusesShowsTheStarAgain() {
        run.loginToMain("anna.berg@example.com", "visitor101");
        run.tapDrawerItem("Exhibitors");
        run.run(1000);
        ListView list = ((ListFragment) ((ExhibitorCataloguePagerFragment) page()).getItemsFragment()).getListView();
        // The row view is built once and kept, so every check after the click reads this same
        // view.
        View row = list.getAdapter().getView(AppRun.rowOf(list, "Bluefin Analytics"), null, list);
        CommonSettings settings = AppDelegate.instance.getCommonSettings();
        String api = settings.getApiUrl();
        // Appending /refused sends the star's request to a path the server refuses. The finally
        // block restores the URL even if the wait fails, so later calls in this process reach the
        // real API again.
        settings.setApiUrl(api + "/refused");
        try {
            row.findViewById(R.id.star_wrapper).performClick();
            // The progress bar leaving the visible state marks the request as finished.
            assertTrue(run.waitUntil(() -> row.findViewById(R.id.progressBar).getVisibility() != View.VISIBLE, 10_000));
        } finally {
            settings.setApiUrl(api);
        }
        // After the refusal the star is shown again and is not selected.
        assertEquals(View.VISIBLE, row.findViewById(R.id.star_icon).getVisibility());
        assertFalse(row.findViewById(R.id.star_icon).isSelected());
    }

    @Test
    public void exhibitorCatalogueListsSearchesFiltersRefreshesAndConnects() {
        run.loginToMain("anna.berg@example.com", "visitor101");
        run.tapDrawerItem("Exhibitors");
        run.run(1000);
        ExhibitorCataloguePagerFragment pager = (ExhibitorCataloguePagerFragment) page();
        ListFragment items = (ListFragment) pager.getItemsFragment();
        ListView list = items.getListView();
        Set<String> companies = query("SELECT company FROM exhibitor");
        assertTrue(AppRun.rows(list).containsAll(companies));
        // A row also shows its hall and stand as one combined text.
        assertTrue(AppRun.rows(list).contains("Hall A Stand: A-14"));

        ((MyConnectionsFragment<?>) items).getSearchView().setQuery("blue", false);
        run.run(500);
        assertTrue(AppRun.rows(list).contains("Bluefin Analytics") && !AppRun.rows(list).contains("Nordwind Robotics"));
        ((MyConnectionsFragment<?>) items).getSearchView().setQuery("", false);
        run.run(500);

        // a category with children opens them; a leaf filters the list and shows the filter row
        CategoriesFragment categories = pager.getCategoriesFragment();
        run.tapRow(categories.getListView(), "Energy");
        run.tapRow(categories.getListView(), "Solar");
        View filterRow = items.getView().findViewById(R.id.filtered_param_row);
        assertEquals(View.VISIBLE, filterRow.getVisibility());
        assertTrue(AppRun.texts(filterRow).contains("Solar"));
        assertTrue(AppRun.rows(list).contains("Solaris Grid Systems") && !AppRun.rows(list).contains("Bluefin Analytics"));
        // The filter row's save button clears the filter: the row hides and every company returns.
        filterRow.findViewById(R.id.button_save).performClick();
        run.run(500);
        assertEquals(View.GONE, filterRow.getVisibility());
        assertTrue(AppRun.rows(list).containsAll(companies));

        // a country filters likewise
        CountriesFragment countries = child(pager, CountriesFragment.class);
        run.tapRow(countries.getView().findViewById(R.id.countriesList), "Denmark");
        assertTrue(AppRun.rows(list).contains("Bluefin Analytics") && !AppRun.rows(list).contains("Solaris Grid Systems"));
        filterRow.findViewById(R.id.button_save).performClick();
        run.run(500);
        // a country found by search filters by that country, not by the one first in the whole list
        searchAndTapCountry(pager, "ice", "Iceland");
        assertTrue(AppRun.rows(list).contains("Geysir Thermal") && !AppRun.rows(list).contains("Bluefin Analytics"));
        filterRow.findViewById(R.id.button_save).performClick();
        run.run(500);

        // the star connects Bluefin's admin (Omar, 113) on the server and in the DB, and disconnects
        tapStar(list, "Bluefin Analytics", "SELECT user_id FROM user_connection", "113", true);
        assertTrue(AppRun.serverList(101, "connection", 113));
        tapStar(list, "Bluefin Analytics", "SELECT user_id FROM user_connection", "113", false);
        assertFalse(AppRun.serverList(101, "connection", 113));

        // pull to refresh brings a new exhibitor
        JsonArray onServer = AppRun.event1()
                .getAsJsonObject("common").getAsJsonArray("exhibitor");
        JsonObject late = new JsonObject();
        late.addProperty("id", 61);
        late.addProperty("company", "Quayside Welding");
        late.addProperty("country", "Belgium");
        // The exhibitor is added under the server's lock and followed by touch, so any concurrent
        // request sees the addition together with its marking.
        synchronized (AppRun.server) {
            onServer.add(late);
            AppRun.server.touch();
        }
        try {
            ((SwipeRefreshLayout.OnRefreshListener) items).onRefresh();
            assertTrue(run.waitUntil(() -> AppRun.rows(list).contains("Quayside Welding"), 30_000));
        } finally {
            synchronized (AppRun.server) {
                onServer.remove(late);
                AppRun.server.touch();
            }
        }
    }

    @Test
    public void exhibitorProfileShowsItsCompanyAndItsButtonsWork() {
        run.loginToMain("anna.berg@example.com", "visitor101");
        run.tapDrawerItem("Exhibitors");
        run.run(1000);
        run.tapRow(((ListFragment) ((ExhibitorCataloguePagerFragment) page()).getItemsFragment()).getListView(), "Nordwind Robotics");
        ExhibitorProfileActivity profile = run.waitFor(ExhibitorProfileActivity.class, 10_000);
        run.run(1000);
        List<String> texts = texts(profile);
        for (String shown : new String[]{"Nordwind Robotics", "Hall A Stand: A-12", "Collaborative robots and machine vision for small factories.",
                "Automation", "Arm-6 cobot", "VisionEye camera kit", "Nordwind product sheet"}) {
            assertTrue(shown + " in " + texts, texts.contains(shown));
        }

        // the stand opens its hall's plan
        ((ViewGroup) profile.findViewById(R.id.standsFlexBoxView)).getChildAt(0).performClick();
        Intent hall = AppRun.started();
        assertEquals(HallPlanActivity.class.getName(), hall.getComponent().getClassName());
        // The hall passed in the extra is Hall A, and the exhibitor id passed along with it is 1.
        assertEquals("Hall A", ((Hall) hall.getParcelableExtra(HallPlanActivity.HALL)).getTitle());
        assertEquals(1, hall.getLongExtra(HallPlanActivity.EXHIBITOR_ID, 0));

        // meeting request with the company
        profile.findViewById(R.id.meetingButton).performClick();
        Intent meeting = AppRun.started();
        assertEquals(MeetingRequestActivity.class.getName(), meeting.getComponent().getClassName());
        // The extra's key is a full string literal, and the exhibitor it carries must have id 1.
        assertEquals(1, ((Exhibitor) meeting.getParcelableExtra("com.teldelor.demo.meeting.MeetingRequestActivity.visitor")).getId());

        // message: the user picks one of the company's team, and a chat with them starts
        profile.findViewById(R.id.messageButton).performClick();
        run.run(500);
        // The team picker is the latest dialog; tapping a member's row there starts ChatActivity.
        ListView team = ShadowDialog.getLatestDialog().findViewById(R.id.contacts_list);
        int mia = AppRun.rowOf(team, "Mia Lund");
        team.performItemClick(team.getAdapter().getView(mia, null, team), mia, 0);
        Intent chat = AppRun.started();
        assertEquals(ChatActivity.class.getName(), chat.getComponent().getClassName());

        // Anna is connected to the company's admin (Erik, 111): disconnect, and connect again
        View connect = profile.findViewById(R.id.connectionButton);
        // The button starts out selected, so the user is already connected. Each click is awaited
        // on the button's state and then checked on the server's list for user 101.
        assertTrue(connect.isSelected());
        connect.performClick();
        assertTrue(run.waitUntil(() -> !connect.isSelected(), 10_000));
        assertFalse(AppRun.serverList(101, "connection", 111));
        connect.performClick();
        assertTrue(run.waitUntil(connect::isSelected, 10_000));
        assertTrue(AppRun.serverList(101, "connection", 111));

        // a product opens its profile; Up goes back to the list
        run.tapRow(profile.findViewById(R.id.list_view), "VisionEye camera kit");
        ProductProfileActivity product = run.waitFor(ProductProfileActivity.class, 10_000);
        // Back from the product returns to the profile, and Up on the profile, sent as the home
        // menu item, returns to MainActivity.
        product.onBackPressed();
        run.waitFor(ExhibitorProfileActivity.class, 10_000);
        profile.onOptionsItemSelected(new RoboMenuItem(android.R.id.home));
        run.waitFor(com.teldelor.demo.activities.MainActivity.class, 10_000);
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE) // the stars are drawn
    public void productCatalogueListsSearchesFiltersAndFavourites() {
        run.loginToMain("anna.berg@example.com", "visitor101");
        run.tapDrawerItem("Products");
        run.run(1000);
        SlidingFragment pager = (SlidingFragment) page();
        ListFragment items = (ListFragment) ((com.teldelor.demo.interfaces.CataloguePagerFragment) pager).getItemsFragment();
        ListView list = items.getListView();
        // Products with an empty title are left out of the expected set.
        Set<String> titles = query("SELECT title FROM product WHERE title <> ''");
        assertTrue(AppRun.rows(list).containsAll(titles));
        // a row that showed an untitled product shows the next product's title
        View recycled = list.getAdapter().getView(AppRun.rowOf(list, "Spare parts kit for the HeatLoop."), null, list);
        assertTrue(AppRun.texts(list.getAdapter().getView(AppRun.rowOf(list, "EdgeBox 200"), recycled, list)).contains("EdgeBox 200"));

        ((MyConnectionsFragment<?>) items).getSearchView().setQuery("edge", false);
        run.run(500);
        assertTrue(AppRun.rows(list).contains("EdgeBox 200") && !AppRun.rows(list).contains("Arm-6 cobot"));
        ((MyConnectionsFragment<?>) items).getSearchView().setQuery("", false);
        run.run(500);

        CategoriesFragment categories = ((com.teldelor.demo.interfaces.CataloguePagerFragment) pager).getCategoriesFragment();
        run.tapRow(categories.getListView(), "Automation");
        run.tapRow(categories.getListView(), "Vision systems");
        assertTrue(AppRun.rows(list).contains("VisionEye camera kit") && !AppRun.rows(list).contains("Arm-6 cobot"));
        items.getView().findViewById(R.id.button_save).performClick();
        run.run(500);

        // A country filter narrows the product list, and the save button clears it again before
        // the search case.
        run.tapRow(child(pager, CountriesFragment.class).getView().findViewById(R.id.countriesList), "Spain");
        assertTrue(AppRun.rows(list).contains("SunPanel 400W") && !AppRun.rows(list).contains("EdgeBox 200"));
        items.getView().findViewById(R.id.button_save).performClick();
        run.run(500);
        searchAndTapCountry(pager, "ice", "Iceland");
        assertTrue(AppRun.rows(list).contains("HeatLoop pump") && !AppRun.rows(list).contains("EdgeBox 200"));
        items.getView().findViewById(R.id.button_save).performClick();
        run.run(500);

        // Product 3 goes into the favourites, checked first in the DB and then on the server.
        tapStar(list, "StreamLens dashboard", "SELECT product_id FROM user_favorite_product", "3", true);
        assertTrue(AppRun.serverList(101, "favorite_products", 3));
        // a starred row's star draws otherwise than an unstarred one's, and like it again once unstarred
        assertFalse(star(list, "StreamLens dashboard").sameAs(star(list, "EdgeBox 200")));
        tapStar(list, "StreamLens dashboard", "SELECT product_id FROM user_favorite_product", "3", false);
        assertFalse(AppRun.serverList(101, "favorite_products", 3));
        assertTrue(star(list, "StreamLens dashboard").sameAs(star(list, "EdgeBox 200")));

        run.tapRow(list, "EdgeBox 200");
        assertTrue(texts(run.waitFor(ProductProfileActivity.class, 10_000)).contains("EdgeBox 200"));
    }

    @Test
    public void favouriteProductsListTheUsersFavourites() {
        run.loginToMain("anna.berg@example.com", "visitor101");
        run.tapDrawerItem("Favourite products");
        run.run(1000);
        List<String> shown = AppRun.rows(((ListFragment) page()).getListView());
        // The expected favourites come from a join on product_id, and two known titles must be
        // among them.
        Set<String> favourites = query("SELECT title FROM product JOIN user_favorite_product USING (product_id)");
        assertTrue(favourites.contains("Arm-6 cobot") && favourites.contains("SunPanel 400W"));
        assertTrue(shown.containsAll(favourites));
        assertFalse(shown.contains("EdgeBox 200"));
    }

    @Test
    public void companyProductsListTheUsersCompanysProductsWithoutButtons() {
        run.loginToMain("erik.dahl@example.com", "exhibitor111");
        run.tapDrawerItem("Company products");
        run.run(1000);
        ListView list = ((ListFragment) page()).getListView();
        // The company's own products are those with exhibitor_id 1 in the local table.
        Set<String> own = query("SELECT title FROM product WHERE exhibitor_id = 1");
        assertTrue(own.contains("Arm-6 cobot"));
        assertTrue(AppRun.rows(list).containsAll(own));
        assertFalse(AppRun.rows(list).contains("EdgeBox 200"));

        // his own product and his own company show no message, meeting or connect buttons
        run.tapRow(list, "Arm-6 cobot");
        ProductProfileActivity product = run.waitFor(ProductProfileActivity.class, 10_000);
        // For the user's own product the whole button block is hidden.
        assertEquals(View.GONE, product.findViewById(R.id.buttons_block).getVisibility());
        product.findViewById(R.id.exhibitorImage).performClick();
        run.run(200);
        ExhibitorProfileActivity company = run.waitFor(ExhibitorProfileActivity.class, 10_000);
        run.run(500);
        assertTrue(texts(company).contains("Nordwind Robotics"));
        assertEquals(View.GONE, company.findViewById(R.id.buttons_block).getVisibility());
    }

    @Test
    public void productProfileShowsTheProductAndItsButtonsWork() throws InterruptedException {
        run.loginToMain("anna.berg@example.com", "visitor101");
        run.tapDrawerItem("Products");
        run.run(1000);
        run.tapRow(((ListFragment) ((com.teldelor.demo.interfaces.CataloguePagerFragment) page()).getItemsFragment()).getListView(), "Arm-6 cobot");
        ProductProfileActivity product = run.waitFor(ProductProfileActivity.class, 10_000);
        run.run(1000);
        List<String> texts = texts(product);
        for (String shown : new String[]{"Arm-6 cobot", "Six-axis collaborative arm, 6 kg payload.", "Industrial robots"}) {
            assertTrue(shown + " in " + texts, texts.contains(shown));
        }

        // Anna's favourite: the star takes it off and puts it back
        View star = product.findViewById(R.id.connectionButton);
        // The star starts out selected, because the product is already a favourite.
        assertTrue(star.isSelected());
        star.performClick();
        // the answer waits on the main looper while memory is collected: the star is still told
        for (long end = System.currentTimeMillis() + 10_000; AppRun.serverList(101, "favorite_products", 1)
                && System.currentTimeMillis() < end; ) Thread.sleep(20);
        System.gc();
        assertTrue(run.waitUntil(() -> !star.isSelected(), 10_000));
        assertFalse(AppRun.serverList(101, "favorite_products", 1));
        // The removal must also reach the local favourites table.
        assertFalse(query("SELECT product_id FROM user_favorite_product").contains("1"));
        star.performClick();
        assertTrue(run.waitUntil(star::isSelected, 10_000));
        assertTrue(AppRun.serverList(101, "favorite_products", 1));

        product.findViewById(R.id.meetingButton).performClick();
        Intent meeting = AppRun.started();
        assertEquals(MeetingRequestActivity.class.getName(), meeting.getComponent().getClassName());
        assertEquals(1, ((Exhibitor) meeting.getParcelableExtra("com.teldelor.demo.meeting.MeetingRequestActivity.visitor")).getId());

        // the exhibitor's logo opens its profile; the same product there goes back
        product.findViewById(R.id.exhibitorImage).performClick();
        ExhibitorProfileActivity exhibitor = run.waitFor(ExhibitorProfileActivity.class, 10_000);
        run.run(1000);
        assertTrue(texts(exhibitor).contains("Nordwind Robotics"));
        run.tapRow(exhibitor.findViewById(R.id.list_view), "Arm-6 cobot");
        // Tapping the same product in the exhibitor's list brings back the existing product
        // activity; the check compares the two objects by identity.
        assertTrue(run.top() == product);
    }

    @Test
    public void aClearedFilterResetsTheBreadcrumbAndProductMessageChoosesAContact() {
        run.loginToMain("anna.berg@example.com", "visitor101");
        run.tapDrawerItem("Exhibitors");
        run.run(1000);
        ExhibitorCataloguePagerFragment pager = (ExhibitorCataloguePagerFragment) page();
        CategoriesFragment categories = pager.getCategoriesFragment();
        run.tapRow(categories.getListView(), "Energy");
        View breadcrumb = categories.getView().findViewById(R.id.navigation);
        assertTrue(AppRun.texts(breadcrumb).contains("Energy"));
        run.tapRow(categories.getListView(), "Solar");
        ((ListFragment) pager.getItemsFragment()).getView().findViewById(R.id.button_save).performClick();
        run.run(500);
        // The breadcrumb's texts, printed as a list, must be exactly "[All]", so clearing the
        // filter leaves only that one entry.
        assertEquals("[All]", AppRun.texts(breadcrumb).toString());
        // The categories list is back at its top level.
        assertTrue(AppRun.rows(categories.getListView()).contains("Automation"));

        // the product's message button lets the user pick one of its exhibitor's team
        run.tapDrawerItem("Products");
        run.run(1000);
        run.tapRow(((ListFragment) ((com.teldelor.demo.interfaces.CataloguePagerFragment) page()).getItemsFragment()).getListView(), "Arm-6 cobot");
        ProductProfileActivity product = run.waitFor(ProductProfileActivity.class, 10_000);
        run.run(500);
        product.findViewById(R.id.messageButton).performClick();
        run.run(500);
        // The latest dialog after the message button is the picker listing the exhibitor's team.
        ListView team = ShadowDialog.getLatestDialog().findViewById(R.id.contacts_list);
        AppRun.rowOf(team, "Mia Lund");
    }
}
