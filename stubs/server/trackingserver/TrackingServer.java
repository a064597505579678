/*
 * Stand-in for the GPS-tracking server that the app talks to (tests and manual runs only).
 * Written from the app's callers (WebService, MapFragment, SendDeviceCommandGPRS): it answers
 * only the HTTP and WebSocket requests the app makes, on okhttp's MockWebServer, from the data
 * of a JSON file (see ../sample-data.json). Sessions, reports, commands and pushes are computed
 * from that data. Run: main(port, dataFile) listens on 127.0.0.1 and prints its URL.
 */
package trackingserver;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.ObjectNode;

import java.io.File;
import java.io.IOException;
import java.net.InetAddress;
import java.nio.charset.StandardCharsets;
import java.time.Instant;
import java.time.OffsetDateTime;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import okhttp3.HttpUrl;
import okhttp3.Response;
import okhttp3.WebSocket;
import okhttp3.WebSocketListener;
import okhttp3.mockwebserver.Dispatcher;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;

/**
 * Serves the app's tracking API over MockWebServer from a JSON data file whose arrays are read
 * into Jackson trees and then changed in place. Each HTTP request passes through the synchronized
 * handle method. A form login on /api/session opens a cookie session. Any other request needs that
 * session cookie, or Basic credentials on PUT /api/users/, before it is routed to devices,
 * positions, reports, command types, command sending or a user merge; a RuntimeException or
 * IOException while handling becomes 400. Sockets opened on /api/socket first get the devices and
 * each device's latest position by fixTime, then every change made by addPosition, addEvent or an
 * engineStop/engineResume command. Route and summary reports keep positions whose fixTime falls
 * within from and to, both ends included, sorted by fixTime. Call start before url, since the port
 * is known only then.
 */
public class TrackingServer {

    private static final ObjectMapper JSON = new ObjectMapper();

    private final ArrayNode users, devices, positions, events, trips, stops;
    private final JsonNode commandTypes;
    private final ArrayNode commands = JSON.createArrayNode();
    private final Map<String, Long> sessions = new HashMap<>();
    private final List<WebSocket> sockets = new ArrayList<>();
    private final MockWebServer server = new MockWebServer();

    public TrackingServer(String dataFile) throws IOException {
        JsonNode data = JSON.readTree(new File(dataFile));
        users = (ArrayNode) data.get("users");
        devices = (ArrayNode) data.get("devices");
        positions = (ArrayNode) data.get("positions");
        events = (ArrayNode) data.get("events");
        trips = (ArrayNode) data.get("trips");
        stops = (ArrayNode) data.get("stops");
        commandTypes = data.get("commandTypes");
        server.setDispatcher(new Dispatcher() {
            @Override
            public MockResponse dispatch(RecordedRequest request) {
                return handle(request);
            }
        });
    }

    /** Listens on 127.0.0.1; port 0 takes any free port. */
    public void start(int port) throws IOException {
        server.start(InetAddress.getByName("127.0.0.1"), port);
    }

    /** Base URL without a trailing slash, as the app keeps it in its "url" setting. */
    public String url() {
        return "http://127.0.0.1:" + server.getPort();
    }

    public void shutdown() throws IOException {
        server.shutdown();
    }

    /** Stores a position (an id is given if missing), makes it its device's latest if newest, and pushes it (with its device when that changed). */
    public synchronized void addPosition(String json) throws IOException {
        ObjectNode position = (ObjectNode) JSON.readTree(json);
        if (!position.has("id")) {
            position.put("id", nextId(positions));
        }
        ObjectNode latest = latestPosition(position.get("deviceId").asLong());
        positions.add(position);
        ObjectNode device = find(devices, position.get("deviceId").asLong());
        ObjectNode message = JSON.createObjectNode();
        if (device != null && (latest == null || !time(position.get("fixTime")).isBefore(time(latest.get("fixTime"))))) {
            device.put("positionId", position.get("id").asLong());
            device.put("lastUpdate", position.get("fixTime").asText());
            message.putArray("devices").add(device);
        }
        message.putArray("positions").add(position);
        send(message);
    }

    /** Stores an event (an id is given if missing) and pushes it. */
    public synchronized void addEvent(String json) throws IOException {
        ObjectNode event = (ObjectNode) JSON.readTree(json);
        if (!event.has("id")) {
            event.put("id", nextId(events));
        }
        events.add(event);
        push("events", event);
    }

    /** The commands received by POST /api/commands/send, oldest first. */
    public synchronized ArrayNode commands() {
        return commands.deepCopy();
    }

    /** A copy of the stored user, or null. */
    public synchronized ObjectNode user(long id) {
        ObjectNode user = find(users, id);
        return user == null ? null : user.deepCopy();
    }

    private synchronized MockResponse handle(RecordedRequest request) {
        HttpUrl url = request.getRequestUrl();
        String path = url.encodedPath();
        String method = request.getMethod();
        try {
            if (path.equals("/api/session") && method.equals("POST")) {
                // A form body reads like a query string.
                HttpUrl form = HttpUrl.get("http://form/?" + request.getBody().readUtf8());
                return login(userBy(form.queryParameter("email"), form.queryParameter("password")));
            }
            ObjectNode user = sessionUser(request.getHeader("Cookie"));
            String authorization = request.getHeader("Authorization");
            if (user == null && method.equals("PUT") && path.startsWith("/api/users/")
                    && authorization != null && authorization.startsWith("Basic ")) {
                String[] pair = new String(Base64.getDecoder().decode(authorization.substring(6).trim()),
                        StandardCharsets.UTF_8).split(":", 2);
                user = pair.length == 2 ? userBy(pair[0], pair[1]) : null;
            }
            if (user == null) {
                return status("401 Unauthorized");
            }
            if (path.equals("/api/socket")) {
                return new MockResponse().withWebSocketUpgrade(new Listener());
            } else if (path.equals("/api/devices") && method.equals("GET")) {
                return json(devices);
            } else if (path.equals("/api/positions") && method.equals("GET")) {
                return json(positions(url.queryParameter("deviceId"), url.queryParameter("id")));
            } else if (path.startsWith("/api/reports/") && method.equals("GET")) {
                return report(path.substring("/api/reports/".length()), url);
            } else if (path.equals("/api/commands/types") && method.equals("GET")) {
                ArrayNode types = JSON.createArrayNode();
                for (JsonNode type : commandTypes.path(url.queryParameter("deviceId"))) {
                    types.addObject().put("type", type.asText());
                }
                return json(types);
            } else if (path.equals("/api/commands/send") && method.equals("POST")) {
                return sendCommand((ObjectNode) JSON.readTree(request.getBody().readUtf8()));
            } else if (path.startsWith("/api/users/") && method.equals("PUT")) {
                ObjectNode stored = find(users, Long.parseLong(path.substring("/api/users/".length())));
                if (stored == null) {
                    return status("404 Not Found");
                }
                // Merge: the fields sent replace the stored ones; nulls keep what is stored.
                Iterator<Map.Entry<String, JsonNode>> fields = JSON.readTree(request.getBody().readUtf8()).fields();
                while (fields.hasNext()) {
                    Map.Entry<String, JsonNode> field = fields.next();
                    if (!field.getValue().isNull()) {
                        stored.set(field.getKey(), field.getValue());
                    }
                }
                return json(stored);
            }
            return status("404 Not Found");
        } catch (RuntimeException | IOException e) {
            return status("400 Bad Request");
        }
    }

    private MockResponse login(ObjectNode user) {
        if (user == null) {
            return status("401 Unauthorized");
        }
        String session = UUID.randomUUID().toString().replace("-", "");
        sessions.put(session, user.get("id").asLong());
        return json(user).addHeader("Set-Cookie", "JSESSIONID=" + session + "; Path=/");
    }

    private ObjectNode userBy(String email, String password) {
        for (JsonNode user : users) {
            if (user.path("email").asText().equals(email) && user.path("password").asText().equals(password)) {
                return (ObjectNode) user;
            }
        }
        return null;
    }

    private ObjectNode sessionUser(String cookies) {
        for (String cookie : cookies == null ? new String[0] : cookies.split(";")) {
            Long id = sessions.get(cookie.trim().replaceFirst("^JSESSIONID=", ""));
            if (cookie.trim().startsWith("JSESSIONID=") && id != null) {
                return find(users, id);
            }
        }
        return null;
    }

    /** With an id: that position (of that device, if given); else the latest position of each device. */
    private ArrayNode positions(String deviceId, String id) {
        ArrayNode result = JSON.createArrayNode();
        for (JsonNode position : id != null ? positions : devices) {
            if (id == null) {
                ObjectNode latest = latestPosition(position.get("id").asLong());
                if (latest != null) {
                    result.add(latest);
                }
            } else if (position.get("id").asText().equals(id)
                    && (deviceId == null || position.get("deviceId").asText().equals(deviceId))) {
                result.add(position);
            }
        }
        return result;
    }

    private MockResponse report(String type, HttpUrl url) {
        Instant from = time(url.queryParameter("from"));
        Instant to = time(url.queryParameter("to"));
        ArrayNode result = JSON.createArrayNode();
        for (String deviceId : url.queryParameterValues("deviceId")) {
            long id = Long.parseLong(deviceId);
            if (type.equals("route") || type.equals("summary")) {
                List<JsonNode> route = new ArrayList<>();
                for (JsonNode position : positions) {
                    if (position.get("deviceId").asLong() == id && inPeriod(position.get("fixTime"), from, to)) {
                        route.add(position);
                    }
                }
                route.sort((a, b) -> time(a.get("fixTime")).compareTo(time(b.get("fixTime"))));
                if (type.equals("route")) {
                    result.addAll(route);
                } else if (!route.isEmpty()) {
                    result.add(summary(id, route));
                }
            } else if (type.equals("trips") || type.equals("stops") || type.equals("events")) {
                ArrayNode rows = type.equals("trips") ? trips : type.equals("stops") ? stops : events;
                for (JsonNode row : rows) {
                    JsonNode time = row.get(type.equals("events") ? "eventTime" : "startTime");
                    if (row.get("deviceId").asLong() == id && inPeriod(time, from, to)) {
                        result.add(row);
                    }
                }
            } else {
                return status("404 Not Found");
            }
        }
        return json(result);
    }

    /** Distance (metres, great circle between consecutive points), top and mean speed (knots). */
    private ObjectNode summary(long deviceId, List<JsonNode> route) {
        double distance = 0, maxSpeed = 0, speedSum = 0;
        for (int i = 0; i < route.size(); i++) {
            double speed = route.get(i).path("speed").asDouble();
            speedSum += speed;
            maxSpeed = Math.max(maxSpeed, speed);
            if (i > 0) {
                distance += greatCircle(route.get(i - 1), route.get(i));
            }
        }
        ObjectNode device = find(devices, deviceId);
        ObjectNode row = JSON.createObjectNode();
        row.put("deviceId", deviceId);
        row.put("deviceName", device == null ? "" : device.path("name").asText());
        row.put("distance", distance);
        row.put("averageSpeed", speedSum / route.size());
        row.put("maxSpeed", maxSpeed);
        return row;
    }

    /** Haversine distance in metres. */
    private static double greatCircle(JsonNode a, JsonNode b) {
        double lat1 = Math.toRadians(a.get("latitude").asDouble());
        double lat2 = Math.toRadians(b.get("latitude").asDouble());
        double dLon = Math.toRadians(b.get("longitude").asDouble() - a.get("longitude").asDouble());
        double h = Math.pow(Math.sin((lat2 - lat1) / 2), 2) + Math.cos(lat1) * Math.cos(lat2) * Math.pow(Math.sin(dLon / 2), 2);
        return 2 * 6371000.0 * Math.asin(Math.sqrt(h));
    }

    /** Records the command; engineStop / engineResume block / unblock the latest position and push it. */
    private MockResponse sendCommand(ObjectNode command) {
        command.put("id", commands.size() + 1);
        commands.add(command.deepCopy());
        String type = command.path("type").asText();
        ObjectNode latest = latestPosition(command.path("deviceId").asLong());
        if (latest != null && (type.equals("engineStop") || type.equals("engineResume"))) {
            latest.withObject("/attributes").put("blocked", type.equals("engineStop"));
            push("positions", latest);
        }
        return json(command);
    }

    private ObjectNode latestPosition(long deviceId) {
        ObjectNode latest = null;
        for (JsonNode position : positions) {
            if (position.get("deviceId").asLong() == deviceId
                    && (latest == null || time(position.get("fixTime")).isAfter(time(latest.get("fixTime"))))) {
                latest = (ObjectNode) position;
            }
        }
        return latest;
    }

    private void push(String key, JsonNode item) {
        ObjectNode message = JSON.createObjectNode();
        message.putArray(key).add(item);
        send(message);
    }

    private void send(ObjectNode message) {
        for (WebSocket socket : sockets) {
            socket.send(message.toString());
        }
    }

    /** Server side of /api/socket: the devices and latest positions on open, then the pushes. */
    private class Listener extends WebSocketListener {
        @Override
        public void onOpen(WebSocket webSocket, Response response) {
            synchronized (TrackingServer.this) {
                ObjectNode message = JSON.createObjectNode();
                message.set("devices", devices);
                message.set("positions", positions(null, null));
                webSocket.send(message.toString());
                sockets.add(webSocket);
            }
        }

        @Override
        public void onClosing(WebSocket webSocket, int code, String reason) {
            forget(webSocket);
            webSocket.close(code, null);
        }

        @Override
        public void onFailure(WebSocket webSocket, Throwable t, Response response) {
            forget(webSocket);
        }
    }

    private synchronized void forget(WebSocket webSocket) {
        sockets.remove(webSocket);
    }

    private static ObjectNode find(ArrayNode array, long id) {
        for (JsonNode node : array) {
            if (node.path("id").asLong() == id) {
                return (ObjectNode) node;
            }
        }
        return null;
    }

    private static long nextId(ArrayNode array) {
        long max = 0;
        for (JsonNode node : array) {
            max = Math.max(max, node.path("id").asLong());
        }
        return max + 1;
    }

    /** Reads "2026-12-17T10:00:00.000+00:00", "2026-12-17T10:00:00.000Z" and "2026-12-17T10:00:00Z". */
    private static Instant time(String text) {
        return OffsetDateTime.parse(text).toInstant();
    }

    private static Instant time(JsonNode node) {
        return time(node.asText());
    }

    private static boolean inPeriod(JsonNode node, Instant from, Instant to) {
        return !time(node).isBefore(from) && !time(node).isAfter(to);
    }

    private static MockResponse json(JsonNode body) {
        return new MockResponse().setStatus("HTTP/1.1 200 OK")
                .setHeader("Content-Type", "application/json; charset=utf-8").setBody(body.toString());
    }

    /** An error with the reason phrase the app compares ("Unauthorized", "Bad Request"). */
    private static MockResponse status(String codeAndReason) {
        return new MockResponse().setStatus("HTTP/1.1 " + codeAndReason);
    }

    /** Arguments: port (0 = any free port) and the data file; runs until killed. */
    public static void main(String[] args) throws Exception {
        TrackingServer server = new TrackingServer(args.length > 1 ? args[1] : "stubs/server/sample-data.json");
        server.start(args.length > 0 ? Integer.parseInt(args[0]) : 0);
        System.out.println(server.url());
        Thread.currentThread().join();
    }
}
