// Stand-in for the app's web servers, which cannot be had here: the URL store
// (UrlLoaderClient: /release.json plus its Ed25519 signature /release.sig), the accounts API
// (AccountsClient), the OTA build server (OtaRestClient) and the logging server (AppLogUploader).
// One HTTPS server on this machine; the URL list it serves names itself, with a path per service.
// Start: WebStub [port [dataDir [host]]] (defaults 8443, target/webstub, localhost). Key files, read
// from stubs/web (system property webstub.home): webstub.p12 (TLS key and self-signed certificate
// for localhost and 127.0.0.1, password "webstub"; webstub.crt is its certificate) and
// urlstore-ed25519.pk8 (test signing key; the app asset keys/urlstore/prod/public.key holds its raw
// 32-byte public key). Builds are the files in dataDir/builds, uploaded logs land in dataDir/logs,
// registered hubs and passwords are kept in dataDir/accounts.json. GET /generate_204 answers the
// app's internet check (NetworkUtils, setting ralrotor.connectivitycheck) with an empty 204.
package stubs.web;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.ToNumberPolicy;
import com.google.gson.reflect.TypeToken;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.KeyFactory;
import java.security.KeyStore;
import java.security.PrivateKey;
import java.security.Signature;
import java.security.spec.PKCS8EncodedKeySpec;
import java.text.SimpleDateFormat;
import java.time.Instant;
import java.time.temporal.ChronoUnit;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManagerFactory;

public class WebStub {

    static final File HOME = new File(System.getProperty("webstub.home", "stubs/web"));
    static final char[] STORE_PASSWORD = "webstub".toCharArray();
    private static final Gson GSON = new GsonBuilder().setObjectToNumberStrategy(ToNumberPolicy.LONG_OR_DOUBLE).create();
    private static final Pattern BUILD_NAME = Pattern.compile("ota_(.+)_(\\d+)\\..*");

    /** What accounts.json holds: every hub registration, and the password set for each token. */
    static class Accounts {
        int nextId = 1;
        List<Map<String, Object>> registrations = new ArrayList<>();
        Map<String, String> passwords = new LinkedHashMap<>();
    }

    private final HttpsServer server;
    private final ExecutorService executor = Executors.newCachedThreadPool();
    private final File buildsDir;
    private final File logsDir;
    private final File accountsFile;
    private final String baseUrl;
    private final byte[] urlList;
    private final byte[] urlListSignature;
    private final AtomicInteger uploads = new AtomicInteger();
    private Accounts accounts;

    public static void main(String[] args) throws Exception {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 8443;
        File data = new File(args.length > 1 ? args[1] : "target/webstub");
        WebStub stub = start(args.length > 2 ? args[2] : "localhost", port, data);
        System.out.println("Web stand-in at " + stub.getBaseUrl() + ", data in " + data.getAbsolutePath());
    }

    public static WebStub start(String host, int port, File dataDir) throws Exception {
        return new WebStub(host, port, dataDir);
    }

    /** The server's key and certificate (stubs/web/webstub.p12); a client trusts the server with it too. */
    public static SSLContext sslContext() throws Exception {
        KeyStore store = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream(new File(HOME, "webstub.p12"))) {
            store.load(in, STORE_PASSWORD);
        }
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(store, STORE_PASSWORD);
        TrustManagerFactory tmf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
        tmf.init(store);
        SSLContext context = SSLContext.getInstance("TLS");
        context.init(kmf.getKeyManagers(), tmf.getTrustManagers(), null);
        return context;
    }

    private WebStub(String host, int port, File dataDir) throws Exception {
        buildsDir = new File(dataDir, "builds");
        logsDir = new File(dataDir, "logs");
        accountsFile = new File(dataDir, "accounts.json");
        buildsDir.mkdirs();
        logsDir.mkdirs();
        accounts = accountsFile.exists()
                ? GSON.fromJson(new String(Files.readAllBytes(accountsFile.toPath()), StandardCharsets.UTF_8), Accounts.class)
                : new Accounts();

        server = HttpsServer.create(new InetSocketAddress(InetAddress.getByName(host), port), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(sslContext()));
        server.setExecutor(executor);
        String self = host + ":" + server.getAddress().getPort();
        baseUrl = "https://" + self;

        // The URL list names this server; Website, Support and Shop are left out, so the app keeps its own.
        Map<String, String> urls = new LinkedHashMap<>();
        urls.put("AccountsAPI", self + "/accounts");
        urls.put("OTA", self + "/ota");
        urls.put("Logging", self + "/logging");
        urlList = GSON.toJson(urls).getBytes(StandardCharsets.UTF_8);
        PrivateKey key = KeyFactory.getInstance("Ed25519").generatePrivate(
                new PKCS8EncodedKeySpec(Files.readAllBytes(new File(HOME, "urlstore-ed25519.pk8").toPath())));
        Signature signer = Signature.getInstance("Ed25519");
        signer.initSign(key);
        signer.update(urlList);
        urlListSignature = signer.sign();

        server.createContext("/", this::handle);
        server.start();
    }

    public String getBaseUrl() {
        return baseUrl;
    }

    public void stop() {
        server.stop(0);
        executor.shutdown();
    }

    private void handle(HttpExchange exchange) throws IOException {
        try {
            String path = exchange.getRequestURI().getPath();
            String method = exchange.getRequestMethod();
            if (method.equals("GET") && path.equals("/release.json")) {
                send(exchange, 200, "application/json", urlList);
            } else if (method.equals("GET") && path.equals("/release.sig")) {
                send(exchange, 200, "application/octet-stream", urlListSignature);
            } else if (method.equals("GET") && path.equals("/generate_204")) {
                exchange.getResponseHeaders().set("Content-Length", "0");
                exchange.sendResponseHeaders(204, -1);
            } else if (path.equals("/accounts/api/hubs") && method.equals("GET")) {
                sendJson(exchange, 200, hubsOfAccount());
            } else if (path.equals("/accounts/api/hubs") && method.equals("POST")) {
                sendJson(exchange, 201, registerHub(fields(exchange)));
            } else if (path.equals("/accounts/api/password") && method.equals("POST")) {
                createPassword(exchange, fields(exchange));
            } else if (path.equals("/ota/builds") && method.equals("GET")) {
                sendJson(exchange, 200, builds(query(exchange.getRequestURI().getRawQuery())));
            } else if (path.startsWith("/ota/files/") && method.equals("GET")) {
                File file = new File(buildsDir, path.substring("/ota/files/".length()));
                if (file.isFile() && file.getParentFile().equals(buildsDir)) {
                    send(exchange, 200, "application/octet-stream", Files.readAllBytes(file.toPath()));
                } else {
                    error(exchange, 404, "no such build file");
                }
            } else if (path.startsWith("/logging/") && method.equals("POST")) {
                sendJson(exchange, 200, storeUpload(exchange));
            } else {
                error(exchange, 404, "not found");
            }
        } catch (Exception e) {
            e.printStackTrace();
            error(exchange, 500, String.valueOf(e));
        } finally {
            exchange.close();
        }
    }

    // ---- accounts

    private synchronized Map<String, Object> hubsOfAccount() {
        Map<String, Map<String, Object>> hubs = new LinkedHashMap<>();
        Map<String, Map<String, Object>> rsms = new LinkedHashMap<>();
        for (Map<String, Object> r : accounts.registrations) {
            Map<String, Object> hub = new LinkedHashMap<>();
            hub.put("hub_sn", r.get("hub_sn"));
            hub.put("wifi_password", r.get("wifi_password"));
            hub.put("wifi_ssid", r.get("wifi_ssid"));
            hubs.put(String.valueOf(r.get("hub_sn")), hub);
            Map<String, Object> rsm = new LinkedHashMap<>();
            rsm.put("rsm_sn", r.get("rsm_sn"));
            rsms.put(String.valueOf(r.get("rsm_sn")), rsm);
        }
        Map<String, Object> bundle = new LinkedHashMap<>();
        bundle.put("hubs", hubs.values());
        bundle.put("RSMs", rsms.values());
        return bundle;
    }

    /** A hub_sn and rsm_sn pair registered again keeps its id and takes the new Wi-Fi values. */
    private synchronized Map<String, Object> registerHub(Map<String, String> fields) throws IOException {
        String now = Instant.now().truncatedTo(ChronoUnit.SECONDS).toString();
        Map<String, Object> found = null;
        for (Map<String, Object> r : accounts.registrations) {
            if (String.valueOf(r.get("hub_sn")).equals(fields.get("hub_sn"))
                    && String.valueOf(r.get("rsm_sn")).equals(fields.get("rsm_sn"))) {
                found = r;
            }
        }
        if (found == null) {
            found = new LinkedHashMap<>();
            found.put("id", accounts.nextId++);
            found.put("created_at", now);
            accounts.registrations.add(found);
        }
        found.put("modified_at", now);
        for (String key : new String[] {"hub_sn", "rsm_sn", "wifi_password", "wifi_ssid"}) {
            found.put(key, fields.get(key));
        }
        saveAccounts();
        return found;
    }

    private void createPassword(HttpExchange exchange, Map<String, String> fields) throws IOException {
        String token = fields.get("auth_token");
        String auth = exchange.getRequestHeaders().getFirst("Authorization");
        if (token == null && auth != null) {
            token = auth.substring(auth.indexOf(' ') + 1).trim();
        }
        String password = fields.get("password");
        if (token == null || token.isEmpty()) {
            error(exchange, 401, 3001, "no auth token");
        } else if (password == null || password.length() < 6) {
            error(exchange, 400, "password needs at least 6 characters");
        } else {
            synchronized (this) {
                accounts.passwords.put(token, password);
                saveAccounts();
            }
            exchange.sendResponseHeaders(204, -1);
        }
    }

    private void saveAccounts() throws IOException {
        Files.write(accountsFile.toPath(), GSON.toJson(accounts).getBytes(StandardCharsets.UTF_8));
    }

    // ---- OTA

    /**
     * Each file ota_BRANCH_NUMBER.EXT in the builds folder is a build; a file beside it named
     * FILE.json adds or overrides OtaBuild keys (minimum_compatible_number, metadata, released,
     * livable, devices). unlivable=false drops unlivable builds, unreleased=false unreleased ones.
     */
    private Map<String, Object> builds(Map<String, String> query) throws IOException {
        File[] files = buildsDir.listFiles();
        Arrays.sort(files);
        List<Map<String, Object>> builds = new ArrayList<>();
        int id = 0;
        for (File file : files) {
            Matcher m = BUILD_NAME.matcher(file.getName());
            if (!file.isFile() || file.getName().endsWith(".json") || !m.matches()) {
                continue;
            }
            Map<String, Object> build = new LinkedHashMap<>();
            build.put("id", ++id);
            build.put("devices", new ArrayList<String>());
            build.put("binary_filename", file.getName());
            build.put("binary_url", baseUrl + "/ota/files/" + file.getName());
            build.put("number", Integer.parseInt(m.group(2)));
            build.put("branch", m.group(1));
            build.put("minimum_compatible_number", 0);
            build.put("released", true);
            build.put("livable", true);
            File extra = new File(buildsDir, file.getName() + ".json");
            if (extra.isFile()) {
                build.putAll(GSON.fromJson(new String(Files.readAllBytes(extra.toPath()), StandardCharsets.UTF_8),
                        new TypeToken<Map<String, Object>>() {}.getType()));
            }
            String branch = query.get("branch");
            if ((branch == null || branch.isEmpty() || branch.equals(build.get("branch")))
                    && (!"false".equals(query.get("unlivable")) || Boolean.TRUE.equals(build.get("livable")))
                    && (!"false".equals(query.get("unreleased")) || Boolean.TRUE.equals(build.get("released")))) {
                builds.add(build);
            }
        }
        builds.sort((a, b) -> Double.compare(((Number) b.get("number")).doubleValue(), ((Number) a.get("number")).doubleValue()));
        Map<String, Object> response = new LinkedHashMap<>();
        response.put("builds", builds);
        return response;
    }

    // ---- logging

    /**
     * A multipart/form-data POST stores each file part under its file name and the other fields in
     * fields.txt; any other POST stores its body as the file named by ?name= (default "body").
     */
    private Map<String, Object> storeUpload(HttpExchange exchange) throws IOException {
        File dir = new File(logsDir, new SimpleDateFormat("yyyyMMdd-HHmmss").format(new Date())
                + "-" + uploads.incrementAndGet());
        dir.mkdirs();
        byte[] body = readBody(exchange);
        String type = String.valueOf(exchange.getRequestHeaders().getFirst("Content-Type"));
        StringBuilder fields = new StringBuilder("path: " + exchange.getRequestURI() + "\n");
        List<String> stored = new ArrayList<>();
        Matcher boundary = Pattern.compile("boundary=\"?([^\";]+)").matcher(type);
        if (type.startsWith("multipart/") && boundary.find()) {
            byte[] data = concat("\r\n".getBytes(StandardCharsets.ISO_8859_1), body);
            byte[] delimiter = ("\r\n--" + boundary.group(1)).getBytes(StandardCharsets.ISO_8859_1);
            int at = indexOf(data, delimiter, 0);
            while (at >= 0 && at + delimiter.length + 2 <= data.length && data[at + delimiter.length] != '-') {
                int headersStart = at + delimiter.length + 2;
                int headersEnd = indexOf(data, "\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1), headersStart);
                int next = indexOf(data, delimiter, headersEnd + 4);
                if (headersEnd < 0 || next < 0) {
                    break;
                }
                String headers = new String(data, headersStart, headersEnd - headersStart, StandardCharsets.UTF_8);
                byte[] content = Arrays.copyOfRange(data, headersEnd + 4, next);
                String name = parameter(headers, "name");
                String fileName = parameter(headers, "filename");
                if (fileName != null) {
                    stored.add(write(dir, fileName, content));
                } else {
                    fields.append(name).append(": ").append(new String(content, StandardCharsets.UTF_8)).append('\n');
                }
                at = next;
            }
        } else {
            String name = query(exchange.getRequestURI().getRawQuery()).get("name");
            stored.add(write(dir, name == null ? "body" : name, body));
            fields.append("content-type: ").append(type).append('\n');
        }
        Files.write(new File(dir, "fields.txt").toPath(), fields.toString().getBytes(StandardCharsets.UTF_8));
        Map<String, Object> response = new LinkedHashMap<>();
        response.put("stored", stored);
        return response;
    }

    private static String parameter(String headers, String name) {
        Matcher m = Pattern.compile("[;\\s]" + name + "=\"([^\"]*)\"").matcher(headers);
        return m.find() ? m.group(1) : null;
    }

    private static String write(File dir, String name, byte[] content) throws IOException {
        File file = new File(dir, new File(name).getName());
        Files.write(file.toPath(), content);
        return file.getName();
    }

    private static int indexOf(byte[] data, byte[] pattern, int from) {
        outer:
        for (int i = Math.max(from, 0); i <= data.length - pattern.length; i++) {
            for (int j = 0; j < pattern.length; j++) {
                if (data[i + j] != pattern[j]) {
                    continue outer;
                }
            }
            return i;
        }
        return -1;
    }

    private static byte[] concat(byte[] a, byte[] b) {
        byte[] result = Arrays.copyOf(a, a.length + b.length);
        System.arraycopy(b, 0, result, a.length, b.length);
        return result;
    }

    // ---- requests and responses

    private static byte[] readBody(HttpExchange exchange) throws IOException {
        try (InputStream in = exchange.getRequestBody()) {
            return in.readAllBytes();
        }
    }

    /** The fields of a JSON object or form-encoded body. */
    private static Map<String, String> fields(HttpExchange exchange) throws IOException {
        String body = new String(readBody(exchange), StandardCharsets.UTF_8);
        Map<String, String> fields = new LinkedHashMap<>();
        if (body.trim().startsWith("{")) {
            Map<String, Object> json = GSON.fromJson(body, new TypeToken<Map<String, Object>>() {}.getType());
            json.forEach((k, v) -> fields.put(k, v == null ? null : String.valueOf(v)));
        } else {
            fields.putAll(query(body));
        }
        return fields;
    }

    private static Map<String, String> query(String raw) {
        Map<String, String> result = new LinkedHashMap<>();
        if (raw != null && !raw.isEmpty()) {
            for (String pair : raw.split("&")) {
                int eq = pair.indexOf('=');
                result.put(URLDecoder.decode(eq < 0 ? pair : pair.substring(0, eq), StandardCharsets.UTF_8),
                        eq < 0 ? "" : URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
            }
        }
        return result;
    }

    private static void sendJson(HttpExchange exchange, int status, Object body) throws IOException {
        send(exchange, status, "application/json; charset=UTF-8", GSON.toJson(body).getBytes(StandardCharsets.UTF_8));
    }

    private static void error(HttpExchange exchange, int status, String message) throws IOException {
        error(exchange, status, status, message);
    }

    /** The error body the app's RetrofitErrorHandler reads: {code, error, request} on one line. */
    private static void error(HttpExchange exchange, int status, int code, String message) throws IOException {
        Map<String, Object> body = new LinkedHashMap<>();
        body.put("code", code);
        body.put("error", message);
        body.put("request", exchange.getRequestMethod() + " " + exchange.getRequestURI());
        sendJson(exchange, status, body);
    }

    private static void send(HttpExchange exchange, int status, String type, byte[] body) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }
}
