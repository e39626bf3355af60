// Stand-in for the event backend's message calls (not available here), part of StubServer.
package com.teldelor.stub;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.Map;

import okhttp3.HttpUrl;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.RecordedRequest;

/** The stub server's message calls (../shared/notes/api.md G), answered from StubServer's state. */
final class MessageCalls implements StubServer.Calls {

    @Override
    public MockResponse handle(StubServer stub, RecordedRequest request, HttpUrl url, String path) {
        if ("POST".equals(request.getMethod()) && "/sendmessage".equals(path)) return send(stub, request, url);
        return null;
    }

    /**
     * POST sendmessage (+IDQ; form: to, title, message, timestamp): stores the message from the
     * token's user, sent now by the server clock, unread; the receiver's next user sync returns it.
     */
    private MockResponse send(StubServer stub, RecordedRequest request, HttpUrl url) {
        JsonObject session = stub.session(url.queryParameter("token"));
        if (session == null) return StubServer.error(401, "Invalid token");
        JsonObject entry = stub.eventEntry(session.get("event_id").getAsLong());
        Map<String, String> form = StubServer.form(request);
        long to = StubServer.parseLong(form.get("to"), -1);
        String body = form.get("message");
        if (StubServer.findById(StubServer.array(entry, "visitors"), to) == null) return StubServer.error(404, "No such receiver");
        if (body == null || body.trim().isEmpty()) return StubServer.error(400, "Empty message");
        if (!entry.has("messages")) entry.add("messages", new JsonArray());
        JsonArray messages = entry.getAsJsonArray("messages");
        long id = 0;
        for (JsonElement m : messages) id = Math.max(id, m.getAsJsonObject().get("id").getAsLong());
        JsonObject message = new JsonObject();
        message.addProperty("id", id + 1);
        message.addProperty("sender_id", session.get("visitor_id").getAsLong());
        message.addProperty("receiver_id", to);
        message.addProperty("subject", form.containsKey("title") ? form.get("title") : "");
        message.addProperty("body", body);
        message.addProperty("timestamp", stub.clock());
        message.addProperty("is_favorite", 0);
        message.addProperty("is_read", 0);
        messages.add(message);
        JsonObject out = new JsonObject();
        out.add("message", message.deepCopy());
        return StubServer.json(200, out);
    }
}
