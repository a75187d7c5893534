// Stand-in for the school portal, used by tests: not the real server.
// Serves app_init, the country services (form and multipart posts) and stored files, from
// data/portal.json, data/files/ and what the requests change.
package standin.portal;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.stream.Stream;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class StandInPortal {
    private record Reply(int status, String type, byte[] body) {}

    private static final Reply UNAUTHORIZED = new Reply(401, null, null);
    private static final Reply NOT_FOUND = new Reply(404, null, null);

    public volatile String secret = "REST_SECRET_PLACEHOLDER";
    public final List<String> minimum;
    public final List<String> actions = new CopyOnWriteArrayList<>();

    private final JSONArray countries;
    private final JSONArray schools;
    private final JSONArray users;
    private final Map<String, byte[]> files = new HashMap<>();
    private final Map<String, JSONObject> tokens = new HashMap<>();
    private final Map<String, List<byte[]>> batches = new HashMap<>();
    private int stored;
    private HttpServer server;

    private StandInPortal(Path data) throws IOException {
        try {
            JSONObject json = new JSONObject(Files.readString(data));
            JSONArray min = json.getJSONArray("minimum");
            List<String> list = new ArrayList<>();
            for (int i = 0; i < min.length(); i++) list.add(min.getString(i));
            minimum = new CopyOnWriteArrayList<>(list);
            countries = json.getJSONArray("countries");
            schools = json.getJSONArray("schools");
            users = json.getJSONArray("users");
        } catch (JSONException e) {
            throw new IOException("bad data file " + data, e);
        }
        Path dir = data.resolveSibling("files");
        if (Files.isDirectory(dir)) {
            try (Stream<Path> paths = Files.list(dir)) {
                for (Path p : (Iterable<Path>) paths::iterator) {
                    if (Files.isRegularFile(p)) files.put(p.getFileName().toString(), Files.readAllBytes(p));
                }
            }
        }
    }

    /** Starts on the data file named by system property standin.portal.data, else stubs/portal/data/portal.json. */
    public static StandInPortal start() throws IOException {
        return start(Paths.get(System.getProperty("standin.portal.data", "stubs/portal/data/portal.json")));
    }

    public static StandInPortal start(Path data) throws IOException {
        StandInPortal portal = new StandInPortal(data);
        portal.server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        portal.server.createContext("/", portal::handle);
        portal.server.start();
        System.setProperty("http.proxyHost", "127.0.0.1");
        System.setProperty("http.proxyPort", String.valueOf(portal.server.getAddress().getPort()));
        return portal;
    }

    public void stop() {
        server.stop(0);
        System.clearProperty("http.proxyHost");
        System.clearProperty("http.proxyPort");
    }

    public String country(int index) {
        return countries.optJSONObject(index).optString("url");
    }

    public synchronized String password(String userName) {
        JSONObject user = user(userName, null);
        return user == null ? null : user.optString("password");
    }

    public synchronized boolean live(String token) {
        return tokens.containsKey(token);
    }

    public synchronized byte[] file(String url) {
        String path = URI.create(url).getPath();
        return path != null && path.startsWith("/files/") ? files.get(path.substring(7)) : null;
    }

    public synchronized List<byte[]> batch(String batchId) {
        List<byte[]> batch = batches.get(batchId);
        return batch == null ? null : new ArrayList<>(batch);
    }

    private void handle(HttpExchange ex) throws IOException {
        try {
            byte[] body = ex.getRequestBody().readAllBytes();
            Reply reply;
            synchronized (this) {
                reply = route(ex, body);
            }
            if (reply.body == null) {
                ex.sendResponseHeaders(reply.status, -1);
            } else {
                ex.getResponseHeaders().set("Content-Type", reply.type);
                ex.sendResponseHeaders(reply.status, reply.body.length);
                ex.getResponseBody().write(reply.body);
            }
        } catch (JSONException | RuntimeException e) {
            e.printStackTrace();
            ex.sendResponseHeaders(500, -1);
        } finally {
            ex.close();
        }
    }

    private Reply route(HttpExchange ex, byte[] body) throws JSONException {
        URI uri = ex.getRequestURI();
        String host = uri.getHost() != null ? uri.getHost() : ex.getRequestHeaders().getFirst("Host").replaceAll(":\\d+$", "");
        String path = uri.getPath();
        boolean get = ex.getRequestMethod().equals("GET");
        if (get && path.startsWith("/files/")) {
            byte[] bytes = files.get(path.substring(7));
            return bytes == null ? NOT_FOUND : new Reply(200, contentType(path), bytes);
        }
        if (get && path.equals("/portal/webservices/app_init.js")) {
            actions.add("app_init");
            if (!signed(ex, Requests.form(uri.getRawQuery()))) return UNAUTHORIZED;
            return json(new JSONObject().put("err", 0).put("minimum", new JSONArray(minimum)).put("countries", countries));
        }
        String country = null;
        for (int i = 0; i < countries.length(); i++) {
            URI url = URI.create(country(i));
            if (url.getHost().equals(host) && url.getPath().equals(path)) country = countries.getJSONObject(i).getString("name");
        }
        if (get || country == null) return NOT_FOUND;
        Map<String, String> params = new LinkedHashMap<>();
        List<Requests.Upload> uploads = new ArrayList<>();
        String boundary = Requests.boundary(ex.getRequestHeaders().getFirst("Content-Type"));
        if (boundary != null) {
            uploads = Requests.multipart(body, boundary, params);
        } else {
            params.putAll(Requests.form(new String(body, StandardCharsets.UTF_8)));
        }
        String action = params.getOrDefault("action", "");
        actions.add(action);
        if (!signed(ex, params)) return UNAUTHORIZED;
        return json(call(action, params, uploads, country));
    }

    private JSONObject call(String action, Map<String, String> params, List<Requests.Upload> uploads, String country)
            throws JSONException {
        String token = params.getOrDefault("token", "");
        JSONObject user = tokens.get(token);
        boolean needsToken = List.of("validate_token", "logout", "change_passwd", "set_avatar", "res_upload").contains(action);
        if (needsToken && user == null) return error("Your session has expired, please log in again.");
        switch (action) {
            case "get_schools": {
                JSONArray list = new JSONArray();
                for (int i = 0; i < schools.length(); i++) {
                    JSONObject s = schools.getJSONObject(i);
                    if (!s.getString("country").equals(country)) continue;
                    list.put(new JSONObject().put("id", s.get("id")).put("name", s.getString("name"))
                            .put("fullname", s.getString("fullname")).put("code", s.getString("code")));
                }
                return ok(list);
            }
            case "login": {
                JSONObject found = user(params.get("user_name"), params.get("sch_id"));
                if (found == null || !found.getString("password").equals(params.get("passwd"))) {
                    return error("The user name, school or password is not correct.");
                }
                token = UUID.randomUUID().toString().replace("-", "");
                tokens.put(token, found);
                return ok(userData(token, found));
            }
            case "validate_token":
                return ok(userData(token, user));
            case "logout":
                tokens.remove(token);
                return new JSONObject().put("err", 0);
            case "change_passwd":
                if (!user.getString("password").equals(params.get("passwd"))) return error("The old password is not correct.");
                user.put("password", params.getOrDefault("new_passwd", ""));
                return new JSONObject().put("err", 0);
            case "set_avatar": {
                if (uploads.isEmpty()) return error("No file was uploaded.");
                Requests.Upload upload = uploads.get(0);
                String name = "avatar-" + user.get("user_id") + "-" + (++stored) + extension(upload.name);
                files.put(name, upload.bytes);
                user.put("avatar", name);
                return ok(fileUrl(user, name));
            }
            case "res_upload": {
                if (uploads.isEmpty()) return error("No file was uploaded.");
                List<byte[]> batch = new ArrayList<>();
                for (Requests.Upload upload : uploads) batch.add(upload.bytes);
                String id = String.valueOf(batches.size() + 1);
                batches.put(id, batch);
                return ok(id);
            }
            default:
                return error("Unknown action: " + action);
        }
    }

    private boolean signed(HttpExchange ex, Map<String, String> params) {
        return Requests.authorization(params, secret).equals(ex.getRequestHeaders().getFirst("Authorization"));
    }

    private JSONObject userData(String token, JSONObject user) throws JSONException {
        String avatar = user.optString("avatar");
        return new JSONObject()
                .put("token", token)
                .put("login_name", user.getString("user_name"))
                .put("user_name", user.getString("full_name"))
                .put("user_id", user.get("user_id"))
                .put("sch_name", school(user).getString("name"))
                .put("role", user.getString("role"))
                .put("avatar", avatar.isEmpty() ? "" : fileUrl(user, avatar))
                .put("modules", user.getJSONArray("modules"));
    }

    /** The user with that name (and school id, unless null), or null. */
    private JSONObject user(String userName, String schoolId) {
        for (int i = 0; i < users.length(); i++) {
            JSONObject u = users.optJSONObject(i);
            if (u.optString("user_name").equals(userName) && (schoolId == null || u.optString("sch_id").equals(schoolId))) {
                return u;
            }
        }
        return null;
    }

    private JSONObject school(JSONObject user) throws JSONException {
        for (int i = 0; i < schools.length(); i++) {
            if (schools.getJSONObject(i).getString("id").equals(user.getString("sch_id"))) return schools.getJSONObject(i);
        }
        throw new JSONException("no school " + user.getString("sch_id"));
    }

    /** The URL of a stored file, on the host of the user's country. */
    private String fileUrl(JSONObject user, String name) throws JSONException {
        String country = school(user).getString("country");
        for (int i = 0; i < countries.length(); i++) {
            if (countries.getJSONObject(i).getString("name").equals(country)) {
                return "http://" + URI.create(country(i)).getHost() + "/files/" + name;
            }
        }
        throw new JSONException("no country " + country);
    }

    private static String extension(String name) {
        int dot = name.lastIndexOf('.');
        return dot < 0 ? "" : name.substring(dot).toLowerCase();
    }

    private static String contentType(String path) {
        switch (extension(path)) {
            case ".png": return "image/png";
            case ".jpg": case ".jpeg": return "image/jpeg";
            case ".gif": return "image/gif";
            case ".txt": return "text/plain; charset=utf-8";
            default: return "application/octet-stream";
        }
    }

    private static JSONObject ok(Object data) throws JSONException {
        return new JSONObject().put("err", 0).put("data", data);
    }

    private static JSONObject error(String msg) throws JSONException {
        return new JSONObject().put("err", 1).put("msg", msg);
    }

    private static Reply json(JSONObject json) {
        return new Reply(200, "application/json; charset=utf-8", json.toString().getBytes(StandardCharsets.UTF_8));
    }
}
