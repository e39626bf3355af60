// Stand-in for the event backend's registration and profile photo calls and its frontend's external login
// page (not available here), part of StubServer.
package com.teldelor.stub;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.util.Base64;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import okhttp3.HttpUrl;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.RecordedRequest;

/**
 * The stub server's registration and profile photo calls (../shared/notes/api.md D, K), answered
 * from StubServer's state, and the frontend's external login page (login form, then the redirect
 * to index/loginAppDone with a new token).
 *
 * <p>State it reads: per event {@code reg_forms} ([{id, name, fields}]: each field an object of
 * its XML attributes, plus {@code options} [{value, label, selected}], {@code text} (an editor's
 * HTML) and, for {@code "type":"grid"}, {@code rows} (lists of fields)), {@code titles},
 * {@code visitor_categories}; top level {@code cities} ({id, name, region, country}). It writes
 * new {@code visitors}, {@code accounts} and {@code registrations} (what each form sent) and
 * uploaded photos into {@code images} ({model, id, type, data: base64}).
 */
final class RegistrationCalls implements StubServer.Calls {

    private static final Pattern NAME = Pattern.compile("(?:^|;)\\s*name=\"([^\"]*)\"");
    private static final Pattern FILENAME = Pattern.compile(";\\s*filename=\"([^\"]*)\"");
    /** Form names that fill the visitor record: form name, visitor key. */
    private static final String[][] VISITOR_KEYS = {{"first_name", "first_name"}, {"last_name", "last_name"},
            {"email", "email"}, {"company", "company"}, {"position", "position"}, {"country", "country"},
            {"city", "city"}, {"address", "address"}, {"tel", "phone"}, {"website", "web"}, {"sex", "gender"}};

    private final SecureRandom random = new SecureRandom();

    @Override
    public MockResponse handle(StubServer stub, RecordedRequest request, HttpUrl url, String path) {
        boolean get = "GET".equals(request.getMethod());
        boolean post = "POST".equals(request.getMethod());
        if (get && "/regform".equals(path)) {
            return "true".equals(url.queryParameter("all")) ? formList(stub, url) : formTemplate(stub, url);
        }
        if (get && "/profileappnew".equals(path)) {
            if ("true".equals(url.queryParameter("check_email"))) return checkEmail(stub, url);
            if ("true".equals(url.queryParameter("city_list"))) return cities(stub, url);
        }
        if (get && "/getTitles".equals(path)) return eventList(stub, url, "titles");
        if (get && "/getCategories".equals(path)) return eventList(stub, url, "visitor_categories");
        if (post && "/registration".equals(path)) return register(stub, request, url);
        if (post && "/sendphoto".equals(path)) return sendPhoto(stub, request, url);
        if ("/index/loginApp".equals(path)) return post ? externalLogin(stub, request, url) : loginPage(null);
        return null;
    }

    /** GET regform?all=true: [{id, name}] of the event's forms, in order. */
    private MockResponse formList(StubServer stub, HttpUrl url) {
        JsonObject entry = stub.eventFor(url);
        if (entry == null) return StubServer.error(404, "Unknown event");
        JsonArray out = new JsonArray();
        for (JsonElement form : StubServer.array(entry, "reg_forms")) {
            JsonObject item = new JsonObject();
            item.add("id", form.getAsJsonObject().get("id"));
            item.add("name", form.getAsJsonObject().get("name"));
            out.add(item);
        }
        return StubServer.json(200, out);
    }

    /** GET regform?section_id=N: the form's template as XML (form-template/Columns with field and grid elements). */
    private MockResponse formTemplate(StubServer stub, HttpUrl url) {
        JsonObject entry = stub.eventFor(url);
        JsonObject form = entry == null ? null
                : StubServer.findById(StubServer.array(entry, "reg_forms"), StubServer.parseLong(url.queryParameter("section_id"), -1));
        if (form == null) return StubServer.error(404, "No such form");
        StringBuilder xml = new StringBuilder("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<form-template><Columns>");
        for (JsonElement field : StubServer.array(form, "fields")) appendField(xml, field.getAsJsonObject());
        xml.append("</Columns></form-template>");
        return new MockResponse().setStatus("HTTP/1.1 200 OK")
                .setHeader("Content-Type", "application/xml; charset=utf-8").setBody(xml.toString());
    }

    private static void appendField(StringBuilder xml, JsonObject field) {
        boolean grid = field.has("type") && "grid".equals(field.get("type").getAsString());
        String tag = grid ? "grid" : "field";
        xml.append('<').append(tag);
        for (Map.Entry<String, JsonElement> attribute : field.entrySet()) {
            String key = attribute.getKey();
            if ((grid && key.equals("type")) || key.equals("text") || !attribute.getValue().isJsonPrimitive()) continue;
            xml.append(' ').append(key).append("=\"").append(escape(attribute.getValue().getAsString())).append('"');
        }
        xml.append('>');
        for (JsonElement o : StubServer.array(field, "options")) {
            JsonObject option = o.getAsJsonObject();
            xml.append("<option value=\"").append(escape(option.get("value").getAsString())).append('"');
            if (option.has("selected")) xml.append(" selected=\"").append(option.get("selected").getAsBoolean()).append('"');
            xml.append('>').append(escape(option.get("label").getAsString())).append("</option>");
        }
        for (JsonElement row : StubServer.array(field, "rows")) {
            xml.append("<grid_row>");
            for (JsonElement f : row.getAsJsonArray()) appendField(xml, f.getAsJsonObject());
            xml.append("</grid_row>");
        }
        if (field.has("text")) xml.append("<![CDATA[").append(field.get("text").getAsString()).append("]]>");
        xml.append("</").append(tag).append('>');
    }

    private static String escape(String text) {
        return text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
    }

    /** GET profileappnew?check_email=true&email: {"email_exists": whether an account of the event has it}. */
    private MockResponse checkEmail(StubServer stub, HttpUrl url) {
        JsonObject entry = stub.eventFor(url);
        if (entry == null) return StubServer.error(404, "Unknown event");
        JsonObject out = new JsonObject();
        out.addProperty("email_exists", account(entry, url.queryParameter("email")) != null);
        return StubServer.json(200, out);
    }

    private static JsonObject account(JsonObject entry, String username) {
        for (JsonElement a : StubServer.array(entry, "accounts")) {
            if (username != null && username.trim().equalsIgnoreCase(a.getAsJsonObject().get("username").getAsString())) {
                return a.getAsJsonObject();
            }
        }
        return null;
    }

    /** GET profileappnew?city_list=true&country: [{id, name, region}] of the cities of that country. */
    private MockResponse cities(StubServer stub, HttpUrl url) {
        String country = url.queryParameter("country");
        JsonArray out = new JsonArray();
        for (JsonElement c : StubServer.array(stub.state(), "cities")) {
            JsonObject city = c.getAsJsonObject();
            if (!city.get("country").getAsString().equalsIgnoreCase(country)) continue;
            JsonObject item = new JsonObject();
            item.add("id", city.get("id"));
            item.add("name", city.get("name"));
            item.add("region", city.get("region"));
            out.add(item);
        }
        return StubServer.json(200, out);
    }

    /** GET getTitles / getCategories: the event's list as it is stored. */
    private MockResponse eventList(StubServer stub, HttpUrl url, String key) {
        JsonObject entry = stub.eventFor(url);
        if (entry == null) return StubServer.error(404, "Unknown event");
        return StubServer.json(200, StubServer.array(entry, key));
    }

    /**
     * POST registration (+IDQ, multipart: system fields by name, others as visitor_info[name],
     * multi-selects as name[i], an optional "logo" file): checks e-mail and password, then makes
     * the visitor, the account (e-mail and password) and the photo, and keeps what was sent.
     */
    private MockResponse register(StubServer stub, RecordedRequest request, HttpUrl url) {
        JsonObject entry = stub.eventFor(url);
        if (entry == null) return StubServer.error(404, "Unknown event");
        Map<String, byte[]> files = new LinkedHashMap<>();
        Map<String, String> parts = multipart(request, files);
        JsonObject answers = new JsonObject();
        for (Map.Entry<String, String> part : parts.entrySet()) {
            String name = part.getKey(); // "name", "visitor_info[name]", "name[i]" or "visitor_info[name][i]"
            if (name.startsWith("visitor_info[")) name = name.substring("visitor_info[".length()).replaceFirst("\\]", "");
            int bracket = name.indexOf('[');
            if (bracket > 0) {
                name = name.substring(0, bracket);
                if (!answers.has(name)) answers.add(name, new JsonArray());
                answers.getAsJsonArray(name).add(part.getValue());
            } else {
                answers.addProperty(name, part.getValue());
            }
        }
        String email = answers.has("email") ? answers.get("email").getAsString().trim() : "";
        String password = answers.has("password") ? answers.get("password").getAsString() : "";
        if (email.isEmpty() || password.isEmpty()) return StubServer.error(400, "E-mail and password are required");
        if (account(entry, email) != null) return StubServer.error(400, "E-mail already in use");

        long id = 0;
        for (JsonElement v : StubServer.array(entry, "visitors")) id = Math.max(id, v.getAsJsonObject().get("id").getAsLong());
        id++;
        JsonObject visitor = new JsonObject();
        visitor.addProperty("id", id);
        for (String[] key : VISITOR_KEYS) {
            JsonElement value = answers.get(key[0]);
            visitor.addProperty(key[1], value != null && value.isJsonPrimitive() ? value.getAsString() : "");
        }
        visitor.addProperty("code", String.format("REG%06d", id));
        visitor.addProperty("ext_barcode", "");
        visitor.addProperty("exhibitor_id", 0);
        visitor.addProperty("badge_id", 0);
        visitor.addProperty("category_id", answers.has("category_id") ? StubServer.parseLong(answers.get("category_id").getAsString(), 0) : 0);
        add(entry, "visitors", visitor);
        JsonObject account = new JsonObject();
        account.addProperty("username", email);
        account.addProperty("password", password);
        account.addProperty("visitor_id", id);
        add(entry, "accounts", account);
        JsonObject registration = new JsonObject();
        registration.addProperty("visitor_id", id);
        registration.addProperty("time", stub.clock());
        registration.add("answers", answers);
        add(entry, "registrations", registration);
        if (files.containsKey("logo")) storePhoto(stub, id, files.get("logo"));

        JsonObject out = new JsonObject();
        out.addProperty("status", true);
        out.addProperty("id", id);
        return StubServer.json(200, out);
    }

    /** POST sendphoto (+IDQ, multipart part "photo"): the picture becomes the token's user's photo. */
    private MockResponse sendPhoto(StubServer stub, RecordedRequest request, HttpUrl url) {
        JsonObject session = stub.session(url.queryParameter("token"));
        if (session == null) return StubServer.error(401, "Invalid token");
        Map<String, byte[]> files = new LinkedHashMap<>();
        multipart(request, files);
        byte[] photo = files.get("photo");
        if (photo == null || photo.length == 0) return StubServer.error(400, "No photo");
        storePhoto(stub, session.get("visitor_id").getAsLong(), photo);
        return StubServer.ok();
    }

    /** Replaces the visitor's image with the uploaded bytes (served as they are by app/image). */
    private static void storePhoto(StubServer stub, long visitorId, byte[] bytes) {
        JsonArray images = stub.state().getAsJsonArray("images");
        for (int i = images.size() - 1; i >= 0; i--) {
            JsonObject image = images.get(i).getAsJsonObject();
            if (image.has("model") && "visitor".equals(image.get("model").getAsString())
                    && image.has("id") && image.get("id").getAsLong() == visitorId) {
                images.remove(i);
            }
        }
        JsonObject image = new JsonObject();
        image.addProperty("model", "visitor");
        image.addProperty("id", visitorId);
        image.addProperty("type", bytes.length > 3 && bytes[1] == 'P' && bytes[2] == 'N' ? "image/png" : "image/jpeg");
        image.addProperty("data", Base64.getEncoder().encodeToString(bytes));
        images.add(image);
    }

    /** The frontend's login page for the external login: a form posting username and password back here. */
    private static MockResponse loginPage(String error) {
        String html = "<!DOCTYPE html><html><body>" + (error == null ? "" : "<p class=\"error\">" + error + "</p>")
                + "<form method=\"post\"><input name=\"username\" type=\"email\"><input name=\"password\" type=\"password\">"
                + "<button type=\"submit\">Log in</button></form></body></html>";
        return new MockResponse().setStatus("HTTP/1.1 200 OK").setHeader("Content-Type", "text/html; charset=utf-8").setBody(html);
    }

    /**
     * POST index/loginApp?event_id (form: username, password): the right password gives a new
     * token and a redirect to index/loginAppDone?user_id&access_token; anything else the form again.
     */
    private MockResponse externalLogin(StubServer stub, RecordedRequest request, HttpUrl url) {
        JsonObject entry = stub.eventFor(url);
        Map<String, String> form = StubServer.form(request);
        JsonObject account = entry == null ? null : account(entry, form.get("username"));
        if (account == null || !account.get("password").getAsString().equals(form.get("password"))) {
            return loginPage("Invalid username or password");
        }
        String token = new BigInteger(130, random).toString(32);
        JsonObject session = new JsonObject();
        session.addProperty("event_id", StubServer.eventId(entry));
        session.addProperty("visitor_id", account.get("visitor_id").getAsLong());
        session.addProperty("username", account.get("username").getAsString());
        session.addProperty("time", stub.clock());
        stub.state().getAsJsonObject("tokens").add(token, session);
        return new MockResponse().setStatus("HTTP/1.1 302 Found").setHeader("Location", stub.url()
                + "/index/loginAppDone?user_id=" + account.get("visitor_id").getAsLong() + "&access_token=" + token);
    }

    private static void add(JsonObject entry, String key, JsonObject record) {
        if (!entry.has(key)) entry.add(key, new JsonArray());
        entry.getAsJsonArray(key).add(record);
    }

    /** The text parts of a multipart/form-data body by name; file parts (with a filename) go into files. */
    static Map<String, String> multipart(RecordedRequest request, Map<String, byte[]> files) {
        Map<String, String> parts = new LinkedHashMap<>();
        String type = request.getHeader("Content-Type");
        int at = type == null ? -1 : type.indexOf("boundary=");
        if (at < 0) return parts;
        byte[] boundary = ("--" + type.substring(at + "boundary=".length()).replace("\"", "").trim()).getBytes(StandardCharsets.US_ASCII);
        byte[] body = request.getBody().clone().readByteArray();
        int start = indexOf(body, boundary, 0);
        while (start >= 0) {
            int headersStart = start + boundary.length + 2; // past the boundary's CRLF
            int next = indexOf(body, boundary, headersStart);
            if (next < 0 || headersStart > body.length) break;
            int headersEnd = indexOf(body, "\r\n\r\n".getBytes(StandardCharsets.US_ASCII), headersStart);
            if (headersEnd < 0 || headersEnd > next) break;
            String headers = new String(body, headersStart, headersEnd - headersStart, StandardCharsets.UTF_8);
            byte[] content = java.util.Arrays.copyOfRange(body, headersEnd + 4, next - 2); // up to the CRLF before the boundary
            String disposition = null;
            for (String line : headers.split("\r\n")) {
                if (line.toLowerCase().startsWith("content-disposition:")) disposition = line.substring(line.indexOf(':') + 1).trim();
            }
            Matcher name = disposition == null ? null : NAME.matcher(disposition);
            if (name != null && name.find()) {
                if (FILENAME.matcher(disposition).find()) {
                    files.put(name.group(1), content);
                } else {
                    parts.put(name.group(1), new String(content, StandardCharsets.UTF_8));
                }
            }
            start = next;
        }
        return parts;
    }

    private static int indexOf(byte[] data, byte[] pattern, int from) {
        outer:
        for (int i = Math.max(0, from); i <= data.length - pattern.length; i++) {
            for (int j = 0; j < pattern.length; j++) {
                if (data[i + j] != pattern[j]) continue outer;
            }
            return i;
        }
        return -1;
    }
}
