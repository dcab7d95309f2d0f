/*
 * Stand-in for the VEO server and the NISL login server, which can't be had here: one small HTTP
 * server on this machine that answers what the app's Retrofit interfaces ask, from the users and
 * translations in data.json beside it and from the requests themselves.
 *
 * NISL: GET /api/login_VEO.php (Basic e-mail:password) issues a one-time guid.
 * VEO:  POST /oauth2/token trades that guid for an access token; GET /api/me, GET
 *       /api/users/{id}/images/{imageId}, POST /api/video, GET /api/video/uploadtoken and a PUT to
 *       the one-use upload URL need it; GET /api/region/{locale}/version and
 *       /api/publishedtranslation/{locale}/source/4 don't.
 * The port is the one in the app's api_url string resource. Uploaded files go to a folder.
 */
package stubserver;

import com.google.gson.Gson;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.BindException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Base64;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public final class StubServer {
    private static final Gson GSON = new Gson();
    private static final Pattern API_URL = Pattern.compile("name=\"api_url\">https?://[^:/]+:(\\d+)/");
    private static final Pattern USER_IMAGE = Pattern.compile("/api/users/(\\d+)/images/(\\d+)");
    private static final Pattern VERSION = Pattern.compile("/api/region/([^/]+)/version");
    private static final Pattern TRANSLATIONS = Pattern.compile("/api/publishedtranslation/([^/]+)/source/4");
    private static final Pattern UPLOAD = Pattern.compile("/upload/([0-9a-f-]+)");

    private final File dataDir;
    private final File uploads;
    private final JsonObject data;
    private final HttpServer http;
    /** NISL guid -> the e-mail it was issued for */
    private final Map<String, String> guids = new ConcurrentHashMap<>();
    /** access token -> user */
    private final Map<String, JsonObject> tokens = new ConcurrentHashMap<>();
    /** one-use upload id -> video id */
    private final Map<String, Integer> uploadUrls = new ConcurrentHashMap<>();
    private final Map<Integer, JsonObject> videos = new ConcurrentHashMap<>();
    private final AtomicInteger nextVideoId = new AtomicInteger(1);

    private StubServer(File dataDir, File uploads, int port) throws IOException {
        this.dataDir = dataDir;
        this.uploads = uploads;
        this.data = GSON.fromJson(new String(Files.readAllBytes(new File(dataDir, "data.json").toPath()),
                StandardCharsets.UTF_8), JsonObject.class);
        http = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        http.createContext("/", this::handle);
    }

    /** The port in the app's api_url, read from the project's string resources. */
    public static int port(File projectDir) throws IOException {
        String strings = new String(Files.readAllBytes(
                new File(projectDir, "src/main/res/values/strings.xml").toPath()), StandardCharsets.UTF_8);
        Matcher matcher = API_URL.matcher(strings);
        if (!matcher.find()) throw new IOException("No api_url with a port in strings.xml");
        return Integer.parseInt(matcher.group(1));
    }

    /** Starts the server on the app's port; null when that port is taken already. */
    public static StubServer start(File projectDir, File uploads) throws IOException {
        StubServer server;
        try {
            server = new StubServer(new File(projectDir, "stubs/stubserver"), uploads, port(projectDir));
        } catch (BindException e) {
            return null;
        }
        uploads.mkdirs();
        server.http.start();
        return server;
    }

    public void stop() {
        http.stop(0);
    }

    /** Where the file uploaded for that video id is kept. */
    public static File uploadedFile(File uploads, int videoId) {
        return new File(uploads, "video-" + videoId + ".mp4");
    }

    public static void main(String[] args) throws IOException {
        File projectDir = new File(args.length > 0 ? args[0] : ".");
        File uploads = Files.createTempDirectory("stub-uploads").toFile();
        if (start(projectDir, uploads) == null) throw new BindException("Port " + port(projectDir) + " is taken");
        System.out.println("Stand-in VEO and NISL server on http://localhost:" + port(projectDir) + "/, uploads in " + uploads);
    }

    private void handle(HttpExchange exchange) throws IOException {
        try {
            route(exchange, exchange.getRequestMethod(), exchange.getRequestURI().getPath());
        } catch (RuntimeException e) {
            send(exchange, 500, error("server_error", String.valueOf(e)));
        } finally {
            exchange.close();
        }
    }

    private void route(HttpExchange exchange, String method, String path) throws IOException {
        Matcher m;
        if (method.equals("GET") && path.equals("/api/login_VEO.php")) {
            nislLogin(exchange);
        } else if (method.equals("POST") && path.equals("/oauth2/token")) {
            token(exchange);
        } else if (method.equals("GET") && (m = VERSION.matcher(path)).matches()) {
            JsonObject locale = translations(m.group(1));
            send(exchange, 200, locale == null ? "0" : locale.get("version").toString());
        } else if (method.equals("GET") && (m = TRANSLATIONS.matcher(path)).matches()) {
            JsonObject locale = translations(m.group(1));
            send(exchange, 200, locale == null ? "{}" : locale.get("strings").toString());
        } else if (method.equals("PUT") && (m = UPLOAD.matcher(path)).matches()) {
            upload(exchange, m.group(1));
        } else if (path.startsWith("/api/")) {
            JsonObject user = tokenUser(exchange);
            if (user == null) {
                send(exchange, 401, error("unauthorized", "The access token is missing or unknown."));
            } else {
                api(exchange, method, path, user);
            }
        } else {
            send(exchange, 404, error("not_found", "No such resource."));
        }
    }

    private void api(HttpExchange exchange, String method, String path, JsonObject user) throws IOException {
        Matcher m;
        if (method.equals("GET") && path.equals("/api/me")) {
            JsonObject me = user.deepCopy();
            me.remove("password");
            me.remove("image");
            send(exchange, 200, me.toString());
        } else if (method.equals("GET") && (m = USER_IMAGE.matcher(path)).matches()) {
            JsonObject owner = userWhere("Id", m.group(1));
            if (owner == null || !owner.get("UserImageId").getAsString().equals(m.group(2))) {
                send(exchange, 404, error("not_found", "No such image."));
                return;
            }
            byte[] image = Files.readAllBytes(new File(dataDir, owner.get("image").getAsString()).toPath());
            exchange.getResponseHeaders().set("Content-Type", "image/png");
            exchange.sendResponseHeaders(200, image.length);
            exchange.getResponseBody().write(image);
        } else if (method.equals("POST") && path.equals("/api/video")) {
            JsonObject video = GSON.fromJson(body(exchange), JsonObject.class);
            if (video == null || !video.has("Title")) {
                send(exchange, 400, error("invalid_request", "A video needs a Title."));
                return;
            }
            int id = nextVideoId.getAndIncrement();
            video.addProperty("Owner", user.get("Id").getAsInt());
            videos.put(id, video);
            send(exchange, 200, String.valueOf(id));
        } else if (method.equals("GET") && path.equals("/api/video/uploadtoken")) {
            String query = exchange.getRequestURI().getQuery();
            Integer id = query != null && query.startsWith("videoid=") ? Integer.valueOf(query.substring(8)) : null;
            JsonObject video = id == null ? null : videos.get(id);
            if (video == null || video.get("Owner").getAsInt() != user.get("Id").getAsInt()) {
                send(exchange, 404, error("not_found", "No such video."));
                return;
            }
            String uploadId = UUID.randomUUID().toString();
            uploadUrls.put(uploadId, id);
            String host = exchange.getRequestHeaders().getFirst("Host");
            send(exchange, 200, GSON.toJson("http://" + host + "/upload/" + uploadId));
        } else {
            send(exchange, 404, error("not_found", "No such resource."));
        }
    }

    private void nislLogin(HttpExchange exchange) throws IOException {
        String header = exchange.getRequestHeaders().getFirst("Authorization");
        String email = "";
        String password = null;
        if (header != null && header.startsWith("Basic ")) {
            String pair = new String(Base64.getDecoder().decode(header.substring(6)), StandardCharsets.UTF_8);
            int colon = pair.indexOf(':');
            if (colon > 0) {
                email = pair.substring(0, colon);
                password = pair.substring(colon + 1);
            }
        }
        JsonObject user = userWhere("Email", email);
        JsonObject reply = new JsonObject();
        reply.addProperty("user_mail", email);
        if (user != null && user.get("password").getAsString().equals(password)) {
            String guid = UUID.randomUUID().toString();
            guids.put(guid, user.get("Email").getAsString());
            reply.addProperty("token", guid);
            reply.addProperty("user_mail", user.get("Email").getAsString());
            reply.addProperty("resp", "OK");
        } else {
            reply.addProperty("resp", "ERR");
        }
        send(exchange, 200, reply.toString());
    }

    private void token(HttpExchange exchange) throws IOException {
        Map<String, String> form = new HashMap<>();
        for (String field : body(exchange).split("&")) {
            int eq = field.indexOf('=');
            if (eq > 0) {
                form.put(URLDecoder.decode(field.substring(0, eq), "UTF-8"), URLDecoder.decode(field.substring(eq + 1), "UTF-8"));
            }
        }
        String guid = form.get("guid");
        String email = guid == null ? null : guids.remove(guid);
        if (!"password".equals(form.get("grant_type")) || email == null || !email.equalsIgnoreCase(form.get("username"))) {
            send(exchange, 400, error("invalid_grant", "The NISL login was not accepted."));
            return;
        }
        String token = UUID.randomUUID().toString();
        tokens.put(token, userWhere("Email", email));
        JsonObject reply = new JsonObject();
        reply.addProperty("access_token", token);
        reply.addProperty("token_type", "bearer");
        reply.addProperty("expires_in", 3600);
        send(exchange, 200, reply.toString());
    }

    private void upload(HttpExchange exchange, String uploadId) throws IOException {
        Integer videoId = uploadUrls.remove(uploadId);
        if (videoId == null) {
            send(exchange, 404, error("not_found", "This upload URL is unknown or was used already."));
            return;
        }
        try (InputStream in = exchange.getRequestBody()) {
            Files.copy(in, uploadedFile(uploads, videoId).toPath(), java.nio.file.StandardCopyOption.REPLACE_EXISTING);
        }
        send(exchange, 200, "{}");
    }

    private JsonObject tokenUser(HttpExchange exchange) {
        String header = exchange.getRequestHeaders().getFirst("Authorization");
        return header != null && header.startsWith("Bearer ") ? tokens.get(header.substring(7)) : null;
    }

    private JsonObject userWhere(String field, String value) {
        for (JsonElement user : data.getAsJsonArray("users")) {
            if (user.getAsJsonObject().get(field).getAsString().equalsIgnoreCase(value)) {
                return user.getAsJsonObject();
            }
        }
        return null;
    }

    private JsonObject translations(String locale) {
        JsonObject all = data.getAsJsonObject("translations");
        return all.has(locale) ? all.getAsJsonObject(locale) : null;
    }

    private static String body(HttpExchange exchange) throws IOException {
        try (InputStream in = exchange.getRequestBody()) {
            return new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
    }

    private static String error(String error, String description) {
        JsonObject reply = new JsonObject();
        reply.addProperty("error", error);
        reply.addProperty("error_description", description);
        return reply.toString();
    }

    private static void send(HttpExchange exchange, int status, String json) throws IOException {
        byte[] bytes = json.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        exchange.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }
}
