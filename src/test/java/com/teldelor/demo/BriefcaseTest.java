/*
 * Robolectric tests that log in, open the briefcase screen from the drawer and drive its list of
 * saved items. Each download is played out by hand: the icon tap queues a request with the
 * shadowed DownloadManager, the helper fetches that request's URI over HTTP, writes the body to
 * the request's destination only on a 200, sets the status and broadcasts the completion. After
 * that the tests check the row icons, the intents sent to a viewer and the toasts. Shared storage
 * is a temp directory created once per class and handed to ShadowEnvironment before each login, so
 * download destinations fall inside it. A test must call openBriefcase before any row helper,
 * because those helpers read the list field that it sets.
 */
package com.teldelor.demo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.DownloadManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.view.View;
import android.widget.ListView;

import com.teldelor.demo.tools.AppDelegate;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Path;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

import org.junit.After;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDownloadManager;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

/** The briefcase: the user's saved images and media, their downloads, the viewer, and removal. */
@RunWith(RobolectricTestRunner.class)
public class BriefcaseTest {
    /**
     * Runs once per class, before JUnit builds the first instance, and so before the field
     * initializer below creates the first AppRun.
     */
    @BeforeClass
    public static void server() {
        AppRun.init();
    }

    private final AppRun run = new AppRun();
    /**
     * Set only by openBriefcase; position, row, shown and tapRow all read it, so calling them
     * earlier ends in a NullPointerException.
     */
    private ListView list;

    @After
    public void close() {
        run.close();
    }

    /** The phone's shared storage, where downloads land and the file provider finds them. */
    private static final Path STORAGE = storage();

    /**
     * Wraps the checked IOException so the static field initializer can call this method; a
     * failure here fails the loading of the class.
     */
    private static Path storage() {
        try {
            return Files.createTempDirectory("storage");
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    private void openBriefcase() {
        // Both the legacy external directory and the public directory point at the same temp
        // folder, so the app's download destination lands there whichever of the two it asks for.
        ShadowEnvironment.setExternalStorageDirectory(STORAGE);
        ShadowEnvironment.setExternalStoragePublicDirectory(STORAGE);
        run.loginToMain("anna.berg@example.com", "visitor101");
        run.tapDrawerItem("Briefcase");
        run.run(1000);
        // Looked up on the top activity after the wait, so the list found is the briefcase list
        // and not one from the previous screen.
        list = run.top().findViewById(R.id.list_view);
    }

    /**
     * Linear scan that builds each row through getView with a null convertView and reads its
     * texts; it returns the first index whose texts hold the title as a whole element, or -1. For
     * rows ["A"], ["B"] and the title "B" it returns 1.
     */
    private int position(String title) {
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            if (AppRun.texts(list.getAdapter().getView(i, null, list)).contains(title)) return i;
        }
        return -1;
    }

    /** The row as the list draws it now. */
    private View row(String title) {
        int i = position(title);
        // Null when the title is absent; the removal checks poll for exactly that null.
        return i < 0 ? null : list.getAdapter().getView(i, null, list);
    }

    /** The row as the screen shows it now. */
    private View shown(String title) {
        // getChildAt counts only the laid-out children, hence the subtraction of the first visible
        // position. A missing title gives -1 minus that position, which getChildAt answers with
        // null.
        return list.getChildAt(position(title) - list.getFirstVisiblePosition());
    }

    private void tapRow(String title) {
        // The clicked view passed is a freshly built row rather than the on-screen child. The
        // position is looked up a second time, so the title must not move between the two calls.
        list.performItemClick(row(title), position(title), 0);
        run.run(300);
    }

    /** A tap on the row's download icon; the host's DownloadManager fetches the file and broadcasts that it finished. */
    private void download(String title) throws Exception {
        row(title).findViewById(R.id.dwnld_wrap).performClick();
        DownloadManager manager = (DownloadManager) AppRun.app().getSystemService(Context.DOWNLOAD_SERVICE);
        ShadowDownloadManager dm = shadowOf(manager);
        long id = -1;
        Cursor queued = manager.query(new DownloadManager.Query());
        // Takes the largest id among the queued downloads as the request the tap just made; the
        // value stays -1 when the query returns no rows.
        for (boolean next = queued.moveToFirst(); next; next = queued.moveToNext()) id = Math.max(id, queued.getLong(queued.getColumnIndex(DownloadManager.COLUMN_ID)));
        queued.close();
        ShadowDownloadManager.ShadowRequest request = shadowOf(dm.getRequest(id));
        // The shadowed manager downloads nothing, so the file is fetched here with a plain OkHttp
        // client; try-with-resources closes the response.
        try (Response response = new OkHttpClient().newCall(new Request.Builder().url(request.getUri().toString()).build()).execute()) {
            // Only a 200 writes the destination file; any other code leaves it unwritten and marks
            // the request as failed.
            if (response.code() == 200) {
                File file = new File(request.getDestination().getPath());
                try (FileOutputStream out = new FileOutputStream(file)) {
                    out.write(response.body().bytes());
                }
            }
            request.setStatus(response.code() == 200 ? DownloadManager.STATUS_SUCCESSFUL : DownloadManager.STATUS_FAILED);
        }
        // The app learns the outcome only from this broadcast carrying the id, the same action the
        // platform sends when a download finishes.
        AppRun.app().sendBroadcast(new Intent(DownloadManager.ACTION_DOWNLOAD_COMPLETE).putExtra(DownloadManager.EXTRA_DOWNLOAD_ID, id));
        run.run(300);
    }

    private static void installViewer() throws Exception {
        ComponentName viewer = new ComponentName("org.viewer", "org.viewer.Show");
        shadowOf(AppRun.app().getPackageManager()).addActivityIfNotPresent(viewer);
        IntentFilter filter = new IntentFilter(Intent.ACTION_VIEW);
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        filter.addDataType("image/*");
        filter.addDataType("application/pdf");
        shadowOf(AppRun.app().getPackageManager()).addIntentFilterForActivity(viewer, filter);
    }

    @Test
    public void savedContentsDownloadOpenInAViewerAndTheStarRemovesOne() throws Exception {
        // The viewer is registered before any row is tapped, because resolving the view intent
        // needs it.
        installViewer();
        openBriefcase();
        assertTrue(AppRun.texts(list).containsAll(java.util.Arrays.asList("Nordwind product sheet", "Nordwind stand")));

        download("Nordwind stand");
        assertEquals(View.VISIBLE, row("Nordwind stand").findViewById(R.id.success_icon).getVisibility());
        tapRow("Nordwind stand");
        // The last recorded intent is the one that the row tap sent.
        Intent view = run.external.get(run.external.size() - 1);
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals("image/png", view.getType());
        // The file is handed over through a content URI under the app's provider authority, not as
        // a file path.
        assertTrue(view.getData().toString(), view.getData().toString().startsWith("content://com.teldelor.demo.provider/"));

        // image 2 and media 2 share their id: a finished download marks its own row only, a PDF
        // opens in a viewer, and removing the image leaves the media item listed
        download("Bluefin stand");
        // Checked on the on-screen children after the broadcast, so the icons that are read belong
        // to the rows actually drawn, not to freshly built copies.
        assertEquals(View.VISIBLE, shown("Bluefin stand").findViewById(R.id.success_icon).getVisibility());
        assertEquals(View.GONE, shown("Bluefin brochure").findViewById(R.id.success_icon).getVisibility());
        download("Bluefin brochure");
        tapRow("Bluefin brochure");
        assertEquals("application/pdf", run.external.get(run.external.size() - 1).getType());
        // Removal is asynchronous; waitUntil polls for up to ten seconds until the row is no
        // longer in the adapter.
        row("Bluefin stand").findViewById(R.id.star_wrapper).performClick();
        assertTrue(run.waitUntil(() -> row("Bluefin stand") == null, 10_000));
        assertTrue(AppRun.texts(list).contains("Bluefin brochure"));

        row("Nordwind product sheet").findViewById(R.id.star_wrapper).performClick();
        assertTrue(run.waitUntil(() -> row("Nordwind product sheet") == null, 10_000));
        // After the second removal, the server's briefcase_media list for user 101 must no longer
        // contain a "1" anywhere in its text.
        assertFalse(AppRun.event1().getAsJsonObject("user_lists")
                .getAsJsonObject("101").getAsJsonArray("briefcase_media").toString().contains("1"));
        // The local user_media table must also hold no row with that id.
        Cursor c = AppDelegate.instance.getDbHelper().getReadableDatabase().rawQuery("SELECT count(*) FROM user_media WHERE user_media_id = 1", null);
        c.moveToFirst();
        assertEquals(0, c.getInt(0));
        c.close();
    }

    @Test
    public void aFailedDownloadAndAFileNoAppOpensAreReported() throws Exception {
        // This test registers no viewer, so a downloaded file that the app tries to open has no
        // app to resolve to.
        openBriefcase();
        download("Nordwind product sheet");
        // This download ends as failed, so its row shows the fail icon and a tap on it reports the
        // failure instead of opening anything.
        assertEquals(View.VISIBLE, row("Nordwind product sheet").findViewById(R.id.fail_icon).getVisibility());
        tapRow("Nordwind product sheet");
        assertEquals("Download failed: unknown reason", ShadowToast.getTextOfLatestToast());

        download("Nordwind stand");
        // The download of the image succeeds here, but with no viewer installed the tap ends in
        // the no-app toast.
        tapRow("Nordwind stand");
        assertEquals("No app can open this file", ShadowToast.getTextOfLatestToast());
    }
}
