// Stand-in for the event backend's floor plan calls (not available here), part of StubServer.
package com.teldelor.stub;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.JsonPrimitive;

import okhttp3.HttpUrl;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.RecordedRequest;

/** The stub server's floor plan calls (../shared/notes/api.md J), answered from StubServer's state. */
final class FloorCalls implements StubServer.Calls {

    @Override
    public MockResponse handle(StubServer stub, RecordedRequest request, HttpUrl url, String path) {
        if (!"GET".equals(request.getMethod())) return null;
        switch (path) {
            case "/visitStand":
                return visitStand(stub, url);
            case "/app/floordata":
                return floorData(stub, url);
            default:
                return null;
        }
    }

    /**
     * GET visitStand?visit&exhibitor_id&sector_id (+IDQ): marks the exhibitor's stand in the sector
     * as visited by the user, or no longer; answers a JSON string.
     */
    private static MockResponse visitStand(StubServer stub, HttpUrl url) {
        JsonObject session = stub.session(url.queryParameter("token"));
        if (session == null) return StubServer.error(401, "Invalid token");
        JsonObject entry = stub.eventEntry(session.get("event_id").getAsLong());
        long exhibitorId = StubServer.parseLong(url.queryParameter("exhibitor_id"), -1);
        long sectorId = StubServer.parseLong(url.queryParameter("sector_id"), -1);
        String visit = url.queryParameter("visit");
        JsonObject stand = null;
        for (JsonElement element : StubServer.array(entry.getAsJsonObject("common"), "stand")) {
            if (StubServer.involves(element, exhibitorId, "exhibitor_id") && StubServer.involves(element, sectorId, "sector_id")) {
                stand = element.getAsJsonObject();
            }
        }
        if (stand == null || visit == null) return StubServer.error(404, "No such stand");
        boolean visited = "1".equals(visit) || "true".equals(visit);
        StubServer.userList(entry, session.get("visitor_id").getAsLong(), "visited_stands", stand.get("id").getAsLong(), visited);
        return StubServer.json(200, new JsonPrimitive(visited ? "visited" : "not visited"));
    }

    /**
     * GET app/floordata?event_id (config.floorDataUrl): the event's floor and halls as the floor
     * plan page takes them, {"hall_0":{id:0, image}, "hall_<id>":{id, name, image, points,
     * sectors:{"sector_<id>":{id, name, coords, conf}}}}, images as URLs on this server.
     */
    private static MockResponse floorData(StubServer stub, HttpUrl url) {
        JsonObject entry = stub.eventEntry(StubServer.parseLong(url.queryParameter("event_id"), -1));
        if (entry == null) return StubServer.error(404, "Unknown event");
        JsonObject out = new JsonObject();
        JsonObject floor = new JsonObject();
        floor.addProperty("id", 0);
        if (entry.has("floor") && entry.getAsJsonObject("floor").has("url")) {
            floor.addProperty("image", image(stub, entry.getAsJsonObject("floor").get("url").getAsString()));
        }
        out.add("hall_0", floor);
        JsonObject common = entry.getAsJsonObject("common");
        for (JsonElement element : StubServer.array(common, "hall")) {
            JsonObject hall = element.getAsJsonObject();
            long hallId = hall.get("id").getAsLong();
            JsonObject item = new JsonObject();
            item.addProperty("id", hallId);
            item.add("name", hall.get("name"));
            if (hall.has("url")) item.addProperty("image", image(stub, hall.get("url").getAsString()));
            item.add("points", coords(hall.get("coord")));
            JsonObject sectors = new JsonObject();
            for (JsonElement s : StubServer.array(common, "sectors")) {
                if (!StubServer.involves(s, hallId, "hall_id")) continue;
                JsonObject sector = s.getAsJsonObject();
                JsonObject one = new JsonObject();
                one.add("id", sector.get("id"));
                one.add("name", sector.get("name"));
                one.add("coords", coords(sector.get("coords")));
                one.addProperty("conf", sector.has("is_conf") && sector.get("is_conf").getAsInt() == 1);
                sectors.add("sector_" + sector.get("id").getAsLong(), one);
            }
            item.add("sectors", sectors);
            out.add("hall_" + hallId, item);
        }
        return StubServer.json(200, out);
    }

    /** A stored image path ("floorplan/x.png" or "/floorplan/x.png") as a URL on this server. */
    private static String image(StubServer stub, String path) {
        return path.matches("^[a-z]+://.*") ? path : stub.url() + "/" + path.replaceFirst("^/", "");
    }

    /** Coordinates are kept as JSON text ("[[\"0\",\"0\"],...]"); the page takes the array itself. */
    private static JsonElement coords(JsonElement text) {
        if (text == null || text.isJsonNull()) return new JsonArray();
        return text.isJsonPrimitive() ? new JsonParser().parse(text.getAsString()) : text;
    }
}
