/*
 * A stand-in for the app's cloud API, for local runs and tests. It listens on loopback only.
 *
 * It serves the config XML (with its own host in it) and the H5 pages the config names, keeps
 * accounts, verify codes, tokens, profiles, uploaded files, agreement versions and the signed
 * reports it receives in memory (an avatar upload, type 1, becomes the profile's picture), answers
 * the server time, and offers app versions from the files in <dataDir>/app/ (<version>.apk, with
 * optional release notes in <version>.txt).
 * The version check's body is encrypted, so an app check cannot be told from a device check: it
 * offers the newest app version when it holds any, else the newest firmware file it holds,
 * <dataDir>/fw/<channel>/<version>.bin (notes in <version>.txt), with that channel in its answer,
 * else none.
 * Each verify code it sends is printed as "[sms] <account> <code>", standing for the SMS.
 * Bodies the app encrypts with its public key cannot be read here: their signature and ts are
 * checked and the answer comes from what is known.
 *
 * Run: java stubs/CloudApiStandIn.java [port] [dataDir] [--min-version=1.0.0] [--agreement-version=1]
 * (defaults: port 18080, dataDir ./cloud-data).
 * In a test: CloudApiStandIn s = CloudApiStandIn.start(port, dataDir); ... s.stop(); (port 0: any free port).
 */
package stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLConnection;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class CloudApiStandIn {
    public static final int DEFAULT_PORT = 18080;

    // The app's secret placeholders.
    static final String API_SECRET = "YOUR_API_SECRET";
    static final String SMS_SECRET = "YOUR_SMS_SECRET";
    static final long TS_WINDOW = 5 * 60 * 1000L;
    // The channel the app's account requests carry; the encrypted OTA query cannot be read.
    static final long APP_CHANNEL = 2001001L;

    public static final int UNKNOWN_TOKEN = 500001;
    public static final int UNKNOWN_ACCOUNT = 500200;
    public static final int BAD_PARAMETER = 501600;
    public static final int WRONG_CODE = 5002005;
    public static final int CODE_EXPIRED = 5002007;
    public static final int ACCOUNT_EXISTS = 5002008;
    public static final int WRONG_PASSWORD = 5002011;

    static final String[] H5_PAGES = {"using-skills", "instruction", "install-guide", "faq", "wifi-help",
            "user-agreement", "privacy-policy", "combined-agreement"};

    private final HttpServer server;
    private final ExecutorService executor;
    private final File dataDir;
    private final SecureRandom random = new SecureRandom();

    private String minAppVersion = "1.0.0";
    private int agreementVersion = 1;
    private long clockSkew;
    private long codeLifetime = 5 * 60 * 1000L;

    private final Map<String, Account> accounts = new HashMap<>();
    private final Map<Long, Account> accountsById = new HashMap<>();
    private final Map<String, Account> tokens = new HashMap<>();
    private final Map<String, Code> codes = new HashMap<>();
    private final Map<String, String> lastCodes = new HashMap<>();
    private final Map<String, byte[]> files = new HashMap<>();
    private final Map<String, Integer> received = new HashMap<>();
    private Account lastSignedIn;
    private long nextUserId = 10001;
    private int nextFileId = 1;

    static class Account {
        long id;
        String email;
        String mobile;
        String password;
        String nickName;
        int acceptedAgreement;
        final Map<String, Object> info = new LinkedHashMap<>();
    }

    static class Code {
        String code;
        long expires;
    }

    static class ApiError extends RuntimeException {
        final int code;

        ApiError(int code, String message) {
            super(message);
            this.code = code;
        }
    }

    static class Reply {
        int status = 200;
        String type = "application/json;charset=UTF-8";
        byte[] data;
        String note;
    }

    private CloudApiStandIn(int port, File dataDir) throws IOException {
        this.dataDir = dataDir;
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        executor = Executors.newCachedThreadPool();
        server.setExecutor(executor);
        server.createContext("/", new HttpHandler() {
            @Override
            public void handle(HttpExchange exchange) throws IOException {
                serve(exchange);
            }
        });
    }

    public static CloudApiStandIn start(int port, File dataDir) throws IOException {
        CloudApiStandIn standIn = new CloudApiStandIn(port, dataDir);
        standIn.server.start();
        System.out.println("[cloud] listening on " + standIn.baseUrl() + ", data " + dataDir.getAbsolutePath());
        return standIn;
    }

    public void stop() {
        server.stop(0);
        executor.shutdownNow();
    }

    public static void main(String[] args) throws IOException {
        List<String> positional = new ArrayList<>();
        for (String arg : args) {
            if (!arg.startsWith("--")) {
                positional.add(arg);
            }
        }
        CloudApiStandIn standIn = start(positional.size() > 0 ? Integer.parseInt(positional.get(0)) : DEFAULT_PORT,
                new File(positional.size() > 1 ? positional.get(1) : "cloud-data"));
        for (String arg : args) {
            if (arg.startsWith("--min-version=")) {
                standIn.setMinAppVersion(arg.substring("--min-version=".length()));
            } else if (arg.startsWith("--agreement-version=")) {
                standIn.setAgreementVersion(Integer.parseInt(arg.substring("--agreement-version=".length())));
            }
        }
    }

    // ---- settings and accessors for tests ----

    public int getPort() {
        return server.getAddress().getPort();
    }

    public String baseUrl() {
        return "http://127.0.0.1:" + getPort();
    }

    public synchronized void setMinAppVersion(String version) {
        minAppVersion = version;
    }

    public synchronized void setAgreementVersion(int version) {
        agreementVersion = version;
    }

    /** Milliseconds added to this machine's clock to give the stand-in's own clock. */
    public synchronized void setClockSkew(long millis) {
        clockSkew = millis;
    }

    public synchronized void setCodeLifetime(long millis) {
        codeLifetime = millis;
    }

    /** The last verify code sent to this e-mail address or mobile number, or null. */
    public synchronized String lastCode(String account) {
        return lastCodes.get(account);
    }

    /** The user ID of the account with this e-mail address or mobile number, or null. */
    public synchronized Long userId(String account) {
        Account known = accounts.get(account);
        return known == null ? null : known.id;
    }

    /** How many signed bodies this path accepted. */
    public synchronized int receivedCount(String path) {
        Integer count = received.get(path);
        return count == null ? 0 : count;
    }

    public synchronized int acceptedAgreementVersion(long userId) {
        Account account = accountsById.get(userId);
        return account == null ? 0 : account.acceptedAgreement;
    }

    synchronized long now() {
        return System.currentTimeMillis() + clockSkew;
    }

    // ---- HTTP ----

    private void serve(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        Reply reply;
        try {
            byte[] body = readAll(exchange.getRequestBody());
            Map<String, String> params = new HashMap<>();
            Map<String, Object> json = new HashMap<>();
            Object[] upload = new Object[2];
            readRequest(exchange, body, params, json, upload);
            synchronized (this) {
                reply = route(path, params, json, upload);
            }
        } catch (ApiError e) {
            reply = envelope(e.code, e.getMessage(), null);
        } catch (RuntimeException e) {
            reply = envelope(BAD_PARAMETER, "bad request: " + e, null);
        }
        System.out.println("[cloud] " + exchange.getRequestMethod() + " " + path + " -> "
                + (reply.note != null ? reply.note : String.valueOf(reply.status)));
        exchange.getResponseHeaders().set("Content-Type", reply.type);
        exchange.sendResponseHeaders(reply.status, reply.data.length == 0 ? -1 : reply.data.length);
        OutputStream out = exchange.getResponseBody();
        out.write(reply.data);
        out.close();
    }

    /** Query and form parameters go to params, a JSON object body to json, a file part to upload. */
    @SuppressWarnings("unchecked")
    private static void readRequest(HttpExchange exchange, byte[] body, Map<String, String> params,
            Map<String, Object> json, Object[] upload) {
        parseForm(exchange.getRequestURI().getRawQuery(), params);
        String type = exchange.getRequestHeaders().getFirst("Content-Type");
        String text = new String(body, StandardCharsets.UTF_8).trim();
        if (type != null && type.startsWith("multipart/form-data")) {
            parseMultipart(body, type.substring(type.indexOf("boundary=") + 9).replace("\"", ""), params, upload);
        } else if (text.startsWith("{")) {
            json.putAll((Map<String, Object>) parseJson(text));
        } else if (!text.isEmpty()) {
            parseForm(text, params);
        }
    }

    private Reply route(String path, Map<String, String> params, Map<String, Object> json, Object[] upload)
            throws IOException {
        switch (path) {
            case "/app/config.xml":
            case "/app/config_backup.xml":
                return content(configXml().getBytes(StandardCharsets.UTF_8), "application/xml;charset=UTF-8");
            case "/api/ts":
                return ok(now());
            case "/api/feedback":
            case "/api/device/report":
                checkSignedBody(path, json);
                return ok(true);
            case "/api/agreement/report":
                checkSignedBody(path, json);
                if (lastSignedIn == null) {
                    throw new ApiError(BAD_PARAMETER, "nobody has signed in");
                }
                lastSignedIn.acceptedAgreement = agreementVersion;
                return ok(true);
            case "/api/agreement/get": {
                checkSignedBody(path, json);
                Map<String, Object> result = new LinkedHashMap<>();
                result.put("agreementVersion", lastSignedIn == null ? 0 : lastSignedIn.acceptedAgreement);
                return ok(result);
            }
            case "/api/ota/check":
                checkSignedBody(path, json);
                return ok(checkNewVersion());
            case "/accountApi/getVerifyCode":
                return ok(sendVerifyCode(json));
            case "/accountApi/register":
                return ok(register(json));
            case "/accountApi/login":
                return ok(login(json));
            case "/accountApi/userGetVerifyCode": {
                String mobile = required(params.get("mobile"));
                String timestamp = params.get("timestamp");
                checkSigned(timestamp, params.get("sign"), mobile + timestamp + SMS_SECRET);
                return ok(sendCode(mobile, "login"));
            }
            case "/accountApi/userLogin": {
                String mobile = required(params.get("mobile"));
                if (!useCode(mobile, "login", params.get("verifyCode"))) {
                    throw new ApiError(WRONG_CODE, "wrong verify code");
                }
                Account account = accounts.get(mobile);
                return ok(signIn(account != null ? account : newAccount(null, mobile)));
            }
            case "/accountApi/getUserInfo": {
                Account account = byToken(params.get("token"));
                Map<String, Object> result = new LinkedHashMap<>();
                result.put("accountUser", accountUser(account));
                result.put("accountUserInfo", account.info);
                return ok(result);
            }
            case "/accountApi/updateUserInfo":
                return ok(updateUserInfo(json));
            case "/resourceApi/uploadFile": {
                Account account = byToken(params.get("token"));
                if (upload[1] == null) {
                    throw new ApiError(BAD_PARAMETER, "no file");
                }
                String name = (nextFileId++) + "_" + String.valueOf(upload[0]).replaceAll("[^A-Za-z0-9._-]", "_");
                files.put(name, (byte[]) upload[1]);
                // Type 1 is the account's avatar: the profile answers it from now on.
                if ("1".equals(params.get("type"))) {
                    account.info.put("faceImageUrl", baseUrl() + "/files/" + name);
                }
                return ok(baseUrl() + "/files/" + name);
            }
            default:
                break;
        }
        if (path.startsWith("/files/") && files.containsKey(path.substring(7))) {
            return content(files.get(path.substring(7)), URLConnection.guessContentTypeFromName(path));
        }
        if (path.startsWith("/app/") || path.startsWith("/fw/")) {
            for (File file : path.startsWith("/app/") ? appVersionFiles() : firmwareFiles()) {
                if (path.equals(downloadPath(file))) {
                    return content(readAll(new FileInputStream(file)), path.startsWith("/app/")
                            ? "application/vnd.android.package-archive" : "application/octet-stream");
                }
            }
        }
        String name = path.replaceAll("^/h5/(.*)\\.html$", "$1");
        if (Arrays.asList(H5_PAGES).contains(name)) {
            String html = "<!DOCTYPE html><html><head><meta charset=\"utf-8\"><title>" + name + "</title></head>"
                    + "<body><h1>" + name + "</h1><p>Stand-in page (agreement version " + agreementVersion
                    + ").</p></body></html>";
            return content(html.getBytes(StandardCharsets.UTF_8), "text/html;charset=UTF-8");
        }
        Reply reply = content("not found".getBytes(StandardCharsets.UTF_8), "text/plain;charset=UTF-8");
        reply.status = 404;
        return reply;
    }

    private String configXml() {
        String host = baseUrl();
        StringBuilder xml = new StringBuilder("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<config>\n");
        xml.append("  <app-version>\n    <android>").append(minAppVersion).append("</android>\n  </app-version>\n");
        xml.append("  <interfaces>\n");
        xml.append("    <host>").append(host).append("</host>\n");
        xml.append("    <backup-host></backup-host>\n");
        xml.append("    <ts>/api/ts</ts>\n");
        xml.append("    <user-feedback>/api/feedback</user-feedback>\n");
        xml.append("    <ota>/api/ota/check</ota>\n");
        xml.append("    <report-device>/api/device/report</report-device>\n");
        xml.append("    <report-user-agreement>/api/agreement/report</report-user-agreement>\n");
        xml.append("    <get-user-agreement>/api/agreement/get</get-user-agreement>\n");
        xml.append("  </interfaces>\n");
        for (String page : H5_PAGES) {
            xml.append("  <").append(page).append('>').append(host).append("/h5/").append(page).append(".html</")
                    .append(page).append(">\n");
        }
        xml.append("  <agreement-version>").append(agreementVersion).append("</agreement-version>\n");
        return xml.append("</config>\n").toString();
    }

    // ---- signatures ----

    private void checkSigned(String ts, Object signature, String signed) {
        if (Math.abs(now() - Long.parseLong(ts)) > TS_WINDOW) {
            throw new ApiError(BAD_PARAMETER, "stale ts");
        }
        if (!digest(signed).equals(signature)) {
            throw new ApiError(BAD_PARAMETER, "bad signature");
        }
    }

    /** {"body": encrypted, "ts": "ms", "signature": digest(body + ts + secret)}; recorded when accepted. */
    private void checkSignedBody(String path, Map<String, Object> json) {
        String body = required(str(json, "body"));
        String ts = str(json, "ts");
        checkSigned(ts, json.get("signature"), body + ts + API_SECRET);
        received.put(path, receivedCount(path) + 1);
    }

    /** Account bodies sign deviceType, e-mail, mobile (absent ones as "null"), [password], ts and the secret. */
    private String checkAccountBody(Map<String, Object> json, boolean withPassword) {
        String email = str(json, "email");
        String mobile = str(json, "mobile");
        String ts = str(json, "ts");
        String signed = str(json, "deviceType") + email + mobile + (withPassword ? str(json, "passWord") : "");
        checkSigned(ts, json.get("sig"), signed + ts + API_SECRET);
        return required(email != null ? email : mobile);
    }

    // ---- accounts ----

    private String sendVerifyCode(Map<String, Object> json) {
        String account = checkAccountBody(json, false);
        int type = ((Number) json.get("type")).intValue();
        if (type == 1 && accounts.containsKey(account)) {
            throw new ApiError(ACCOUNT_EXISTS, "account exists");
        } else if (type == 2 && !accounts.containsKey(account)) {
            throw new ApiError(UNKNOWN_ACCOUNT, "unknown account");
        } else if (type != 1 && type != 2) {
            throw new ApiError(BAD_PARAMETER, "bad type");
        }
        return sendCode(account, type == 1 ? "register" : "reset");
    }

    /** Makes, keeps and "sends" a new code; answers an access id for the request. */
    private String sendCode(String account, String purpose) {
        Code code = new Code();
        code.code = String.format("%06d", random.nextInt(1000000));
        code.expires = now() + codeLifetime;
        codes.put(account + "|" + purpose, code);
        lastCodes.put(account, code.code);
        System.out.println("[sms] " + account + " " + code.code);
        return randomHex(8);
    }

    /** True when the code matches the one kept for (account, purpose); it is used up. */
    private boolean useCode(String account, String purpose, String given) {
        Code code = codes.get(account + "|" + purpose);
        if (code == null || !code.code.equals(given)) {
            return false;
        }
        codes.remove(account + "|" + purpose);
        if (now() > code.expires) {
            throw new ApiError(CODE_EXPIRED, "verify code expired");
        }
        return true;
    }

    /** A register code creates the account; a reset code sets an existing account's password. */
    private String register(Map<String, Object> json) {
        String name = checkAccountBody(json, true);
        String password = required(str(json, "passWord"));
        String given = str(json, "verifyCode");
        Account account = accounts.get(name);
        if (useCode(name, "register", given)) {
            if (account != null) {
                throw new ApiError(ACCOUNT_EXISTS, "account exists");
            }
            account = newAccount(str(json, "email"), str(json, "mobile"));
        } else if (useCode(name, "reset", given)) {
            if (account == null) {
                throw new ApiError(UNKNOWN_ACCOUNT, "unknown account");
            }
        } else {
            throw new ApiError(WRONG_CODE, "wrong verify code");
        }
        account.password = password;
        return String.valueOf(account.id);
    }

    private Map<String, Object> login(Map<String, Object> json) {
        Account account = accounts.get(checkAccountBody(json, true));
        if (account == null) {
            throw new ApiError(UNKNOWN_ACCOUNT, "unknown account");
        }
        if (!str(json, "passWord").equals(account.password)) {
            throw new ApiError(WRONG_PASSWORD, "wrong password");
        }
        return signIn(account);
    }

    private Account newAccount(String email, String mobile) {
        Account account = new Account();
        account.id = nextUserId++;
        account.email = email;
        account.mobile = mobile;
        accounts.put(email != null ? email : mobile, account);
        accountsById.put(account.id, account);
        return account;
    }

    private Map<String, Object> signIn(Account account) {
        String token = randomHex(16);
        tokens.put(token, account);
        lastSignedIn = account;
        Map<String, Object> userToken = new LinkedHashMap<>();
        userToken.put("token", token);
        userToken.put("userID", account.id);
        return userToken;
    }

    private Account byToken(String token) {
        Account account = token == null ? null : tokens.get(token);
        if (account == null) {
            throw new ApiError(UNKNOWN_TOKEN, "unknown token");
        }
        return account;
    }

    private static Map<String, Object> accountUser(Account account) {
        Map<String, Object> user = new LinkedHashMap<>();
        user.put("userName", account.email != null ? account.email : account.mobile);
        user.put("nickName", account.nickName);
        user.put("mobile", account.mobile);
        user.put("email", account.email);
        return user;
    }

    /** Update keys -> stored names: avatar faceImageUrl, nick nickName, real_name realName, ... */
    private Map<String, Object> updateUserInfo(Map<String, Object> json) {
        Account account = byToken(str(json, "token"));
        String[][] names = {{"avatar", "faceImageUrl"}, {"gender", "gender"}, {"birthday", "birthday"},
                {"driving_experience", "drivingExperience"}, {"real_name", "realName"}, {"address", "address"}};
        for (String[] name : names) {
            if (json.containsKey(name[0])) {
                account.info.put(name[1], json.get(name[0]));
            }
        }
        if (json.containsKey("nick")) {
            account.nickName = str(json, "nick");
        }
        String email = str(json, "email");
        String mobile = str(json, "mobile");
        if (email != null && !email.equals(account.email)) {
            account.email = rekey(account, account.email, email);
        }
        if (mobile != null && !mobile.equals(account.mobile)) {
            account.mobile = rekey(account, account.mobile, mobile);
        }
        return account.info;
    }

    /** The account is found under its new e-mail or mobile from now on. */
    private String rekey(Account account, String old, String name) {
        if (accounts.containsKey(name)) {
            throw new ApiError(ACCOUNT_EXISTS, "account exists");
        }
        accounts.remove(old);
        accounts.put(name, account);
        return name;
    }

    // ---- app and firmware versions ----

    private List<File> appVersionFiles() {
        return files(new File(dataDir, "app"), ".apk");
    }

    /** The firmware files of every channel folder in <dataDir>/fw. */
    private List<File> firmwareFiles() {
        List<File> list = new ArrayList<>();
        File[] channels = new File(dataDir, "fw").listFiles();
        for (File channel : channels != null ? channels : new File[0]) {
            if (channel.getName().matches("\\d+")) {
                list.addAll(files(channel, ".bin"));
            }
        }
        return list;
    }

    private static List<File> files(File dir, String suffix) {
        List<File> list = new ArrayList<>();
        File[] all = dir.listFiles();
        if (all != null) {
            for (File file : all) {
                if (file.isFile() && file.getName().endsWith(suffix)) {
                    list.add(file);
                }
            }
        }
        return list;
    }

    /** /app/<name> for an app file, /fw/<channel>/<name> for a firmware file. */
    private String downloadPath(File file) {
        return file.getName().endsWith(".apk") ? "/app/" + file.getName()
                : "/fw/" + file.getParentFile().getName() + "/" + file.getName();
    }

    /**
     * CheckNewVersion {newVersionExist, newVersion: DBDeviceOtaInfo} for the newest app file held,
     * else the newest firmware file.
     */
    private Map<String, Object> checkNewVersion() throws IOException {
        List<File> offered = appVersionFiles();
        if (offered.isEmpty()) {
            offered = firmwareFiles();
        }
        File newest = null;
        for (File file : offered) {
            if (newest == null || compareVersions(versionOf(file), versionOf(newest)) > 0) {
                newest = file;
            }
        }
        Map<String, Object> result = new LinkedHashMap<>();
        result.put("newVersionExist", newest != null);
        if (newest != null) {
            byte[] data = readAll(new FileInputStream(newest));
            File remark = new File(newest.getParentFile(), versionOf(newest) + ".txt");
            Map<String, Object> ota = new LinkedHashMap<>();
            boolean app = newest.getName().endsWith(".apk");
            ota.put("channel", app ? APP_CHANNEL : Long.parseLong(newest.getParentFile().getName()));
            ota.put("version", versionOf(newest));
            ota.put("uploadTimestamp", newest.lastModified());
            ota.put("downloadUrl", baseUrl() + downloadPath(newest));
            ota.put("md5", hex(md5(data)));
            ota.put("size", (long) data.length);
            // The release notes, one line per note.
            ota.put("remark", remark.isFile()
                    ? new String(readAll(new FileInputStream(remark)), StandardCharsets.UTF_8).trim() : null);
            result.put("newVersion", ota);
        }
        return result;
    }

    private static String versionOf(File file) {
        return file.getName().substring(0, file.getName().length() - 4);
    }

    static int compareVersions(String a, String b) {
        String[] x = a.split("\\.");
        String[] y = b.split("\\.");
        for (int i = 0; i < Math.max(x.length, y.length); i++) {
            int p = i < x.length ? leadingNumber(x[i]) : 0;
            int q = i < y.length ? leadingNumber(y[i]) : 0;
            if (p != q) {
                return p < q ? -1 : 1;
            }
        }
        return 0;
    }

    private static int leadingNumber(String part) {
        String digits = part.replaceAll("\\D.*", "");
        return digits.isEmpty() ? 0 : Integer.parseInt(digits);
    }

    // ---- envelope ----

    private static Reply ok(Object result) {
        return envelope(0, "", result);
    }

    private static Reply envelope(int code, String message, Object result) {
        Map<String, Object> envelope = new LinkedHashMap<>();
        envelope.put("error", code != 0);
        envelope.put("errorCode", code);
        envelope.put("errorMessage", message);
        envelope.put("resultBodyObject", result);
        Reply reply = content(toJson(envelope).getBytes(StandardCharsets.UTF_8), "application/json;charset=UTF-8");
        reply.note = code == 0 ? "ok" : code + " " + message;
        return reply;
    }

    private static Reply content(byte[] data, String type) {
        Reply reply = new Reply();
        reply.data = data;
        reply.type = type != null ? type : "application/octet-stream";
        return reply;
    }

    // ---- helpers ----

    public static String digest(String text) {
        return hex(md5(text.getBytes(StandardCharsets.UTF_8)));
    }

    private static byte[] md5(byte[] data) {
        try {
            return MessageDigest.getInstance("MD5").digest(data);
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }

    private static String hex(byte[] bytes) {
        StringBuilder sb = new StringBuilder();
        for (byte b : bytes) {
            sb.append(String.format("%02x", b & 0xff));
        }
        return sb.toString();
    }

    private String randomHex(int bytes) {
        byte[] data = new byte[bytes];
        random.nextBytes(data);
        return hex(data);
    }

    private static String required(String value) {
        if (value == null || value.isEmpty()) {
            throw new ApiError(BAD_PARAMETER, "missing parameter");
        }
        return value;
    }

    private static String str(Map<String, Object> map, String key) {
        Object value = map.get(key);
        return value == null ? null : String.valueOf(value);
    }

    private static byte[] readAll(InputStream in) throws IOException {
        try {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[8192];
            int n;
            while ((n = in.read(buffer)) != -1) {
                out.write(buffer, 0, n);
            }
            return out.toByteArray();
        } finally {
            in.close();
        }
    }

    private static void parseForm(String text, Map<String, String> params) {
        if (text == null || text.isEmpty()) {
            return;
        }
        try {
            for (String pair : text.split("&")) {
                int eq = pair.indexOf('=');
                String key = eq < 0 ? pair : pair.substring(0, eq);
                params.put(URLDecoder.decode(key, "UTF-8"), eq < 0 ? "" : URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
            }
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }

    /** Fields go to params; the file part's name and bytes go to upload[0] and upload[1]. */
    private static void parseMultipart(byte[] body, String boundary, Map<String, String> params, Object[] upload) {
        String all = new String(body, StandardCharsets.ISO_8859_1);
        String delimiter = "--" + boundary;
        int start = all.indexOf(delimiter);
        while (start >= 0) {
            int headerStart = start + delimiter.length() + 2;
            int next = all.indexOf("\r\n" + delimiter, headerStart);
            int headerEnd = all.indexOf("\r\n\r\n", headerStart);
            if (next < 0 || headerEnd < 0 || headerEnd > next) {
                break;
            }
            String headers = all.substring(headerStart, headerEnd);
            byte[] data = all.substring(headerEnd + 4, next).getBytes(StandardCharsets.ISO_8859_1);
            String name = headerValue(headers, "name");
            String fileName = headerValue(headers, "filename");
            if (fileName != null) {
                upload[0] = fileName;
                upload[1] = data;
            } else if (name != null) {
                params.put(name, new String(data, StandardCharsets.UTF_8));
            }
            start = next + 2;
        }
    }

    private static String headerValue(String headers, String key) {
        Matcher matcher = Pattern.compile("[ ;]" + key + "=\"([^\"]*)\"").matcher(headers);
        return matcher.find() ? matcher.group(1) : null;
    }

    // ---- JSON (objects, arrays, strings, numbers, booleans, null) ----

    static Object parseJson(String text) {
        int[] at = {0};
        Object value = parseValue(text, at);
        if (peek(text, at) != 0) {
            throw new ApiError(BAD_PARAMETER, "bad JSON");
        }
        return value;
    }

    /** Skips white space; the next character, or 0 at the end. */
    private static char peek(String s, int[] at) {
        while (at[0] < s.length() && Character.isWhitespace(s.charAt(at[0]))) {
            at[0]++;
        }
        return at[0] < s.length() ? s.charAt(at[0]) : 0;
    }

    private static Object parseValue(String s, int[] at) {
        char c = peek(s, at);
        if (c == '{' || c == '[') {
            char close = c == '{' ? '}' : ']';
            Map<String, Object> map = new LinkedHashMap<>();
            List<Object> list = new ArrayList<>();
            at[0]++;
            while (peek(s, at) != close) {
                if (close == '}') {
                    String key = (String) parseValue(s, at);
                    if (peek(s, at) != ':') {
                        throw new ApiError(BAD_PARAMETER, "bad JSON");
                    }
                    at[0]++;
                    map.put(key, parseValue(s, at));
                } else {
                    list.add(parseValue(s, at));
                }
                if (peek(s, at) == ',') {
                    at[0]++;
                } else if (peek(s, at) != close) {
                    throw new ApiError(BAD_PARAMETER, "bad JSON");
                }
            }
            at[0]++;
            return close == '}' ? map : list;
        } else if (c == '"') {
            StringBuilder sb = new StringBuilder();
            at[0]++;
            while ((c = s.charAt(at[0]++)) != '"') {
                if (c == '\\') {
                    c = s.charAt(at[0]++);
                    if (c == 'u') {
                        c = (char) Integer.parseInt(s.substring(at[0], at[0] + 4), 16);
                        at[0] += 4;
                    } else if ("nrtbf".indexOf(c) >= 0) {
                        c = "\n\r\t\b\f".charAt("nrtbf".indexOf(c));
                    }
                }
                sb.append(c);
            }
            return sb.toString();
        }
        int start = at[0];
        while (at[0] < s.length() && ",}] \t\r\n".indexOf(s.charAt(at[0])) < 0) {
            at[0]++;
        }
        String token = s.substring(start, at[0]);
        if (token.equals("null")) {
            return null;
        } else if (token.equals("true") || token.equals("false")) {
            return Boolean.valueOf(token);
        }
        return token.matches("-?\\d+") ? (Object) Long.valueOf(token) : (Object) Double.valueOf(token);
    }

    static String toJson(Object value) {
        if (value == null) {
            return "null";
        } else if (value instanceof String) {
            StringBuilder sb = new StringBuilder("\"");
            for (char c : ((String) value).toCharArray()) {
                if (c == '"' || c == '\\') {
                    sb.append('\\').append(c);
                } else if (c < 0x20) {
                    sb.append(String.format("\\u%04x", (int) c));
                } else {
                    sb.append(c);
                }
            }
            return sb.append('"').toString();
        } else if (value instanceof Map) {
            StringBuilder sb = new StringBuilder("{");
            for (Map.Entry<?, ?> entry : ((Map<?, ?>) value).entrySet()) {
                sb.append(sb.length() > 1 ? "," : "").append(toJson(String.valueOf(entry.getKey())))
                        .append(':').append(toJson(entry.getValue()));
            }
            return sb.append('}').toString();
        } else if (value instanceof List) {
            StringBuilder sb = new StringBuilder("[");
            for (Object item : (List<?>) value) {
                sb.append(sb.length() > 1 ? "," : "").append(toJson(item));
            }
            return sb.append(']').toString();
        }
        return String.valueOf(value);
    }
}
