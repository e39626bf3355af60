package com.teldelor.demo;

import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.app.Service;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.support.v7.widget.SearchView;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.Adapter;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.teldelor.demo.launch.SplashActivity;
import com.teldelor.stub.StubServer;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.time.Duration;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;

/**
 * Runs the app as a phone would, in Robolectric, against the stub server: starts the server once per
 * JVM and points the app's settings at it (before the Application is made), launches SplashActivity,
 * runs the main looper and starts each activity the app asks for. It holds no logic of the app.
 */
public final class AppRun {
    public static final StubServer server = startServer();

    private final Map<Activity, ActivityController<? extends Activity>> live = new LinkedHashMap<>();
    private final Map<String, ServiceController<? extends Service>> services = new LinkedHashMap<>();
    private int serviceStarts;
    /** Intents for other apps (browser, dialer, camera), in order. */
    public final List<Intent> external = new ArrayList<>();

    private static StubServer startServer() {
        StubServer s = StubServer.start();
        System.setProperty("config.api_url", s.url());
        System.setProperty("config.analytics_url", s.url() + "/api/pages/add");
        System.setProperty("config.pinterest_url", s.url() + "/pinterest");
        System.setProperty("config.youtube_url", s.url() + "/youtube/v3");
        com.facebook.GraphRequest.graphBaseUrl = s.url() + "/graph";
        com.twitter.sdk.android.core.TwitterCore.apiBaseUrl = s.url() + "/twitter";
        if (Boolean.getBoolean("log")) org.robolectric.shadows.ShadowLog.stream = System.out;
        return s;
    }

    /** Makes sure the server is up and the settings point at it; call from a test class's static block. */
    public static void init() {
    }

    public static Application app() {
        return RuntimeEnvironment.getApplication();
    }

    /** Starts the app from its launcher activity; storage and camera are granted, as a user would. */
    public Activity launch() {
        shadowOf(app()).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE,
                Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.CAMERA);
        start(new Intent(app(), SplashActivity.class));
        return top();
    }

    public <T extends Activity> T start(Intent intent) {
        try {
            @SuppressWarnings("unchecked")
            Class<T> cls = (Class<T>) Class.forName(intent.getComponent().getClassName());
            boolean singleTop = (intent.getFlags() & Intent.FLAG_ACTIVITY_SINGLE_TOP) != 0
                    || app().getPackageManager().getActivityInfo(intent.getComponent(), 0).launchMode == ActivityInfo.LAUNCH_SINGLE_TOP;
            Activity target = null;
            for (Activity a : live.keySet()) {
                if (a.getClass() == cls && !a.isFinishing()) target = a;
            }
            if (target != null && (intent.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TOP) != 0) {
                // the activities above the target close; a standard one is made anew, a singleTop one gets the intent
                boolean above = false;
                for (Activity a : live.keySet()) {
                    if (above && !a.isFinishing()) a.finish();
                    if (a == target) above = true;
                }
                if (!singleTop) target.finish();
            }
            if (target != null && !target.isFinishing() && singleTop) {
                live.get(target).newIntent(intent);
                return cls.cast(target);
            }
            ActivityController<T> c = Robolectric.buildActivity(cls, intent).setup().visible();
            live.put(c.get(), c);
            return c.get();
        } catch (ClassNotFoundException | PackageManager.NameNotFoundException e) {
            throw new IllegalStateException(e);
        }
    }

    /** The user leaves: the screens and services of the run end, and with them their receivers. */
    public void close() {
        List<ActivityController<? extends Activity>> screens = new ArrayList<>(live.values());
        for (int i = screens.size() - 1; i >= 0; i--) screens.get(i).pause().stop().destroy();
        live.clear();
        for (ServiceController<? extends Service> c : services.values()) c.destroy();
        services.clear();
    }

    /** Android starts the service (once) and hands it each start intent. */
    private void startService(Intent intent) {
        try {
            Class<? extends Service> cls = Class.forName(intent.getComponent().getClassName()).asSubclass(Service.class);
            ServiceController<? extends Service> c = services.get(cls.getName());
            if (c == null) {
                c = Robolectric.buildService(cls, intent).create();
                services.put(cls.getName(), c);
            }
            c.withIntent(intent).startCommand(0, ++serviceStarts);
        } catch (ClassNotFoundException e) {
            throw new IllegalStateException(e);
        }
    }

    /** The newest live activity that is not finishing. */
    public Activity top() {
        Activity top = null;
        for (Activity a : live.keySet()) {
            if (!a.isFinishing()) top = a;
        }
        return top;
    }

    /** Lets the app run (looper, its timers, background work) for about the given time. */
    public void run(long millis) {
        waitUntil(() -> false, millis);
    }

    /** Runs the app until the condition holds; false when the time ran out first. */
    public boolean waitUntil(BooleanSupplier condition, long millis) {
        long end = System.currentTimeMillis() + millis;
        while (true) {
            step();
            if (condition.getAsBoolean()) return true;
            if (System.currentTimeMillis() > end) return false;
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
                return false;
            }
        }
    }

    /** Runs the app until an activity of the class is on top, and returns it. */
    public <T extends Activity> T waitFor(Class<T> cls, long millis) {
        if (!waitUntil(() -> cls.isInstance(top()), millis)) {
            throw new AssertionError("no " + cls.getSimpleName() + " on top, but " + describe(top()));
        }
        return cls.cast(top());
    }

    /** Runs the app until the top screen shows a view with this id. */
    public void waitFor(int id, long millis) {
        if (!waitUntil(() -> top() != null && top().findViewById(id) != null, millis)) {
            throw new AssertionError("no view " + app().getResources().getResourceEntryName(id) + " on " + describe(top()));
        }
    }

    private final Canvas frame = new Canvas(Bitmap.createBitmap(1, 1, Bitmap.Config.ARGB_8888));

    private void step() {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        // a frame of the screen, as a display draws it: scrolls and drawer slides advance in draw
        if (top() != null) top().getWindow().getDecorView().draw(frame);
        Intent next;
        while ((next = shadowOf(app()).getNextStartedActivity()) != null) {
            if (next.getComponent() != null && next.getComponent().getPackageName().equals(app().getPackageName())) {
                start(next);
            } else {
                external.add(next);
            }
        }
        Intent service;
        while ((service = shadowOf(app()).getNextStartedService()) != null) {
            startService(service);
        }
        while ((service = shadowOf(app()).getNextStoppedService()) != null) {
            ServiceController<? extends Service> c = services.remove(service.getComponent().getClassName());
            if (c != null) c.destroy();
        }
        for (Map.Entry<String, ServiceController<? extends Service>> e : new ArrayList<>(services.entrySet())) {
            if (shadowOf(e.getValue().get()).isStoppedBySelf()) {
                e.getValue().destroy();
                services.remove(e.getKey());
            }
        }
        for (Map.Entry<Activity, ActivityController<? extends Activity>> e : new ArrayList<>(live.entrySet())) {
            if (e.getKey().isFinishing() && !e.getKey().isDestroyed()) {
                e.getValue().pause().stop().destroy();
                live.remove(e.getKey());
            }
        }
    }

    /** A user types into the field with this id on the top screen. */
    public void type(int id, String text) {
        EditText field = top().findViewById(id);
        field.setText(text);
        step();
    }

    /** A user types into the search of the top screen's toolbar. */
    public void search(String text) {
        Toolbar toolbar = top().findViewById(R.id.toolbar);
        ((SearchView) toolbar.getMenu().findItem(R.id.searchMenuItem).getActionView()).setQuery(text, false);
        run(500);
    }

    /** A user taps the view with this id on the top screen. */
    public void click(int id) {
        View v = top().findViewById(id);
        if (!v.performClick()) throw new AssertionError("nothing handles a tap on " + v);
        step();
    }

    /** A user taps the row at this position of the list with this id on the top screen. */
    public void clickRow(int listId, int position) {
        clickRow((AbsListView) top().findViewById(listId), position);
    }

    /** A user taps the row at this position of the list. */
    public void clickRow(AbsListView list, int position) {
        View row = list.getAdapter().getView(position, null, list);
        list.performItemClick(row, position, list.getAdapter().getItemId(position));
        step();
    }

    /** A user taps the row showing this text (or a name with a salutation before it). */
    public void tapRow(AbsListView list, String text) {
        clickRow(list, rowOf(list, text));
        run(500);
    }

    /** The position of the row showing this text (or a name with a salutation before it). */
    public static int rowOf(AbsListView list, String text) {
        Adapter a = list.getAdapter();
        for (int i = firstRow(list); i < a.getCount(); i++) {
            for (String t : texts(a.getView(i, null, list))) if (t.equals(text) || t.endsWith(" " + text)) return i;
        }
        throw new AssertionError("no row " + text + " in " + rows(list));
    }

    /** The texts of the rows the list's adapter holds now (the search and filters applied), headers left out. */
    public static List<String> rows(AbsListView list) {
        List<String> out = new ArrayList<>();
        Adapter a = list.getAdapter();
        for (int i = firstRow(list); i < a.getCount(); i++) out.addAll(texts(a.getView(i, null, list)));
        return out;
    }

    private static int firstRow(AbsListView list) {
        return list instanceof ListView ? ((ListView) list).getHeaderViewsCount() : 0;
    }

    /** The first view of this type under v (v itself included), or null. */
    public static <T extends View> T find(View v, Class<T> cls) {
        if (cls.isInstance(v)) return cls.cast(v);
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                T found = find(((ViewGroup) v).getChildAt(i), cls);
                if (found != null) return found;
            }
        }
        return null;
    }

    /** The next screen the app asked for, taken before the runner starts it. */
    public static Intent started() {
        Intent next = shadowOf(app()).getNextStartedActivity();
        assertNotNull("a screen is started", next);
        return next;
    }

    /** The stub server's record of event 1: its data, the users' lists and what it stored. */
    public static JsonObject event1() {
        for (JsonElement e : server.state().getAsJsonArray("events")) {
            if (e.getAsJsonObject().getAsJsonObject("event").get("id").getAsLong() == 1) return e.getAsJsonObject();
        }
        throw new AssertionError("no event 1");
    }

    /** Whether the server's id list (connection, favorite_products, ...) of this user in event 1 holds id. */
    public static boolean serverList(long user, String list, long id) {
        synchronized (server) {
            JsonObject users = event1().getAsJsonObject("user_lists");
            JsonObject lists = users == null ? null : users.getAsJsonObject(String.valueOf(user));
            JsonArray ids = lists == null ? null : lists.getAsJsonArray(list);
            for (int i = 0; ids != null && i < ids.size(); i++) if (ids.get(i).getAsLong() == id) return true;
            return false;
        }
    }

    /** From the launcher: the first event, then a login with these credentials, up to the main screen. */
    public com.teldelor.demo.activities.MainActivity loginToMain(String email, String password) {
        launch();
        waitFor(R.id.eventsListView, 20_000);
        clickRow(R.id.eventsListView, 0);
        waitFor(R.id.loginButton, 20_000);
        type(R.id.loginUserEditText, email);
        type(R.id.loginPasswordEditText, password);
        click(R.id.loginButton);
        return waitFor(com.teldelor.demo.activities.MainActivity.class, 60_000);
    }

    /** A user opens the drawer's item with this title on the main screen. */
    public void tapDrawerItem(String title) {
        AbsListView drawer = top().findViewById(R.id.left_drawer);
        for (int i = 0; i < drawer.getAdapter().getCount(); i++) {
            Object item = drawer.getAdapter().getItem(i);
            if (title.equals(((com.teldelor.demo.models.menu.ApplicationMenuItemBase) item).getTitle(top()))) {
                clickRow(R.id.left_drawer, i);
                return;
            }
        }
        throw new AssertionError("no drawer item " + title);
    }

    /** What a screen shows: the activity, its title and its visible texts. */
    public static String describe(Activity a) {
        if (a == null) return "no activity";
        StringBuilder b = new StringBuilder(a.getClass().getSimpleName()).append(" \"").append(a.getTitle()).append("\":");
        for (String t : texts(a.getWindow().getDecorView())) b.append(" [").append(t).append(']');
        return b.toString();
    }

    /** The visible, non-empty texts under the view, in layout order. */
    public static List<String> texts(View v) {
        List<String> out = new ArrayList<>();
        collect(v, out);
        return out;
    }

    private static void collect(View v, List<String> out) {
        if (v.getVisibility() != View.VISIBLE) return;
        if (v instanceof TextView) {
            CharSequence t = ((TextView) v).getText();
            if (t != null && t.toString().trim().length() > 0) out.add(t.toString().trim());
        }
        if (v instanceof ViewGroup) {
            ViewGroup g = (ViewGroup) v;
            for (int i = 0; i < g.getChildCount(); i++) collect(g.getChildAt(i), out);
        }
    }

    /** Draws the activity's window to target/screens/<name>.png (needs native graphics). */
    public static File screenshot(Activity a, String name) throws IOException {
        View root = a.getWindow().getDecorView();
        Bitmap bmp = Bitmap.createBitmap(Math.max(root.getWidth(), 1), Math.max(root.getHeight(), 1), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bmp));
        File out = new File("target/screens/" + name + ".png");
        out.getParentFile().mkdirs();
        try (FileOutputStream os = new FileOutputStream(out)) {
            bmp.compress(Bitmap.CompressFormat.PNG, 100, os);
        }
        return out;
    }
}
