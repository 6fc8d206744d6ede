/*
 * Static helpers with no shared state: an application context found by reflection, MD5 digests as
 * hex, network and Wi-Fi checks, a storage folder, size and version formatting, activity starts,
 * and Wi-Fi configuration changes. Helpers that are given no context use getAppContext. The Wi-Fi
 * and connectivity helpers reach the system services through the application context of the
 * context they are given.
 */
package com.mibetro.midrive.base.util;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.os.Environment;
import android.provider.Settings;
import android.util.TypedValue;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.Charset;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.List;
import java.util.Locale;
import java.util.regex.Pattern;

public class ActivityLauncher {
    /**
     * The running application, for helpers that are given no context.
     */
    public static Context getAppContext() {
        try {
            // Asks the framework's ActivityThread class, by reflection, for the current
            // application. Any failure, such as the method not being found, is caught and gives
            // null, so callers have to handle null.
            return (Context) Class.forName("android.app.ActivityThread")
                    .getMethod("currentApplication").invoke(null);
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * Lowercase hex MD5 of the UTF-8 bytes.
     */
    public static String digest(String text) {
        // Any text, including an empty one, gives 32 characters, because MD5 produces 16 bytes and
        // each byte becomes two hex digits. A null text throws.
        return toHex(md5().digest(text.getBytes(Charset.forName("UTF-8"))));
    }

    /**
     * Lowercase hex MD5 of the file's bytes.
     */
    public static String digest(File file) throws IOException {
        MessageDigest md = md5();
        // The file is read in 8 KB chunks, so it is never held in memory whole. The stream is
        // closed in finally even when a read throws, and a missing file throws from the
        // constructor before the try.
        InputStream in = new FileInputStream(file);
        try {
            byte[] buffer = new byte[8192];
            int n;
            while ((n = in.read(buffer)) != -1) {
                md.update(buffer, 0, n);
            }
        } finally {
            in.close();
        }
        return toHex(md.digest());
    }

    private static MessageDigest md5() {
        try {
            return MessageDigest.getInstance("MD5");
        } catch (NoSuchAlgorithmException e) {
            // MD5 is an algorithm every Java platform must provide, so this path is not expected;
            // wrapping it in an unchecked exception spares callers from declaring it.
            throw new IllegalStateException(e);
        }
    }

    private static String toHex(byte[] bytes) {
        StringBuilder sb = new StringBuilder(bytes.length * 2);
        for (byte b : bytes) {
            // Masking with 0xff stops negative bytes from being sign-extended: byte -1 gives "ff",
            // and the zero padding turns 10 into "0a".
            sb.append(String.format("%02x", b & 0xff));
        }
        return sb.toString();
    }

    /**
     * True while a network connection is up.
     */
    public static boolean isNetworkConnected() {
        Context context = getAppContext();
        if (context == null) {
            // With no application context found, the answer is false rather than an error.
            return false;
        }
        NetworkInfo info = connectivity(context).getActiveNetworkInfo();
        return info != null && info.isConnected();
    }

    /**
     * The named folder on external storage, or in the app's files when none is mounted.
     */
    public static File getStorageDir(Context context, String dirName) {
        File root = Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())
                ? Environment.getExternalStorageDirectory() : context.getFilesDir();
        File dir = new File(root, dirName);
        dir.mkdirs();
        return dir;
    }

    /**
     * For example (300000, "B", 1) gives "293.0KB".
     */
    public static String formatSize(long size, String unit, int decimals) {
        String[] prefixes = {"", "K", "M", "G", "T"};
        double value = size;
        int i = 0;
        // Divides by 1024 until the value is below 1024 or the largest prefix is reached. For
        // example, (1536, "B", 0) becomes 1.5 and prints as "2KB". Values of 1024 T and above stay
        // in T.
        while (value >= 1024 && i < prefixes.length - 1) {
            value /= 1024;
            i++;
        }
        // Locale.US keeps the decimal point a dot whatever the device language. A negative
        // decimals value makes the format string invalid, and formatting it throws.
        return String.format(Locale.US, "%." + decimals + "f", value) + prefixes[i] + unit;
    }

    /**
     * True when candidate is a higher dotted version than current; text after "+" is ignored.
     */
    public static boolean isNewerVersion(String current, String candidate) {
        // An empty candidate is never newer, while any candidate is newer than an empty current
        // version.
        if (candidate == null || candidate.trim().isEmpty()) {
            return false;
        }
        if (current == null || current.trim().isEmpty()) {
            return true;
        }
        // Everything from the first "+" on is dropped before splitting on dots, so "1.2.0+5"
        // compares as 1.2.0.
        String[] currentParts = current.split("\\+")[0].trim().split("\\.");
        String[] candidateParts = candidate.split("\\+")[0].trim().split("\\.");
        // Missing parts count as 0, so "1.2" equals "1.2.0". The first unequal part decides: with
        // current "1.9" and candidate "1.10", 10 is compared with 9, so the candidate is newer.
        for (int i = 0; i < Math.max(currentParts.length, candidateParts.length); i++) {
            long currentPart = i < currentParts.length ? parseNumber(currentParts[i]) : 0;
            long candidatePart = i < candidateParts.length ? parseNumber(candidateParts[i]) : 0;
            if (currentPart != candidatePart) {
                return candidatePart > currentPart;
            }
        }
        return false;
    }

    private static long parseNumber(String part) {
        // Every non-digit is removed, so "2b1" reads as 21 and "rc" as 0. A part with more digits
        // than a long can hold makes parseLong throw.
        String digits = part.replaceAll("\\D", "");
        return digits.isEmpty() ? 0 : Long.parseLong(digits);
    }

    public static void startActivity(Context context, Class<?> cls, Bundle extras) {
        Intent intent = new Intent(context, cls);
        if (extras != null) {
            intent.putExtras(extras);
        }
        startActivity(context, intent);
    }

    private static void startActivity(Context context, Intent intent) {
        // Android needs NEW_TASK when starting an activity from a context that is not an Activity;
        // an Activity starts the screen in its own task.
        if (!(context instanceof Activity)) {
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        context.startActivity(intent);
    }

    /**
     * Starts the app's launcher screen again in a new task, closing every open screen.
     */
    public static void restartApp(Context context) {
        // The intent is null when the package has no launcher activity, and then nothing happens.
        Intent intent = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
        if (intent != null) {
            // CLEAR_TASK only takes effect together with NEW_TASK, which is why both flags are
            // set.
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
            context.startActivity(intent);
        }
    }

    public static float dpToPx(Resources resources, float dp) {
        // For example, 8 dp at density 2.0 gives 16 px.
        return TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp, resources.getDisplayMetrics());
    }

    private static WifiManager wifi(Context context) {
        // Looked up through the application context, whatever context the caller passes, so the
        // manager is not tied to an activity's lifetime.
        return (WifiManager) context.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
    }

    private static ConnectivityManager connectivity(Context context) {
        return (ConnectivityManager) context.getApplicationContext().getSystemService(Context.CONNECTIVITY_SERVICE);
    }

    public static boolean isWifiEnabled(Context context) {
        return wifi(context).isWifiEnabled();
    }

    public static boolean isWifiConnected(Context context) {
        // Asks for the Wi-Fi network by type, so the result reflects Wi-Fi even when another
        // network is the active one.
        NetworkInfo info = connectivity(context).getNetworkInfo(ConnectivityManager.TYPE_WIFI);
        return info != null && info.isConnected();
    }

    /**
     * Connected to Wi-Fi through the access point whose BSSID is the given MAC.
     */
    public static boolean isWifiConnected(Context context, String mac) {
        String bssid = getBssid(context);
        // The BSSID is compared ignoring case, so upper- and lower-case MAC texts match; a null
        // BSSID or a null mac gives false.
        return isWifiConnected(context) && bssid != null && bssid.equalsIgnoreCase(mac);
    }

    private static String getBssid(Context context) {
        WifiInfo info = wifi(context).getConnectionInfo();
        return info == null ? null : info.getBSSID();
    }

    private static String unquote(String ssid) {
        // Strips one pair of surrounding double quotes so the pattern sees the bare SSID; a single
        // quote character on its own is left as it is.
        if (ssid != null && ssid.length() > 1 && ssid.startsWith("\"") && ssid.endsWith("\"")) {
            return ssid.substring(1, ssid.length() - 1);
        }
        return ssid;
    }

    public static void disconnectWifi(Context context) {
        wifi(context).disconnect();
    }

    /**
     * Removes every saved network whose SSID matches the pattern, then reconnects to the
     * remaining ones when asked.
     */
    public static void forgetNetworks(Context context, boolean reconnect, Pattern pattern) {
        WifiManager manager = wifi(context);
        List<WifiConfiguration> networks = manager.getConfiguredNetworks();
        if (networks != null) {
            for (WifiConfiguration config : networks) {
                // matches() needs the whole unquoted SSID to fit the pattern, not just part of it.
                if (config.SSID != null && pattern.matcher(unquote(config.SSID)).matches()) {
                    manager.removeNetwork(config.networkId);
                }
            }
            // The changed list is saved once, after all removals.
            manager.saveConfiguration();
        }
        if (reconnect) {
            // Runs even when no saved network list could be read.
            manager.reconnect();
        }
    }

    /**
     * Enables every saved network again, after connecting to one with the others disabled, and
     * reconnects.
     */
    public static void restoreWifi(Context context) {
        WifiManager manager = wifi(context);
        List<WifiConfiguration> networks = manager.getConfiguredNetworks();
        if (networks != null) {
            for (WifiConfiguration config : networks) {
                // Passing false as the second argument leaves the other networks enabled instead
                // of disabling them.
                manager.enableNetwork(config.networkId, false);
            }
        }
        manager.reconnect();
    }

    public static void openWifiSettings(Context context) {
        // Goes through the private startActivity, so the new-task flag is added when the context
        // is not an Activity.
        startActivity(context, new Intent(Settings.ACTION_WIFI_SETTINGS));
    }
}
