// Replacement for the app's own server (api/appcli.php), which cannot be had here: a small HTTP
// server on loopback that answers each command from the data file it loads (data.json beside
// this file), records the launches it receives and serves the icon files it lists (icons/).
// Start by hand: see the README.
package appserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONArray;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class AppServer {

    private final File dataDir;
    private final JSONObject data;
    private final HttpServer http;
    private final List<Map<String, String>> launches = Collections.synchronizedList(new ArrayList<Map<String, String>>());

    /** Loads dataDir/data.json and listens on 127.0.0.1 (port 0 picks a free one). */
    public AppServer(File dataDir, int port) throws IOException {
        this.dataDir = dataDir;
        try {
            data = new JSONObject(new String(Files.readAllBytes(new File(dataDir, "data.json").toPath()), StandardCharsets.UTF_8));
        } catch (Exception e) {
            throw new IOException("Bad data file in " + dataDir, e);
        }
        http = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        http.createContext("/api/appcli.php", this::api);
        http.createContext("/icons/", this::icon);
        http.start();
    }

    /** The address to give LibNet.baseUrl. */
    public String baseUrl() {
        return "http://127.0.0.1:" + http.getAddress().getPort();
    }

    public List<Map<String, String>> launches() {
        return launches;
    }

    public void stop() {
        http.stop(0);
    }

    private void api(HttpExchange ex) throws IOException {
        try {
            Map<String, String> q = parse(ex.getRequestURI().getRawQuery());
            q.putAll(parse(new String(readAll(ex.getRequestBody()), StandardCharsets.UTF_8)));
            String cmd = q.get("cmd"), type = q.get("type");
            Object answer;
            if ("getlist".equals(cmd) && ("moreapps".equals(type) || "newspromo".equals(type))) {
                answer = appList(data.getJSONArray(type));
            } else if ("getlist".equals(cmd) && "assets".equals(type)) {
                JSONObject assets = data.getJSONObject("assets");
                String kind = q.get("asset_type");
                answer = itemList(kind != null && assets.has(kind) ? assets.getJSONArray(kind) : new JSONArray());
            } else if ("getlist".equals(cmd) && "frames".equals(type)) {
                answer = itemList(data.getJSONArray("frames"));
            } else if ("checkver".equals(cmd)) {
                JSONObject v = data.getJSONObject("version");
                int code = parseInt(q.get("ver_code"));
                answer = new JSONObject().put("Notes", v.getString("notes")).put("Link", v.getString("link"))
                        .put("Force", code < v.getInt("minCode") ? "1" : "0");
            } else if ("launch".equals(cmd)) {
                launches.add(q);
                answer = data.getJSONObject("config");
            } else {
                send(ex, 404, "unknown command".getBytes(StandardCharsets.UTF_8));
                return;
            }
            send(ex, 200, answer.toString().getBytes(StandardCharsets.UTF_8));
        } catch (Exception e) {
            send(ex, 500, String.valueOf(e).getBytes(StandardCharsets.UTF_8));
        }
    }

    private JSONArray appList(JSONArray src) throws Exception {
        JSONArray out = new JSONArray();
        for (int i = 0; i < src.length(); i++) {
            JSONObject a = src.getJSONObject(i);
            JSONObject o = new JSONObject().put("AppName", a.getString("name")).put("AppType", a.getString("type"))
                    .put("AppDesc", a.getString("desc")).put("Version", a.getString("version"))
                    .put("Package", a.getString("package")).put("IconUrl", iconUrl(a.getString("icon")))
                    .put("AppUrl", a.getString("url"));
            if (a.has("showType")) o.put("ShowType", a.getString("showType")).put("ShowRate", a.getInt("showRate"));
            out.put(o);
        }
        return out;
    }

    private JSONArray itemList(JSONArray src) throws Exception {
        JSONArray out = new JSONArray();
        for (int i = 0; i < src.length(); i++) {
            JSONObject a = src.getJSONObject(i);
            out.put(new JSONObject().put("Name", a.getString("name")).put("IconUrl", iconUrl(a.getString("icon"))));
        }
        return out;
    }

    private String iconUrl(String file) {
        return baseUrl() + "/icons/" + file;
    }

    private void icon(HttpExchange ex) throws IOException {
        String name = new File(ex.getRequestURI().getPath()).getName();
        File f = new File(new File(dataDir, "icons"), name);
        if (f.isFile()) send(ex, 200, Files.readAllBytes(f.toPath()));
        else send(ex, 404, new byte[0]);
    }

    private static Map<String, String> parse(String query) {
        Map<String, String> map = new HashMap<>();
        if (query == null || query.isEmpty()) return map;
        for (String pair : query.split("&")) {
            int eq = pair.indexOf('=');
            String k = eq < 0 ? pair : pair.substring(0, eq);
            String v = eq < 0 ? "" : pair.substring(eq + 1);
            map.put(URLDecoder.decode(k, StandardCharsets.UTF_8), URLDecoder.decode(v, StandardCharsets.UTF_8));
        }
        return map;
    }

    private static int parseInt(String s) {
        try {
            return Integer.parseInt(s);
        } catch (Exception e) {
            return 0;
        }
    }

    private static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buf = new byte[4096];
        for (int n; (n = in.read(buf)) > 0; ) out.write(buf, 0, n);
        return out.toByteArray();
    }

    private static void send(HttpExchange ex, int status, byte[] body) throws IOException {
        ex.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
        try (OutputStream os = ex.getResponseBody()) {
            os.write(body);
        }
    }

    public static void main(String[] args) throws Exception {
        File dir = new File(args.length > 0 ? args[0] : "stubs/appserver");
        AppServer server = new AppServer(dir, args.length > 1 ? Integer.parseInt(args[1]) : 8080);
        System.out.println("App server at " + server.baseUrl() + " (LibNet.baseUrl)");
    }
}
