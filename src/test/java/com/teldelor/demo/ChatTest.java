/*
 * Messaging tests that log in as different accounts and drive the drawer, the participants list,
 * the messages screen with its contact strip and its right-hand favourites drawer, and a
 * one-to-one chat. Each result is checked on both sides: message reads the server's copy from
 * event1's messages array, and readFlag reads the app's copy from the user_message table. sendAs
 * plays another account by logging in to the server's OAuth endpoint with OkHttp and posting to
 * sendmessage with the token and id it gets back. Only a forced synchronization then brings that
 * message into the app. Each test gets its own AppRun, which is closed after it.
 */
package com.teldelor.demo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.database.Cursor;
import android.support.v4.app.ListFragment;
import android.support.v4.view.GravityCompat;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.SearchView;
import android.view.View;
import android.widget.ListView;

import com.google.gson.JsonObject;
import com.teldelor.demo.activities.MainActivity;
import com.teldelor.demo.messages.ChatActivity;
import com.teldelor.demo.synchronization.SynchronizationService;
import com.teldelor.demo.tools.AppDelegate;

import java.util.Arrays;
import java.util.List;

import okhttp3.FormBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

import org.junit.After;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Messages: chat from the menu and with a person, the contacts list, and the drawer's unread badge. */
@RunWith(RobolectricTestRunner.class)
public class ChatTest {
    @BeforeClass
    public static void server() {
        AppRun.init();
    }

    private final AppRun run = new AppRun();

    /**
     * Linear scan of the messages array for the id; it returns null when no message matches, so a
     * caller that chains get on the result throws a NullPointerException.
     */
    private static JsonObject message(long id) {
        for (com.google.gson.JsonElement m : AppRun.event1().getAsJsonArray("messages")) {
            if (m.getAsJsonObject().get("id").getAsLong() == id) return m.getAsJsonObject();
        }
        return null;
    }

    private static int readFlag(long id) {
        Cursor c = AppDelegate.instance.getDbHelper().getReadableDatabase()
                .rawQuery("SELECT readed FROM user_message WHERE message_id = ?", new String[]{String.valueOf(id)});
        // Gives -1 when no row exists yet; callers compare the result with 1, so a missing row
        // counts as not read.
        int flag = c.moveToFirst() ? c.getInt(0) : -1;
        c.close();
        return flag;
    }

    @After
    public void close() {
        run.close();
    }

    /**
     * The texts under the given view id in the top activity, so the id must belong to the screen
     * that is showing now.
     */
    private List<String> shown(int id) {
        return AppRun.texts(run.top().findViewById(id));
    }

    @Test
    public void theMenuChatShowsConversationsMarksReadAddsAFavouriteAndSends() {
        MainActivity main = run.loginToMain("paula.reyes@example.com", "press103");
        // her drawer shows My account's Messages, not Company admin's
        assertTrue(run.waitUntil(() -> AppRun.texts(drawerItem("Messages")).contains("1"), 10_000));
        // she stars Chloe Martin among the participants
        run.tapDrawerItem("Participants");
        run.run(1000);
        // The participants list is the ListFragment now in content_frame, taken after the wait so
        // that it is the fragment the drawer tap put there.
        ListView participants = ((ListFragment) main.getSupportFragmentManager().findFragmentById(R.id.content_frame)).getListView();
        // The list may still be loading after the wait, so this polls for up to twenty seconds.
        assertTrue(run.waitUntil(() -> AppRun.rows(participants).contains("Ms Chloe Martin"), 20_000));
        // The star is clicked on a freshly built view of the row found by name.
        participants.getAdapter().getView(AppRun.rowOf(participants, "Chloe Martin"), null, participants).findViewById(R.id.star_wrapper).performClick();
        // Polls the server until user 103's connection list holds 105, which means the star's
        // request has reached the server.
        assertTrue(run.waitUntil(() -> AppRun.serverList(103, "connection", 105), 10_000));
        run.tapDrawerItem("Messages");
        run.run(2000);
        // The contact strip must show both the contact and the count "2".
        assertTrue(shown(R.id.messageContacts).toString(), shown(R.id.messageContacts).containsAll(Arrays.asList("Mr Jan Kowalski", "2")));
        RecyclerView messages = main.findViewById(R.id.messageRecyclerView);
        // Scrolling toward the third item brings the unread messages on screen. Messages 31 and 33
        // must then both reach readed = 1 in the local table.
        messages.smoothScrollToPosition(2);
        assertTrue(run.waitUntil(() -> readFlag(31) == 1 && readFlag(33) == 1, 10_000));
        assertTrue(shown(R.id.messageRecyclerView).contains("Thursday at 10:00 at the press office?"));
        // Once the local flags are set, the server's copy of message 33 must already have is_read
        // set to true.
        assertEquals(true, message(33).get("is_read").getAsBoolean());

        DrawerLayout drawer = main.findViewById(R.id.drawer_layout);
        // On this screen the right-hand contacts drawer can be opened.
        assertEquals(DrawerLayout.LOCK_MODE_UNLOCKED, drawer.getDrawerLockMode(GravityCompat.END));
        ListView favourites = main.findViewById(R.id.rightDrawerContent).findViewById(android.R.id.list);
        // the next sync brings the starred person into the contacts
        SynchronizationService.runSynchronizeNow(AppRun.app());
        assertTrue(run.waitUntil(() -> AppRun.rows(favourites).contains("Ms Chloe Martin"), 20_000));
        ((SearchView) main.findViewById(R.id.contactsSearchView)).setQuery("lena", false);
        run.run(300);
        assertEquals(1, favourites.getAdapter().getCount());
        // Tapping that only row switches the conversation to the contact it shows.
        favourites.performItemClick(favourites.getAdapter().getView(0, null, favourites), 0, 0);
        run.run(500);
        assertTrue(shown(R.id.messageContacts).toString(), shown(R.id.messageContacts).contains("Lena Fischer"));

        run.type(R.id.messageTextEdit, "Will the keynote slides be online?");
        run.click(R.id.messageSendButton);
        assertTrue(shown(R.id.messageRecyclerView).contains("Will the keynote slides be online?"));
        // Polls for up to ten seconds until the local table holds exactly one message from 103 to
        // 121 whose message_id is above zero.
        assertTrue(run.waitUntil(() -> {
            Cursor c = AppDelegate.instance.getDbHelper().getReadableDatabase().rawQuery(
                    "SELECT count(*) FROM user_message WHERE message_id > 0 AND sender_id = 103 AND receiver_id = 121", null);
            c.moveToFirst();
            int n = c.getInt(0);
            c.close();
            return n == 1;
        }, 10_000));
        // Checked again after a further wait, so a later reload of the list must still show the
        // sent text.
        run.run(1500);
        assertTrue(shown(R.id.messageRecyclerView).contains("Will the keynote slides be online?"));

        RecyclerView strip = main.findViewById(R.id.messageContacts);
        // Every child of the strip that shows the name is clicked, switching the conversation back
        // to that contact.
        for (int i = 0; i < strip.getChildCount(); i++) {
            if (AppRun.texts(strip.getChildAt(i)).contains("Mr Jan Kowalski")) strip.getChildAt(i).performClick();
        }
        run.run(500);
        assertTrue(shown(R.id.messageRecyclerView).contains("Gladly. Which day suits you?"));
    }

    /** Another account sends a message through the server, as its app does. */
    private static void sendAs(String user, String password, long to, String text) throws Exception {
        // A separate client with none of the app's state, so the request goes out as the other
        // account only.
        OkHttpClient http = new OkHttpClient();
        // The credentials are posted as a form, and the JSON reply supplies the token and id used
        // for the send.
        Response login = http.newCall(new Request.Builder().url(AppRun.server.url() + "/oauth/authorize?event_id=1")
                .post(new FormBody.Builder().add("username", user).add("password", password).build()).build()).execute();
        JsonObject session = new com.google.gson.JsonParser().parse(login.body().string()).getAsJsonObject();
        // The token and id travel in the query string; the body carries the recipient, a
        // placeholder title, the text and a zero timestamp.
        Response sent = http.newCall(new Request.Builder().url(AppRun.server.url() + "/sendmessage?event_id=1&token="
                + session.get("token").getAsString() + "&id=" + session.get("id").getAsLong())
                .post(new FormBody.Builder().add("to", String.valueOf(to)).add("title", "_").add("message", text)
                        .add("timestamp", "0").build()).build()).execute();
        // Only the send's status is asserted; a failed login would already throw when the token is
        // read.
        assertEquals(200, sent.code());
    }

    @Test
    public void aChatWithAPersonShowsItsHistoryAndTheirNextMessage() throws Exception {
        run.loginToMain("anna.berg@example.com", "visitor101");
        // Opens the chat directly with person 121, loaded from the local DB, without going through
        // any list.
        ChatActivity.startChat(run.top(), AppDelegate.instance.getDbHelper().getPersonById(121));
        run.waitFor(ChatActivity.class, 10_000);
        run.run(1500);
        assertTrue(shown(R.id.messageRecyclerView).toString(),
                shown(R.id.messageRecyclerView).contains("The keynote slides will be in the briefcase after the talk."));

        sendAs("lena.fischer@example.com", "speaker121", 101, "The slides are up now.");
        // The app sees the new message only after this forced synchronization, so the wait that
        // follows allows up to twenty seconds.
        SynchronizationService.runSynchronizeNow(AppRun.app());
        assertTrue(run.waitUntil(() -> shown(R.id.messageRecyclerView).contains("The slides are up now."), 20_000));
    }

    /** The drawer's item with this title, as the drawer shows it. */
    private View drawerItem(String title) {
        ListView drawer = run.top().findViewById(R.id.left_drawer);
        View found = null;
        // Builds each drawer row through getView and keeps the last one whose texts contain the
        // title, so when two items match, the later one wins.
        for (int i = 0; i < drawer.getAdapter().getCount(); i++) {
            View item = drawer.getAdapter().getView(i, null, drawer);
            if (AppRun.texts(item).contains(title)) found = item;
        }
        // Fails the test when no item matches, so callers never receive null.
        assertNotNull(found);
        return found;
    }

    @Test
    public void theDrawersMessagesItemShowsTheUnreadCountAndASingleMessageIsMarkedRead() {
        run.loginToMain("erik.dahl@example.com", "exhibitor111");
        run.run(1000);
        View messages = drawerItem("Messages");
        // The unread badge is checked as a "1" among the item's texts.
        assertTrue(AppRun.texts(messages).toString(), AppRun.texts(messages).contains("1"));
        // Victor's one message, shown, is read in the DB and on the server
        run.tapDrawerItem("Messages");
        // The shown message must be marked read locally first and then on the server, each within
        // ten seconds.
        assertTrue(run.waitUntil(() -> readFlag(34) == 1, 10_000));
        assertTrue(run.waitUntil(() -> message(34).get("is_read").getAsBoolean(), 10_000));
    }
}
