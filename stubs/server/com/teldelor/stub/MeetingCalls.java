// Stand-in for the event backend's meeting calls (not available here), part of StubServer.
package com.teldelor.stub;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.time.Instant;
import java.time.LocalDate;
import java.time.ZoneOffset;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import okhttp3.HttpUrl;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.RecordedRequest;

/**
 * The stub server's meeting calls (../shared/notes/api.md H), answered from StubServer's state:
 * each event's {@code meetings} (id, host, guest, hosts[], guests[], subject, description,
 * location, start, end, status) and its {@code meeting_hours} ({@code from}/{@code to} as
 * seconds after midnight UTC, the part of each event day open for meetings). A stored meeting
 * reaches both sides through the user sync (appuserdata).
 */
final class MeetingCalls implements StubServer.Calls {

    private static final long SLOT = 15 * 60;

    @Override
    public MockResponse handle(StubServer stub, RecordedRequest request, HttpUrl url, String path) {
        if (!"POST".equals(request.getMethod())) return null;
        switch (path) {
            case "/saveAppointment":
            case "/checkAppointmentTimes":
            case "/cancelAppointment":
            case "/confirmAppointment":
                break;
            default:
                return null;
        }
        JsonObject session = stub.session(url.queryParameter("token"));
        if (session == null) return StubServer.error(401, "Invalid token");
        JsonObject entry = stub.eventEntry(session.get("event_id").getAsLong());
        long userId = session.get("visitor_id").getAsLong();
        Map<String, String> form = StubServer.form(request);
        switch (path) {
            case "/saveAppointment":
                return save(entry, userId, form);
            case "/checkAppointmentTimes":
                return checkTimes(entry, form);
            case "/cancelAppointment":
                return setStatus(entry, userId, form, "canceled");
            default:
                return setStatus(entry, userId, form, "confirmed");
        }
    }

    /**
     * POST saveAppointment (start, to_contacts = the hosts, from_contacts = the guests, as account
     * ids "1, 2"; title, description, location, location_other, schedule_id, duration in
     * minutes): a new pending meeting, or with schedule_id the user's meeting moved and pending
     * again. The first host and the first guest are the meeting's host and guest.
     */
    private MockResponse save(JsonObject entry, long userId, Map<String, String> form) {
        List<Long> hosts = ids(form.get("to_contacts"));
        List<Long> guests = ids(form.get("from_contacts"));
        long start = StubServer.parseLong(form.get("start"), -1);
        long duration = StubServer.parseLong(form.get("duration"), -1);
        if (hosts.isEmpty() || guests.isEmpty() || start <= 0 || duration <= 0) {
            return StubServer.error(400, "Missing contacts, start or duration");
        }
        if (!hosts.contains(userId) && !guests.contains(userId)) return StubServer.error(403, "Not a participant");
        if (!entry.has("meetings")) entry.add("meetings", new JsonArray());
        JsonArray meetings = entry.getAsJsonArray("meetings");
        long oldId = StubServer.parseLong(form.get("schedule_id"), 0);
        JsonObject meeting = oldId > 0 ? StubServer.findById(meetings, oldId) : null;
        if (oldId > 0 && (meeting == null || !participant(meeting, userId))) return StubServer.error(404, "No such meeting");
        if (meeting == null) {
            long id = 0;
            for (JsonElement m : meetings) id = Math.max(id, m.getAsJsonObject().get("id").getAsLong());
            meeting = new JsonObject();
            meeting.addProperty("id", id + 1);
            meetings.add(meeting);
        }
        String location = form.get("location");
        if ("other".equals(location)) location = form.get("location_other");
        meeting.addProperty("host", hosts.get(0));
        meeting.addProperty("guest", guests.get(0));
        meeting.addProperty("subject", form.containsKey("title") ? form.get("title") : "");
        meeting.addProperty("description", form.containsKey("description") ? form.get("description") : "");
        meeting.addProperty("location", location == null ? "" : location);
        meeting.addProperty("start", start);
        meeting.addProperty("end", start + duration * 60);
        meeting.addProperty("status", "pending");
        meeting.add("hosts", StubServer.GSON.toJsonTree(hosts));
        meeting.add("guests", StubServer.GSON.toJsonTree(guests));
        JsonObject out = new JsonObject();
        out.addProperty("status", true);
        out.addProperty("msg", oldId > 0 ? "Appointment rescheduled" : "Appointment saved");
        out.addProperty("id", meeting.get("id").getAsLong());
        return StubServer.json(200, out);
    }

    /**
     * POST checkAppointmentTimes (fromContacts = the hosts, toContacts = the guests, "1, 2";
     * duration in minutes): every 15-minute start in the event's meeting hours that can't take a
     * meeting of that length: one side already meets then (from_appointment, to_appointment;
     * canceled meetings don't count) or it would run past the day's end (duration).
     */
    private MockResponse checkTimes(JsonObject entry, Map<String, String> form) {
        List<Long> from = ids(form.get("fromContacts"));
        List<Long> to = ids(form.get("toContacts"));
        long length = StubServer.parseLong(form.get("duration"), -1) * 60;
        if (length <= 0) return StubServer.error(400, "Missing duration");
        JsonObject event = entry.getAsJsonObject("event");
        JsonObject hours = entry.getAsJsonObject("meeting_hours");
        long open = hours == null ? 0 : hours.get("from").getAsLong();
        long close = hours == null ? 86400 : hours.get("to").getAsLong();
        LocalDate day = Instant.ofEpochSecond(event.get("start").getAsLong()).atZone(ZoneOffset.UTC).toLocalDate();
        LocalDate last = Instant.ofEpochSecond(event.get("end").getAsLong()).atZone(ZoneOffset.UTC).toLocalDate();
        JsonObject times = new JsonObject();
        for (; !day.isAfter(last); day = day.plusDays(1)) {
            long midnight = day.atStartOfDay(ZoneOffset.UTC).toEpochSecond();
            for (long t = midnight + open; t < midnight + close; t += SLOT) {
                String reason = busy(entry, from, t, t + length) ? "from_appointment"
                        : busy(entry, to, t, t + length) ? "to_appointment"
                        : t + length > midnight + close ? "duration" : null;
                if (reason == null) continue;
                JsonObject time = new JsonObject();
                time.addProperty("date", day.toString());
                time.addProperty("reason", reason);
                time.addProperty("time", t);
                times.add(String.valueOf(times.size()), time);
            }
        }
        JsonObject out = new JsonObject();
        out.addProperty("status", true);
        out.add("times", times);
        return StubServer.json(200, out);
    }

    /** POST cancelAppointment (apid, reason) or confirmAppointment (apid): a participant's answer. */
    private MockResponse setStatus(JsonObject entry, long userId, Map<String, String> form, String status) {
        JsonObject meeting = StubServer.findById(StubServer.array(entry, "meetings"), StubServer.parseLong(form.get("apid"), -1));
        if (meeting == null || !participant(meeting, userId)) return StubServer.error(404, "No such meeting");
        if (status.equals("confirmed") && (StubServer.involves(meeting, userId, "host") || StubServer.listed(meeting, userId, "hosts"))) {
            return StubServer.error(403, "Only a guest confirms");
        }
        meeting.addProperty("status", status);
        if (form.containsKey("reason")) meeting.addProperty("reason", form.get("reason"));
        return StubServer.ok();
    }

    private static boolean participant(JsonObject meeting, long id) {
        return StubServer.involves(meeting, id, "host", "guest") || StubServer.listed(meeting, id, "hosts", "guests");
    }

    /** Whether any of the people has a meeting (not canceled) overlapping [start, end). */
    private static boolean busy(JsonObject entry, List<Long> people, long start, long end) {
        for (JsonElement element : StubServer.array(entry, "meetings")) {
            JsonObject meeting = element.getAsJsonObject();
            if ("canceled".equals(meeting.get("status").getAsString())) continue;
            if (meeting.get("start").getAsLong() >= end || meeting.get("end").getAsLong() <= start) continue;
            for (long id : people) if (participant(meeting, id)) return true;
        }
        return false;
    }

    /** "1, 2" as ids; anything that is no number is left out. */
    private static List<Long> ids(String list) {
        List<Long> out = new ArrayList<>();
        if (list == null) return out;
        for (String part : list.split(",")) {
            long id = StubServer.parseLong(part, -1);
            if (id > 0) out.add(id);
        }
        return out;
    }
}
