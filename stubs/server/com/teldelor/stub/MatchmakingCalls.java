// Stand-in for the event backend's matchmaking calls (not available here), part of StubServer.
package com.teldelor.stub;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonPrimitive;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import okhttp3.HttpUrl;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.RecordedRequest;

/**
 * The stub server's matchmaking calls (../shared/notes/api.md I), answered from StubServer's state:
 * per event, {@code matchmaking} holds the options, the countries, the purpose labels, each visitor's
 * profile (purpose keys, product category ids, country ids), each user's filters and the people each
 * user marked not relevant; a user's matches are the {@code bm} list of user_lists, which the user feed
 * sends. All calls are the logged-in user's (+IDQ token).
 */
final class MatchmakingCalls implements StubServer.Calls {

    /** Purposes that meet each other: who looks for suppliers meets who looks for buyers, and so on. */
    private static final String[][] COMPLEMENTS = {{"find_supplier", "find_buyer"}, {"find_buyer", "find_supplier"},
            {"find_reseller", "be_reseller"}, {"be_reseller", "find_reseller"}, {"business_partner", "business_partner"}};

    @Override
    public MockResponse handle(StubServer stub, RecordedRequest request, HttpUrl url, String path) {
        if (!"GET".equals(request.getMethod())) return null;
        switch (path) {
            case "/bmOptions":
            case "/getcountries":
            case "/bm":
            case "/changeBMCategory":
            case "/changeBMPurpose":
            case "/changeBMCountry":
            case "/getBMList":
            case "/addBmRelevant":
                break;
            default:
                return null;
        }
        JsonObject session = stub.session(url.queryParameter("token"));
        if (session == null) return StubServer.error(401, "Invalid token");
        JsonObject entry = stub.eventEntry(session.get("event_id").getAsLong());
        long userId = session.get("visitor_id").getAsLong();
        JsonObject mm = entry == null ? null : entry.getAsJsonObject("matchmaking");
        if (mm == null) return StubServer.error(404, "No matchmaking in this event");
        switch (path) {
            case "/bmOptions":
                return StubServer.json(200, mm.get("options"));
            case "/getcountries":
                JsonArray countries = new JsonArray();
                for (JsonElement c : StubServer.array(mm, "countries")) {
                    JsonObject country = new JsonObject();
                    country.addProperty("id", c.getAsJsonObject().get("id").getAsString());
                    country.addProperty("name", c.getAsJsonObject().get("name").getAsString());
                    countries.add(country);
                }
                return StubServer.json(200, countries);
            case "/bm":
                return StubServer.json(200, filters(mm, userId));
            case "/changeBMCategory":
                return change(mm, userId, "category", number(url.queryParameter("category_id")), url);
            case "/changeBMPurpose":
                String key = url.queryParameter("key");
                return change(mm, userId, "purpose", key == null ? null : new JsonPrimitive(key), url);
            case "/changeBMCountry":
                return change(mm, userId, "country", number(url.queryParameter("country_id")), url);
            case "/addBmRelevant":
                return relevant(entry, mm, userId, url);
            default:
                return list(entry, mm, userId, url);
        }
    }

    /** The user's filters: {purpose:[keys], category:[ids], country:[ids]}, made when missing. */
    private static JsonObject filters(JsonObject mm, long userId) {
        if (!mm.has("filters")) mm.add("filters", new JsonObject());
        JsonObject all = mm.getAsJsonObject("filters");
        String id = String.valueOf(userId);
        if (!all.has(id)) {
            JsonObject own = new JsonObject();
            own.add("purpose", new JsonArray());
            own.add("category", new JsonArray());
            own.add("country", new JsonArray());
            all.add(id, own);
        }
        return all.getAsJsonObject(id);
    }

    private static JsonPrimitive number(String value) {
        long id = StubServer.parseLong(value, Long.MIN_VALUE);
        return id == Long.MIN_VALUE ? null : new JsonPrimitive(id);
    }

    private static boolean flag(HttpUrl url, String name, boolean fallback) {
        String value = url.queryParameter(name);
        if (value == null) return fallback;
        return "1".equals(value) || "true".equalsIgnoreCase(value);
    }

    /** GET changeBM*?<id>&enable=1|0: adds the value to, or drops it from, one of the user's filters. */
    private static MockResponse change(JsonObject mm, long userId, String name, JsonPrimitive value, HttpUrl url) {
        if (value == null || url.queryParameter("enable") == null) return StubServer.error(400, "Missing value or enable");
        JsonArray list = filters(mm, userId).getAsJsonArray(name);
        list.remove(value);
        if (flag(url, "enable", false)) list.add(value);
        JsonObject out = new JsonObject();
        out.addProperty("success", true);
        return StubServer.json(200, out);
    }

    /** GET addBmRelevant?action=1|0&accountId: the person joins the user's matches, or is marked not relevant. */
    private static MockResponse relevant(JsonObject entry, JsonObject mm, long userId, HttpUrl url) {
        long id = StubServer.parseLong(url.queryParameter("accountId"), -1);
        if (profile(mm, id) == null || id == userId) return StubServer.error(404, "No such profile");
        boolean relevant = flag(url, "action", false);
        StubServer.userList(entry, userId, "bm", id, relevant);
        if (!mm.has("not_relevant")) mm.add("not_relevant", new JsonObject());
        JsonObject notRelevant = mm.getAsJsonObject("not_relevant");
        if (!notRelevant.has(String.valueOf(userId))) notRelevant.add(String.valueOf(userId), new JsonArray());
        JsonArray marked = notRelevant.getAsJsonArray(String.valueOf(userId));
        marked.remove(new JsonPrimitive(id));
        if (!relevant) marked.add(id);
        return StubServer.json(200, new JsonPrimitive(relevant ? "relevant" : "not relevant"));
    }

    /**
     * GET getBMList?q&in_notRelevant&countries: the user's matches ("list") and the other profiles that pass
     * the user's filters ("proposals"; those marked not relevant only with in_notRelevant), each ranked
     * against the user's own profile, highest first.
     */
    private static MockResponse list(JsonObject entry, JsonObject mm, long userId, HttpUrl url) {
        JsonObject me = profile(mm, userId);
        JsonObject filters = filters(mm, userId);
        JsonObject lists = entry.getAsJsonObject("user_lists");
        JsonObject own = lists == null ? null : lists.getAsJsonObject(String.valueOf(userId));
        JsonArray matches = StubServer.array(own, "bm");
        JsonObject notRelevant = mm.getAsJsonObject("not_relevant");
        JsonArray marked = StubServer.array(notRelevant, String.valueOf(userId));
        boolean withNotRelevant = flag(url, "in_notRelevant", false);
        String query = url.queryParameter("q") == null ? "" : url.queryParameter("q").trim().toLowerCase();

        List<JsonObject> list = new ArrayList<>();
        List<JsonObject> proposals = new ArrayList<>();
        for (JsonElement element : StubServer.array(mm, "profiles")) {
            JsonObject profile = element.getAsJsonObject();
            long id = profile.get("id").getAsLong();
            JsonObject visitor = StubServer.findById(StubServer.array(entry, "visitors"), id);
            if (id == userId || visitor == null) continue;
            String name = (visitor.get("first_name").getAsString() + " " + visitor.get("last_name").getAsString()).toLowerCase();
            if (!query.isEmpty() && !name.contains(query)) continue;
            JsonObject bm = new JsonObject();
            bm.addProperty("id", id);
            bm.add("bm", description(mm, profile));
            bm.addProperty("rank", rank(me, profile));
            if (StubServer.containsId(matches, id)) {
                list.add(bm);
            } else if (passes(entry, filters, profile) && (withNotRelevant || !StubServer.containsId(marked, id))) {
                proposals.add(bm);
            }
        }
        Comparator<JsonObject> byRank = Comparator.comparingDouble(o -> -o.get("rank").getAsDouble());
        list.sort(byRank);
        proposals.sort(byRank);
        JsonObject out = new JsonObject();
        out.add("countries", flag(url, "countries", false) ? StubServer.array(mm, "countries") : new JsonArray());
        out.addProperty("total", proposals.size());
        out.add("list", StubServer.GSON.toJsonTree(list));
        out.add("proposals", StubServer.GSON.toJsonTree(proposals));
        return StubServer.json(200, out);
    }

    private static JsonObject profile(JsonObject mm, long id) {
        return StubServer.findById(StubServer.array(mm, "profiles"), id);
    }

    /** A profile as the app reads it: {message, purpose:{key:label}, category:[ids], country:{id:name}}. */
    private static JsonObject description(JsonObject mm, JsonObject profile) {
        JsonObject bm = new JsonObject();
        bm.add("message", profile.get("message"));
        JsonObject purposes = new JsonObject();
        JsonObject labels = mm.getAsJsonObject("purposes");
        for (JsonElement key : StubServer.array(profile, "purpose")) {
            JsonElement label = labels == null ? null : labels.get(key.getAsString());
            purposes.addProperty(key.getAsString(), label != null ? label.getAsString() : key.getAsString());
        }
        bm.add("purpose", purposes);
        bm.add("category", StubServer.array(profile, "category"));
        JsonObject countries = new JsonObject();
        for (JsonElement id : StubServer.array(profile, "country")) {
            JsonObject country = StubServer.findById(StubServer.array(mm, "countries"), id.getAsLong());
            if (country != null) countries.add(id.getAsString(), country.get("name"));
        }
        bm.add("country", countries);
        return bm;
    }

    /**
     * How well a profile suits the user, in percent with one decimal: the mean of the purpose score (1 when
     * one of its purposes meets one of the user's) and the category score (shared categories over all
     * categories of the two).
     */
    private static double rank(JsonObject me, JsonObject other) {
        if (me == null) return 0;
        Set<String> wanted = new HashSet<>();
        for (JsonElement purpose : StubServer.array(me, "purpose")) {
            for (String[] pair : COMPLEMENTS) if (pair[0].equals(purpose.getAsString())) wanted.add(pair[1]);
        }
        double purposeScore = 0;
        for (JsonElement purpose : StubServer.array(other, "purpose")) {
            if (wanted.contains(purpose.getAsString())) purposeScore = 1;
        }
        Set<Long> mine = ids(StubServer.array(me, "category"));
        Set<Long> theirs = ids(StubServer.array(other, "category"));
        Set<Long> all = new HashSet<>(mine);
        all.addAll(theirs);
        mine.retainAll(theirs);
        double categoryScore = all.isEmpty() ? 0 : (double) mine.size() / all.size();
        return Math.round((purposeScore + categoryScore) / 2 * 1000) / 10.0;
    }

    /** Whether a profile has, for each of the user's non-empty filters, one of its values (a category or its parent). */
    private static boolean passes(JsonObject entry, JsonObject filters, JsonObject profile) {
        JsonArray purposes = filters.getAsJsonArray("purpose");
        if (purposes.size() > 0) {
            boolean any = false;
            for (JsonElement purpose : StubServer.array(profile, "purpose")) any |= purposes.contains(purpose);
            if (!any) return false;
        }
        Set<Long> categories = ids(filters.getAsJsonArray("category"));
        if (!categories.isEmpty()) {
            boolean any = false;
            JsonArray known = StubServer.array(entry.getAsJsonObject("common"), "category");
            for (JsonElement id : StubServer.array(profile, "category")) {
                JsonObject category = StubServer.findById(known, id.getAsLong());
                any |= categories.contains(id.getAsLong())
                        || category != null && category.has("parent_id") && categories.contains(category.get("parent_id").getAsLong());
            }
            if (!any) return false;
        }
        Set<Long> countries = ids(filters.getAsJsonArray("country"));
        if (!countries.isEmpty()) {
            boolean any = false;
            for (JsonElement id : StubServer.array(profile, "country")) any |= countries.contains(id.getAsLong());
            return any;
        }
        return true;
    }

    private static Set<Long> ids(JsonArray array) {
        Set<Long> ids = new HashSet<>();
        for (JsonElement id : array) if (StubServer.isNumber(id)) ids.add(id.getAsLong());
        return ids;
    }
}
