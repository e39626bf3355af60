// Stand-in for the event backend's badge and scan calls (not available here), part of StubServer.
package com.teldelor.stub;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.Map;

import okhttp3.HttpUrl;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.RecordedRequest;

/**
 * The stub server's badge and scan calls (../shared/notes/api.md E), answered from StubServer's state:
 * a person looked up by barcode or account, a scan stored in the event's {@code scans} with its owner
 * (the user's next appuserdata returns it), and an export of the user's scans kept in {@code exports}.
 * getbadge is StubServer's own.
 */
final class BadgeCalls implements StubServer.Calls {

    /** The app reads this code in a person's error as "no such person". */
    private static final int PERSON_NOT_FOUND = 1001;

    @Override
    public MockResponse handle(StubServer stub, RecordedRequest request, HttpUrl url, String path) {
        String method = request.getMethod();
        if (path.equals("/api/account/getByBarcode") && "GET".equals(method)) return person(stub, url);
        if (path.equals("/profileappnew") && "POST".equals(method) && "true".equals(url.queryParameter("badge_scan"))) {
            return teamScan(stub, url, StubServer.form(request));
        }
        if (path.equals("/profileappnew") && "GET".equals(method) && "true".equals(url.queryParameter("add_account_scan"))) {
            return accountScan(stub, url);
        }
        if (path.equals("/sendscans") && "GET".equals(method)) return export(stub, url);
        return null;
    }

    /**
     * GET api/account/getByBarcode?barcode= or ?account_id= (+IDQ): the person with that code (or
     * external code) or account; "current" tells whether they take part in the user's event. An
     * unknown one gives a person with only an error.
     */
    private MockResponse person(StubServer stub, HttpUrl url) {
        JsonObject session = stub.session(url.queryParameter("token"));
        if (session == null) return StubServer.error(401, "Invalid token");
        JsonObject current = stub.eventEntry(session.get("event_id").getAsLong());
        String barcode = url.queryParameter("barcode");
        long accountId = StubServer.parseLong(url.queryParameter("account_id"), Long.MIN_VALUE);
        JsonObject found = null;
        boolean inCurrent = false;
        for (JsonElement element : StubServer.array(stub.state(), "events")) {
            JsonObject entry = element.getAsJsonObject();
            for (JsonElement v : StubServer.array(entry, "visitors")) {
                JsonObject visitor = v.getAsJsonObject();
                boolean match = barcode != null
                        ? !barcode.isEmpty() && (barcode.equalsIgnoreCase(text(visitor, "code")) || barcode.equalsIgnoreCase(text(visitor, "ext_barcode")))
                        : StubServer.involves(visitor, accountId, "id");
                if (match && (found == null || entry == current)) {
                    found = visitor;
                    inCurrent = entry == current;
                }
            }
        }
        JsonObject out;
        if (found == null) {
            out = new JsonObject();
            JsonObject error = new JsonObject();
            error.addProperty("code", PERSON_NOT_FOUND);
            error.addProperty("message", "No person with this code");
            out.add("error", error);
        } else {
            out = found.deepCopy();
            out.addProperty("current", inCurrent);
        }
        return StubServer.json(200, out);
    }

    /**
     * POST profileappnew?badge_scan=true&time (+IDQ), a team member's scan with its details: form
     * scan_id (the scanned account), team_member_id, cid, new, contacted, rate, product[] (ids joined
     * by ", "), notes. Answers the stored scan's id and the scanned person's e-mail.
     */
    private MockResponse teamScan(StubServer stub, HttpUrl url, Map<String, String> form) {
        JsonObject session = stub.session(url.queryParameter("token"));
        if (session == null) return StubServer.error(401, "Invalid token");
        long accountId = StubServer.parseLong(form.get("scan_id"), Long.MIN_VALUE);
        JsonObject visitor = visitor(stub, accountId);
        if (visitor == null) return StubServer.error(404, "Unknown account");
        JsonObject scan = store(stub, session, visitor, StubServer.parseLong(url.queryParameter("time"), stub.clock()));
        scan.addProperty("hot", StubServer.parseLong(form.get("rate"), 0));
        scan.addProperty("notes", form.containsKey("notes") ? form.get("notes") : "");
        scan.addProperty("statusNew", StubServer.parseLong(form.get("new"), 0));
        scan.addProperty("contacted", StubServer.parseLong(form.get("contacted"), 0));
        scan.addProperty("category", StubServer.parseLong(form.get("cid"), -1));
        JsonArray products = new JsonArray();
        String ids = form.get("product[]");
        if (ids != null) {
            for (String id : ids.split(",")) {
                if (!id.trim().isEmpty()) products.add(StubServer.parseLong(id, 0));
            }
        }
        scan.add("products", products);
        return stored(scan);
    }

    /**
     * GET profileappnew?add_account_scan=true&account_id&time (+IDQ): anyone else's scan of an account.
     * Answers as for a team member's scan.
     */
    private MockResponse accountScan(StubServer stub, HttpUrl url) {
        JsonObject session = stub.session(url.queryParameter("token"));
        if (session == null) return StubServer.error(401, "Invalid token");
        JsonObject visitor = visitor(stub, StubServer.parseLong(url.queryParameter("account_id"), Long.MIN_VALUE));
        if (visitor == null) return StubServer.error(404, "Unknown account");
        return stored(store(stub, session, visitor, StubServer.parseLong(url.queryParameter("time"), stub.clock())));
    }

    /** {"scan": {id, email}}: the stored scan's id and the scanned person's e-mail. */
    private static MockResponse stored(JsonObject scan) {
        JsonObject answer = new JsonObject();
        answer.addProperty("id", scan.get("id").getAsLong());
        answer.addProperty("email", scan.get("email").getAsString());
        JsonObject out = new JsonObject();
        out.add("scan", answer);
        return StubServer.json(200, out);
    }

    /** GET sendscans (+IDQ): the user's scans of the event are sent to them, kept in the event's exports. */
    private MockResponse export(StubServer stub, HttpUrl url) {
        JsonObject session = stub.session(url.queryParameter("token"));
        if (session == null) return StubServer.error(401, "Invalid token");
        JsonObject entry = stub.eventEntry(session.get("event_id").getAsLong());
        long owner = session.get("visitor_id").getAsLong();
        JsonArray ids = new JsonArray();
        for (JsonElement scan : StubServer.array(entry, "scans")) {
            if (StubServer.involves(scan, owner, "owner_id")) ids.add(scan.getAsJsonObject().get("id").getAsLong());
        }
        JsonObject record = new JsonObject();
        record.addProperty("owner_id", owner);
        record.addProperty("email", session.get("username").getAsString());
        record.addProperty("time", stub.clock());
        record.add("scans", ids);
        if (!entry.has("exports")) entry.add("exports", new JsonArray());
        entry.getAsJsonArray("exports").add(record);
        JsonObject out = new JsonObject();
        out.addProperty("status", true);
        out.addProperty("count", ids.size());
        return StubServer.json(200, out);
    }

    /**
     * The user's scan of the visitor at that time in the session's event: the one stored already
     * (the app sends a scan again until it learns its id), else a new one with no details.
     */
    private static JsonObject store(StubServer stub, JsonObject session, JsonObject visitor, long time) {
        JsonObject entry = stub.eventEntry(session.get("event_id").getAsLong());
        if (!entry.has("scans")) entry.add("scans", new JsonArray());
        JsonArray scans = entry.getAsJsonArray("scans");
        long owner = session.get("visitor_id").getAsLong();
        long accountId = visitor.get("id").getAsLong();
        for (JsonElement element : scans) {
            JsonObject scan = element.getAsJsonObject();
            if (StubServer.involves(scan, owner, "owner_id") && StubServer.involves(scan, accountId, "account_id")
                    && StubServer.involves(scan, time, "time")) {
                return scan;
            }
        }
        long id = 0;
        for (JsonElement e : StubServer.array(stub.state(), "events")) {
            for (JsonElement scan : StubServer.array(e.getAsJsonObject(), "scans")) {
                id = Math.max(id, scan.getAsJsonObject().get("id").getAsLong());
            }
        }
        JsonObject scan = new JsonObject();
        scan.addProperty("id", id + 1);
        scan.addProperty("owner_id", owner);
        scan.addProperty("account_id", accountId);
        scan.addProperty("time", time);
        scan.addProperty("hot", 0);
        scan.addProperty("notes", "");
        scan.addProperty("statusNew", 0);
        scan.addProperty("contacted", 0);
        scan.addProperty("category", -1);
        scan.addProperty("email", text(visitor, "email"));
        scans.add(scan);
        return scan;
    }

    /** The visitor with this account id, in any event. */
    private static JsonObject visitor(StubServer stub, long accountId) {
        for (JsonElement e : StubServer.array(stub.state(), "events")) {
            JsonObject visitor = StubServer.findById(StubServer.array(e.getAsJsonObject(), "visitors"), accountId);
            if (visitor != null) return visitor;
        }
        return null;
    }

    private static String text(JsonObject object, String key) {
        JsonElement value = object.get(key);
        return value == null || value.isJsonNull() ? "" : value.getAsString();
    }
}
