/*
 * Static helpers that drive the app the way a user would. Tests start the cloud and camera
 * servers, then launch screens through launch or follow, which record every ActivityController in
 * screens so that controller and toBackground can later move those screens through their
 * lifecycle. Conditions are polled with waitFor, which advances the main looper in 20 ms steps
 * while background threads keep running. Wi-Fi and connectivity are faked through Robolectric
 * shadows, and reset wipes static fields by reflection after each test. The flows signIn,
 * addDevice and openSettings chain these calls in the order the screens need, and each fails with
 * an AssertionError when an expected screen or view does not appear.
 */
package com.mibetro.dash.cam;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Looper;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.support.v7.widget.RecyclerView;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.mibetro.midrive.base.ui.ActivityLifecycle;
import com.mibetro.midrive.base.ui.CustomActivity;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWifiInfo;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import stubs.CameraStandIn;
import stubs.CloudApiStandIn;

/**
 * What the tests and the start share: the stand-ins, clearing the app's static state between
 * tests (Robolectric keeps classes loaded), waiting while the main looper runs, following the
 * activities the app starts, and the text a screen shows.
 */
public final class AppTestEnv {
    /**
     * Held in statics because JUnit's class-level hooks are static; each start method stops any
     * earlier instance first, so at most one of each runs.
     */
    private static CloudApiStandIn cloud;
    private static File cloudDir;
    private static CameraStandIn camera;
    /** Every screen launched in this test, in order. */
    private static final List<ActivityController<?>> screens = new ArrayList<>();

    /** Classes whose static fields hold per-run state; they are cleared after each test. */
    private static final String[] STATIC_STATE = {
            "com.mibetro.dash.cam.config.UserSession",
            "com.mibetro.dash.cam.config.AccountManager",
            "com.mibetro.dash.cam.config.ConfigStore",
            "com.mibetro.dash.cam.config.DbService",
            "com.mibetro.dash.cam.config.AppConfigManager",
            "com.mibetro.dash.cam.common.ApiConfig",
            "com.mibetro.midrive.base.ui.AppBackgroundMonitor",
            "com.mibetro.midrive.base.ui.LifecycleDispatcher",
            "com.mibetro.midrive.base.service.ImageLoaderFactory",
            "com.zaltetix.v1.MstarDeviceManager",
            "com.zaltetix.v1.manager.BackgroundTaskSettings",
            "com.zaltetix.v1.db.DeviceDatabase",
            "com.zaltetix.v1.task.CameraSniffer",
            "com.zaltetix.v1.task.CameraProtocol",
            "com.zaltetix.v1.ui.activity.MainActivity",
    };

    private AppTestEnv() {
    }

    /** Starts the cloud API stand-in on the port the manifest's config URL names. */
    public static CloudApiStandIn startCloud() throws IOException {
        // Stopping first lets startCloud be called again without the old server still holding the
        // fixed port.
        stopCloud();
        // A fresh temporary folder on every start, kept in cloudDir so tests can read it.
        cloudDir = Files.createTempDirectory("cloud").toFile();
        cloud = CloudApiStandIn.start(CloudApiStandIn.DEFAULT_PORT, cloudDir);
        return cloud;
    }

    public static void stopCloud() {
        if (cloud != null) {
            cloud.stop();
            cloud = null;
        }
    }

    public static CloudApiStandIn cloud() {
        return cloud;
    }

    /** Starts a camera stand-in on any free port, with a new SD card folder, and points the app at it. */
    public static CameraStandIn startCamera() throws IOException {
        stopCamera();
        // Port 0 lets the server pick a free port; the address it reports is then saved as the
        // app's device.address preference, so the app reaches this instance.
        camera = CameraStandIn.start(0, Files.createTempDirectory("camera-sd").toFile());
        setPreference("device.address", camera.address());
        return camera;
    }

    public static void stopCamera() {
        if (camera != null) {
            camera.stop();
            camera = null;
        }
    }

    public static CameraStandIn camera() {
        return camera;
    }

    /** From the home: the add control, then StepOne's Next, allowing location. Returns StepTwo. */
    public static Activity openAddGuide(Activity home) {
        click(home, R.id.add_device);
        // The guide is expected among the intents started through the application context rather
        // than the home activity, hence the null.
        Activity one = follow(null, com.zaltetix.v1.ui.activity.guide.StepOneActivity.class);
        click(one, R.id.next);
        // Discards the next intent that Next started, so follow below reads only what is started
        // after the permission answer.
        startedBy(one);
        ShadowActivity.PermissionsRequest ask = shadowOf(one).getLastRequestedPermission();
        // All granted (PERMISSION_GRANTED is 0), as the user answers the system's question.
        one.onRequestPermissionsResult(ask.requestCode, ask.requestedPermissions, new int[ask.requestedPermissions.length]);
        return follow(one, com.zaltetix.v1.ui.activity.guide.StepTwoActivity.class);
    }

    /**
     * On a guide screen's "goto_connect" (StepTwo, ConectError): the user opens the Wi-Fi settings,
     * joins the network (ssid null: leaves Wi-Fi) and comes back. Returns what the screen starts
     * when it checks 3 s later, or null.
     */
    public static Intent joinFrom(Activity screen, String ssid, String mac) {
        click(screen, R.id.goto_connect);
        // Drops the settings intent the control started, so the value returned is only what the
        // screen starts after its check.
        startedBy(screen);
        // Stopping before the network change and restarting after it replays leaving for the
        // system settings and coming back, so the change happens while the screen is stopped.
        controller(screen).pause().stop();
        if (ssid == null) {
            leaveWifi();
        } else {
            joinWifi(ssid, mac);
        }
        controller(screen).restart().resume();
        // Advances the looper's fake clock by the screen's 3 s delay, so its delayed check runs
        // before the next intent is read.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        return startedBy(screen);
    }

    /**
     * Adds the camera stand-in (startCamera; its first-run flag is cleared here) as a user would,
     * from signIn(phone)'s home: openAddGuide, joining its Wi-Fi (cameraSsid(suffix), BSSID mac) from
     * StepTwo, BindActivity's authorisation and connect, and the success screen's enter control.
     * Returns the device screen that opens.
     */
    public static com.zaltetix.v1.ui.activity.MainActivity addDevice(Activity home, String suffix, String mac)
            throws IOException {
        // Must follow startCamera, since camera is dereferenced here and would be null otherwise.
        camera.setFirstRun(false);
        Activity bind = openBind(home, suffix, mac);
        // Waiting first keeps the click below from reaching the enter control before the bind's
        // success makes it visible.
        waitForEnter(bind);
        click(bind, R.id.enter);
        return follow(bind, com.zaltetix.v1.ui.activity.MainActivity.class);
    }

    /** From the home, the add guide up to the bind screen, with the camera's Wi-Fi joined. */
    public static Activity openBind(Activity home, String suffix, String mac) throws IOException {
        // The intent that StepTwo starts after the join is launched as BindActivity without the
        // class-name check that follow makes.
        return launch(com.zaltetix.v1.ui.activity.guide.BindActivity.class,
                joinFrom(openAddGuide(home), cameraSsid(suffix), mac));
    }

    /** Waits until the bind screen offers its enter control, on the bind's success. */
    public static void waitForEnter(final Activity bind) {
        waitFor("the bind's success", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return bind.findViewById(R.id.enter).getVisibility() == View.VISIBLE;
            }
        });
    }

    /** Waits until the device screen's controls are on, closing the lock tip with "Got it" if it shows. */
    public static void deviceReady(final Activity device) {
        waitFor("the device screen's controls", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                // The lock tip may appear at any point while waiting, so it is closed inside the
                // poll rather than once before it.
                Dialog tip = showingDialog();
                View tipRow = tip == null ? null : tip.findViewById(R.id.tip_container);
                if (tipRow != null && tipRow.getVisibility() == View.VISIBLE) {
                    tip.findViewById(R.id.btn_single).performClick();
                }
                // The settings control being enabled is taken as the sign that the screen's
                // controls are on.
                return device.findViewById(R.id.setting).isEnabled();
            }
        });
    }

    /**
     * On the device screen, once its controls are on, the settings control; the device screen is
     * paused and stopped as Android does. Returns the settings screen.
     */
    public static com.zaltetix.v1.ui.activity.DeviceSettingActivity openSettings(final Activity device) {
        deviceReady(device);
        click(device, R.id.setting);
        // Pause comes before the settings screen is launched and stop after it, the order Android
        // uses when one activity opens another.
        controller(device).pause();
        com.zaltetix.v1.ui.activity.DeviceSettingActivity settings =
                follow(device, com.zaltetix.v1.ui.activity.DeviceSettingActivity.class);
        controller(device).stop();
        return settings;
    }

    /** The row of a screen's list (R.id.list) named (R.id.name) this text, scrolled into view; or null. */
    public static View listRow(Activity screen, String name) {
        RecyclerView list = view(screen, R.id.list);
        for (int i = 0; i < list.getAdapter().getItemCount(); i++) {
            // Scrolling and a 50 ms idle let the RecyclerView lay out row i, since
            // findViewHolderForAdapterPosition returns null for rows that are not laid out.
            list.scrollToPosition(i);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            RecyclerView.ViewHolder row = list.findViewHolderForAdapterPosition(i);
            // Rows are checked in adapter order, so the first row whose name matches exactly is
            // returned even when later rows share the text.
            if (row != null && name.equals(((TextView) row.itemView.findViewById(R.id.name)).getText().toString())) {
                return row.itemView;
            }
        }
        return null;
    }

    public static File cloudDir() {
        return cloudDir;
    }

    public static Application app() {
        return RuntimeEnvironment.getApplication();
    }

    public static void setPreference(String key, String value) {
        // commit rather than apply writes synchronously, so the app reads the value as soon as
        // this returns.
        PreferenceManager.getDefaultSharedPreferences(app()).edit().putString(key, value).commit();
    }

    /**
     * A Wi-Fi name the plug-in takes for its camera: the prefix it checks (read from its source,
     * where it is written once per check) and the given suffix.
     */
    public static String cameraSsid(String suffix) throws IOException {
        // The path is relative to the working directory, so the file is found only when the tests
        // run from the module folder.
        String source = new String(Files.readAllBytes(new File(
                "src/main/java/com/zaltetix/v1/MstarDeviceManager.java").toPath()), "UTF-8");
        // Captures the first quoted literal inside an ssid.contains call; the name returned is
        // that literal with the suffix appended, so a test's SSID passes the same check.
        Matcher matcher = Pattern.compile("ssid\\.contains\\(\"([^\"]+)\"\\)").matcher(source);
        if (!matcher.find()) {
            throw new AssertionError("no Wi-Fi prefix in MstarDeviceManager");
        }
        return matcher.group(1) + suffix;
    }

    /** Connects the phone's (shadow) Wi-Fi to the network, as a saved network. */
    public static void joinWifi(String ssid, String bssid) {
        WifiManager wifi = (WifiManager) app().getSystemService(Context.WIFI_SERVICE);
        wifi.setWifiEnabled(true);
        // The shadow's connection info is what WifiManager.getConnectionInfo returns, carrying the
        // SSID and BSSID the app compares against.
        WifiInfo info = ShadowWifiInfo.newInstance();
        shadowOf(info).setSSID(ssid);
        shadowOf(info).setBSSID(bssid);
        shadowOf(wifi).setConnectionInfo(info);
        WifiConfiguration config = new WifiConfiguration();
        // Configured SSIDs are written in double quotes, as Android keeps them for named networks.
        config.SSID = "\"" + ssid + "\"";
        config.BSSID = bssid;
        wifi.addNetwork(config);
        // The connectivity shadow is set as well as the Wi-Fi one, so the phone appears connected
        // whichever service is asked.
        setWifiConnected(true);
    }

    /** Leaves Wi-Fi: no connection, Wi-Fi still on. */
    public static void leaveWifi() {
        WifiManager wifi = (WifiManager) app().getSystemService(Context.WIFI_SERVICE);
        // An empty WifiInfo means no current network while Wi-Fi stays enabled.
        shadowOf(wifi).setConnectionInfo(ShadowWifiInfo.newInstance());
        setWifiConnected(false);
    }

    private static void setWifiConnected(boolean connected) {
        ConnectivityManager connectivity = (ConnectivityManager) app().getSystemService(Context.CONNECTIVITY_SERVICE);
        // Builds a Wi-Fi NetworkInfo in the matching detailed and coarse state; the 0 subtype and
        // the true availability are the same either way.
        NetworkInfo info = ShadowNetworkInfo.newInstance(
                connected ? NetworkInfo.DetailedState.CONNECTED : NetworkInfo.DetailedState.DISCONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true,
                connected ? NetworkInfo.State.CONNECTED : NetworkInfo.State.DISCONNECTED);
        shadowOf(connectivity).setNetworkInfo(ConnectivityManager.TYPE_WIFI, info);
        // Only a connected network is the active one; once disconnected there is no active
        // network, so getActiveNetworkInfo returns null.
        shadowOf(connectivity).setActiveNetworkInfo(connected ? info : null);
    }

    /** Clears the singletons and static fields the app keeps, so the next test starts clean. */
    public static void reset() throws Exception {
        // Forgets this test's controllers, so controller and toBackground never reach the screens
        // of a finished test.
        screens.clear();
        Class<?> sniffer = Class.forName("com.zaltetix.v1.task.CameraSniffer");
        Object instance = staticValue(sniffer, "instance");
        // The sniffer's listener thread is stopped through its own stop method before the static
        // instance is nulled below, so no running thread outlives the reference to it.
        if (instance != null && fieldValue(instance, "listenerThread") != null) {
            sniffer.getMethod("stop").invoke(instance);
        }
        for (String name : STATIC_STATE) {
            for (Field field : Class.forName(name).getDeclaredFields()) {
                int mod = field.getModifiers();
                // Only static non-final fields are touched, since final ones cannot be written
                // this way, and any field whose name starts with MSG_ keeps its value.
                if (Modifier.isStatic(mod) && !Modifier.isFinal(mod) && !field.getName().startsWith("MSG_")) {
                    field.setAccessible(true);
                    Class<?> type = field.getType();
                    // Each field gets its type's empty value: null for objects, false, 0 or 0L for
                    // boolean, int and long, and an empty string for MainActivity's String fields.
                    Object empty = null;
                    if (type == String.class && name.endsWith("MainActivity")) {
                        empty = "";
                    } else if (type == boolean.class) {
                        empty = Boolean.FALSE;
                    } else if (type == int.class) {
                        empty = Integer.valueOf(0);
                    } else if (type == long.class) {
                        empty = Long.valueOf(0);
                    }
                    field.set(null, empty);
                }
            }
        }
        // Its one instance keeps the receivers of earlier tests' screens, which were never paused.
        Field broadcasts = Class.forName("android.support.v4.content.LocalBroadcastManager").getDeclaredField("mInstance");
        broadcasts.setAccessible(true);
        // With the instance nulled, the next getInstance builds a fresh manager with no receivers
        // registered.
        broadcasts.set(null, null);
        Field click = Class.forName("com.mibetro.midrive.base.ui.ClickGuard").getDeclaredField("lastClickTime");
        click.setAccessible(true);
        // Long.MIN_VALUE / 2 puts the last click far in the past without overflow in a gap taken
        // as now minus it: now minus Long.MIN_VALUE wraps to a negative number, while now minus
        // half of it stays a large positive gap.
        click.set(null, Long.MIN_VALUE / 2);
    }

    private static Object staticValue(Class<?> type, String name) throws Exception {
        // getDeclaredField looks only at fields declared by that class itself, not inherited ones.
        Field field = type.getDeclaredField(name);
        field.setAccessible(true);
        return field.get(null);
    }

    private static Object fieldValue(Object target, String name) throws Exception {
        // Uses the runtime class, so the field must be declared by that exact class and not by a
        // superclass.
        Field field = target.getClass().getDeclaredField(name);
        field.setAccessible(true);
        return field.get(target);
    }

    /**
     * Runs the main looper, with its clock following the real one, until the condition holds.
     * Background threads (HTTP, sockets) go on meanwhile.
     */
    public static void waitFor(String what, Callable<Boolean> condition) {
        waitFor(what, condition, 15000);
    }

    public static void waitFor(String what, Callable<Boolean> condition, long timeoutMillis) {
        // The deadline is wall-clock time, not the looper's fake clock, because the awaited work
        // often runs on real background threads.
        long end = System.currentTimeMillis() + timeoutMillis;
        try {
            while (true) {
                // Each turn runs due main-looper tasks and moves its fake clock 20 ms, then sleeps
                // 20 ms of real time, so both clocks advance at about the same pace and posted
                // delays fire as background replies arrive.
                shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
                // Boolean.TRUE.equals treats a null result from the condition as not yet met.
                if (Boolean.TRUE.equals(condition.call())) {
                    return;
                }
                // The condition is checked before the deadline test, so one more check runs after
                // the time is up before the test fails.
                if (System.currentTimeMillis() > end) {
                    throw new AssertionError("timed out waiting for " + what);
                }
                Thread.sleep(20);
            }
        } catch (AssertionError e) {
            throw e;
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }

    /** Lets the main looper run for a while (fake and real time alike). */
    public static void idle(long millis) {
        long end = System.currentTimeMillis() + millis;
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                // Unlike waitFor, an interrupt ends the wait early and without failing.
                return;
            }
        }
    }

    public static <T extends Activity> T launch(Class<T> type) {
        return launch(type, new Intent(app(), type));
    }

    public static <T extends Activity> T launch(Class<T> type, Intent intent) {
        // setup takes the activity through create, start, post-create, resume and visible, so the
        // screen returned is already resumed.
        ActivityController<T> controller = Robolectric.buildActivity(type, intent).setup();
        // Recording the controller is what lets controller, toBackground and reset find this
        // screen later.
        screens.add(controller);
        return controller.get();
    }

    public static ActivityController<?> controller(Activity activity) {
        // Matched by identity; an activity started in any way other than launch or follow is
        // unknown here and fails.
        for (ActivityController<?> screen : screens) {
            if (screen.get() == activity) {
                return screen;
            }
        }
        throw new AssertionError("not launched: " + activity);
    }

    /** The user leaves the app (home key): every screen still started is paused and stopped. */
    public static void toBackground() {
        for (ActivityController<?> screen : screens) {
            // Every launched screen must be a CustomActivity, or this cast fails.
            ActivityLifecycle state = ((CustomActivity) screen.get()).getLifecycleState();
            // A resumed screen is paused and then stopped, a paused or started one is only
            // stopped, and a screen in any other state is left alone.
            if (state == ActivityLifecycle.OnReume) {
                screen.pause();
            }
            if (state == ActivityLifecycle.OnReume || state == ActivityLifecycle.OnPause
                    || state == ActivityLifecycle.OnStart) {
                screen.stop();
            }
        }
    }

    /** The activity that the given one (or the application, for null) started last, if any. */
    public static Intent startedBy(Activity from) {
        // Each call takes the intent off the shadow's queue, so a second call returns the next
        // one, or null once none are left.
        return from == null ? shadowOf(app()).getNextStartedActivity()
                : shadowOf(from).getNextStartedActivity();
    }

    /** Starts, as Android would, the activity that the given one started; fails when none was. */
    public static <T extends Activity> T follow(Activity from, Class<T> expected) {
        Intent intent = startedBy(from);
        // Fails both when nothing was started and when some other activity was, by comparing the
        // component's class name with the expected class.
        if (intent == null || intent.getComponent() == null
                || !intent.getComponent().getClassName().equals(expected.getName())) {
            throw new AssertionError("expected " + expected.getSimpleName() + " to be started, was " + intent);
        }
        return launch(expected, intent);
    }

    public static <T extends View> T view(Activity activity, int id) {
        T view = activity.findViewById(id);
        if (view == null) {
            throw new AssertionError("no view " + activity.getResources().getResourceEntryName(id));
        }
        return view;
    }

    public static void type(Activity activity, int id, String text) {
        ((EditText) view(activity, id)).setText(text);
    }

    /** Taps a view, as a user would: enabled, and not within a moment of the last tap. */
    public static void click(Activity activity, int id) {
        // Idling 600 ms of looper time runs pending work and moves the fake clock on, so
        // back-to-back clicks in a test are spaced as a user's would be.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(600));
        View view = view(activity, id);
        // A disabled control fails the test, since a user could not tap it even though
        // performClick would still run its listener.
        if (!view.isEnabled()) {
            throw new AssertionError("disabled: " + activity.getResources().getResourceEntryName(id));
        }
        view.performClick();
    }

    /** A finger's tap (down, then up) on a view that acts on touch rather than on click. */
    public static void tap(View view) {
        long now = SystemClock.uptimeMillis();
        // Both events share one down time, and the up comes 50 ms later at the same point (10, 10)
        // in the view's coordinates, which reads as a short tap and not as a long press or a drag.
        view.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 10, 10, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, 10, 10, 0));
    }

    public static void tap(Dialog dialog, int id) {
        // Unlike click, there is no idle and no enabled check.
        dialog.findViewById(id).performClick();
    }

    /** The user allows what the screen asked for, and the system keeps it. */
    public static void grant(Activity activity) {
        ShadowActivity.PermissionsRequest ask = shadowOf(activity).getLastRequestedPermission();
        // Unlike the answer in openAddGuide, the grant is also stored in the application shadow,
        // so later permission checks pass too.
        shadowOf(app()).grantPermissions(ask.requestedPermissions);
        activity.onRequestPermissionsResult(ask.requestCode, ask.requestedPermissions, new int[ask.requestedPermissions.length]);
    }

    /** The view itself or the first view below it of the type, or null. */
    public static <T extends View> T find(View view, Class<T> type) {
        // Depth-first with children in index order, so the match returned is the first one in that
        // order and not necessarily the shallowest.
        if (type.isInstance(view)) {
            return type.cast(view);
        }
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            T found = find(((ViewGroup) view).getChildAt(i), type);
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    public static String latestToast() {
        return ShadowToast.getTextOfLatestToast();
    }

    /** The size of the frame that a device screen's live view shows, e.g. "640x360", or null. */
    public static String liveFrame(Activity screen) {
        View player = screen.findViewById(com.zaltetix.v1.R.id.preview_player);
        // Expects the player container to hold an ImageView; only a BitmapDrawable with a bitmap
        // gives a size, and any other drawable gives null.
        Drawable shown = find(player, ImageView.class).getDrawable();
        Bitmap bitmap = shown instanceof BitmapDrawable ? ((BitmapDrawable) shown).getBitmap() : null;
        return bitmap == null ? null : bitmap.getWidth() + "x" + bitmap.getHeight();
    }

    /** Waits for a frame decoded from the camera stand-in's stream, the size that it sends. */
    public static void waitForLiveFrame(final Activity screen) {
        waitFor("a frame of the live stream", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return "640x360".equals(liveFrame(screen));
            }
        });
    }

    public static void waitForToast(final String text) {
        waitFor("toast " + text, new Callable<Boolean>() {
            @Override
            public Boolean call() {
                // latestToast may be null before any toast is shown; calling equals on the text
                // handles that.
                return text.equals(latestToast());
            }
        });
    }

    /** Waits until the screen (with a dialog shown over it, see screenText) shows the text. */
    public static void waitForText(final Activity screen, final String text) {
        waitFor(text, new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return screenText(screen).contains(text);
            }
        });
    }

    public static void waitFinishing(final Activity screen) {
        waitFor(screen.getClass().getSimpleName() + " to close", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return screen.isFinishing();
            }
        });
    }

    public static Dialog showingDialog() {
        Dialog dialog = ShadowDialog.getLatestDialog();
        // Only the latest dialog is looked at; an older dialog still showing beneath it is not.
        return dialog != null && dialog.isShowing() ? dialog : null;
    }

    /**
     * Signs in from the app's launcher with a code sent to the phone (the stand-in creates the
     * account on its first sign-in), and returns the home screen that opens.
     */
    public static com.mibetro.dash.cam.ui.activity.MainActivity signIn(final String phone) {
        com.mibetro.dash.cam.ui.activity.MainActivity home = signInWithCode(phone);
        acceptAgreement();
        return home;
    }

    /**
     * When the signed-in user has not accepted the config's agreement version, waits for the home
     * to open the agreement screen and accepts it, as the user would before going on.
     */
    public static void acceptAgreement() {
        long userId = com.mibetro.dash.cam.config.UserSession.getInstance(app()).loadToken().getUserID();
        // The cloud server's record of the version this user accepted is compared with the app's
        // static agreementVersion; equal or higher means there is nothing to accept.
        if (cloud.acceptedAgreementVersion(userId) >= com.mibetro.dash.cam.common.ApiConfig.agreementVersion) {
            return;
        }
        Activity agreement = openAgreement();
        click(agreement, R.id.midrive_title_action);
        // Waiting for the screen to finish makes sure it has closed before the test goes on.
        waitFinishing(agreement);
    }

    /** Waits for the home to open the agreement screen, and starts it. */
    public static com.mibetro.dash.cam.ui.activity.AgreementActivity openAgreement() {
        waitFor("the agreement screen", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                // Peeking leaves the intent queued, so follow below can still take it.
                return shadowOf(app()).peekNextStartedActivity() != null;
            }
        });
        return follow(null, com.mibetro.dash.cam.ui.activity.AgreementActivity.class);
    }

    /** signIn without the agreement step: returns the home as soon as it opens. */
    public static com.mibetro.dash.cam.ui.activity.MainActivity signInWithCode(final String phone) {
        Activity login = launch(com.mibetro.dash.cam.ui.activity.login.LoginActivity.class);
        click(login, R.id.login_quick_tip);
        Activity quick = follow(login, com.mibetro.dash.cam.ui.activity.login.QuickLoginActivity.class);
        type(quick, R.id.account, phone);
        // The code already sent to this phone, possibly null, is passed as the previous one, so
        // sendCode waits for a fresh code and does not reuse an old one.
        type(quick, R.id.verification_code, sendCode(quick, phone, cloud.lastCode(phone)));
        click(quick, R.id.login_button);
        // The quick login screen must finish before the home it started is followed.
        waitFinishing(quick);
        return follow(quick, com.mibetro.dash.cam.ui.activity.MainActivity.class);
    }

    /** Taps the screen's send-code button and returns the new code the stand-in sent to the account. */
    public static String sendCode(Activity screen, final String account, final String previous) {
        click(screen, R.id.verification_button);
        waitFor("a code for " + account, new Callable<Boolean>() {
            @Override
            public Boolean call() {
                String code = cloud.lastCode(account);
                // A code counts as new only when it differs from previous, so a resent identical
                // code would not end the wait.
                return code != null && !code.equals(previous);
            }
        });
        return cloud.lastCode(account);
    }

    /** The text of every shown view of a screen, one per line, and of a dialog shown over it. */
    public static String screenText(Activity activity) {
        StringBuilder text = new StringBuilder();
        collect(activity.getWindow().getDecorView(), text);
        Dialog dialog = showingDialog();
        // The dialog's text comes after a marker line, so a test can tell it apart from the
        // screen's own text.
        if (dialog != null && dialog.getWindow() != null) {
            text.append("[dialog]\n");
            collect(dialog.getWindow().getDecorView(), text);
        }
        return text.toString();
    }

    private static void collect(View view, StringBuilder text) {
        // A view that is not visible hides its whole subtree, so nothing below it is collected.
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof TextView) {
            TextView textView = (TextView) view;
            // Empty text falls back to the hint, as the screen would show it; an EditText's
            // content is wrapped in brackets, so a field holding 1234 is listed as [1234].
            CharSequence shown = textView.getText().length() > 0 ? textView.getText() : textView.getHint();
            if (shown != null && shown.length() > 0) {
                text.append(view instanceof EditText ? "[" + shown + "]" : shown).append('\n');
            }
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                collect(group.getChildAt(i), text);
            }
        }
    }
}
