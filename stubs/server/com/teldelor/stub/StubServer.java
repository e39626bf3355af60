// Stand-in for the app's event backend (not available here): a MockWebServer on loopback whose answers are
// worked out from an in-memory state seeded from seed.json; the start and the tests point the app at it.
package com.teldelor.stub;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;
import com.google.gson.JsonParser;
import com.google.gson.JsonPrimitive;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.io.UncheckedIOException;
import java.io.UnsupportedEncodingException;
import java.math.BigInteger;
import java.net.InetAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.zip.CRC32;
import java.util.zip.DeflaterOutputStream;

import okhttp3.HttpUrl;
import okhttp3.mockwebserver.Dispatcher;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;
import okio.Buffer;

/**
 * Stand-in for the app's event backend, for runs and tests: the real server can't be had here.
 * A MockWebServer on 127.0.0.1 with a Dispatcher that works out every answer from an in-memory
 * state (seeded from seed.json beside this class) and the request; nothing is canned.
 *
 * <p>State: {@code clock} (server time in epoch seconds, the sync timestamp), {@code events}
 * (per event: {@code event} as the event list shows it, {@code colors}, {@code floor},
 * {@code common} (the common sync sets by their feed keys), {@code visitors}, {@code accounts}
 * (username = e-mail, password, visitor_id), {@code lead_capture} (exhibitor ids),
 * {@code user_lists} (per visitor id: connection, favourite and briefcase id lists),
 * {@code messages}, {@code meetings}, {@code scans} and {@code notifications} (each with its
 * owner), {@code notification_type}, {@code badges}), {@code images} (solid PNGs by model and id
 * or by path; uploaded pictures as base64 {@code data}), {@code documents} (files by path, as
 * base64 {@code data} of their {@code type}), and what the server adds: {@code tokens}
 * (one per login) and {@code analytics}.
 *
 * <p>Every record's creation, change and deletion time is journaled: before each request (and on
 * {@link #touch()}) the state is compared with the journal, and changes found get the next clock
 * value. A sync feed asked for timestamp 0 sends everything as created; a later one sends only
 * what was created, changed or deleted after that timestamp.
 *
 * <p>Tests may edit {@link #state()} between requests (or inside {@code synchronized (server)}).
 */
public final class StubServer {

    private static final String SEED = "com/teldelor/stub/seed.json";
    static final Gson GSON = new GsonBuilder().disableHtmlEscaping().create();

    private static final int NONE = 0;
    private static final int CREATED = 1;
    private static final int UPDATED = 2;
    private static final int DELETED = 3;

    /** Per-event record lists of the user feed: state key -> feed key. */
    private static final String[][] USER_RECORDS = {
            {"messages", "message"}, {"meetings", "meetings"}, {"scans", "scans"},
            {"notifications", "notifications"}, {"notification_type", "notification_type"}};

    /** Each area's own seed additions, merged over seed.json in this order (a missing file is skipped). */
    private static final String[] AREA_SEEDS = {"exhibitors", "floor", "sessions", "meetings", "matchmaking",
            "messages", "badges", "registration", "social"};

    private final Calls[] areas = {new FloorCalls(), new MeetingCalls(), new MatchmakingCalls(), new MessageCalls(),
            new BadgeCalls(), new RegistrationCalls(), new SocialCalls()};
    private final MockWebServer server = new MockWebServer();
    private final JsonObject state;
    private final Map<String, Entry> journal = new LinkedHashMap<>();
    private final List<RecordedRequest> requests = new CopyOnWriteArrayList<>();
    private final SecureRandom random = new SecureRandom();
    private boolean dirty;

    /** The journal line of one record (or of one id in a user's list). */
    private static final class Entry {
        final String group;
        /** Null for a single object (colors, floor, a page). */
        final Long id;
        String snapshot;
        JsonElement last;
        long created;
        long changed;
        long deleted;

        Entry(String group, Long id) {
            this.group = group;
            this.id = id;
        }
    }

    private StubServer(JsonObject state) {
        this.state = state;
        if (!state.has("tokens")) state.add("tokens", new JsonObject());
        if (!state.has("analytics")) state.add("analytics", new JsonArray());
        if (!state.has("images")) state.add("images", new JsonArray());
        scan(clock());
    }

    /** Loads the seed from the class path and starts listening on 127.0.0.1 on a free port. */
    public static StubServer start() {
        InputStream in = StubServer.class.getClassLoader().getResourceAsStream(SEED);
        if (in == null) throw new IllegalStateException("not on the class path: " + SEED);
        try (Reader reader = new InputStreamReader(in, StandardCharsets.UTF_8)) {
            JsonObject seed = new JsonParser().parse(reader).getAsJsonObject();
            for (String area : AREA_SEEDS) {
                InputStream more = StubServer.class.getClassLoader().getResourceAsStream("com/teldelor/stub/seed-" + area + ".json");
                if (more == null) continue;
                try (Reader moreReader = new InputStreamReader(more, StandardCharsets.UTF_8)) {
                    merge(seed, new JsonParser().parse(moreReader).getAsJsonObject());
                }
            }
            StubServer stub = new StubServer(seed);
            stub.server.setDispatcher(new Dispatcher() {
                @Override
                public MockResponse dispatch(RecordedRequest request) {
                    stub.requests.add(request);
                    synchronized (stub) {
                        try {
                            return stub.handle(request);
                        } catch (RuntimeException e) {
                            return error(500, e.toString());
                        }
                    }
                }
            });
            stub.server.start(InetAddress.getByName("127.0.0.1"), 0);
            return stub;
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    /** The base URL, e.g. "http://127.0.0.1:40123" (no trailing slash). */
    public String url() {
        return "http://127.0.0.1:" + server.getPort();
    }

    public void shutdown() {
        try {
            server.shutdown();
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    /** The live, mutable state. */
    public JsonObject state() {
        return state;
    }

    /** Moves the server clock on and journals any change made to the state. */
    public synchronized void touch() {
        setClock(clock() + 1);
        scan(clock());
    }

    /** The requests served so far, oldest first. */
    public List<RecordedRequest> requests() {
        return new ArrayList<>(requests);
    }

    // ------------------------------------------------------------------ routing

    private MockResponse handle(RecordedRequest request) {
        refresh();
        HttpUrl url = request.getRequestUrl();
        String path = url.encodedPath();
        String method = request.getMethod();
        if ("GET".equals(method)) {
            switch (path) {
                case "/app/getexhibitions":
                    return exhibitions(url);
                case "/profileappnew":
                    if ("true".equals(url.queryParameter("getlc"))) return leadCapture(url);
                    if ("true".equals(url.queryParameter("getSynchronise"))) return commonFeed(url);
                    MockResponse toggled = toggle(url);
                    if (toggled != null) return toggled;
                    break;
                case "/visitors":
                    if ("true".equals(url.queryParameter("getSynchronise"))) return visitorFeed(url);
                    break;
                case "/appuserdata":
                    return userFeed(url);
                case "/getbadge":
                    return badge(url);
                case "/app/image":
                case "/app/image/":
                    return modelImage(url);
                default:
                    MockResponse image = pathImage(path);
                    if (image != null) return image;
            }
        } else if ("POST".equals(method)) {
            switch (path) {
                case "/oauth/authorize":
                    return authorize(form(request), url);
                case "/api/pages/add":
                    return analytics(form(request));
                default:
            }
        }
        for (Calls calls : areas) {
            MockResponse response = calls.handle(this, request, url, path);
            if (response != null) return response;
        }
        return error(404, "No such call: " + method + " " + path);
    }

    /** The calls of one area of the app, in a file of its own; null where a request isn't theirs. */
    interface Calls {
        MockResponse handle(StubServer stub, RecordedRequest request, HttpUrl url, String path);
    }

    // ------------------------------------------------------------------ calls

    /** GET app/getexhibitions?app_id: the events of the app, pointing back at this server. */
    private MockResponse exhibitions(HttpUrl url) {
        String appId = url.queryParameter("app_id");
        JsonArray list = new JsonArray();
        for (JsonElement element : array(state, "events")) {
            JsonObject entry = element.getAsJsonObject();
            if (appId != null && entry.has("app_id") && !appId.equals(entry.get("app_id").getAsString())) continue;
            JsonObject event = entry.getAsJsonObject("event").deepCopy();
            event.addProperty("backend", url());
            event.addProperty("frontend", url());
            JsonObject app = event.getAsJsonObject("app");
            if (app != null) {
                absolute(app, "logo");
                absolute(app, "list_background");
                absolute(app, "floorDataUrl");
            }
            list.add(event);
        }
        JsonObject out = new JsonObject();
        out.add("exhibitions", list);
        return json(200, out);
    }

    /** POST oauth/authorize: the stored password gives a new token, anything else a 401. */
    private MockResponse authorize(Map<String, String> form, HttpUrl url) {
        String username = form.get("username");
        String password = form.get("password");
        String eid = form.containsKey("eid") ? form.get("eid") : url.queryParameter("event_id");
        if (username != null && password != null) {
            for (JsonElement element : array(state, "events")) {
                JsonObject entry = element.getAsJsonObject();
                if (eid != null && parseLong(eid, -1) != eventId(entry)) continue;
                for (JsonElement a : array(entry, "accounts")) {
                    JsonObject account = a.getAsJsonObject();
                    if (username.trim().equalsIgnoreCase(account.get("username").getAsString())
                            && password.equals(account.get("password").getAsString())) {
                        String token = new BigInteger(130, random).toString(32);
                        JsonObject session = new JsonObject();
                        session.addProperty("event_id", eventId(entry));
                        session.addProperty("visitor_id", account.get("visitor_id").getAsLong());
                        session.addProperty("username", account.get("username").getAsString());
                        session.addProperty("time", clock());
                        state.getAsJsonObject("tokens").add(token, session);
                        JsonObject out = new JsonObject();
                        out.addProperty("id", account.get("visitor_id").getAsLong());
                        out.addProperty("token", token);
                        return json(200, out);
                    }
                }
            }
        }
        return error(401, "Invalid username or password");
    }

    /** GET profileappnew?getlc=true&exhibitor_id: lead capture for an exhibitor the event enables. */
    private MockResponse leadCapture(HttpUrl url) {
        JsonObject entry = eventFor(url);
        if (entry == null) return error(404, "Unknown event");
        long exhibitorId = parseLong(url.queryParameter("exhibitor_id"), 0);
        boolean allowed = exhibitorId > 0 && containsId(array(entry, "lead_capture"), exhibitorId)
                && findById(array(entry.getAsJsonObject("common"), "exhibitor"), exhibitorId) != null;
        return json(200, new JsonPrimitive(allowed));
    }

    /** GET profileappnew?getSynchronise=true&timestamp: the common data changed since timestamp. */
    private MockResponse commonFeed(HttpUrl url) {
        JsonObject entry = eventFor(url);
        if (entry == null) return error(404, "Unknown event");
        long since = parseLong(url.queryParameter("timestamp"), 0);
        String prefix = eventId(entry) + ":";
        JsonObject out = new JsonObject();
        JsonObject[] sections = {new JsonObject(), new JsonObject(), new JsonObject()};
        for (Entry en : journal.values()) {
            if (!en.group.startsWith(prefix)) continue;
            String group = en.group.substring(prefix.length());
            int kind = kind(en, since);
            if (kind == NONE) continue;
            if (group.equals("colors")) {
                if (kind != DELETED) {
                    for (Map.Entry<String, JsonElement> color : en.last.getAsJsonObject().entrySet()) {
                        out.add(color.getKey(), color.getValue());
                    }
                }
            } else if (group.equals("floor")) {
                if (kind != DELETED) out.add("floor", en.last);
            } else if (group.startsWith("common:")) {
                place(sections, group.substring("common:".length()), en, kind, en.last);
            }
        }
        addSections(out, sections);
        out.addProperty("synchronisation_time_stamp", clock());
        return json(200, out);
    }

    /** GET visitors?getSynchronise=true&timestamp: the visitors changed since timestamp. */
    private MockResponse visitorFeed(HttpUrl url) {
        JsonObject entry = eventFor(url);
        if (entry == null) return error(404, "Unknown event");
        long since = parseLong(url.queryParameter("timestamp"), 0);
        String group = eventId(entry) + ":visitors";
        JsonObject[] sections = {new JsonObject(), new JsonObject(), new JsonObject()};
        for (Entry en : journal.values()) {
            if (en.group.equals(group)) place(sections, "visitors", en, kind(en, since), en.last);
        }
        JsonObject out = new JsonObject();
        addSections(out, sections);
        out.addProperty("synchronisation_time_stamp", clock());
        return json(200, out);
    }

    /** GET appuserdata?token&id&timestamp: the logged-in user's own data changed since timestamp. */
    private MockResponse userFeed(HttpUrl url) {
        String token = url.queryParameter("token");
        long userId = parseLong(url.queryParameter("id"), -1);
        JsonObject session = session(token);
        if (session == null || session.get("visitor_id").getAsLong() != userId) return error(401, "Invalid token");
        JsonObject entry = eventEntry(session.get("event_id").getAsLong());
        if (entry == null) return error(401, "Invalid token");
        long since = parseLong(url.queryParameter("timestamp"), 0);
        String prefix = eventId(entry) + ":";
        String listPrefix = prefix + "user:" + userId + ":";

        JsonObject out = new JsonObject();
        Entry account = journal.get(prefix + "visitors#" + userId);
        if (account != null && account.deleted == 0) out.add("account", account.last);

        JsonObject[] sections = {new JsonObject(), new JsonObject(), new JsonObject()};
        for (Entry en : journal.values()) {
            int kind = kind(en, since);
            if (kind == NONE) continue;
            if (en.group.startsWith(listPrefix)) {
                place(sections, en.group.substring(listPrefix.length()), en, kind, new JsonPrimitive(en.id));
            } else if (en.group.equals(prefix + "message")) {
                if (involves(en.last, userId, "sender_id", "receiver_id")) place(sections, "message", en, kind, en.last);
            } else if (en.group.equals(prefix + "meetings")) {
                if (involves(en.last, userId, "host", "guest") || listed(en.last, userId, "hosts", "guests")) {
                    place(sections, "meetings", en, kind, meetingFor(en.last.getAsJsonObject(), userId));
                }
            } else if (en.group.equals(prefix + "scans") || en.group.equals(prefix + "notifications")) {
                if (involves(en.last, userId, "owner_id")) {
                    JsonObject record = en.last.getAsJsonObject().deepCopy();
                    if (en.group.endsWith("scans")) record.remove("owner_id");
                    place(sections, en.group.substring(prefix.length()), en, kind, record);
                }
            } else if (en.group.equals(prefix + "notification_type")) {
                place(sections, "notification_type", en, kind, en.last);
            }
        }
        addSections(out, sections);
        out.addProperty("timestamp", clock());
        return json(200, out);
    }

    /** GET getbadge?id&event_id: the layout of a badge of the event. */
    private MockResponse badge(HttpUrl url) {
        JsonObject entry = eventFor(url);
        if (entry == null) return error(404, "Unknown event");
        JsonObject badge = findById(array(entry, "badges"), parseLong(url.queryParameter("id"), -1));
        if (badge == null) return error(404, "No such badge");
        return json(200, badge);
    }

    /** GET app/image?model&id[&size=WxH][&circle=1]: a stored image, drawn at the asked size. */
    private MockResponse modelImage(HttpUrl url) {
        String model = url.queryParameter("model");
        long id = parseLong(url.queryParameter("id"), Long.MIN_VALUE);
        for (JsonElement element : array(state, "images")) {
            JsonObject image = element.getAsJsonObject();
            if (image.has("model") && image.get("model").getAsString().equals(model)
                    && image.has("id") && image.get("id").getAsLong() == id) {
                if (image.has("data")) return stored(image); // an uploaded picture, served as it was sent
                return render(image, url.queryParameter("size"), "1".equals(url.queryParameter("circle")));
            }
        }
        return error(404, "No such image");
    }

    /** GET /<path>: a stored image or document by its path (hall and floor plans, content images and media). */
    private MockResponse pathImage(String encodedPath) {
        String path;
        try {
            path = URLDecoder.decode(encodedPath.substring(1), "UTF-8");
        } catch (UnsupportedEncodingException | IllegalArgumentException e) {
            return null;
        }
        for (JsonElement element : array(state, "images")) {
            JsonObject image = element.getAsJsonObject();
            if (image.has("path") && image.get("path").getAsString().equals(path)) return render(image, null, false);
        }
        for (JsonElement document : array(state, "documents")) {
            if (document.getAsJsonObject().get("path").getAsString().equals(path)) return stored(document.getAsJsonObject());
        }
        return null;
    }

    /** A stored file's base64 data, served as its type. */
    private static MockResponse stored(JsonObject file) {
        return new MockResponse().setHeader("Content-Type", file.get("type").getAsString())
                .setBody(new Buffer().write(java.util.Base64.getDecoder().decode(file.get("data").getAsString())));
    }

    /** POST api/pages/add (db, data, os): the analytics batch is kept in state.analytics. */
    private MockResponse analytics(Map<String, String> form) {
        JsonObject record = new JsonObject();
        record.addProperty("db", form.get("db"));
        record.addProperty("os", form.get("os"));
        String data = form.get("data");
        JsonElement parsed;
        try {
            parsed = data == null ? null : new JsonParser().parse(data);
        } catch (JsonParseException e) {
            parsed = new JsonPrimitive(data);
        }
        record.add("data", parsed);
        record.addProperty("time", clock());
        state.getAsJsonArray("analytics").add(record);
        return ok();
    }

    /**
     * GET profileappnew toggles (+IDQ): connections (speakers' too), favourite sessions and
     * products, the briefcase, and a message's favourite, read and deleted flags. Null if the
     * request is none of them.
     */
    private MockResponse toggle(HttpUrl url) {
        String[][] lists = {{"add_connection", "connection_user_id", "connection", "1"},
                {"delete_connection", "to_account_id", "connection", "0"},
                {"add_account_event", "offline_event_id", "favorite_event", "1"},
                {"delete_account_event", "offline_event_id", "favorite_event", "0"},
                {"add_to_favorite_product", "product_id", "favorite_products", "1"},
                {"del_from_favorite_product", "product_id", "favorite_products", "0"},
                {"add_briefcase", "file_id", "briefcase_", "1"},
                {"del_from_briefcase", "file_id", "briefcase_", "0"}};
        String[] messageFlags = {"add_to_favorite", "del_from_favorite", "is_read", "delete_message"};
        String[] found = null;
        for (String[] list : lists) if ("true".equals(url.queryParameter(list[0]))) found = list;
        boolean message = false;
        for (String flag : messageFlags) message |= "true".equals(url.queryParameter(flag));
        if (found == null && !message) return null;
        JsonObject session = session(url.queryParameter("token"));
        if (session == null) return error(401, "Invalid token");
        JsonObject entry = eventEntry(session.get("event_id").getAsLong());
        long userId = session.get("visitor_id").getAsLong();
        if (found != null) {
            long id = parseLong(url.queryParameter(found[1]), -1);
            String name = found[2].equals("briefcase_") ? found[2] + url.queryParameter("file_type") : found[2];
            boolean add = found[3].equals("1");
            userList(entry, userId, name, id, add);
            if (name.equals("connection")) {
                for (JsonElement speaker : array(entry.getAsJsonObject("common"), "speaker")) {
                    if (involves(speaker, id, "account_id")) {
                        userList(entry, userId, "favorite_speaker", speaker.getAsJsonObject().get("id").getAsLong(), add);
                    }
                }
            }
        } else {
            JsonArray messages = array(entry, "messages");
            JsonObject record = findById(messages, parseLong(url.queryParameter("message_id"), -1));
            if (record == null || !involves(record, userId, "sender_id", "receiver_id")) return error(404, "No such message");
            if ("true".equals(url.queryParameter("delete_message"))) messages.remove(record);
            if ("true".equals(url.queryParameter("is_read"))) record.addProperty("is_read", true);
            if ("true".equals(url.queryParameter("add_to_favorite"))) record.addProperty("is_favorite", true);
            if ("true".equals(url.queryParameter("del_from_favorite"))) record.addProperty("is_favorite", false);
        }
        return ok();
    }

    /** Adds id to, or removes it from, one of a user's id lists (made when missing). */
    static void userList(JsonObject entry, long userId, String name, long id, boolean add) {
        if (!entry.has("user_lists")) entry.add("user_lists", new JsonObject());
        JsonObject users = entry.getAsJsonObject("user_lists");
        if (!users.has(String.valueOf(userId))) users.add(String.valueOf(userId), new JsonObject());
        JsonObject user = users.getAsJsonObject(String.valueOf(userId));
        if (!user.has(name)) user.add(name, new JsonArray());
        JsonArray list = user.getAsJsonArray(name);
        for (int i = list.size() - 1; i >= 0; i--) {
            if (isNumber(list.get(i)) && list.get(i).getAsLong() == id) list.remove(i);
        }
        if (add) list.add(id);
    }

    /**
     * Merges an area's seed into the seed: objects key by key; in arrays an object with the id (and
     * model, for images) or the event id of one there is merged into it, anything else not yet
     * there is appended.
     */
    private static void merge(JsonObject into, JsonObject from) {
        for (Map.Entry<String, JsonElement> field : from.entrySet()) {
            JsonElement old = into.get(field.getKey());
            JsonElement value = field.getValue();
            if (old != null && old.isJsonObject() && value.isJsonObject()) {
                merge(old.getAsJsonObject(), value.getAsJsonObject());
            } else if (old != null && old.isJsonArray() && value.isJsonArray()) {
                for (JsonElement item : value.getAsJsonArray()) {
                    String key = item.isJsonObject() ? mergeKey(item) : null;
                    JsonObject same = null;
                    for (JsonElement there : old.getAsJsonArray()) {
                        if (key != null && there.isJsonObject() && key.equals(mergeKey(there))) same = there.getAsJsonObject();
                    }
                    if (same != null) {
                        merge(same, item.getAsJsonObject());
                    } else if (!old.getAsJsonArray().contains(item)) {
                        old.getAsJsonArray().add(item);
                    }
                }
            } else {
                into.add(field.getKey(), value);
            }
        }
    }

    private static String mergeKey(JsonElement item) {
        JsonObject object = item.getAsJsonObject();
        if (object.has("id")) return "id:" + object.get("model") + ":" + object.get("id");
        JsonObject event = object.getAsJsonObject("event");
        return event != null && event.has("id") ? "event:" + event.get("id") : null;
    }

    // ------------------------------------------------------------------ journal

    long clock() {
        return state.get("clock").getAsLong();
    }

    private void setClock(long value) {
        state.addProperty("clock", value);
    }

    /** Journals the changes made since the last look, stamped with the next clock value. */
    private void refresh() {
        long next = clock() + 1;
        if (scan(next)) setClock(next);
    }

    /** Compares the state with the journal; new, changed and vanished records get stamp. */
    private boolean scan(long stamp) {
        dirty = false;
        Set<String> seen = new HashSet<>();
        for (JsonElement element : array(state, "events")) {
            JsonObject entry = element.getAsJsonObject();
            String prefix = eventId(entry) + ":";
            track(seen, prefix + "colors", null, entry.get("colors"), stamp);
            track(seen, prefix + "floor", null, entry.get("floor"), stamp);
            JsonObject common = entry.getAsJsonObject("common");
            if (common != null) {
                for (Map.Entry<String, JsonElement> set : common.entrySet()) {
                    if (set.getValue().isJsonArray()) {
                        trackRecords(seen, prefix + "common:" + set.getKey(), set.getValue().getAsJsonArray(), stamp);
                    } else {
                        track(seen, prefix + "common:" + set.getKey(), null, set.getValue(), stamp);
                    }
                }
            }
            trackRecords(seen, prefix + "visitors", array(entry, "visitors"), stamp);
            for (String[] records : USER_RECORDS) {
                trackRecords(seen, prefix + records[1], array(entry, records[0]), stamp);
            }
            JsonObject lists = entry.getAsJsonObject("user_lists");
            if (lists != null) {
                for (Map.Entry<String, JsonElement> user : lists.entrySet()) {
                    for (Map.Entry<String, JsonElement> list : user.getValue().getAsJsonObject().entrySet()) {
                        String group = prefix + "user:" + user.getKey() + ":" + list.getKey();
                        for (JsonElement id : list.getValue().getAsJsonArray()) {
                            if (isNumber(id)) track(seen, group, id.getAsLong(), id, stamp);
                        }
                    }
                }
            }
        }
        for (Map.Entry<String, Entry> line : journal.entrySet()) {
            Entry en = line.getValue();
            if (en.deleted == 0 && !seen.contains(line.getKey())) {
                en.deleted = stamp;
                dirty = true;
            }
        }
        return dirty;
    }

    private void trackRecords(Set<String> seen, String group, JsonArray records, long stamp) {
        for (JsonElement record : records) {
            if (record.isJsonObject() && isNumber(record.getAsJsonObject().get("id"))) {
                track(seen, group, record.getAsJsonObject().get("id").getAsLong(), record, stamp);
            }
        }
    }

    private void track(Set<String> seen, String group, Long id, JsonElement value, long stamp) {
        if (value == null || value.isJsonNull()) return;
        String key = id == null ? group : group + "#" + id;
        seen.add(key);
        String snapshot = value.toString();
        Entry en = journal.get(key);
        if (en == null || en.deleted != 0) {
            en = new Entry(group, id);
            en.created = stamp;
            en.changed = stamp;
            en.snapshot = snapshot;
            en.last = value.deepCopy();
            journal.put(key, en);
            dirty = true;
        } else if (!en.snapshot.equals(snapshot)) {
            en.changed = stamp;
            en.snapshot = snapshot;
            en.last = value.deepCopy();
            dirty = true;
        }
    }

    /** What a client that synced at since has to learn about a record. */
    private static int kind(Entry en, long since) {
        if (en.deleted != 0) return since > 0 && en.deleted > since && en.created <= since ? DELETED : NONE;
        if (since <= 0 || en.created > since) return CREATED;
        return en.changed > since ? UPDATED : NONE;
    }

    /** Adds a record to created/updated (as an array item, or as the object for a single one) or its id to deleted. */
    private static void place(JsonObject[] sections, String name, Entry en, int kind, JsonElement value) {
        if (kind == NONE) return;
        if (kind == DELETED) {
            Long id = en.id;
            if (id == null && en.last.isJsonObject() && isNumber(en.last.getAsJsonObject().get("id"))) {
                id = en.last.getAsJsonObject().get("id").getAsLong();
            }
            if (id != null) addTo(sections[2], name, new JsonPrimitive(id));
            return;
        }
        JsonObject section = sections[kind == CREATED ? 0 : 1];
        if (en.id == null) {
            section.add(name, value);
        } else {
            addTo(section, name, value);
        }
    }

    private static void addSections(JsonObject out, JsonObject[] sections) {
        out.add("created", sections[0]);
        out.add("updated", sections[1]);
        out.add("deleted", sections[2]);
    }

    private static void addTo(JsonObject section, String name, JsonElement value) {
        if (!section.has(name)) section.add(name, new JsonArray());
        section.getAsJsonArray(name).add(value);
    }

    // ------------------------------------------------------------------ helpers

    JsonObject eventEntry(long id) {
        for (JsonElement element : array(state, "events")) {
            if (eventId(element.getAsJsonObject()) == id) return element.getAsJsonObject();
        }
        return null;
    }

    /** The event named by event_id, else the event of the token's login. */
    JsonObject eventFor(HttpUrl url) {
        String eventId = url.queryParameter("event_id");
        if (eventId != null) return eventEntry(parseLong(eventId, -1));
        JsonObject session = session(url.queryParameter("token"));
        return session == null ? null : eventEntry(session.get("event_id").getAsLong());
    }

    JsonObject session(String token) {
        if (token == null) return null;
        JsonElement session = state.getAsJsonObject("tokens").get(token);
        return session != null && session.isJsonObject() ? session.getAsJsonObject() : null;
    }

    static long eventId(JsonObject entry) {
        return entry.getAsJsonObject("event").get("id").getAsLong();
    }

    /** A meeting as the user sees it: a pending request made by someone else is incoming. */
    private static JsonObject meetingFor(JsonObject meeting, long userId) {
        JsonObject copy = meeting.deepCopy();
        boolean host = involves(meeting, userId, "host") || listed(meeting, userId, "hosts");
        if (!host && meeting.has("status") && "pending".equals(meeting.get("status").getAsString())) {
            copy.addProperty("status", "incoming");
        }
        return copy;
    }

    static boolean involves(JsonElement record, long id, String... keys) {
        if (!record.isJsonObject()) return false;
        for (String key : keys) {
            JsonElement value = record.getAsJsonObject().get(key);
            if (isNumber(value) && value.getAsLong() == id) return true;
        }
        return false;
    }

    static boolean listed(JsonElement record, long id, String... keys) {
        if (!record.isJsonObject()) return false;
        for (String key : keys) {
            JsonElement value = record.getAsJsonObject().get(key);
            if (value != null && value.isJsonArray() && containsId(value.getAsJsonArray(), id)) return true;
        }
        return false;
    }

    static boolean containsId(JsonArray array, long id) {
        for (JsonElement element : array) {
            if (isNumber(element) && element.getAsLong() == id) return true;
        }
        return false;
    }

    static JsonObject findById(JsonArray array, long id) {
        for (JsonElement element : array) {
            if (element.isJsonObject() && isNumber(element.getAsJsonObject().get("id"))
                    && element.getAsJsonObject().get("id").getAsLong() == id) {
                return element.getAsJsonObject();
            }
        }
        return null;
    }

    static boolean isNumber(JsonElement element) {
        return element != null && element.isJsonPrimitive() && element.getAsJsonPrimitive().isNumber();
    }

    static JsonArray array(JsonObject object, String key) {
        JsonElement value = object == null ? null : object.get(key);
        return value != null && value.isJsonArray() ? value.getAsJsonArray() : new JsonArray();
    }

    /** Turns a path stored as "/..." into a URL on this server. */
    private void absolute(JsonObject object, String key) {
        JsonElement value = object.get(key);
        if (value != null && value.isJsonPrimitive() && value.getAsString().startsWith("/")) {
            object.addProperty(key, url() + value.getAsString());
        }
    }

    static long parseLong(String value, long fallback) {
        if (value == null) return fallback;
        try {
            return Long.parseLong(value.trim());
        } catch (NumberFormatException e) {
            return fallback;
        }
    }

    /** The fields of a form-urlencoded body (the recorded body is left unread). */
    static Map<String, String> form(RecordedRequest request) {
        Map<String, String> fields = new LinkedHashMap<>();
        String body = request.getBody().clone().readUtf8();
        for (String pair : body.split("&")) {
            if (pair.isEmpty()) continue;
            int eq = pair.indexOf('=');
            try {
                String name = URLDecoder.decode(eq < 0 ? pair : pair.substring(0, eq), "UTF-8");
                String value = URLDecoder.decode(eq < 0 ? "" : pair.substring(eq + 1), "UTF-8");
                fields.put(name, value);
            } catch (UnsupportedEncodingException | IllegalArgumentException e) {
                // a malformed pair is left out
            }
        }
        return fields;
    }

    static MockResponse json(int code, JsonElement body) {
        return new MockResponse()
                .setStatus("HTTP/1.1 " + code + " " + reason(code))
                .setHeader("Content-Type", "application/json; charset=utf-8")
                .setBody(GSON.toJson(body));
    }

    /** The plain success answer, {"status": true}. */
    static MockResponse ok() {
        JsonObject out = new JsonObject();
        out.addProperty("status", true);
        return json(200, out);
    }

    static MockResponse error(int code, String message) {
        JsonObject body = new JsonObject();
        body.addProperty("error", code);
        body.addProperty("error_message", message);
        return json(code, body);
    }

    private static String reason(int code) {
        switch (code) {
            case 200: return "OK";
            case 401: return "Unauthorized";
            case 404: return "Not Found";
            default: return "Server Error";
        }
    }

    // ------------------------------------------------------------------ images

    /** A stored image as a PNG of one colour; size "WxH" (either may be 0: kept to scale). */
    private static MockResponse render(JsonObject image, String size, boolean circle) {
        int width = image.has("width") ? image.get("width").getAsInt() : 200;
        int height = image.has("height") ? image.get("height").getAsInt() : 200;
        if (size != null) {
            String[] parts = size.split("x");
            int w = parts.length == 2 ? (int) parseLong(parts[0], 0) : 0;
            int h = parts.length == 2 ? (int) parseLong(parts[1], 0) : 0;
            if (w > 0 && h > 0) {
                width = w;
                height = h;
            } else if (w > 0) {
                height = Math.max(1, (int) ((long) w * height / width));
                width = w;
            } else if (h > 0) {
                width = Math.max(1, (int) ((long) h * width / height));
                height = h;
            }
        }
        width = Math.max(1, Math.min(2048, width));
        height = Math.max(1, Math.min(2048, height));
        int argb = color(image.has("color") ? image.get("color").getAsString() : "#9E9E9E");
        return new MockResponse()
                .setStatus("HTTP/1.1 200 OK")
                .setHeader("Content-Type", "image/png")
                .setBody(new Buffer().write(png(width, height, argb, circle)));
    }

    private static int color(String text) {
        String hex = text.startsWith("#") ? text.substring(1) : text;
        long value = Long.parseLong(hex, 16);
        return hex.length() <= 6 ? (int) (0xFF000000L | value) : (int) value;
    }

    /** An RGBA PNG filled with argb (outside the inscribed circle transparent when circle). */
    private static byte[] png(int width, int height, int argb, boolean circle) {
        byte a = (byte) (argb >>> 24);
        byte r = (byte) (argb >> 16);
        byte g = (byte) (argb >> 8);
        byte b = (byte) argb;
        double cx = width / 2.0;
        double cy = height / 2.0;
        double radius = Math.min(width, height) / 2.0;
        byte[] raw = new byte[height * (width * 4 + 1)];
        int i = 0;
        for (int y = 0; y < height; y++) {
            raw[i++] = 0; // filter: none
            for (int x = 0; x < width; x++) {
                double dx = x + 0.5 - cx;
                double dy = y + 0.5 - cy;
                boolean inside = !circle || dx * dx + dy * dy <= radius * radius;
                raw[i++] = r;
                raw[i++] = g;
                raw[i++] = b;
                raw[i++] = inside ? a : 0;
            }
        }
        try {
            ByteArrayOutputStream deflated = new ByteArrayOutputStream();
            try (DeflaterOutputStream out = new DeflaterOutputStream(deflated)) {
                out.write(raw);
            }
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            DataOutputStream out = new DataOutputStream(bytes);
            out.write(new byte[]{(byte) 0x89, 'P', 'N', 'G', '\r', '\n', 0x1A, '\n'});
            ByteArrayOutputStream header = new ByteArrayOutputStream();
            DataOutputStream h = new DataOutputStream(header);
            h.writeInt(width);
            h.writeInt(height);
            h.write(new byte[]{8, 6, 0, 0, 0}); // 8 bits, RGBA, deflate, no filter set, no interlace
            chunk(out, "IHDR", header.toByteArray());
            chunk(out, "IDAT", deflated.toByteArray());
            chunk(out, "IEND", new byte[0]);
            return bytes.toByteArray();
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    private static void chunk(DataOutputStream out, String type, byte[] data) throws IOException {
        byte[] name = type.getBytes(StandardCharsets.US_ASCII);
        CRC32 crc = new CRC32();
        crc.update(name);
        crc.update(data);
        out.writeInt(data.length);
        out.write(name);
        out.write(data);
        out.writeInt((int) crc.getValue());
    }
}
