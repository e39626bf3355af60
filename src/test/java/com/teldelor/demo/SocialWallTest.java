/*
 * Robolectric tests for the social wall, where posts from several networks share one grid. Each
 * test logs in, opens the wall from the drawer and waits until the grid's adapter holds five
 * posts. It then binds single positions to read their texts, or clicks them and reads back the
 * intent the app started. Before each test, a browser activity with an https VIEW filter is added
 * to the package manager so web links can resolve. After each test the run's screens are closed.
 * The stub server is set up once for the class.
 */
package com.teldelor.demo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.support.v7.widget.RecyclerView;
import android.view.View;

import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The social wall: the event's Facebook, Twitter, Pinterest and YouTube posts in one grid. */
@RunWith(RobolectricTestRunner.class)
public class SocialWallTest {
    @BeforeClass
    public static void server() {
        AppRun.init();
    }

    private final AppRun run = new AppRun();
    private RecyclerView wall;

    /** A phone has a browser. */
    @Before
    public void browser() {
        // Registers an activity that answers https VIEW intents, which are the kind a tapped post
        // sends.
        ComponentName browser = new ComponentName("org.browser", "org.browser.Main");
        shadowOf(AppRun.app().getPackageManager()).addActivityIfNotPresent(browser);
        shadowOf(AppRun.app().getPackageManager()).addIntentFilterForActivity(browser,
                new IntentFilter(Intent.ACTION_VIEW) {{ addDataScheme("https"); addCategory(Intent.CATEGORY_DEFAULT); }});
    }

    @After
    public void closeScreens() {
        run.close();
    }

    private void openWall() {
        run.loginToMain("anna.berg@example.com", "visitor101");
        run.tapDrawerItem("Social wall");
        wall = run.top().findViewById(R.id.socialList);
        // two Facebook pages, the tweet search, the Pinterest feed and the YouTube uploads
        assertTrue(run.waitUntil(() -> wall.getAdapter() != null && wall.getAdapter().getItemCount() == 5, 30_000));
    }

    /** The post at this position as the grid shows it. */
    @SuppressWarnings("unchecked")
    private View post(int position) {
        RecyclerView.Adapter<RecyclerView.ViewHolder> adapter = wall.getAdapter();
        // Builds and binds a new holder for the position instead of reading a laid-out child, so a
        // post the grid has not placed on screen can still be checked.
        RecyclerView.ViewHolder holder = adapter.createViewHolder(wall, adapter.getItemViewType(position));
        adapter.bindViewHolder(holder, position);
        return holder.itemView;
    }

    private Intent tap(int position) {
        post(position).performClick();
        return AppRun.started();
    }

    @Test
    public void theWallShowsEveryNetworksPostsNewestFirstAndATapOpensOne() {
        openWall();
        String[] titles = {"Opening day", "Harbour Expo", "Hall A is ready", "Stand design ideas", "Robot cell demo"};
        String[] posted = {"Uploaded", "Tweeted", "Posted", "Pinned", "Posted"};
        for (int i = 0; i < titles.length; i++) {
            List<String> texts = AppRun.texts(post(i));
            // The first text is a verb and an age, for example "Tweeted 3 min ago" for posted[1] +
            // " +\\d.* ago". The second starts with the title, so the order of both arrays is the
            // newest-first order being checked.
            assertTrue(texts.toString(), texts.get(0).matches(posted[i] + " +\\d.* ago"));
            assertTrue(texts.toString(), texts.get(1).startsWith(titles[i]));
        }
        // the pin shows its text and its picture, which is asked of the server
        View pin = post(3);
        assertTrue(AppRun.texts(pin).toString(), AppRun.texts(pin).contains("Open stands with lots of light"));
        assertEquals(View.VISIBLE, pin.findViewById(R.id.image).getVisibility());
        // The picture is requested from the server after binding, so the request log is polled for
        // its path rather than checked at once.
        assertTrue(run.waitUntil(() -> AppRun.server.requests().stream().anyMatch(r -> r.getPath().equals("/social/pin_stand.png")), 10_000));
        // Position 0 is the YouTube upload, so its tap must start ACTION_VIEW with the watch URL.
        Intent open = tap(0);
        assertEquals(Intent.ACTION_VIEW, open.getAction());
        assertEquals("https://www.youtube.com/watch?v=vid001", open.getDataString());
    }

    @Test
    public void aFacebookPostOpensInTheFacebookAppAndATweetOnTheWeb() {
        PackageInfo facebook = new PackageInfo();
        facebook.packageName = "com.facebook.katana";
        facebook.applicationInfo = new ApplicationInfo();
        facebook.applicationInfo.packageName = facebook.packageName;
        shadowOf(AppRun.app().getPackageManager()).installPackage(facebook);
        openWall();
        assertEquals("fb://post/4001_1", tap(2).getDataString());
        assertEquals("https://twitter.com/harbourexpo/status/9001", tap(1).getDataString());
    }
}
