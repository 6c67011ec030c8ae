// A stand-in for the mobility service backend: service/functions.php (multipart "json" + "imageFile")
// and the REST api (POST api/auth/login), for tests and for starting the app on this machine.
// It is NOT the real server: one small HTTPS server that keeps users, configuration, vehicles,
// reports and images in memory (seeded from standin-data.json) and computes every answer from them.
package stub.backend;

import com.sun.net.httpserver.*;
import org.json.*;

import javax.imageio.ImageIO;
import javax.net.ssl.*;
import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.*;
import java.net.*;
import java.security.KeyStore;
import java.util.*;
import java.util.concurrent.*;
import java.util.concurrent.atomic.AtomicLong;
import java.util.regex.*;

import static java.nio.charset.StandardCharsets.ISO_8859_1;
import static java.nio.charset.StandardCharsets.UTF_8;

public final class StandInServer {

    public static final class Account {
        public final String username, role;
        public final boolean readOnly;              // may not add or complete reports (apple_test)
        public volatile String password;
        public volatile boolean passwordIsGenerated;

        Account(JSONObject a) {
            username = a.optString("username"); role = a.optString("role"); readOnly = a.optBoolean("readOnly");
            password = a.optString("password"); passwordIsGenerated = a.optBoolean("passwordIsGenerated");
        }
    }

    public static final class Report {
        public final String id, addedBy;
        public final long creationDate;             // seconds
        public final JSONObject fields;             // every field addReport got, minus the request envelope
        public volatile boolean completed;
        public volatile JSONArray skippedImages;    // as sent to completeAndSendPDF, or null
        public final List<String> pdfSentTo = new CopyOnWriteArrayList<>();

        Report(String id, long creationDate, String addedBy, JSONObject fields) {
            this.id = id; this.creationDate = creationDate; this.addedBy = addedBy; this.fields = fields;
        }
    }

    static final String DATA = "/stub/backend/standin-data.json";
    /** Request fields that are not part of a report: function, credentials, device and app info. */
    static final Set<String> ENVELOPE = Set.of("function", "username", "password", "userToken",
            "deviceID", "os", "version", "osVersion", "appVersion");
    static final String[] IMAGE_PREFIXES = {"signature", "signatureMSN",
            "generalPhoto1", "generalPhoto2", "generalPhoto3", "generalPhoto4"};
    static final Pattern EMAIL = Pattern.compile("[^@\\s]+@[^@\\s]+\\.[^@\\s]+");

    public final Map<String, Account> accounts = new ConcurrentHashMap<>(); // key: lower-case username
    public final Set<String> appRoles = ConcurrentHashMap.newKeySet();     // roles that may use the app
    public final Map<String, String> tokens = new ConcurrentHashMap<>();   // userToken -> lower-case username
    public volatile JSONObject configuration;
    public final Map<String, String> vehicles = new ConcurrentHashMap<>(); // plate(...) -> brandAndType
    public final Map<String, Report> reports = new ConcurrentHashMap<>();  // reportId -> report
    public final Map<String, byte[]> images = new ConcurrentHashMap<>();   // "reportId/filename" -> JPEG bytes
    public volatile int minimumVersion;
    public volatile String newestAppVersion;
    public volatile int maxImageBytes = 5 * 1024 * 1024;
    public volatile boolean verbose;                                       // print each call (main sets it)

    private final AtomicLong nextReportId = new AtomicLong(1001);
    private HttpsServer server;
    private ExecutorService executor;

    private StandInServer() {}

    public static StandInServer start(int port) throws Exception {
        StandInServer s = new StandInServer();
        s.load();
        s.listen(port);
        return s;
    }

    public int port() { return server.getAddress().getPort(); }
    public String baseUrl() { return "https://localhost:" + port() + "/"; }
    public String serviceUrl() { return baseUrl() + "service/functions.php"; }

    public void stop() {
        server.stop(0);
        executor.shutdownNow();
    }

    public static void main(String[] args) throws Exception {
        StandInServer s = start(args.length > 0 ? Integer.parseInt(args[0]) : 8443);
        s.verbose = true;
        System.out.println("service: " + s.serviceUrl());
        System.out.println("REST:    " + s.baseUrl() + "api/auth/login");
    }

    // ---- set-up ----

    private void load() throws IOException, JSONException {
        JSONObject d;
        try (InputStream in = StandInServer.class.getResourceAsStream(DATA)) {
            if (in == null) throw new IOException("missing classpath resource " + DATA);
            d = new JSONObject(new String(in.readAllBytes(), UTF_8));
        }
        JSONArray a = d.getJSONArray("accounts"), roles = d.getJSONArray("appRoles"), v = d.getJSONArray("vehicles");
        for (int i = 0; i < a.length(); i++) {
            Account acc = new Account(a.getJSONObject(i));
            accounts.put(key(acc.username), acc);
        }
        for (int i = 0; i < roles.length(); i++) appRoles.add(roles.getString(i));
        for (int i = 0; i < v.length(); i++)
            vehicles.put(plate(v.getJSONObject(i).getString("licenseNumber")), v.getJSONObject(i).getString("brandAndType"));
        minimumVersion = d.getJSONObject("versions").getInt("minimumVersion");
        newestAppVersion = d.getJSONObject("versions").getString("newestAppVersion");
        configuration = d.getJSONObject("configuration");
        JSONArray r = d.optJSONArray("reports");
        for (int i = 0; r != null && i < r.length(); i++) {
            JSONObject f = r.getJSONObject(i);
            Report rep = new Report(f.getString("id"), f.getLong("creationDate"), f.optString("addedBy"), f);
            rep.completed = f.optBoolean("completed");
            for (String k : new String[] {"id", "creationDate", "addedBy", "completed"}) f.remove(k);
            reports.put(rep.id, rep);
            nextReportId.set(Math.max(nextReportId.get(), Long.parseLong(rep.id) + 1));
            int n = 0;   // the seeded report's photos: small real JPEGs made here
            for (String name : addImageUrls(new JSONObject(f.toString()), rep.id, ""))
                images.put(rep.id + "/" + name, sampleJpeg(n++));
        }
    }

    private void listen(int port) throws Exception {
        String ks = System.getProperty("stub.keystore");
        if (ks == null) throw new IllegalStateException("set -Dstub.keystore=<PKCS12 file> and -Dstub.keystorePassword");
        char[] pw = System.getProperty("stub.keystorePassword", "").toCharArray();
        KeyStore store = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream(ks)) { store.load(in, pw); }
        KeyManagerFactory kmf = KeyManagerFactory.getInstance("SunX509", "SunJSSE");   // the JDK's TLS, not Conscrypt
        kmf.init(store, pw);
        SSLContext ctx = SSLContext.getInstance("TLS", "SunJSSE");
        ctx.init(kmf.getKeyManagers(), null, null);
        server = HttpsServer.create(new InetSocketAddress(InetAddress.getByName("127.0.0.1"), port), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(ctx));
        server.createContext("/", this::handle);
        executor = Executors.newCachedThreadPool(task -> {
            Thread t = new Thread(task, "standin-server");
            t.setDaemon(true);
            return t;
        });
        server.setExecutor(executor);
        server.start();
    }

    // ---- HTTP ----

    private void handle(HttpExchange ex) throws IOException {
        try {
            String path = ex.getRequestURI().getPath(), method = ex.getRequestMethod();
            byte[] image = path.startsWith("/images/") ? images.get(path.substring(8)) : null;
            if (path.equals("/service/functions.php") && method.equals("POST")) service(ex);
            else if (path.equals("/api/auth/login") && method.equals("POST")) restLogin(ex);
            else if (image != null && method.equals("GET")) send(ex, 200, "image/jpeg", image);
            else send(ex, 404, new JSONObject().put("message", "not found: " + method + " " + path));
        } catch (Exception e) {
            e.printStackTrace();
            try { send(ex, 500, status("error").put("message", String.valueOf(e))); } catch (Exception ignored) { }
        } finally {
            ex.close();
        }
    }

    private void service(HttpExchange ex) throws IOException, JSONException {
        Map<String, byte[]> parts = parseMultipart(ex.getRequestHeaders().getFirst("Content-Type"),
                ex.getRequestBody().readAllBytes());
        JSONObject req;
        try {
            req = new JSONObject(new String(parts.get("json"), UTF_8).trim());
        } catch (RuntimeException | JSONException e) {
            send(ex, 400, status("invalidRequest"));
            return;
        }
        JSONObject answer;
        synchronized (this) { answer = call(req, parts.get("imageFile")); }
        if (verbose) System.out.println(req.optString("function") + " -> " + answer.optString("status"));
        send(ex, 200, answer);
    }

    private void restLogin(HttpExchange ex) throws IOException, JSONException {
        JSONObject body;
        try { body = new JSONObject(new String(ex.getRequestBody().readAllBytes(), UTF_8)); }
        catch (JSONException e) { body = new JSONObject(); }
        String email = body.optString("email");
        Account a = accounts.get(key(email));
        String error = !isEmail(email) ? "email_not_valid"
                : a == null || !a.password.equals(body.optString("password")) ? "invalid_login"
                : !appRoles.contains(a.role) ? "invalid_role" : null;
        if (verbose) System.out.println("api/auth/login " + email + " -> " + (error == null ? "token" : error));
        if (error != null) send(ex, 422, new JSONObject().put("errors",
                new JSONObject().put("errorShortCodes", new JSONArray().put(error))));
        else send(ex, 200, new JSONObject().put("token", newToken(a)));
    }

    private static void send(HttpExchange ex, int code, JSONObject json) throws IOException {
        send(ex, code, "application/json", json.toString().getBytes(UTF_8));
    }

    private static void send(HttpExchange ex, int code, String type, byte[] body) throws IOException {
        ex.getResponseHeaders().set("Content-Type", type);
        ex.sendResponseHeaders(code, body.length);
        ex.getResponseBody().write(body);
    }

    /** Parts of a multipart/form-data body by name; empty when the body is not multipart. */
    static Map<String, byte[]> parseMultipart(String contentType, byte[] body) {
        Map<String, byte[]> parts = new HashMap<>();
        Matcher m = Pattern.compile("(?i)multipart/form-data;.*boundary=\"?([^\";]+)").matcher(String.valueOf(contentType));
        if (!m.find()) return parts;
        byte[] delim = ("--" + m.group(1)).getBytes(ISO_8859_1), next = ("\r\n--" + m.group(1)).getBytes(ISO_8859_1);
        Pattern name = Pattern.compile("(?i)(?:^|[;\\s])name=\"([^\"]*)\"");
        int pos = indexOf(body, delim, 0);
        while (pos >= 0) {
            int p = pos + delim.length;
            if (p + 1 < body.length && body[p] == '-' && body[p + 1] == '-') break;   // closing delimiter
            int headersEnd = indexOf(body, "\r\n\r\n".getBytes(ISO_8859_1), p);
            int end = headersEnd < 0 ? -1 : indexOf(body, next, headersEnd + 4);
            if (end < 0) break;
            Matcher n = name.matcher(new String(body, p, headersEnd - p, UTF_8));
            if (n.find()) parts.put(n.group(1), Arrays.copyOfRange(body, headersEnd + 4, end));
            pos = end + 2;
        }
        return parts;
    }

    static int indexOf(byte[] hay, byte[] needle, int from) {
        outer:
        for (int i = from; i <= hay.length - needle.length; i++) {
            for (int j = 0; j < needle.length; j++) if (hay[i + j] != needle[j]) continue outer;
            return i;
        }
        return -1;
    }

    // ---- service functions ----

    private JSONObject call(JSONObject req, byte[] imageFile) throws JSONException {
        String f = req.optString("function");
        switch (f) {
            case "checkVersion": return status("ok")
                    .put("versionIsSupported", req.optInt("version", 0) >= minimumVersion ? "1" : "0")
                    .put("newVersionAvailable", compareVersions(newestAppVersion, req.optString("appVersion")) > 0 ? "1" : "0");
            case "login": return login(req);
            case "changePassword": return changePassword(req);
            case "getConfiguration": case "getReports": case "getCarInfoByLicenseNumber": case "getReport":
            case "addReport": case "addImage": case "completeAndSendPDF": break;
            default: return status("unknownFunction");
        }
        Account user = authenticate(req);
        if (user == null) return status("invalidCredentials");
        switch (f) {
            case "getConfiguration": return getConfiguration(req, user);
            case "getReports": return getReports(req);
            case "getCarInfoByLicenseNumber": return getCarInfo(req);
            case "getReport": return getReport(req);
            default: break;
        }
        if (user.readOnly) return status("notAllowed");   // the test account cannot send reports
        if (f.equals("addReport")) return addReport(req, user);
        Report r = reports.get(req.optString("reportId"));
        if (r == null) return status("reportNotFound");
        return f.equals("addImage") ? addImage(req, r, imageFile) : complete(req, r);
    }

    private JSONObject login(JSONObject req) throws JSONException {
        Account a = accounts.get(key(req.optString("username")));
        if (a == null || !a.role.equals("admin") || !a.password.equals(req.optString("password")))
            return status("invalidCredentials");
        return status("ok").put("passwordIsGenerated", a.passwordIsGenerated ? "1" : "0");
    }

    private JSONObject changePassword(JSONObject req) throws JSONException {
        Account a = accounts.get(key(req.optString("username")));
        if (a == null || !a.password.equals(req.optString("password"))) return status("invalidCredentials");
        String newPassword = req.optString("newPassword");
        if (newPassword.isEmpty()) return status("invalidNewPassword");
        a.password = newPassword;
        a.passwordIsGenerated = false;
        return status("ok");
    }

    /** The account named by username+password, else the one a userToken was handed out to. */
    private Account authenticate(JSONObject req) {
        Account a = accounts.get(key(req.optString("username")));
        if (a == null || !a.password.equals(req.optString("password"))) {
            String user = tokens.get(req.optString("userToken"));
            a = user == null ? null : accounts.get(user);
        }
        return a != null && appRoles.contains(a.role) ? a : null;
    }

    private JSONObject getConfiguration(JSONObject req, Account user) throws JSONException {
        JSONObject config = configuration;
        JSONObject answer = req.optString("lastUpdateId").equals(config.optString("updateId")) ? status("noUpdateNeeded")
                : status("ok").put("configuration", new JSONObject(config.toString()));
        if (isEmail(user.username)) {
            String token = req.optString("userToken");
            answer.put("userToken", key(user.username).equals(tokens.get(token)) ? token : newToken(user));
        }
        return answer;
    }

    private JSONObject getReports(JSONObject req) throws JSONException {
        String plate = plate(req.optString("licenseNumber"));
        List<Report> found = new ArrayList<>();
        for (Report r : reports.values()) if (plate(r.fields.optString("licenseNumber")).equals(plate)) found.add(r);
        found.sort(Comparator.comparingLong((Report r) -> r.creationDate).thenComparingLong(r -> Long.parseLong(r.id)).reversed());
        JSONArray list = new JSONArray();
        for (Report r : found) {
            JSONObject o = new JSONObject().put("id", r.id).put("creationDate", r.creationDate);
            for (String k : new String[] {"licenseNumber", "brandAndType", "reportType", "companyName", "staffName"})
                o.put(k, r.fields.optString(k));
            list.put(o);
        }
        return status("ok").put("licenseNumber", req.optString("licenseNumber")).put("reports", list);
    }

    private JSONObject getCarInfo(JSONObject req) throws JSONException {
        String plate = plate(req.optString("licenseNumber")), brandAndType = vehicles.get(plate);
        if (brandAndType == null) return status("unknownLicenseNumber");
        return status("ok").put("licenseNumber", plate).put("brandAndType", brandAndType);
    }

    private JSONObject getReport(JSONObject req) throws JSONException {
        Report r = reports.get(req.optString("reportId"));
        if (r == null) return status("reportNotFound");
        JSONObject rep = new JSONObject(r.fields.toString()).put("id", r.id).put("creationDate", r.creationDate);
        for (String k : new String[] {"dateIn", "dateOut"}) {
            try { if (rep.has(k)) rep.put(k, Long.parseLong(rep.getString(k).trim())); }   // seconds, as a number
            catch (NumberFormatException e) { rep.remove(k); }
        }
        addImageUrls(rep, r.id, baseUrl());
        return status("ok").put("report", rep);
    }

    private JSONObject addReport(JSONObject req, Account user) throws JSONException {
        JSONObject fields = new JSONObject();
        for (Iterator<String> it = req.keys(); it.hasNext(); ) {
            String k = it.next();
            if (!ENVELOPE.contains(k)) fields.put(k, req.get(k));
        }
        String id = String.valueOf(nextReportId.getAndIncrement());
        reports.put(id, new Report(id, System.currentTimeMillis() / 1000L, user.username, fields));
        return status("ok").put("reportId", id);
    }

    private JSONObject addImage(JSONObject req, Report r, byte[] image) throws JSONException {
        String filename = req.optString("filename");
        if (filename.isEmpty() || filename.equals(".") || filename.equals("..") || filename.contains("/") || filename.contains("\\"))
            return status("invalidFilename");
        // MultipartUploadTask writes an extra CRLF after the image, before the closing delimiter
        int n = image == null ? 0 : image.length;
        while (n >= 2 && !endsJpeg(image, n) && image[n - 2] == '\r' && image[n - 1] == '\n') n -= 2;
        if (n == 0) return status("noImage");
        if (n < 4 || image[0] != (byte) 0xFF || image[1] != (byte) 0xD8 || !endsJpeg(image, n)) return status("invalidImage");
        if (n > maxImageBytes) return status("imageTooLarge");
        images.put(r.id + "/" + filename, Arrays.copyOf(image, n));
        return status("ok");
    }

    private static boolean endsJpeg(byte[] b, int n) { return b[n - 2] == (byte) 0xFF && b[n - 1] == (byte) 0xD9; }

    private JSONObject complete(JSONObject req, Report r) throws JSONException {
        JSONArray skipped = req.optJSONArray("skippedImages"), emails = r.fields.optJSONArray("emailToSendToList");
        r.skippedImages = skipped == null ? null : new JSONArray(skipped.toString());
        r.pdfSentTo.clear();
        for (int i = 0; emails != null && i < emails.length(); i++) {
            String address = emails.optJSONObject(i) == null ? "" : emails.optJSONObject(i).optString("value").trim();
            if (!address.isEmpty()) r.pdfSentTo.add(address);
        }
        r.completed = true;
        return status("ok");
    }

    // ---- helpers ----

    /** Puts an imageURL next to every image filename of a report; returns those filenames. */
    private static List<String> addImageUrls(JSONObject rep, String reportId, String base) throws JSONException {
        List<String> names = new ArrayList<>();
        for (String p : IMAGE_PREFIXES) {
            String fn = rep.optString(p + "Filename");
            if (!fn.isEmpty()) { rep.put(p + "ImageURL", imageUrl(base, reportId, fn)); names.add(fn); }
        }
        List<JSONObject> photos = new ArrayList<>();
        JSONArray extra = rep.optJSONArray("extraGeneralPhotos"), damage = rep.optJSONArray("damageItems");
        for (int i = 0; extra != null && i < extra.length(); i++) photos.add(extra.optJSONObject(i));
        for (int i = 0; damage != null && i < damage.length(); i++) {
            JSONArray ps = damage.optJSONObject(i) == null ? null : damage.optJSONObject(i).optJSONArray("photos");
            for (int j = 0; ps != null && j < ps.length(); j++) photos.add(ps.optJSONObject(j));
        }
        for (JSONObject photo : photos) {
            String fn = photo == null ? "" : photo.optString("filename");
            if (!fn.isEmpty()) { photo.put("imageURL", imageUrl(base, reportId, fn)); names.add(fn); }
        }
        return names;
    }

    private static String imageUrl(String base, String reportId, String filename) {
        return base + "images/" + reportId + "/" + URLEncoder.encode(filename, UTF_8).replace("+", "%20");
    }

    private String newToken(Account a) {
        String token = UUID.randomUUID().toString();
        tokens.put(token, key(a.username));
        return token;
    }

    private static JSONObject status(String s) throws JSONException { return new JSONObject().put("status", s); }
    private static String key(String username) { return username.trim().toLowerCase(Locale.ROOT); }
    private static boolean isEmail(String s) { return EMAIL.matcher(s).matches(); }
    /** A plate as compared here: without dashes and spaces, upper case. */
    public static String plate(String s) { return s.replace("-", "").replace(" ", "").toUpperCase(Locale.ROOT); }

    /** Compares dotted versions numerically ("2.10" > "2.9"); a part that is no number counts as 0. */
    static int compareVersions(String a, String b) {
        String[] x = a.trim().split("\\."), y = b.trim().split("\\.");
        for (int i = 0, c = 0; i < Math.max(x.length, y.length); i++)
            if ((c = Integer.compare(num(x, i), num(y, i))) != 0) return c;
        return 0;
    }

    private static int num(String[] parts, int i) {
        try { return i < parts.length ? Integer.parseInt(parts[i].trim()) : 0; } catch (NumberFormatException e) { return 0; }
    }

    private static byte[] sampleJpeg(int n) {
        BufferedImage img = new BufferedImage(160, 120, BufferedImage.TYPE_INT_RGB);
        Graphics2D g = img.createGraphics();
        g.setColor(Color.getHSBColor(0.13f * n, 0.45f, 0.9f));
        g.fillRect(0, 0, 160, 120);
        g.setColor(Color.DARK_GRAY);
        g.fillRect(20 + 30 * n % 90, 35, 50, 50);
        g.dispose();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        try { ImageIO.write(img, "jpg", out); } catch (IOException e) { throw new UncheckedIOException(e); }
        return out.toByteArray();
    }
}
