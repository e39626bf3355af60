// Stand-in for the event backend's social wall calls and for the social networks' feeds it names (Facebook
// Graph, Twitter search, Pinterest RSS, YouTube Data; not reachable here), part of StubServer.
package com.teldelor.stub;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.time.Instant;
import java.time.ZoneOffset;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;

import okhttp3.HttpUrl;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.RecordedRequest;

/**
 * The stub server's social wall calls (../shared/notes/api.md L, 3), answered from StubServer's state:
 * per event, {@code social} holds the networks {@code /social} names and the posts of each service. The
 * outside services answer here in their own formats, under their own path prefixes (runs and tests point
 * the app's settings for them there): {@code /graph/<page>/feed} (Facebook Graph),
 * {@code /twitter/1.1/search/tweets.json} (Twitter search), {@code /pinterest/<user>/feed.rss} (Pinterest
 * RSS), {@code /youtube/v3/channels} and {@code /youtube/v3/playlistItems} (YouTube Data).
 */
final class SocialCalls implements StubServer.Calls {

    private static final DateTimeFormatter FACEBOOK = DateTimeFormatter.ofPattern("yyyy-MM-dd'T'HH:mm:ssZ", Locale.ENGLISH);
    private static final DateTimeFormatter TWITTER = DateTimeFormatter.ofPattern("EEE MMM dd HH:mm:ss Z yyyy", Locale.ENGLISH);
    private static final DateTimeFormatter PINTEREST = DateTimeFormatter.ofPattern("EEE, dd MMM yyyy HH:mm:ss Z", Locale.ENGLISH);
    private static final DateTimeFormatter YOUTUBE = DateTimeFormatter.ofPattern("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", Locale.ENGLISH);

    @Override
    public MockResponse handle(StubServer stub, RecordedRequest request, HttpUrl url, String path) {
        if (!"GET".equals(request.getMethod())) return null;
        List<String> segments = url.pathSegments();
        if (path.equals("/social")) return networks(stub, url);
        if (segments.size() == 3 && segments.get(0).equals("graph") && segments.get(2).equals("feed")) {
            return facebook(stub, segments.get(1), url);
        }
        if (path.equals("/twitter/1.1/search/tweets.json")) return twitter(stub, url);
        if (segments.size() == 3 && segments.get(0).equals("pinterest") && segments.get(2).equals("feed.rss")) {
            return pinterest(stub, segments.get(1));
        }
        if (path.equals("/youtube/v3/channels")) return youtubeChannel(stub, url.queryParameter("forUsername"));
        if (path.equals("/youtube/v3/playlistItems")) return youtubeUploads(stub, url);
        return null;
    }

    /** GET social (+IDQ): the event's networks, or [] when it has none. */
    private static MockResponse networks(StubServer stub, HttpUrl url) {
        JsonObject entry = stub.eventFor(url);
        if (entry == null) return StubServer.error(404, "Unknown event");
        JsonObject social = entry.getAsJsonObject("social");
        JsonObject networks = social == null ? null : social.getAsJsonObject("networks");
        if (networks == null || networks.size() == 0) return StubServer.json(200, new JsonArray());
        return StubServer.json(200, networks);
    }

    /** The stored posts of one service (and one account of it, if key is given) across the events. */
    private static List<JsonObject> posts(StubServer stub, String service, String key) {
        List<JsonObject> out = new ArrayList<>();
        for (JsonElement e : StubServer.array(stub.state(), "events")) {
            JsonObject social = e.getAsJsonObject().getAsJsonObject("social");
            JsonElement stored = social == null ? null : social.get(service);
            if (stored != null && key != null && stored.isJsonObject()) stored = stored.getAsJsonObject().get(key);
            if (stored == null || !stored.isJsonArray()) continue;
            for (JsonElement post : stored.getAsJsonArray()) out.add(post.getAsJsonObject());
        }
        out.sort(Comparator.comparingLong(p -> -p.get("time").getAsLong()));
        return out;
    }

    /** Whether an event stores this account (a page, a user) of the service. */
    private static boolean known(StubServer stub, String service, String account) {
        for (JsonElement e : StubServer.array(stub.state(), "events")) {
            JsonObject social = e.getAsJsonObject().getAsJsonObject("social");
            if (social != null && social.has(service) && social.getAsJsonObject(service).has(account)) return true;
        }
        return false;
    }

    private static String format(DateTimeFormatter formatter, JsonObject post) {
        return formatter.format(Instant.ofEpochSecond(post.get("time").getAsLong()).atZone(ZoneOffset.UTC));
    }

    /** A stored image path as a URL on this server; null stays null. */
    private static String image(StubServer stub, JsonObject post, String key) {
        if (!post.has(key)) return null;
        String value = post.get(key).getAsString();
        return value.startsWith("/") ? stub.url() + value : value;
    }

    private static int limit(HttpUrl url, String name) {
        return (int) Math.max(0, StubServer.parseLong(url.queryParameter(name), Integer.MAX_VALUE));
    }

    /** GET graph/<page>/feed?limit&fields: the page's posts, newest first, as Graph's {data:[...]}. */
    private static MockResponse facebook(StubServer stub, String page, HttpUrl url) {
        if (!known(stub, "facebook", page)) {
            JsonObject error = new JsonObject();
            error.addProperty("code", 803);
            error.addProperty("message", "(#803) Some of the aliases you requested do not exist: " + page);
            JsonObject out = new JsonObject();
            out.add("error", error);
            return StubServer.json(404, out);
        }
        JsonArray data = new JsonArray();
        for (JsonObject post : posts(stub, "facebook", page)) {
            // The fields parameter is ignored, so every post gets the same set of keys, and no
            // paging object is added. The Graph API returns only the fields that were asked for
            // and pages its results.
            if (data.size() >= limit(url, "limit")) break;
            JsonObject item = new JsonObject();
            item.addProperty("id", post.get("id").getAsString());
            item.add("type", post.get("type"));
            item.add("name", post.get("name"));
            item.add("message", post.get("message"));
            item.addProperty("created_time", format(FACEBOOK, post));
            String picture = image(stub, post, "picture");
            if (picture != null) {
                item.addProperty("picture", picture);
                item.addProperty("full_picture", picture);
            }
            data.add(item);
        }
        JsonObject out = new JsonObject();
        out.add("data", data);
        return StubServer.json(200, out);
    }

    /** GET twitter/1.1/search/tweets.json?q=a OR b&count: the tweets naming any term, newest first. */
    private static MockResponse twitter(StubServer stub, HttpUrl url) {
        String query = url.queryParameter("q");
        List<String> terms = new ArrayList<>();
        for (String term : (query == null ? "" : query).split(" OR ")) {
            String t = term.trim().replace("#", "").toLowerCase(Locale.ENGLISH);
            if (!t.isEmpty()) terms.add(t);
        }
        JsonArray statuses = new JsonArray();
        for (JsonObject post : posts(stub, "twitter", null)) {
            // When count is absent, every matching tweet is returned. Twitter's search returns 15
            // by default.
            if (statuses.size() >= limit(url, "count")) break;
            String text = post.get("text").getAsString().toLowerCase(Locale.ENGLISH);
            boolean hit = false;
            for (String term : terms) hit |= text.contains(term);
            if (!hit) continue;
            JsonObject user = new JsonObject();
            user.add("name", post.get("name"));
            user.add("screen_name", post.get("screen_name"));
            user.addProperty("profile_image_url", image(stub, post, "avatar"));
            JsonObject tweet = new JsonObject();
            tweet.addProperty("created_at", format(TWITTER, post));
            tweet.add("id", post.get("id"));
            tweet.add("text", post.get("text"));
            tweet.add("user", user);
            statuses.add(tweet);
        }
        JsonObject out = new JsonObject();
        out.add("statuses", statuses);
        return StubServer.json(200, out);
    }

    /** GET pinterest/<user>/feed.rss: the user's pins as RSS, the pin's HTML escaped in its description. */
    private static MockResponse pinterest(StubServer stub, String user) {
        if (!known(stub, "pinterest", user)) return new MockResponse().setResponseCode(404).setBody("Not found");
        StringBuilder rss = new StringBuilder("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<rss version=\"2.0\"><channel>")
                .append("<title>").append(xml(user)).append("</title>")
                .append("<link>https://www.pinterest.com/").append(xml(user)).append("/</link>");
        for (JsonObject pin : posts(stub, "pinterest", user)) {
            String link = pin.get("link").getAsString();
            String html = "<p><a href=\"" + link + "\"><img src=\"" + image(stub, pin, "image") + "\"></a></p><p>"
                    + pin.get("text").getAsString() + "</p>";
            rss.append("<item>")
                    .append("<title>").append(xml(pin.get("title").getAsString())).append("</title>")
                    .append("<link>").append(xml(link)).append("</link>")
                    .append("<description>").append(xml(html)).append("</description>")
                    .append("<pubDate>").append(format(PINTEREST, pin)).append("</pubDate>")
                    .append("<guid>").append(xml(pin.get("guid").getAsString())).append("</guid>")
                    .append("</item>");
        }
        rss.append("</channel></rss>");
        return new MockResponse().setHeader("Content-Type", "application/rss+xml; charset=utf-8").setBody(rss.toString());
    }

    private static String xml(String text) {
        return text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
    }

    /** The stored YouTube channel with this name, or with this uploads playlist. */
    private static JsonObject channel(StubServer stub, String name, String uploads) {
        for (JsonElement e : StubServer.array(stub.state(), "events")) {
            JsonObject social = e.getAsJsonObject().getAsJsonObject("social");
            JsonObject channels = social == null ? null : social.getAsJsonObject("youtube");
            if (channels == null) continue;
            for (String key : channels.keySet()) {
                JsonObject channel = channels.getAsJsonObject(key);
                if (key.equals(name) || uploads != null && uploads.equals(channel.get("uploads").getAsString())) return channel;
            }
        }
        return null;
    }

    /** GET youtube/v3/channels?part=contentDetails&forUsername: the channel's uploads playlist (no items if unknown). */
    private static MockResponse youtubeChannel(StubServer stub, String name) {
        JsonArray items = new JsonArray();
        JsonObject channel = name == null ? null : channel(stub, name, null);
        if (channel != null) {
            JsonObject related = new JsonObject();
            related.add("uploads", channel.get("uploads"));
            JsonObject details = new JsonObject();
            details.add("relatedPlaylists", related);
            JsonObject item = new JsonObject();
            item.addProperty("kind", "youtube#channel");
            item.add("contentDetails", details);
            items.add(item);
        }
        JsonObject out = new JsonObject();
        out.add("items", items);
        return StubServer.json(200, out);
    }

    /** GET youtube/v3/playlistItems?part=snippet&playlistId&maxResults: the uploads, newest first. */
    private static MockResponse youtubeUploads(StubServer stub, HttpUrl url) {
        JsonObject channel = channel(stub, null, url.queryParameter("playlistId"));
        if (channel == null) return StubServer.error(404, "playlistNotFound");
        List<JsonObject> videos = new ArrayList<>();
        for (JsonElement video : StubServer.array(channel, "videos")) videos.add(video.getAsJsonObject());
        videos.sort(Comparator.comparingLong(v -> -v.get("time").getAsLong()));
        JsonArray items = new JsonArray();
        for (JsonObject video : videos) {
            // When maxResults is absent, every video is returned in one response. The YouTube Data
            // API returns 5 by default and pages the rest behind nextPageToken.
            if (items.size() >= limit(url, "maxResults")) break;
            JsonObject thumb = new JsonObject();
            thumb.addProperty("url", image(stub, video, "thumbnail"));
            JsonObject thumbnails = new JsonObject();
            thumbnails.add("default", thumb);
            JsonObject resource = new JsonObject();
            resource.addProperty("kind", "youtube#video");
            resource.add("videoId", video.get("videoId"));
            JsonObject snippet = new JsonObject();
            snippet.addProperty("publishedAt", format(YOUTUBE, video));
            snippet.add("title", video.get("title"));
            snippet.add("description", video.get("description"));
            snippet.add("thumbnails", thumbnails);
            snippet.add("resourceId", resource);
            JsonObject item = new JsonObject();
            item.add("snippet", snippet);
            items.add(item);
        }
        JsonObject out = new JsonObject();
        out.add("items", items);
        return StubServer.json(200, out);
    }
}
