/*
 * STAND-IN for the Calendly API v2 (the real service can't be had here). A plain HTTP server on
 * loopback with the calls the app makes, doing the work in memory from calendly-data.json:
 * scheduled events of a user (filtered by invitee email), available times of an event type (slots
 * from its hours, minus bookings, in the future), and a booking page per slot that records the
 * booking and lands on an /invitees/ address. The API calls need the bearer token below, else 401.
 */
package com.miralio.stubs.calendly;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.time.*;
import java.time.format.DateTimeFormatter;
import java.time.format.DateTimeParseException;
import java.util.*;

public final class CalendlyServer {
    public static final String TOKEN = "stand-in-calendly-token";
    private static final DateTimeFormatter API_TIME =
            DateTimeFormatter.ofPattern("yyyy-MM-dd'T'HH:mm:ss.SSSSSS'Z'").withZone(ZoneOffset.UTC);

    private record Booking(String id, JsonObject eventType, Instant start, String name, String email) {}

    private final HttpServer server;
    private final Gson gson = new Gson();
    private final Map<String, JsonObject> users = new HashMap<>();
    private final Map<String, JsonObject> eventTypes = new HashMap<>();
    private final List<Booking> bookings = new ArrayList<>();

    private CalendlyServer(int port) throws IOException {
        JsonObject data;
        try (InputStreamReader in = new InputStreamReader(
                CalendlyServer.class.getResourceAsStream("calendly-data.json"), StandardCharsets.UTF_8)) {
            data = gson.fromJson(in, JsonObject.class);
        }
        for (JsonElement u : data.getAsJsonArray("users")) users.put(str(u, "id"), u.getAsJsonObject());
        for (JsonElement t : data.getAsJsonArray("event_types")) eventTypes.put(str(t, "id"), t.getAsJsonObject());
        for (JsonElement b : data.getAsJsonArray("bookings")) {
            JsonObject type = eventTypes.get(str(b, "event_type"));
            ZoneId zone = ZoneId.of(str(type, "timezone"));
            Instant start = LocalDate.now(zone).plusDays(b.getAsJsonObject().get("days_from_today").getAsLong())
                    .atTime(LocalTime.parse(str(b, "time"))).atZone(zone).toInstant();
            bookings.add(new Booking(UUID.randomUUID().toString(), type, start, str(b, "name"), str(b, "email")));
        }
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/", this::handle);
        server.start();
    }

    /** Starts the server on loopback (port 0 = a free port). */
    public static CalendlyServer start(int port) {
        try {
            return new CalendlyServer(port);
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }

    public int getPort() {
        return server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
    }

    public static void main(String[] args) {
        System.out.println("Calendly stand-in on port " + start(args.length > 0 ? Integer.parseInt(args[0]) : 8082).getPort());
    }

    private void handle(HttpExchange ex) throws IOException {
        try {
            String path = ex.getRequestURI().getPath();
            Map<String, String> query = form(ex.getRequestURI().getRawQuery());
            String base = "http://" + ex.getRequestHeaders().getFirst("Host") + "/";
            if (path.startsWith("/book/")) {
                bookingPage(ex, path, query, base);
            } else if (path.startsWith("/invitees/")) {
                Booking b = bookings.stream().filter(x -> path.equals("/invitees/" + x.id())).findFirst().orElse(null);
                if (b == null) send(ex, 404, "text/html", "<p>Not found</p>");
                else send(ex, 200, "text/html", "<h1>You are scheduled</h1><p>" + html(str(b.eventType(), "name"))
                        + " with " + html(b.name()) + " at " + b.start() + "</p>");
            } else if (!("Bearer " + TOKEN).equals(ex.getRequestHeaders().getFirst("Authorization"))) {
                error(ex, 401, "Unauthenticated", "The access token is invalid");
            } else if (path.equals("/scheduled_events")) {
                // Only the user parameter is read. Calendly also accepts organization in place of
                // user, plus status, min_start_time, max_start_time, sort, count and page_token.
                // This stub ignores all of those, so every booking of the user comes back in start
                // order.
                JsonObject user = users.get(lastSegment(query.get("user")));
                if (user == null) {
                    error(ex, 404, "Resource Not Found", "The user was not found");
                    return;
                }
                String email = query.get("invitee_email");
                JsonArray list = new JsonArray();
                bookings.stream()
                        .filter(b -> str(b.eventType(), "user").equals(str(user, "id")))
                        .filter(b -> email == null || email.isBlank() || email.equalsIgnoreCase(b.email()))
                        .sorted(Comparator.comparing(Booking::start))
                        .forEach(b -> list.add(event(b, base)));
                // The body holds only collection. Calendly's list responses also carry a
                // pagination object with next_page and next_page_token, so a client of this stub
                // always gets everything in one page.
                sendJson(ex, list);
            } else if (path.equals("/event_type_available_times")) {
                availableTimes(ex, query, base);
            } else {
                error(ex, 404, "Resource Not Found", "No such resource");
            }
        } catch (RuntimeException e) {
            error(ex, 400, "Invalid Argument", String.valueOf(e.getMessage()));
        }
    }

    private void availableTimes(HttpExchange ex, Map<String, String> query, String base) throws IOException {
        JsonObject type = eventTypes.get(lastSegment(query.get("event_type")));
        if (type == null) {
            error(ex, 404, "Resource Not Found", "The event type was not found");
            return;
        }
        Instant from = time(query.get("start_time")), to = time(query.get("end_time"));
        // Only the order of the two times is checked here. Calendly also rejects a range longer
        // than seven days, which this stub allows.
        if (!from.isBefore(to)) throw new IllegalArgumentException("end_time must be after start_time");
        JsonArray list = new JsonArray();
        for (Instant slot : slots(type, from, to)) {
            if (slot.isBefore(Instant.now()) || booked(type, slot)) continue;
            JsonObject o = new JsonObject();
            o.addProperty("status", "available");
            o.addProperty("start_time", API_TIME.format(slot));
            o.addProperty("scheduling_url", base + "book/" + str(type, "id") + "/" + slot);
            list.add(o);
        }
        sendJson(ex, list);
    }

    /** Slot starts from the event type's daily hours, in its time zone, within [from, to). */
    private static List<Instant> slots(JsonObject type, Instant from, Instant to) {
        ZoneId zone = ZoneId.of(str(type, "timezone"));
        int duration = type.get("duration").getAsInt();
        List<Instant> slots = new ArrayList<>();
        for (LocalDate day = from.atZone(zone).toLocalDate(); !day.atStartOfDay(zone).toInstant().isAfter(to); day = day.plusDays(1)) {
            LocalDateTime end = day.atTime(type.get("end_hour").getAsInt(), 0);
            for (LocalDateTime t = day.atTime(type.get("start_hour").getAsInt(), 0);
                 !t.plusMinutes(duration).isAfter(end); t = t.plusMinutes(duration)) {
                Instant slot = t.atZone(zone).toInstant();
                if (!slot.isBefore(from) && slot.isBefore(to)) slots.add(slot);
            }
        }
        return slots;
    }

    private boolean booked(JsonObject type, Instant slot) {
        return bookings.stream().anyMatch(b -> b.eventType() == type && b.start().equals(slot));
    }

    /** GET shows the form (prefilled from name and email); POST books the slot and redirects. */
    private void bookingPage(HttpExchange ex, String path, Map<String, String> query, String base) throws IOException {
        String[] parts = path.split("/");
        JsonObject type = parts.length == 4 ? eventTypes.get(parts[2]) : null;
        Instant slot = type == null ? null : Instant.parse(parts[3]);
        if (type == null || slot.isBefore(Instant.now()) || booked(type, slot)
                || !slots(type, slot, slot.plusSeconds(1)).contains(slot)) {
            send(ex, 410, "text/html", "<p>This time is no longer available.</p>");
            return;
        }
        if ("POST".equals(ex.getRequestMethod())) {
            Map<String, String> f = form(new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
            String name = f.getOrDefault("name", "").trim(), email = f.getOrDefault("email", "").trim();
            if (!name.isEmpty() && email.contains("@")) {
                Booking b = new Booking(UUID.randomUUID().toString(), type, slot, name, email);
                bookings.add(b);
                ex.getResponseHeaders().set("Location", base + "invitees/" + b.id());
                send(ex, 303, "text/html", "");
                return;
            }
            query = f;
        }
        send(ex, 200, "text/html", "<h1>" + html(str(type, "name")) + "</h1><p>" + slot + "</p>"
                + "<form method=\"post\"><input name=\"name\" value=\"" + html(query.getOrDefault("name", "")) + "\">"
                + "<input name=\"email\" value=\"" + html(query.getOrDefault("email", "")) + "\">"
                + "<button type=\"submit\">Schedule Event</button></form>");
    }

    private JsonObject event(Booking b, String base) {
        JsonObject o = new JsonObject();
        o.addProperty("uri", base + "scheduled_events/" + b.id());
        o.addProperty("name", str(b.eventType(), "name"));
        // Status is always active because nothing shown here cancels a booking. Calendly's
        // scheduled event also has fields such as location, invitees_counter, created_at,
        // updated_at and event_memberships, which this object leaves out.
        o.addProperty("status", "active");
        o.addProperty("start_time", API_TIME.format(b.start()));
        o.addProperty("end_time", API_TIME.format(b.start().plusSeconds(60L * b.eventType().get("duration").getAsInt())));
        o.addProperty("event_type", base + "event_types/" + str(b.eventType(), "id"));
        return o;
    }

    /** A time with a zone (the API's form) or, without one, in this machine's zone. */
    private static Instant time(String s) {
        if (s == null) throw new IllegalArgumentException("start_time and end_time are required");
        try {
            return OffsetDateTime.parse(s).toInstant();
        } catch (DateTimeParseException e) {
            return LocalDateTime.parse(s).atZone(ZoneId.systemDefault()).toInstant();
        }
    }

    private static String lastSegment(String uri) {
        return uri == null ? "" : uri.substring(uri.lastIndexOf('/') + 1);
    }

    private static String str(JsonElement o, String key) {
        JsonElement v = o.getAsJsonObject().get(key);
        return v == null || v.isJsonNull() ? null : v.getAsString();
    }

    private static Map<String, String> form(String raw) {
        Map<String, String> map = new LinkedHashMap<>();
        if (raw == null) return map;
        for (String pair : raw.split("&")) {
            int i = pair.indexOf('=');
            if (i > 0) map.put(URLDecoder.decode(pair.substring(0, i), StandardCharsets.UTF_8),
                    URLDecoder.decode(pair.substring(i + 1), StandardCharsets.UTF_8));
        }
        return map;
    }

    private static String html(String s) {
        return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
    }

    private void sendJson(HttpExchange ex, JsonArray collection) throws IOException {
        send(ex, 200, "application/json", gson.toJson(Map.of("collection", collection)));
    }

    private void error(HttpExchange ex, int code, String title, String message) throws IOException {
        send(ex, code, "application/json", gson.toJson(Map.of("title", title, "message", message)));
    }

    private static void send(HttpExchange ex, int code, String type, String body) throws IOException {
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().set("Content-Type", type + "; charset=utf-8");
        ex.sendResponseHeaders(code, bytes.length == 0 ? -1 : bytes.length);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(bytes);
        }
    }
}
