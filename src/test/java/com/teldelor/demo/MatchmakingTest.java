/*
 * Tests matchmaking for user 102: the ranked proposal cards, the My matches list and the filter
 * screens, all against the shared server. Before each test the server's matchmaking object and
 * user 102's lists are deep-copied; after it the runner is closed and the copies are put back in
 * place. That way the swipes, stars and filter ticks one test sends do not change the next test's
 * proposals. serverHas reads the server's JSON by a slash path, so tests can wait for a request's
 * effect. tapForIntent and returnResult stand in for screen changes that Robolectric does not
 * carry out by itself.
 */
package com.teldelor.demo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Parcel;
import android.support.v4.app.NavUtils;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.SearchView;
import android.view.View;
import android.widget.ListView;

import com.chauthai.swipereveallayout.SwipeRevealLayout;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonPrimitive;
import com.mindorks.placeholderview.SwipePlaceHolderView;
import com.teldelor.demo.activities.MainActivity;
import com.teldelor.demo.matching.MatchingTinderCard;
import com.teldelor.demo.matching.config.BMFilterConfigActivity;
import com.teldelor.demo.matching.config.FilterListActivity;
import com.teldelor.demo.matching.model.FilterItemInterface;
import com.teldelor.demo.matching.model.MatchingFilterContent;
import com.teldelor.demo.meeting.MeetingRequestActivity;
import com.teldelor.demo.messages.ChatActivity;
import com.teldelor.demo.models.Person;

import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Matchmaking (visitor victor.hale, 102): the proposals' swipe cards, My matches and the filter screens. */
@RunWith(RobolectricTestRunner.class)
public class MatchmakingTest {
    /**
     * Runs once before the class's tests, so every test shares one server.
     */
    @BeforeClass
    public static void server() {
        AppRun.init();
    }

    private final AppRun run = new AppRun();
    /**
     * Snapshot of the server's matchmaking object, taken before each test and put back after it.
     */
    private JsonObject savedMatchmaking;
    /**
     * Snapshot of user 102's lists, taken and restored together with the matchmaking object.
     */
    private JsonObject savedLists;

    /** The server's matchmaking state and Victor's lists, put back after each test. */
    @Before
    public void save() {
        synchronized (AppRun.server) {
            // deepCopy is needed because the server keeps changing these objects in place while
            // the test runs; a plain reference would change along with them and restore nothing.
            savedMatchmaking = AppRun.event1().getAsJsonObject("matchmaking").deepCopy();
            savedLists = AppRun.event1().getAsJsonObject("user_lists").getAsJsonObject("102").deepCopy();
        }
    }

    @After
    public void restore() {
        // The runner is closed before the data is put back, so work the app still has running
        // cannot write into the restored objects.
        run.close();
        synchronized (AppRun.server) {
            // add replaces the whole member, so keys the test created inside it are dropped. The
            // saved object itself becomes the server's live one, and the next @Before copies it
            // again.
            AppRun.event1().add("matchmaking", savedMatchmaking);
            AppRun.event1().getAsJsonObject("user_lists").add("102", savedLists);
        }
    }

    /** Whether the server's list at this path in event 1 (e.g. "user_lists/102/bm") holds the id. */
    private static boolean serverHas(String path, long id) {
        synchronized (AppRun.server) {
            JsonElement node = AppRun.event1();
            // Each key steps one level down; once a step meets a missing key or a non-object, node
            // stays null. Example: "user_lists/102/bm" goes event 1, then user_lists, then 102,
            // then the bm array.
            for (String key : path.split("/")) node = node != null && node.isJsonObject() ? node.getAsJsonObject().get(key) : null;
            // contains compares with Gson's JsonPrimitive equality, which matches a stored
            // integral number of the same value.
            return node != null && node.isJsonArray() && node.getAsJsonArray().contains(new JsonPrimitive(id));
        }
    }

    private void openMatchmaking() {
        // Logs in as user 102 and opens Matchmaking from the drawer, then waits up to 20 seconds
        // for the deck to hold at least one card.
        run.loginToMain("victor.hale@example.com", "vip102");
        run.tapDrawerItem("Matchmaking");
        assertTrue(run.waitUntil(() -> !cards().isEmpty(), 20_000));
    }

    private List<Object> cards() {
        SwipePlaceHolderView deck = run.top().findViewById(R.id.tinderSwipeView);
        // Returns an empty list when the deck is not on the top screen, so the waitUntil
        // conditions that call this never throw while the screen changes.
        return deck == null ? new ArrayList<>() : deck.getAllResolvers();
    }

    private List<Long> deckIds() {
        List<Long> ids = new ArrayList<>();
        // Each resolver is a MatchingTinderCard; the list keeps the deck's order, so index 0 is
        // the card the buttons act on.
        for (Object card : cards()) ids.add(((MatchingTinderCard) card).getProfile().getId());
        return ids;
    }

    /** Taps a button and takes the screen the app asks for, before the runner starts it. */
    private Intent tapForIntent(View button) {
        // performClick returns true only if a click listener ran, so a button with no listener
        // fails here rather than later.
        assertTrue(button.performClick());
        return AppRun.started();
    }

    @Test
    public void theProposalsAreRankedCardsWhoseButtonsActOnTheTopOne() {
        openMatchmaking();
        // The expected deck order is the proposals' ranking for user 102, with 111 on top.
        assertEquals(java.util.Arrays.asList(111L, 101L, 113L, 104L), deckIds());
        MatchingTinderCard top = (MatchingTinderCard) cards().get(0);
        assertEquals("83.3%", top.getProgressTextView().getText().toString());
        assertEquals("Norway", top.getCountry().getText().toString());
        assertTrue(AppRun.texts(top.getEnquiry()).containsAll(java.util.Arrays.asList("Find buyers", "Find business partners")));
        assertTrue(AppRun.texts(top.getCategories()).toString(), AppRun.texts(top.getCategories()).contains("Analytics platforms"));

        // The meeting and message buttons open their screens for the top card's account, 111, and
        // do not change the deck.
        Intent meeting = tapForIntent(run.top().findViewById(R.id.tinderMeetingButton));
        assertEquals(MeetingRequestActivity.class.getName(), meeting.getComponent().getClassName());
        assertEquals(111L, ((Person) meeting.getParcelableExtra(MeetingRequestActivity.TAG_REQUEST_VISITOR)).getAccountId());
        Intent chat = tapForIntent(run.top().findViewById(R.id.tinderMessageButton));
        assertEquals(ChatActivity.class.getName(), chat.getComponent().getClassName());
        assertEquals(111L, ((Person) chat.getParcelableExtra(ChatActivity.ARG_CORRESPONDENT_PERSON)).getAccountId());

        // right: a match and a favourite; left: not relevant
        Person erik = top.getProfile().getPerson();
        // Confirm adds 111 to user 102's bm list on the server and marks the person as a
        // favourite; My matches then holds 3 rows.
        run.click(R.id.tinderConfirmButton);
        assertTrue(run.waitUntil(() -> serverHas("user_lists/102/bm", 111) && erik.isFavoriteFn(), 20_000));
        RecyclerView matches = run.top().findViewById(R.id.matchingList);
        assertEquals(3, matches.getAdapter().getItemCount());
        // Reject now acts on 101, the new top card, adding it to the server's not-relevant list;
        // 113 and 104 remain.
        run.click(R.id.tinderRejectButton);
        assertTrue(run.waitUntil(() -> serverHas("matchmaking/not_relevant/102", 101), 20_000));
        assertEquals(java.util.Arrays.asList(113L, 104L), deckIds());
    }

    @Test
    public void myMatchesAreListedByRankSearchableWithMessageMeetingAndStar() {
        openMatchmaking();
        // My matches must list two people in rank order, with the first showing its match
        // percentage.
        run.click(R.id.matchmakingMyMatchesArrow);
        run.run(1000);
        RecyclerView list = run.top().findViewById(R.id.matchingList);
        assertEquals(2, list.getAdapter().getItemCount());
        String first = AppRun.texts(list.getChildAt(0)).toString();
        assertTrue(first, first.contains("Lena Fischer") && first.contains("75.0%"));
        assertTrue(AppRun.texts(list.getChildAt(1)).toString().contains("Paula Reyes"));

        SearchView search = AppRun.find(run.top().getWindow().getDecorView(), SearchView.class);
        // The query narrows the list to the one matching row, which is then the first child.
        search.setQuery("pau", false);
        run.run(500);
        assertEquals(1, list.getAdapter().getItemCount());
        View paula = list.getChildAt(0);
        ((SwipeRevealLayout) paula.findViewById(R.id.matchingCell)).open(false);
        Intent chat = tapForIntent(paula.findViewById(R.id.matchingMessageButton));
        assertEquals(103L, ((Person) chat.getParcelableExtra(ChatActivity.ARG_CORRESPONDENT_PERSON)).getId());
        Intent meeting = tapForIntent(paula.findViewById(R.id.matchingMeetingButton));
        assertEquals(MeetingRequestActivity.class.getName(), meeting.getComponent().getClassName());
        // The star adds 103 to user 102's connection list on the server.
        paula.findViewById(R.id.star_icon).performClick();
        assertTrue(run.waitUntil(() -> serverHas("user_lists/102/connection", 103), 20_000));
    }

    private void tapRow(String text) {
        // Uses the first ListView under the content view, waits for it to have rows, then taps the
        // row with that text.
        ListView list = AppRun.find(run.top().findViewById(android.R.id.content), ListView.class);
        assertTrue(run.waitUntil(() -> list.getAdapter() != null && list.getAdapter().getCount() > 0, 20_000));
        run.tapRow(list, text);
    }

    /**
     * The system's navigate-up, which Robolectric leaves out: the screen closes and its result goes to its
     * parent, through a parcel as Android hands it from one screen to another.
     */
    private void returnResult(Activity from, Activity to) {
        // The target must be the parent declared for the closing screen, so a changed parent in
        // the manifest fails the test here.
        assertEquals(to.getComponentName(), NavUtils.getParentActivityIntent(from).getComponent());
        // finish comes first so the result the screen set is final before it is read.
        from.finish();
        Intent result = shadowOf(from).getResultIntent();
        if (result != null) {
            // Writing the result to a parcel and reading it back makes every extra go through
            // marshalling, as it does between screens on a device; an extra that cannot be
            // parcelled fails here.
            Parcel parcel = Parcel.obtain();
            result.writeToParcel(parcel, 0);
            parcel.setDataPosition(0);
            result = Intent.CREATOR.createFromParcel(parcel);
            parcel.recycle();
            // Extras read from a parcel need the app's class loader to rebuild the app's own
            // Parcelable types.
            result.setExtrasClassLoader(to.getClassLoader());
        }
        // Hands the target the closing screen's result code and result, with its intent as the
        // request.
        shadowOf(to).receiveResult(from.getIntent(), shadowOf(from).getResultCode(), result);
        // Gives work posted by onActivityResult time to run before the test continues.
        run.run(300);
    }

    @Test
    public void theSettingsOpenTheFiltersWhoseTicksTheProposalsFollow() {
        openMatchmaking();
        MainActivity main = (MainActivity) run.top();
        run.click(R.id.matchmakingMyMatchesArrow);
        run.click(R.id.matchingSettingsButton);
        FilterListActivity filters = run.waitFor(FilterListActivity.class, 20_000);
        tapRow("Countries");
        BMFilterConfigActivity countries = run.waitFor(BMFilterConfigActivity.class, 20_000);
        tapRow("Poland");
        // The server's country filter for user 102 must hold the chosen option's id before the
        // screen is left.
        assertTrue(run.waitUntil(() -> serverHas("matchmaking/filters/102/country", 616), 20_000));
        run.click(R.id.filterDoneButton);
        returnResult(countries, filters);
        assertEquals(filters, run.top());
        // the group came back with its options, Poland ticked
        ListView groups = AppRun.find(filters.findViewById(android.R.id.content), ListView.class);
        MatchingFilterContent group = (MatchingFilterContent) groups.getAdapter().getItem(AppRun.rowOf(groups, "Countries"));
        List<String> ticked = new ArrayList<>();
        for (FilterItemInterface option : group.getItems()) if (option.isSelected()) ticked.add(option.getTitle());
        assertEquals(java.util.Collections.singletonList("Poland"), ticked);
        run.click(R.id.done_btn);
        returnResult(filters, main);
        // The reloaded proposals must follow the new filter, leaving only 104.
        assertTrue(run.waitUntil(() -> deckIds().equals(java.util.Collections.singletonList(104L)), 20_000));
    }
}
