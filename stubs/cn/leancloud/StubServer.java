// Stand-in for the cloud's REST side: the friends endpoints and the analytics endpoint, bound to
// 127.0.0.1 on a free port, working on the same in-memory store as the storage stand-in.
package cn.leancloud;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONArray;
import org.json.JSONObject;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Serves every request through one handler: it records the X-User-Id caller's time as last seen,
 * parses the body as JSON (an empty body counts as {}), and routes by the path's second segment
 * under one lock. A storage exception with code 211 becomes HTTP 404, any other storage exception
 * 400, and any other failure 500, each answered with a code and error body. Bodies sent to
 * /analytics are kept in events, and settings come back as a fixed object with a 600-second
 * time-to-live; every other endpoint first requires the caller to exist as a user. Follow and
 * friend-request records live in the storage store, while blocks, blacklist, contacts and groups
 * live in per-user JSON from state. A user counts as online for five minutes after their last
 * request.
 */
public class StubServer {
    private static final long ONLINE_MILLIS = 5 * 60 * 1000;
    private static final String[] FRIEND_FIELDS = {"alias", "tag", "state", "source"};

    private final HttpServer server;
    private final List<JSONObject> events = new CopyOnWriteArrayList<>();
    private final Map<String, Long> lastSeen = new ConcurrentHashMap<>();
    private final Map<String, JSONObject> states = new ConcurrentHashMap<>();

    public StubServer() throws IOException {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", this::handle);
        server.start();
    }

    public String url() {
        return "http://127.0.0.1:" + server.getAddress().getPort();
    }

    /** The analytics events received so far. */
    public List<JSONObject> events() {
        return events;
    }

    /** What the server keeps for one user: blocks, blacklist, contacts and groups. */
    public JSONObject state(String userId) {
        return states.computeIfAbsent(userId, id -> new JSONObject());
    }

    private void handle(HttpExchange exchange) throws IOException {
        int status = 200;
        JSONObject answer;
        try {
            String userId = exchange.getRequestHeaders().getFirst("X-User-Id");
            if (userId != null) {
                lastSeen.put(userId, System.currentTimeMillis());
            }
            String text = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
            answer = route(exchange.getRequestURI().getPath(), userId, new JSONObject(text.isEmpty() ? "{}" : text));
        } catch (e_2 e) {
            status = e.getCode() == 211 ? 404 : 400;
            answer = new JSONObject(Map.of("code", e.getCode(), "error", e.getMessage()));
        } catch (Exception e) {
            status = 500;
            answer = new JSONObject(Map.of("code", 1, "error", String.valueOf(e)));
        }
        byte[] bytes = answer.toString().getBytes(StandardCharsets.UTF_8);
        exchange.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    private synchronized JSONObject route(String path, String userId, JSONObject body) throws Exception {
        if (path.equals("/analytics")) {
            events.add(body);
            return new JSONObject();
        }
        String[] parts = path.split("/");
        if (parts[2].equals("settings")) {
            return new JSONObject("{enabled: true, ttl: 600, cache: {max_size: 50, expire_seconds: 300}}");
        }
        String code = parts.length > 3 ? parts[3] : null;
        String target = body.optString("id");
        LCUser.requireUser(userId);
        JSONObject answer = new JSONObject();
        JSONArray results = new JSONArray();
        switch (parts[2]) {
            case "users":
                return entry(LCUser.requireUser(code));
            case "friends":
                if (!LCUser.followRecords(userId, code).isEmpty()) {
                    results.put(entry(LCUser.requireUser(code)));
                }
                return answer.put("results", results);
            case "statuses":
                JSONArray ids = body.getJSONArray("ids");
                for (int i = 0; i < ids.length(); i++) {
                    results.put(status(ids.getString(i)));
                }
                return answer.put("results", results);
            case "contacts":
                if ("query".equals(code)) {
                    JSONArray codes = body.getJSONArray("codes");
                    boolean found = true;
                    for (int i = 0; i < codes.length(); i++) {
                        found &= section(userId, "contacts").has(codes.getString(i));
                    }
                    return answer.put("found", found);
                }
                return state(userId).put("contacts", body.getJSONObject("contacts"));
            case "blacklist":
                return section(userId, "blacklist").put(body.getString("code"), body.opt("name_prefix"));
            case "block":
                unfriend(userId, target);
                return section(userId, "blocks").put(target, true);
            case "unblock":
                section(userId, "blocks").remove(target);
                return answer;
            case "remove":
                unfriend(userId, target);
                return answer;
            case "cancel":
                for (h_2 request : new LCQuery<h_2>("_FriendshipRequest").C0("user", userId).C0("friend", target)
                        .where(pending -> pending.getInt("status") == h_2.STATUS_PENDING).find()) {
                    request.delete();
                }
                return answer;
            case "info":
                return friendInfo(userId, body);
            case "groups":
                return group(section(userId, "groups"), code, body);
            default:
                throw new e_2(404, "No such endpoint: " + path);
        }
    }

    private JSONObject friendInfo(String userId, JSONObject body) throws Exception {
        String friendId = body.getString("friend_id");
        List<g_2> records = LCUser.followRecords(userId, friendId);
        if (records.isEmpty()) {
            throw new e_2(211, "Not a friend: " + friendId);
        }
        g_2 record = records.get(0);
        JSONObject answer = new JSONObject().put("friend_id", friendId);
        for (String field : FRIEND_FIELDS) {
            if (!body.isNull(field)) {
                record.put(field, body.getString(field));
            }
            answer.putOpt(field, record.get(field));
        }
        record.save();
        return answer;
    }

    private static JSONObject group(JSONObject groups, String action, JSONObject body) throws Exception {
        String groupId = body.getString("group_id");
        JSONObject group = groups.optJSONObject(groupId);
        if (action.equals("update")) {
            group = new JSONObject();
            groups.put(groupId, group);
        } else if (group == null) {
            throw new e_2(211, "No such group: " + groupId);
        }
        if (action.equals("delete")) {
            groups.remove(groupId);
        } else if (!action.equals("query")) {
            for (Iterator<String> keys = body.keys(); keys.hasNext(); ) {
                String key = keys.next();
                if (!body.isNull(key)) {
                    group.put(key, body.get(key));
                }
            }
        }
        return group;
    }

    private JSONObject section(String userId, String name) throws Exception {
        JSONObject state = state(userId);
        if (!state.has(name)) {
            state.put(name, new JSONObject());
        }
        return state.getJSONObject(name);
    }

    private JSONObject entry(LCObject user) throws Exception {
        JSONObject json = new JSONObject().put("objectId", user.objectId);
        for (Map.Entry<String, Object> field : user.data.entrySet()) {
            if (field.getValue() instanceof String || field.getValue() instanceof Number
                    || field.getValue() instanceof Boolean) {
                json.put(field.getKey(), field.getValue());
            }
        }
        return new JSONObject().put("user", json).put("status", status(user.objectId));
    }

    private JSONObject status(String userId) throws Exception {
        Long seen = lastSeen.get(userId);
        boolean online = seen != null && System.currentTimeMillis() - seen < ONLINE_MILLIS;
        return new JSONObject().put("user_id", userId).put("online", online);
    }

    private static void unfriend(String userId, String friendId) {
        for (g_2 record : LCUser.followRecords(userId, friendId)) {
            record.delete();
        }
        for (g_2 record : LCUser.followRecords(friendId, userId)) {
            record.delete();
        }
    }
}
