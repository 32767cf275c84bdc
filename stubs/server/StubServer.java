// Stand-in for the site's servers, which can't be had here: the JSON API on https://api.example
// and plain pages for the site hosts. One HTTPS server on port 443 of this machine (the hosts file)
// answers every host from data.json and the request (the signed-in user is the one whose "auth"
// equals the request's "boobs" cookie). The tests and the start runner call start()/stop().
package server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.security.KeyStore;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class StubServer {
    public static final char[] PASSWORD = "changeit".toCharArray();

    public static HttpsServer server;
    public static JSONObject data;
    /** Cities of the geo tree, each with its region's name under "region". */
    public static List<JSONObject> cities;

    // What the app did through the API, for tests to check.
    /** "METHOD host/path" of every request. */
    public static final List<String> requests = new CopyOnWriteArrayList<>();
    /** Registered push device token -> the user's login, or "guest". */
    public static final Map<String, String> devices = new ConcurrentHashMap<>();
    public static final List<String> confirmedBroadcasts = new CopyOnWriteArrayList<>();
    public static final List<Map<String, String>> events = new CopyOnWriteArrayList<>();
    /** Device id -> advertising id. */
    public static final Map<String, String> advertisingIds = new ConcurrentHashMap<>();

    /**
     * Starts the server unless it runs already.
     */
    public static synchronized void start() throws Exception {
        if (server != null) {
            return;
        }
        data = new JSONObject(new String(Files.readAllBytes(Paths.get(
                System.getProperty("stubserver.data", "stubs/server/data.json"))), StandardCharsets.UTF_8));
        cities = new ArrayList<>();
        collectCities(data.getJSONObject("geo"), null);

        KeyStore keys = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream(System.getProperty("stubserver.keystore", "target/stub-server/server.p12"))) {
            keys.load(in, PASSWORD);
        }
        // SunJSSE by name, so a provider a test installs first (Conscrypt) does not serve this side.
        KeyManagerFactory keyManagers = KeyManagerFactory.getInstance("SunX509", "SunJSSE");
        keyManagers.init(keys, PASSWORD);
        SSLContext ssl = SSLContext.getInstance("TLS", "SunJSSE");
        ssl.init(keyManagers.getKeyManagers(), null, null);

        // Listens where the hosts file points the app's hosts (a loopback address).
        HttpsServer https = HttpsServer.create(new InetSocketAddress(InetAddress.getByName("api.example"), 443), 0);
        https.setHttpsConfigurator(new HttpsConfigurator(ssl));
        https.setExecutor(Executors.newCachedThreadPool(task -> {
            Thread thread = new Thread(task, "stub-server");
            thread.setDaemon(true);
            return thread;
        }));
        https.createContext("/", StubServer::handle);
        https.start();
        server = https;
    }

    public static synchronized void stop() {
        if (server != null) {
            server.stop(0);
            server = null;
        }
    }

    public static void handle(HttpExchange exchange) throws IOException {
        try {
            String host = String.valueOf(exchange.getRequestHeaders().getFirst("Host")).replaceFirst(":\\d+$", "");
            String path = exchange.getRequestURI().getPath();
            requests.add(exchange.getRequestMethod() + " " + host + path);
            Map<String, String> params = parse(exchange.getRequestURI().getRawQuery());
            if ("POST".equals(exchange.getRequestMethod())) {
                params.putAll(parse(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8)));
            }
            JSONObject user = signedInUser(exchange.getRequestHeaders().getFirst("Cookie"));
            if ("api.example".equals(host)) {
                api(exchange, path, params, user);
            } else {
                page(exchange, path, user);
            }
        } catch (Exception e) {
            send(exchange, 500, "text/plain", String.valueOf(e));
        } finally {
            exchange.close();
        }
    }

    public static void api(HttpExchange exchange, String path, Map<String, String> params, JSONObject user) throws Exception {
        switch (path) {
            case "/register":
            case "/unregister":
            case "/reception/confirm":
                if (busy(params.get("device_token"))) {
                    json(exchange, 409, error("The device is being registered by another request"));
                } else {
                    json(exchange, 200, push(path, params));
                }
                return;
            case "/config": {
                JSONObject config = new JSONObject(data.getJSONObject("config").toString());
                config.put("updateRequired", toInt(params.get("app_version"), 0) < config.getInt("minVersion"));
                json(exchange, 200, config);
                return;
            }
            case "/stats":
                if (params.get("event") == null || params.get("name") == null) {
                    json(exchange, 400, error("event and name are required"));
                } else if (user == null && params.get("device_id") == null) {
                    json(exchange, 400, error("Unknown sender"));
                } else {
                    events.add(params);
                    json(exchange, 200, ok());
                }
                return;
            case "/advertising":
                if (params.get("advertising_id") == null || params.get("device_id") == null) {
                    json(exchange, 400, error("advertising_id and device_id are required"));
                } else {
                    advertisingIds.put(params.get("device_id"), params.get("advertising_id"));
                    json(exchange, 200, ok());
                }
                return;
            case "/suggest": {
                String query = lower(params.get("query"));
                JSONArray result = new JSONArray();
                JSONArray suggestions = data.getJSONArray("suggestions");
                for (int i = 0; i < suggestions.length() && result.length() < 10; i++) {
                    if (lower(suggestions.getJSONObject(i).getString("queryTitle")).contains(query)) {
                        result.put(suggestions.getJSONObject(i));
                    }
                }
                json(exchange, 200, result);
                return;
            }
            case "/labels": {
                JSONObject byKey = data.getJSONObject("labels").optJSONObject(String.valueOf(params.get("label")));
                JSONArray labels = byKey == null ? null : byKey.optJSONArray(lower(params.get("key")));
                JSONArray result = new JSONArray();
                for (int i = 0; labels != null && i < labels.length(); i++) {
                    result.put(new JSONObject().put("label", labels.getString(i)));
                }
                json(exchange, 200, result);
                return;
            }
            case "/user":
                if (user == null) {
                    json(exchange, 401, error("Unauthorized"));
                } else {
                    json(exchange, 200, new JSONObject().put("id", user.getLong("id"))
                            .put("login", user.getString("login")).put("name", user.getString("name")));
                }
                return;
            case "/tabs": {
                String kind = String.valueOf(params.get("kind"));
                JSONObject counters = user == null ? null : user.getJSONObject("counters").optJSONObject(kind);
                if (user == null) {
                    json(exchange, 401, error("Unauthorized"));
                } else if (counters == null) {
                    json(exchange, 400, error("Unknown kind " + kind));
                } else {
                    JSONObject result = new JSONObject(counters.toString());
                    // The "all" tab of the bulletin and deal lists counts every item.
                    if (!"unread".equals(kind)) {
                        int all = 0;
                        for (Iterator<String> keys = counters.keys(); keys.hasNext(); ) {
                            all += counters.getInt(keys.next());
                        }
                        result.put("all", all);
                    }
                    json(exchange, 200, result);
                }
                return;
            }
            case "/geo/tree":
                json(exchange, 200, new JSONArray().put(data.getJSONObject("geo")));
                return;
            case "/geo/nearest": {
                double lat = toDouble(params.get("lat"));
                double lon = toDouble(params.get("lon"));
                if (Double.isNaN(lat) || Double.isNaN(lon)) {
                    json(exchange, 400, error("lat and lon are required"));
                } else {
                    json(exchange, 200, byDistance(lat, lon).get(0));
                }
                return;
            }
            case "/geo/search": {
                String query = lower(params.get("query"));
                JSONArray result = new JSONArray();
                // Names that start with the query come before names that only contain it.
                for (boolean prefix : new boolean[]{true, false}) {
                    for (JSONObject city : cities) {
                        String name = lower(city.getString("name"));
                        if (!query.isEmpty() && (prefix ? name.startsWith(query) : !name.startsWith(query) && name.contains(query))) {
                            result.put(city);
                        }
                    }
                }
                json(exchange, 200, result);
                return;
            }
            case "/geo/history": {
                // The given city and the cities nearest to it, five at most.
                JSONArray result = new JSONArray();
                int id = toInt(params.get("city"), -1);
                for (JSONObject city : cities) {
                    if (city.getInt("id") == id) {
                        for (JSONObject near : byDistance(city.getDouble("lat"), city.getDouble("lon"))) {
                            if (result.length() < 5) {
                                result.put(near);
                            }
                        }
                    }
                }
                json(exchange, 200, result);
                return;
            }
            default:
                json(exchange, 404, error("No such method " + path));
        }
    }

    /**
     * A device token under "busyDevices" of the data (token -> how many more requests meet it busy)
     * is being registered by another request: the push registry answers those requests 409 Conflict.
     */
    public static synchronized boolean busy(String token) throws JSONException {
        JSONObject busy = data.optJSONObject("busyDevices");
        int left = busy == null || token == null ? 0 : busy.optInt(token);
        if (left > 0) {
            busy.put(token, left - 1);
        }
        return left > 0;
    }

    /**
     * Push registry: answers {"result": "OK"} or {"result": "ERROR", "message"} as the app's token
     * managers read it.
     */
    public static JSONObject push(String path, Map<String, String> params) throws JSONException {
        if (!data.getJSONArray("pushApps").toString().contains("\"" + params.get("auth_token") + "\"")) {
            return error("Unknown application");
        }
        String token = params.get("device_token");
        if (token == null) {
            return error("device_token is required");
        }
        if ("/register".equals(path)) {
            JSONObject user = null;
            if (params.get("user_auth") != null && (user = userByAuth(params.get("user_auth"))) == null) {
                return error("Unknown user");
            }
            devices.put(token, user != null ? user.getString("login") : "guest");
        } else if ("/unregister".equals(path)) {
            devices.remove(token);
        } else if (!devices.containsKey(token)) {
            return error("Unknown device");
        } else {
            confirmedBroadcasts.add(String.valueOf(params.get("broadcast")));
        }
        return ok();
    }

    /** A plain page for any site host, with the title below; 404 for a path the data does not know. */
    public static void page(HttpExchange exchange, String path, JSONObject user) throws Exception {
        if ("/favicon.ico".equals(path)) {
            send(exchange, 200, "image/x-icon", "\u0000\u0000\u0001\u0000");
            return;
        }
        String title = title(path);
        int status = title == null ? 404 : 200;
        title = title == null ? "Страница не найдена" : title;
        send(exchange, status, "text/html", "<!DOCTYPE html>\n<html><head><meta charset=\"utf-8\"><title>" + title
                + "</title></head><body><h1>" + title + "</h1>"
                + (user != null ? "<p class=\"user\">" + user.getString("name") + "</p>" : "")
                + "</body></html>");
    }

    /**
     * Region pages ("/geo/<id>/..."): the rest's title and the region's name; user pages: the user's
     * name; else the "pages" of the data: the exact path, else the longest key (not "/") ending in
     * "/" that starts the path or its folder.
     */
    public static String title(String path) throws JSONException {
        Matcher geo = Pattern.compile("^/geo/(\\d+)(/.*)?$").matcher(path);
        if (geo.matches()) {
            JSONObject region = region(data.getJSONObject("geo"), toInt(geo.group(1), -1));
            String rest = geo.group(2) == null ? "/" : geo.group(2);
            String page = "/".equals(rest) ? "" : title(rest);
            return region == null || page == null ? null : (page.isEmpty() ? "" : page + " — ") + region.getString("name");
        }
        Matcher login = Pattern.compile("^/user/([^/]+)").matcher(path);
        if (login.find()) {
            JSONArray users = data.getJSONArray("users");
            for (int i = 0; i < users.length(); i++) {
                if (users.getJSONObject(i).getString("login").equals(login.group(1))) {
                    return users.getJSONObject(i).getString("name");
                }
            }
            return null;
        }
        JSONObject pages = data.getJSONObject("pages");
        String match = pages.has(path) ? path : null;
        for (Iterator<String> keys = pages.keys(); !pages.has(path) && keys.hasNext(); ) {
            String key = keys.next();
            if (key.length() > 1 && key.endsWith("/") && (path + "/").startsWith(key) && (match == null || key.length() > match.length())) {
                match = key;
            }
        }
        return match == null ? null : pages.getString(match);
    }

    /** The node of the geo tree with this id, the first in tree order. */
    public static JSONObject region(JSONObject node, int id) throws JSONException {
        if (node.getInt("id") == id) {
            return node;
        }
        JSONArray children = node.optJSONArray("children");
        for (int i = 0; children != null && i < children.length(); i++) {
            JSONObject found = region(children.getJSONObject(i), id);
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    public static JSONObject signedInUser(String cookieHeader) throws JSONException {
        if (cookieHeader != null) {
            for (String cookie : cookieHeader.split(";")) {
                String[] pair = cookie.trim().split("=", 2);
                if (pair.length == 2 && "boobs".equals(pair[0])) {
                    return userByAuth(pair[1]);
                }
            }
        }
        return null;
    }

    public static JSONObject userByAuth(String auth) throws JSONException {
        JSONArray users = data.getJSONArray("users");
        for (int i = 0; i < users.length(); i++) {
            if (users.getJSONObject(i).getString("auth").equals(auth)) {
                return users.getJSONObject(i);
            }
        }
        return null;
    }

    public static void collectCities(JSONObject node, JSONObject parent) throws JSONException {
        if ("CITY".equals(node.getString("type"))) {
            cities.add(new JSONObject().put("id", node.getInt("id")).put("name", node.getString("name"))
                    .put("type", "CITY").put("region", parent.getString("name"))
                    .put("lat", node.getDouble("lat")).put("lon", node.getDouble("lon")));
        }
        JSONArray children = node.optJSONArray("children");
        for (int i = 0; children != null && i < children.length(); i++) {
            collectCities(children.getJSONObject(i), node);
        }
    }

    /**
     * The cities, nearest first (great-circle distance).
     */
    public static List<JSONObject> byDistance(double lat, double lon) {
        List<JSONObject> result = new ArrayList<>(cities);
        result.sort((a, b) -> Double.compare(distance(lat, lon, a), distance(lat, lon, b)));
        return result;
    }

    public static double distance(double lat, double lon, JSONObject city) {
        double lat2 = Math.toRadians(city.optDouble("lat"));
        double lat1 = Math.toRadians(lat);
        double dLon = Math.toRadians(city.optDouble("lon") - lon);
        return Math.acos(Math.max(-1, Math.min(1,
                Math.sin(lat1) * Math.sin(lat2) + Math.cos(lat1) * Math.cos(lat2) * Math.cos(dLon))));
    }

    public static JSONObject ok() throws JSONException {
        return new JSONObject().put("result", "OK");
    }

    public static JSONObject error(String message) throws JSONException {
        return new JSONObject().put("result", "ERROR").put("message", message);
    }

    public static void json(HttpExchange exchange, int status, Object body) throws IOException {
        send(exchange, status, "application/json", body.toString());
    }

    public static void send(HttpExchange exchange, int status, String type, String body) throws IOException {
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", type + "; charset=utf-8");
        boolean head = "HEAD".equals(exchange.getRequestMethod());
        exchange.sendResponseHeaders(status, head ? -1 : bytes.length);
        if (!head) {
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(bytes);
            }
        }
    }

    public static Map<String, String> parse(String encoded) throws UnsupportedEncodingException {
        Map<String, String> result = new HashMap<>();
        if (encoded != null && !encoded.isEmpty()) {
            for (String pair : encoded.split("&")) {
                String[] parts = pair.split("=", 2);
                result.put(URLDecoder.decode(parts[0], "UTF-8"), parts.length > 1 ? URLDecoder.decode(parts[1], "UTF-8") : "");
            }
        }
        return result;
    }

    public static String lower(String text) {
        return text == null ? "" : text.trim().toLowerCase(Locale.ROOT);
    }

    public static int toInt(String text, int fallback) {
        try {
            return Integer.parseInt(text);
        } catch (NumberFormatException e) {
            return fallback;
        }
    }

    public static double toDouble(String text) {
        try {
            return Double.parseDouble(text);
        } catch (NullPointerException | NumberFormatException e) {
            return Double.NaN;
        }
    }
}
