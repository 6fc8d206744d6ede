/*
 * A stand-in for the Wi-Fi dash camera, for local runs and tests. It listens on loopback only.
 *
 * It answers every command of the wire format described in com.zaltetix.v1.api.CameraRequest
 * (GET /cgi-bin/<command>, plain "OK"/"FAIL" + key=value answers) from the state it keeps: settings
 * (factoryreset restores the defaults), first-run flag, clock, Wi-Fi password, UI mode and recording
 * state, stream type, SD card status, format progress, bind codes and firmware version.
 * A format of a "Broken" card fails (sdformatstatus ERROR) and leaves its files; a firmware upload
 * ("upgrade") sets the version named on the file's first line, FWversion=<version>.
 * It keeps an SD card folder (<sdDir>/Normal, Event and Picture; when empty at start it is filled with
 * a few small pictures and MJPEG videos named after their dates), and serves its files at /SD/<path>,
 * thumbnails at /thumb/<path>, a generated live stream at /cgi-bin/liveMJPEG, and takes snapshots.
 * Every second, and at once after an event, it sends the UDP status text (key=value lines, CHKSUM
 * last) to 127.0.0.1:49142.
 *
 * Run: java stubs/CameraStandIn.java [port] [sdDir] [--status-port=49142]
 * (defaults: port 18081, sdDir ./camera-sd).
 * In a test: CameraStandIn cam = CameraStandIn.start(port, sdDir); ... cam.stop(); (port 0: any free port).
 */
package stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.awt.Color;
import java.awt.Font;
import java.awt.GradientPaint;
import java.awt.Graphics2D;
import java.awt.Image;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Random;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import javax.imageio.ImageIO;

/**
 * Requests arrive on threads of a cached pool, while one scheduled thread sends the status packet
 * each second and takes delayed snapshots. The instance monitor guards the shared state, and
 * status text is built under that lock but sent after it is released. Pending formats end lazily:
 * finishFormat runs only when a command is answered or when getSdStatus or isFormatting is called,
 * not on a timer.
 */
public class CameraStandIn {
    public static final int DEFAULT_PORT = 18081;
    public static final int STATUS_PORT = 49142;
    static final String HOST = "127.0.0.1";
    static final String[] FOLDERS = {"Normal", "Event", "Picture"};
    static final String BOUNDARY = "cameraframe";

    static final String FW_VERSION = "1.2.0";
    // 2019-06-01 00:00:00 UTC
    static final long FW_VERSION_DATE = 1559347200000L;
    static final String WIFI_PASSWORD = "12345678";
    // Where snapshots go, as the bind answer's path.
    static final String SNAPSHOT_PATH = "SD:\\Picture";

    // The card is split into fixed photo and event areas; the rest holds normal videos.
    static final long CARD_BYTES = 32L << 30;
    static final long PHOTO_BYTES = 1L << 30;
    static final long EVENT_BYTES = 4L << 30;
    static final long PHOTO_SIZE = 300L << 10;

    static final long FORMAT_MILLIS = 3000;
    static final long SNAPSHOT_DELAY_MILLIS = 200;
    static final long FRAME_MILLIS = 200;

    // The keys "set" takes and the values each may have (res/values/arrays.xml).
    static final String[][] SETTABLE = {
            {"GSensor", "OFF", "LOW", "MID", "HIGH"},
            {"ApkPwrOnWifi", "ON", "OFF"},
            {"ApkGetMic", "ON", "OFF"},
            {"ApkRecQuality", "HIGH", "NORMAL"},
            {"ApkGetSpeechSens", "OFF", "LOW", "MID", "HIGH"},
            {"ApkGetVol", "0", "1", "2", "3"}};

    private final HttpServer server;
    private final ExecutorService executor;
    private final ScheduledExecutorService timer;
    private final DatagramSocket udp;
    private final File sdDir;
    private final Random random = new Random();
    private volatile boolean running = true;
    /** Raised to end the live streams being sent. */
    private volatile int liveGeneration;

    private final Map<String, String> settings = defaults();
    private String fwVersion = FW_VERSION;
    private long fwVersionDate = FW_VERSION_DATE;
    private long clockOffset;
    private String uiMode = "VIDEO";
    private String recording = "TRUE";
    private int streamType;
    private String sdStatus = "Normal";
    private long formatStarted = -1;
    private boolean formatFailed;
    private final List<String> lockedSettings = new ArrayList<>();
    private String bindCode;
    private boolean refuseBind;
    private String bindPath = SNAPSHOT_PATH;
    private final List<String> unanswered = new ArrayList<>();
    private final Map<String, Integer> received = new HashMap<>();

    private int statusPort = STATUS_PORT;
    private int ticket;
    private long ticketTime;
    private String capturedFile;
    private String lastStatus;

    private CameraStandIn(int port, File sdDir) throws IOException {
        this.sdDir = sdDir;
        server = HttpServer.create(new InetSocketAddress(HOST, port), 0);
        executor = Executors.newCachedThreadPool();
        server.setExecutor(executor);
        server.createContext("/", new HttpHandler() {
            @Override
            public void handle(HttpExchange exchange) throws IOException {
                serve(exchange);
            }
        });
        timer = Executors.newSingleThreadScheduledExecutor();
        udp = new DatagramSocket();
    }

    public static CameraStandIn start(int port, File sdDir) throws IOException {
        CameraStandIn standIn = new CameraStandIn(port, sdDir);
        standIn.fillCard();
        standIn.event(null);
        standIn.server.start();
        standIn.timer.scheduleAtFixedRate(new Runnable() {
            @Override
            public void run() {
                standIn.sendStatus();
            }
        }, 0, 1, TimeUnit.SECONDS);
        System.out.println("[camera] listening on http://" + standIn.address() + ", SD card "
                + sdDir.getAbsolutePath() + ", status to udp " + HOST + ":" + standIn.statusPort);
        return standIn;
    }

    public void stop() {
        running = false;
        timer.shutdownNow();
        server.stop(0);
        executor.shutdownNow();
        udp.close();
    }

    public static void main(String[] args) throws IOException {
        List<String> positional = new ArrayList<>();
        for (String arg : args) {
            if (!arg.startsWith("--")) {
                positional.add(arg);
            }
        }
        CameraStandIn standIn = start(positional.size() > 0 ? Integer.parseInt(positional.get(0)) : DEFAULT_PORT,
                new File(positional.size() > 1 ? positional.get(1) : "camera-sd"));
        for (String arg : args) {
            if (arg.startsWith("--status-port=")) {
                standIn.setStatusPort(Integer.parseInt(arg.substring("--status-port=".length())));
            }
        }
    }

    // ---- settings and accessors for tests ----

    public int getPort() {
        return server.getAddress().getPort();
    }

    /** "host:port", the value for the app's "device.address" preference. */
    public String address() {
        return HOST + ":" + getPort();
    }

    public File getSdDir() {
        return sdDir;
    }

    /** The UDP port the status text goes to on 127.0.0.1 (default 49142). */
    public synchronized void setStatusPort(int port) {
        statusPort = port;
    }

    /** Normal LowSpace Broken NotFound Error Optimizing TooManyOtherFiles FirstUse LowClass LowWrSpd Aged. */
    public synchronized void setSdStatus(String status) {
        sdStatus = status;
    }

    public synchronized String getSdStatus() {
        finishFormat();
        return sdStatus;
    }

    /** true while a format runs. */
    public synchronized boolean isFormatting() {
        finishFormat();
        return formatStarted >= 0;
    }

    /** The stream type "streamtype" answers: 1 to 4 RTSP, any other MJPEG (default 0). */
    public synchronized void setStreamType(int type) {
        streamType = type;
    }

    /** true: "token" refuses every code (the app's "auth denied"). */
    public synchronized void setRefuseBind(boolean refuse) {
        refuseBind = refuse;
    }

    /** The path "bind" answers beside its code (default SNAPSHOT_PATH). */
    public synchronized void setBindPath(String path) {
        bindPath = path;
    }

    /** From now on "set" refuses this key (FAIL), as a camera does with a setting it holds. */
    public synchronized void lockSetting(String key) {
        lockedSettings.add(key);
    }

    /** The firmware version "menusettings" answers. */
    public synchronized void setFirmwareVersion(String version) {
        fwVersion = version;
    }

    /** Sets the camera's clock, which then runs on from this time (epoch ms). */
    public synchronized void setClock(long millis) {
        clockOffset = millis - System.currentTimeMillis();
    }

    /** The camera's clock now (epoch ms). */
    public synchronized long clock() {
        return System.currentTimeMillis() + clockOffset;
    }

    /** The first-run flag "menusettings" answers (TRUE by default: the app's first-run guide). */
    public synchronized void setFirstRun(boolean firstRun) {
        settings.put("ApkGetFirstRunFlag", firstRun ? "TRUE" : "FALSE");
    }

    /** These commands (e.g. "streamtype") are dropped without an answer from now on; none: all answered. */
    public synchronized void setUnanswered(String... commands) {
        unanswered.clear();
        unanswered.addAll(Arrays.asList(commands));
    }

    /** Ends the live streams being sent, as a camera that stops streaming; later requests get a new one. */
    public void endLiveStreams() {
        liveGeneration++;
    }

    /** How many times this command (e.g. "exitrtsp") was received. */
    public synchronized int receivedCount(String command) {
        Integer count = received.get(command);
        return count == null ? 0 : count;
    }

    /** Changes the UI mode (e.g. "CAMERA", "PLAYBACK") and announces it at once. */
    public void setUiMode(String mode) {
        synchronized (this) {
            uiMode = mode;
            event(null);
        }
        sendStatus();
    }

    public synchronized String getUiMode() {
        return uiMode;
    }

    /** What "menusettings" answers now. */
    public synchronized Map<String, String> getSettings() {
        return menu();
    }

    /** The card's files as the app names them ("/SD/Normal/..."), per folder, newest first. */
    public synchronized List<String> getFiles() {
        List<String> paths = new ArrayList<>();
        for (String folder : FOLDERS) {
            for (File file : files(folder, "all")) {
                paths.add(path(folder, file));
            }
        }
        return paths;
    }

    /** The last status text sent by the stand-in itself, or null. */
    public synchronized String getLastStatus() {
        return lastStatus;
    }

    /** Sends this text as one status packet, as it is. */
    public void sendRawStatus(String text) {
        byte[] data = text.getBytes(StandardCharsets.UTF_8);
        try {
            int port;
            synchronized (this) {
                port = statusPort;
            }
            udp.send(new DatagramPacket(data, data.length, InetAddress.getByName(HOST), port));
        } catch (IOException e) {
            if (running) {
                System.out.println("[camera] status not sent: " + e);
            }
        }
    }

    /** The text with its CHKSUM line: the sum of the char codes of all text before "CHKSUM=". */
    public static String withChecksum(String text) {
        int sum = 0;
        for (char c : text.toCharArray()) {
            sum += c;
        }
        return text + "CHKSUM=" + sum;
    }

    // ---- status broadcast ----

    /** A new ticket; captured is the snapshot it announces, or null. */
    private synchronized void event(String captured) {
        ticket++;
        ticketTime = System.currentTimeMillis() / 1000;
        capturedFile = captured;
    }

    private void sendStatus() {
        String text;
        synchronized (this) {
            StringBuilder sb = new StringBuilder();
            sb.append("ticket=").append(ticket).append('\n');
            sb.append("time=").append(ticketTime).append('\n');
            sb.append("IP=").append(HOST).append('\n');
            sb.append("UIMode=").append(uiMode).append('\n');
            sb.append("Recording=").append(recording).append('\n');
            if (capturedFile != null) {
                sb.append("VRCapFn=").append(capturedFile).append('\n');
            }
            text = withChecksum(sb.toString());
            lastStatus = text;
        }
        sendRawStatus(text);
    }

    private void takeSnapshot() {
        try {
            synchronized (this) {
                String base = "IMG_" + new SimpleDateFormat("yyyyMMdd_HHmmss").format(new Date(clock()));
                File file = new File(sdDir, "Picture/" + base + ".JPG");
                for (int i = 2; file.exists(); i++) {
                    file = new File(sdDir, "Picture/" + base + "_" + i + ".JPG");
                }
                write(file, jpeg(picture(320, 180, file.getName(), 0)), clock());
                System.out.println("[camera] snapshot " + path("Picture", file));
                event(SNAPSHOT_PATH + "\\" + file.getName());
            }
            sendStatus();
        } catch (IOException e) {
            System.out.println("[camera] snapshot failed: " + e);
        }
    }

    // ---- HTTP ----

    private void serve(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        String query = exchange.getRequestURI().getRawQuery();
        String request = exchange.getRequestMethod() + " " + path + (query != null ? "?" + query : "");
        byte[] body = readAll(exchange.getRequestBody());
        if (path.equals("/cgi-bin/liveMJPEG")) {
            System.out.println("[camera] " + request + " -> streaming");
            streamLive(exchange);
            return;
        }
        if (path.startsWith("/cgi-bin/") && isUnanswered(path.substring(9))) {
            System.out.println("[camera] " + request + " -> dropped");
            exchange.close();
            return;
        }
        int status = 200;
        String type = "text/plain;charset=UTF-8";
        byte[] data;
        String note;
        try {
            if (path.startsWith("/SD/") || path.startsWith("/thumb/")) {
                boolean thumb = path.startsWith("/thumb/");
                File file = file(thumb ? "/SD" + path.substring(6) : path);
                if (file == null || !file.isFile()) {
                    throw new IllegalArgumentException("no such file");
                }
                data = thumb ? jpeg(thumbnail(file)) : Files.readAllBytes(file.toPath());
                type = thumb ? "image/jpeg" : contentType(file.getName());
                note = data.length + " bytes";
            } else if (path.startsWith("/cgi-bin/")) {
                String answer = answer(path.substring(9), parseQuery(query), body);
                if (answer == null) {
                    throw new IllegalArgumentException("unknown command");
                }
                data = answer.getBytes(StandardCharsets.UTF_8);
                note = answer.replace('\n', ' ');
            } else {
                throw new IllegalArgumentException("not found");
            }
        } catch (IllegalArgumentException e) {
            status = 404;
            data = e.getMessage().getBytes(StandardCharsets.UTF_8);
            note = "404 " + e.getMessage();
        }
        System.out.println("[camera] " + request + " -> " + (note.length() > 160 ? note.substring(0, 160) + "..." : note));
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(status, data.length == 0 ? -1 : data.length);
        OutputStream out = exchange.getResponseBody();
        out.write(data);
        out.close();
    }

    /** Counts the command; true when it is to be dropped unanswered. */
    private synchronized boolean isUnanswered(String command) {
        Integer count = received.get(command);
        received.put(command, count == null ? 1 : count + 1);
        return unanswered.contains(command);
    }

    /** The answer text of one command, or null for an unknown command. */
    private synchronized String answer(String command, Map<String, String> params, byte[] body) throws IOException {
        finishFormat();
        switch (command) {
            case "ready":
            case "exitrtsp":
                return ok();
            case "menusettings": {
                StringBuilder sb = new StringBuilder("OK");
                for (Map.Entry<String, String> entry : menu().entrySet()) {
                    sb.append('\n').append(entry.getKey()).append('=').append(entry.getValue());
                }
                return sb.toString();
            }
            case "set": {
                String key = params.get("key");
                String value = params.get("value");
                for (String[] setting : SETTABLE) {
                    if (setting[0].equals(key)) {
                        if (lockedSettings.contains(key)) {
                            return fail(key + " is locked");
                        }
                        if (!Arrays.asList(setting).subList(1, setting.length).contains(value)) {
                            return fail("bad value for " + key);
                        }
                        settings.put(key, value);
                        return ok();
                    }
                }
                return fail("unknown key");
            }
            case "setfirstrunflag": {
                String value = params.get("value");
                if (!"TRUE".equals(value) && !"FALSE".equals(value)) {
                    return fail("bad value");
                }
                settings.put("ApkGetFirstRunFlag", value);
                return ok();
            }
            case "timestamp":
                return ok("time", new SimpleDateFormat("yyyy-MM-dd-HH-mm-ss").format(new Date(clock())));
            case "settime":
                try {
                    clockOffset = new SimpleDateFormat("yyyy-MM-dd-HH-mm-ss").parse(params.get("time")).getTime()
                            - System.currentTimeMillis();
                    return ok();
                } catch (ParseException | NullPointerException e) {
                    return fail("bad time");
                }
            case "wifipassword":
                return ok("password", WIFI_PASSWORD);
            case "factoryreset":
                settings.clear();
                settings.putAll(defaults());
                return ok();
            case "streamtype":
                return ok("type", String.valueOf(streamType));
            case "recordstatus":
                return ok("UIMode", uiMode, "Recording", recording);
            case "videomode":
                if (!"VIDEO".equals(uiMode)) {
                    uiMode = "VIDEO";
                    event(null);
                    sendStatus();
                }
                return ok();
            case "snapshot":
                if ("NotFound".equals(sdStatus)) {
                    return fail("no SD card");
                }
                timer.schedule(new Runnable() {
                    @Override
                    public void run() {
                        takeSnapshot();
                    }
                }, SNAPSHOT_DELAY_MILLIS, TimeUnit.MILLISECONDS);
                return ok();
            case "sdformat":
                if ("NotFound".equals(sdStatus)) {
                    return fail("no SD card");
                }
                for (String folder : "Broken".equals(sdStatus) ? new String[0] : FOLDERS) {
                    for (File file : files(folder, "all")) {
                        file.delete();
                    }
                }
                formatStarted = System.currentTimeMillis();
                formatFailed = false;
                return ok();
            case "sdformatstatus":
                return ok("state", formatStarted >= 0 ? "FORMATTING" : formatFailed ? "ERROR" : "READY");
            case "sdstatus":
                return ok("ApkTFStatus", sdStatus);
            case "filecount":
                return ok("Normal", String.valueOf(files("Normal", "all").size()),
                        "Event", String.valueOf(files("Event", "all").size()),
                        "Picture", String.valueOf(files("Picture", "all").size()));
            case "filelist":
                return fileList(params);
            case "delete": {
                File file = file(params.get("name"));
                if (file == null || !file.isFile() || !file.delete()) {
                    return fail("no such file");
                }
                return ok();
            }
            case "bind":
                bindCode = String.format("%06d", random.nextInt(1000000));
                return ok("code", bindCode, "path", bindPath);
            case "token":
                if (refuseBind || bindCode == null || !bindCode.equals(params.get("code"))) {
                    return fail("access denied");
                }
                return ok();
            case "upgrade": {
                String text = new String(body, StandardCharsets.ISO_8859_1);
                String line = text.split("\r?\n", 2)[0].trim();
                if (!line.startsWith("FWversion=") || line.length() == "FWversion=".length()) {
                    return fail("not a firmware file");
                }
                fwVersion = line.substring("FWversion=".length()).trim();
                fwVersionDate = System.currentTimeMillis();
                return ok();
            }
            default:
                return null;
        }
    }

    private String fileList(Map<String, String> params) {
        String type = params.get("type");
        String format = params.get("format");
        if (!Arrays.asList(FOLDERS).contains(type)
                || !Arrays.asList("all", "jpeg", "mov", "mp4", "avi").contains(format)) {
            return fail("bad type or format");
        }
        int from;
        int count;
        try {
            from = Math.max(0, Integer.parseInt(params.get("from")));
            count = Math.max(0, Integer.parseInt(params.get("count")));
        } catch (NumberFormatException e) {
            return fail("bad from or count");
        }
        List<File> files = files(type, format);
        if ("1".equals(params.get("order"))) {
            Collections.reverse(files);
        }
        List<File> page = files.subList(Math.min(from, files.size()), Math.min(from + count, files.size()));
        SimpleDateFormat time = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        StringBuilder sb = new StringBuilder("OK\namount=").append(page.size())
                .append("\ncompleted=").append(from + page.size() >= files.size() ? "TRUE" : "FALSE");
        for (File file : page) {
            sb.append("\nfile=").append(path(type, file)).append(',').append(file.length()).append(',')
                    .append(time.format(new Date(file.lastModified())));
        }
        return sb.toString();
    }

    private Map<String, String> menu() {
        Map<String, String> menu = new LinkedHashMap<>(settings);
        menu.put("FWversion", fwVersion);
        menu.put("FWversionDate", String.valueOf(fwVersionDate));
        menu.put("ApkTFStatus", sdStatus);
        menu.put("ApkStorage", gigabytes(CARD_BYTES));
        menu.put("ApkPhotoStorageAvailable", String.valueOf(Math.max(0, PHOTO_BYTES - bytes("Picture")) / PHOTO_SIZE));
        menu.put("ApkEventStorageAvailable", gigabytes(EVENT_BYTES - bytes("Event")));
        menu.put("ApkNormalStorageAvailable", gigabytes(CARD_BYTES - PHOTO_BYTES - EVENT_BYTES - bytes("Normal")));
        return menu;
    }

    static Map<String, String> defaults() {
        Map<String, String> settings = new LinkedHashMap<>();
        settings.put("LCDPower", "1MIN");
        settings.put("GSensor", "MID");
        settings.put("ApkPwrOnWifi", "ON");
        settings.put("ApkLanguage", "English");
        settings.put("ApkRecQuality", "HIGH");
        settings.put("ApkGetSpeechSens", "MID");
        settings.put("ApkGetMic", "ON");
        settings.put("ApkGetVol", "2");
        settings.put("ApkGetFirstRunFlag", "TRUE");
        return settings;
    }

    /** A finished format leaves an empty, healthy card, except that a broken card fails. */
    private void finishFormat() {
        if (formatStarted >= 0 && System.currentTimeMillis() - formatStarted >= FORMAT_MILLIS) {
            formatStarted = -1;
            formatFailed = "Broken".equals(sdStatus);
            if (!formatFailed) {
                sdStatus = "Normal";
            }
        }
    }

    private static String ok(String... pairs) {
        StringBuilder sb = new StringBuilder("OK");
        for (int i = 0; i + 1 < pairs.length; i += 2) {
            sb.append('\n').append(pairs[i]).append('=').append(pairs[i + 1]);
        }
        return sb.toString();
    }

    private static String fail(String reason) {
        return "FAIL\nreason=" + reason;
    }

    private void streamLive(HttpExchange exchange) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", "multipart/x-mixed-replace; boundary=" + BOUNDARY);
        exchange.sendResponseHeaders(200, 0);
        OutputStream out = exchange.getResponseBody();
        int frame = 0;
        try {
            SimpleDateFormat time = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
            int generation = liveGeneration;
            for (; running && generation == liveGeneration; frame++) {
                String text;
                synchronized (this) {
                    text = "LIVE " + time.format(new Date(clock()));
                }
                byte[] jpeg = jpeg(picture(640, 360, text, frame));
                out.write(("--" + BOUNDARY + "\r\nContent-Type: image/jpeg\r\nContent-Length: " + jpeg.length
                        + "\r\n\r\n").getBytes(StandardCharsets.US_ASCII));
                out.write(jpeg);
                out.write("\r\n".getBytes(StandardCharsets.US_ASCII));
                out.flush();
                Thread.sleep(FRAME_MILLIS);
            }
        } catch (IOException | InterruptedException e) {
            // the client went, or the stand-in stops
        } finally {
            System.out.println("[camera] liveMJPEG ended after " + frame + " frames");
            exchange.close();
        }
    }

    // ---- SD card ----

    /** The card file of an app path "/SD/<folder>/<name>", or null when it points outside the card. */
    private File file(String path) throws IOException {
        if (path == null || !path.startsWith("/SD/")) {
            return null;
        }
        File file = new File(sdDir, path.substring(4)).getCanonicalFile();
        return file.getPath().startsWith(sdDir.getCanonicalPath() + File.separator) ? file : null;
    }

    private static String path(String folder, File file) {
        return "/SD/" + folder + "/" + file.getName();
    }

    /** The files of a folder in one format (all jpeg mov mp4 avi), newest first by modified time. */
    private List<File> files(String folder, String format) {
        List<File> list = new ArrayList<>();
        File[] all = new File(sdDir, folder).listFiles();
        if (all != null) {
            for (File file : all) {
                String name = file.getName().toLowerCase(Locale.US);
                String ext = name.substring(name.lastIndexOf('.') + 1);
                if (file.isFile() && (format.equals("all") || format.equals(ext)
                        || format.equals("jpeg") && ext.equals("jpg"))) {
                    list.add(file);
                }
            }
        }
        Collections.sort(list, new Comparator<File>() {
            @Override
            public int compare(File a, File b) {
                int byTime = Long.compare(b.lastModified(), a.lastModified());
                return byTime != 0 ? byTime : b.getName().compareTo(a.getName());
            }
        });
        return list;
    }

    private long bytes(String folder) {
        long total = 0;
        for (File file : files(folder, "all")) {
            total += file.length();
        }
        return total;
    }

    private static String gigabytes(long bytes) {
        return String.format(Locale.US, "%.1fGB", Math.max(0, bytes) / (double) (1L << 30));
    }

    /** When the card holds no file, writes a few pictures and videos dated over the last two days. */
    private void fillCard() throws IOException {
        for (String folder : FOLDERS) {
            new File(sdDir, folder).mkdirs();
        }
        if (!getFiles().isEmpty()) {
            return;
        }
        long now = System.currentTimeMillis() / 1000 * 1000;
        long hour = 3600 * 1000L;
        long[] normal = {now - hour, now - 2 * hour, now - 26 * hour};
        long[] event = {now - 3 * hour, now - 27 * hour};
        long[] picture = {now - hour / 2, now - 4 * hour, now - 28 * hour};
        SimpleDateFormat date = new SimpleDateFormat("yyyyMMdd_HHmmss");
        for (long time : normal) {
            writeVideo(new File(sdDir, "Normal/NOR_" + date.format(new Date(time)) + ".MP4"), time);
        }
        for (long time : event) {
            writeVideo(new File(sdDir, "Event/EVT_" + date.format(new Date(time)) + ".MOV"), time);
        }
        for (long time : picture) {
            String name = "IMG_" + date.format(new Date(time)) + ".JPG";
            write(new File(sdDir, "Picture/" + name), jpeg(picture(320, 180, name, 0)), time);
        }
    }

    /** A "video" here is MJPEG: a few JPEG frames one after another. */
    private static void writeVideo(File file, long time) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        for (int frame = 0; frame < 4; frame++) {
            out.write(jpeg(picture(320, 180, file.getName(), frame)));
        }
        write(file, out.toByteArray(), time);
    }

    private static void write(File file, byte[] data, long time) throws IOException {
        try (OutputStream out = new FileOutputStream(file)) {
            out.write(data);
        }
        file.setLastModified(time);
    }

    // ---- images ----

    static BufferedImage picture(int width, int height, String text, int frame) {
        BufferedImage image = new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB);
        Graphics2D g = image.createGraphics();
        g.setPaint(new GradientPaint(0, 0, new Color(40, 70, 120), width, height, new Color(30, 110, 80)));
        g.fillRect(0, 0, width, height);
        g.setColor(new Color(230, 190, 60));
        g.fillRect((frame * width / 16) % width, height * 5 / 6, width / 8, height / 24);
        g.setColor(Color.WHITE);
        g.setFont(new Font(Font.SANS_SERIF, Font.BOLD, Math.max(10, height / 12)));
        g.drawString(text, width / 20, height / 2);
        g.dispose();
        return image;
    }

    /** The picture, or a video's first frame, scaled down to 160 pixels wide. */
    static BufferedImage thumbnail(File file) throws IOException {
        BufferedImage source = ImageIO.read(file);
        if (source == null) {
            throw new IllegalArgumentException("not an image");
        }
        int height = Math.max(1, source.getHeight() * 160 / source.getWidth());
        BufferedImage thumb = new BufferedImage(160, height, BufferedImage.TYPE_INT_RGB);
        Graphics2D g = thumb.createGraphics();
        g.drawImage(source.getScaledInstance(160, height, Image.SCALE_SMOOTH), 0, 0, null);
        g.dispose();
        return thumb;
    }

    static byte[] jpeg(BufferedImage image) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(image, "jpg", out);
        return out.toByteArray();
    }

    private static String contentType(String name) {
        String lower = name.toLowerCase(Locale.US);
        if (lower.endsWith(".jpg") || lower.endsWith(".jpeg")) {
            return "image/jpeg";
        }
        // The .MP4 and .MOV files that writeVideo makes hold plain JPEG frames back to back, not
        // MP4 or QuickTime containers. They are still served as video/mp4 or video/quicktime, so a
        // player that trusts the type sees data in a different format from the one named.
        return lower.endsWith(".mov") ? "video/quicktime" : lower.endsWith(".mp4") ? "video/mp4" : "application/octet-stream";
    }

    // ---- helpers ----

    private static Map<String, String> parseQuery(String query) {
        Map<String, String> params = new HashMap<>();
        if (query == null || query.isEmpty()) {
            return params;
        }
        try {
            for (String pair : query.split("&")) {
                int eq = pair.indexOf('=');
                String key = eq < 0 ? pair : pair.substring(0, eq);
                params.put(URLDecoder.decode(key, "UTF-8"), eq < 0 ? "" : URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
            }
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
        return params;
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
}
