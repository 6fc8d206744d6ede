/*
 * Runs one camera command end to end. get or post builds the URL, send queues the work on a pool
 * shared by all requests, request performs the HTTP exchange and returns the body, and send splits
 * that body into a status line and a key map. The status line picks parse, refused or an error
 * code, and deliver posts the outcome to the main looper, so callbacks never run on the pool
 * thread.
 */
package com.zaltetix.v1.api;

import android.content.Context;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;

import com.zaltetix.v1.device.DeviceAddress;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Base of every command sent to the camera: one HTTP request on a background thread, its answer
 * parsed and handed to the ResultCallback on the main thread.
 *
 * <h3>Wire format (the camera stand-in answers exactly this)</h3>
 * Host H = {@link DeviceAddress#getHost}: the app preference "device.address" ("host:port"), else
 * the Wi-Fi gateway. Every command is {@code GET http://H/cgi-bin/<command>?<params>} (values
 * URL-encoded), except the firmware upload. The answer is HTTP 200, text/plain UTF-8: a status line
 * {@code OK} or {@code FAIL}, then {@code key=value} lines (split at the first '='; a key may
 * repeat). {@code FAIL} means the camera refused (an optional {@code reason=<text>} line follows):
 * commands answering true/false report it as false, the others as an error. Any other HTTP status,
 * another status line or no answer (connect 5 s, read 10 s; bind 30 s, upgrade 60 s) is an error.
 * <pre>
 * command         params                  OK answer keys (-: none)        used by
 * ready           -                       -  (OK once commands are taken) BackgroundTaskSettings
 * menusettings    -                       LCDPower GSensor FWversion FWversionDate(epoch ms)
 *                                         ApkPwrOnWifi ApkLanguage ApkTFStatus ApkStorage
 *                                         ApkPhotoStorageAvailable ApkEventStorageAvailable
 *                                         ApkNormalStorageAvailable ApkRecQuality ApkGetSpeechSens
 *                                         ApkGetMic ApkGetVol ApkGetFirstRunFlag(TRUE/FALSE)
 *                                         (FWversion from 1.1.0 adds the video quality setting,
 *                                         from 1.2.0 the voice sensitivity, see DeviceBinder)
 *                                                                        MenuSettingsTask
 * set             key value               -  (key: GSensor ApkPwrOnWifi ApkGetMic ApkRecQuality
 *                                         ApkGetSpeechSens ApkGetVol; FAIL for another key; the
 *                                         next menusettings answers the new value)  Set*Task
 * setfirstrunflag value(TRUE/FALSE)       -  (read back as ApkGetFirstRunFlag) FirstRunFlagApi
 * timestamp       -                       time=yyyy-MM-dd-HH-mm-ss       TimestampTask
 * settime         time=yyyy-MM-dd-HH-mm-ss -  (the phone's clock)        DeviceCheckTask
 * wifipassword    -                       password                       WifiPassportTask
 * factoryreset    -                       -  (settings back to defaults) FactoryResetTask
 * streamtype      -                       type (int: 1-4 RTSP, other MJPEG /cgi-bin/liveMJPEG)
 *                                                                        StreamTypeRequest
 * recordstatus    -                       UIMode Recording               RecordStatusRequest
 * videomode       -                       -  (UIMode becomes VIDEO)      VideoModeRequest
 * snapshot        -                       -  (takes a picture /SD/Picture/NAME and announces it
 *                                         in the UDP status broadcast as VRCapFn=SD:\Picture\NAME)
 *                                                                        SnapshotRequest
 * exitrtsp        -                       -                              ExitRtspRequest
 * sdformat        -                       -  (starts formatting)         FormatSdCardTask
 * sdformatstatus  -                       state (READY done, ERROR failed, other: running)
 *                                                                        SdStatusQueryTask
 * sdstatus        -                       ApkTFStatus (Normal LowSpace Broken NotFound Error
 *                                         Optimizing TooManyOtherFiles FirstUse LowClass
 *                                         LowWrSpd Aged)                 SdStatusChecker
 * filecount       -                       Normal Event Picture (ints)    DeviceStatusTask
 * filelist        type(Normal Event Picture) format(all jpeg mov mp4 avi) from count
 *                 order(0 newest first, 1 oldest first)
 *                                         amount (files in this answer) completed (TRUE when
 *                                         no file follows) file (repeated, in order:
 *                                         path,size in bytes,yyyy-MM-dd HH:mm:ss)  FileListLoader
 * delete          name (a file path)      -                              DeleteHelper
 * bind            user                    code path (both non-empty)     DeviceBindTask
 * token           code                    -  (FAIL: access denied)       TokenTask
 * POST /cgi-bin/upgrade  body: the firmware file (application/octet-stream)
 *                                         -                              FirmwareUploadRequest
 * </pre>
 * File paths start with "/SD/" (e.g. /SD/Normal/N0001.MP4, /SD/Event/..., /SD/Picture/...), and
 * contain "SD" nowhere else; the camera serves them at http://H + path, a thumbnail image at
 * http://H/thumb + the path after "/SD" (e.g. /thumb/Normal/N0001.MP4), and the live MJPEG stream
 * at http://H/cgi-bin/liveMJPEG.
 */
public abstract class CameraRequest<T> {
    /**
     * Network failure, timeout or a non-200 HTTP status.
     */
    public static final int ERROR_NETWORK = -1;
    /**
     * FAIL answer with refused() returning null; the message is the reason value, or null without
     * one.
     */
    public static final int ERROR_REFUSED = -2;
    /**
     * Status line neither OK nor FAIL, or parse threw; the message is that line or the exception.
     */
    public static final int ERROR_ANSWER = -3;

    /**
     * One cached pool for every instance: each send takes an idle or new thread, so commands run
     * in parallel and their answers may arrive in any order.
     */
    private static final ExecutorService EXECUTOR = Executors.newCachedThreadPool();
    /**
     * Every outcome is posted here, in the order deliver runs.
     */
    private static final Handler MAIN = new Handler(Looper.getMainLooper());

    protected final Context context;
    private final ResultCallback<T> callback;

    public CameraRequest(Context context, ResultCallback<T> callback) {
        this.context = context;
        this.callback = callback;
    }

    /**
     * The result of an OK answer, from its key=value lines (a repeated key holds its values
     * joined by '\n').
     */
    protected abstract T parse(Map<String, String> values) throws Exception;

    /**
     * The result of a FAIL answer; null reports it as an error.
     */
    protected T refused() {
        // A refusal is an error by default; a subclass returning a value turns FAIL into a success
        // carrying it.
        return null;
    }

    protected int readTimeout() {
        // Milliseconds to wait for the answer after connecting; DeviceBindTask and
        // FirmwareUploadRequest return longer values.
        return 10000;
    }

    /**
     * Sends GET /cgi-bin/command with the given name/value pairs.
     */
    protected void get(String command, String... params) {
        // The host is looked up on every call; appendQueryParameter URL-encodes each value, so
        // /SD/Normal/N0001.MP4 is sent as %2FSD%2FNormal%2FN0001.MP4.
        Uri.Builder builder = Uri.parse("http://" + DeviceAddress.getHost(context)
                + "/cgi-bin/" + command).buildUpon();
        // Params pair up as name, value; an odd trailing name is dropped, e.g. ("a","1","b") sends
        // only a=1.
        for (int i = 0; i + 1 < params.length; i += 2) {
            builder.appendQueryParameter(params[i], params[i + 1]);
        }
        send(builder.build().toString(), null);
    }

    /**
     * Sends the file as the body of POST /cgi-bin/command.
     */
    protected void post(String command, File file) {
        // No query string is added; the file becomes the request body.
        send("http://" + DeviceAddress.getHost(context) + "/cgi-bin/" + command, file);
    }

    /**
     * Returns at once; the outcome reaches the callback only through deliver, from a pool thread.
     */
    private void send(final String url, final File body) {
        EXECUTOR.execute(new Runnable() {
            @Override
            public void run() {
                String answer;
                try {
                    answer = request(url, body);
                } catch (IOException e) {
                    // Timeouts, refused connections and non-200 statuses all end here, with the
                    // message prefixed by the URL.
                    deliver(false, null, ERROR_NETWORK, url + ": " + e);
                    return;
                }
                // Accepts \n and \r\n line ends; split drops trailing empty lines, and an empty
                // body still yields one empty status line, which ends as ERROR_ANSWER.
                String[] lines = answer.split("\r?\n");
                Map<String, String> values = new HashMap<>();
                // Starts at 1: the status line never enters the map.
                for (int i = 1; i < lines.length; i++) {
                    int sep = lines[i].indexOf('=');
                    // Lines without '=' or with an empty key are skipped; the split is at the
                    // first '=', so reason=a=b gives the value a=b.
                    if (sep > 0) {
                        String key = lines[i].substring(0, sep);
                        String value = lines[i].substring(sep + 1);
                        // Repeated keys keep all values in arrival order joined by '\n': file=x
                        // then file=y gives "x\ny".
                        values.put(key, values.containsKey(key) ? values.get(key) + "\n" + value : value);
                    }
                }
                try {
                    // Trim tolerates stray spaces, but case must match; parse runs on the pool
                    // thread and anything it throws lands in the catch below.
                    if ("OK".equals(lines[0].trim())) {
                        deliver(true, parse(values), 0, null);
                    } else if ("FAIL".equals(lines[0].trim())) {
                        // A non-null refused() result is delivered as a success; null sends
                        // ERROR_REFUSED with the reason line to onError.
                        T result = refused();
                        deliver(result != null, result, ERROR_REFUSED, values.get("reason"));
                    } else {
                        deliver(false, null, ERROR_ANSWER, lines[0]);
                    }
                } catch (Exception e) {
                    // A missing or malformed key inside a subclass parse, e.g.
                    // Integer.parseInt(null), becomes ERROR_ANSWER here.
                    deliver(false, null, ERROR_ANSWER, e.toString());
                }
            }
        });
    }

    private String request(String url, File body) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        try {
            // Connect timeout is a fixed 5 s; only the read timeout varies per subclass.
            connection.setConnectTimeout(5000);
            connection.setReadTimeout(readTimeout());
            if (body != null) {
                connection.setRequestMethod("POST");
                connection.setDoOutput(true);
                connection.setRequestProperty("Content-Type", "application/octet-stream");
                // Streams the file at its exact length instead of buffering the whole body first.
                connection.setFixedLengthStreamingMode(body.length());
                // Both streams are closed before the response code is read.
                try (InputStream in = new FileInputStream(body);
                     OutputStream out = connection.getOutputStream()) {
                    copy(in, out);
                }
            }
            // Any non-200 status becomes an IOException, so no body is read and send reports
            // ERROR_NETWORK.
            if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                throw new IOException("HTTP " + connection.getResponseCode());
            }
            // The whole body is buffered before decoding, so a UTF-8 character split across reads
            // stays intact.
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            try (InputStream in = connection.getInputStream()) {
                copy(in, out);
            }
            return out.toString("UTF-8");
        } finally {
            connection.disconnect();
        }
    }

    private static void copy(InputStream in, OutputStream out) throws IOException {
        byte[] buffer = new byte[8192];
        // Copies until end of stream; the buffer is never empty, so read never returns 0 early.
        for (int n; (n = in.read(buffer)) > 0; ) {
            out.write(buffer, 0, n);
        }
    }

    /**
     * success picks onSuccess(result); otherwise onError(code, message) runs and result is
     * ignored.
     */
    private void deliver(final boolean success, final T result, final int code, final String message) {
        MAIN.post(new Runnable() {
            @Override
            public void run() {
                if (success) {
                    callback.onSuccess(result);
                } else {
                    callback.onError(code, message);
                }
            }
        });
    }
}
