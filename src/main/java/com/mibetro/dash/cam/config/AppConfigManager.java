/*
 * Loads the app's remote configuration, publishes it into the static ApiConfig fields and decides
 * whether an upgrade must be forced. loadConfig first applies the last cached JSON config, or the
 * bundled default_config.xml asset when none is cached. It then starts ConfigFetchTask, which
 * downloads XML from the manifest meta-data URL (falling back once to a backup URL), parses it
 * with parseConfigXml, caches it and applies it. The int field state records progress: 0 before
 * any fetch, 1 while fetching, 2 when the server's minimum version is newer than the installed
 * one, 3 when the download or its minimum version is missing, and 4 after a fetch completes
 * without forcing an upgrade. Without a forced upgrade, a server time sync runs and device info is
 * then uploaded in batches; with one, a resume listener shows a blocking dialog on resumed
 * activities.
 */
package com.mibetro.dash.cam.config;

import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.AsyncTask;
import android.text.TextUtils;
import android.util.Xml;
import android.view.View;

import com.alibaba.fastjson.JSON;
import com.mibetro.dash.cam.MiJiaApp;
import com.mibetro.dash.cam.R;
import com.mibetro.dash.cam.api.ApiCallback;
import com.mibetro.dash.cam.api.DeviceListUploader;
import com.mibetro.dash.cam.api.TimeSyncTask;
import com.mibetro.dash.cam.agreement.AgreementQueryRequest;
import com.mibetro.dash.cam.common.ApiConfig;
import com.mibetro.dash.cam.model.AppConfigs;
import com.mibetro.dash.cam.model.UserToken;
import com.mibetro.dash.cam.ui.activity.AgreementActivity;
import com.mibetro.dash.cam.ui.activity.UpgradeActivity;
import com.mibetro.dash.cam.utils.AccountMatcher;
import com.mibetro.midrive.base.callback.BiCallback;
import com.mibetro.midrive.base.callback.Callback;
import com.mibetro.midrive.base.service.IPlatformDeviceManager;
import com.mibetro.midrive.base.service.ImageLoaderFactory;
import com.mibetro.midrive.base.service.appconfig.AppConfigState;
import com.mibetro.midrive.base.ui.ActivityLifecycle;
import com.mibetro.midrive.base.ui.CustomActivity;
import com.mibetro.midrive.base.ui.LifecycleDispatcher;
import com.mibetro.midrive.base.ui.view.MessageDialog;
import com.mibetro.midrive.base.util.ActivityLauncher;
import com.mibetro.midrive.base.utils.Logger;
import com.mibetro.midrive.base.utils.PreferenceUtil;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public class AppConfigManager implements AppConfigState {

    /**
     * Process-wide single instance, created lazily by getInstance.
     */
    private static AppConfigManager instance;

    /**
     * Creates the instance on first call with the application context, so no activity is held
     * beyond its life.
     */
    public static AppConfigManager getInstance(Context context) {
        if (null == instance) {
            instance = new AppConfigManager(context.getApplicationContext());
        }
        return instance;
    }

    private Context context;
    private ConfigStore store;
    /**
     * Installed version name with any '+' suffix removed; refreshed by readVersionName each time a
     * ConfigFetchTask is built.
     */
    private String appVersion;

    /**
     * Fetch and upgrade state, with the values described at the top of the class; written by
     * ConfigFetchTask's constructor and onPostExecute, and read by isAvailable and isForceUpdate.
     */
    private int state = 0;
    /**
     * Kept so showForceUpdateDialog does not stack a second dialog over one that is still showing.
     */
    private MessageDialog forceUpdateDialog;
    /**
     * Time the last ConfigFetchTask was created; refreshConfigIfStale uses it to space retries at
     * least 5 seconds apart.
     */
    private long lastFetchTime;

    private AppConfigManager(Context context) {
        this.context = context;
        store = ConfigStore.getInstance(context);
        try {
            // Replaces the process-wide default socket factory for HttpsURLConnection with one
            // from a TLS context initialised with the platform default key and trust managers; if
            // this throws, the previous default stays and only a stack trace is printed.
            SSLContext ctx = SSLContext.getInstance("TLS");
            ctx.init(null, null, null);
            HttpsURLConnection.setDefaultSSLSocketFactory(ctx.getSocketFactory());
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Applies a config immediately so ApiConfig has values before the network answers: the cached
     * JSON from the last successful fetch wins, otherwise the bundled XML asset is parsed. A fetch
     * starts only while state is still 0, so calling this again after a fetch has begun does not
     * start another.
     */
    public void loadConfig() {
        String savedConfig = (String) PreferenceUtil.get(context, "saved.cloud.config", "");
        if (!TextUtils.isEmpty(savedConfig)) {
            AppConfigs saved = JSON.parseObject(savedConfig, AppConfigs.class);
            applyConfigs(saved);
            if (state == 0)
                new ConfigFetchTask().execute();
        } else {
            // The asset is parsed on a worker thread, so applyConfigs and the fetch start run on
            // that thread; if the asset cannot be opened or parsed, the callback never fires and
            // no fetch starts.
            loadAssetConfig("default_config.xml", new Callback<AppConfigs>() {

                @Override
                public void onResult(AppConfigs saved) {
                    applyConfigs(saved);
                    if (state == 0)
                        new ConfigFetchTask().execute();
                }
            });
        }
    }

    /**
     * True only after a fetch has found the server's minimum version newer than the installed one.
     */
    public boolean isForceUpdate() {
        return state == 2;
    }

    /**
     * Retries the download only after a failed or incomplete fetch (state 3), more than 5 seconds
     * after the last attempt and only with a network connection; for example, a call 3 seconds
     * after a failure does nothing.
     */
    private void refreshConfigIfStale() {
        if (state == 3 && System.currentTimeMillis() - lastFetchTime > 5000 && ActivityLauncher.isNetworkConnected()) {
            new ConfigFetchTask().execute();
        }
    }

    @Override
    public boolean isAvailable() {
        // May start a retry as a side effect before answering; the answer is true for states 1, 2
        // and 3 and false for 0 and 4.
        refreshConfigIfStale();
        return state == 1 || state == 2 || state == 3;
    }

    /**
     * Fetches the online config: the constructor marks a fetch as running, doInBackground
     * downloads on a background thread, and onPostExecute updates state and triggers the follow-up
     * steps.
     */
    private class ConfigFetchTask extends AsyncTask<String, Void, AppConfigs> {
        private ConfigFetchTask() {
            // Version and start time are captured when the task is created, not when it runs, so
            // creating a task always resets state to 1.
            appVersion = readVersionName();
            state = 1;
            lastFetchTime = System.currentTimeMillis();
        }

        @Override
        protected AppConfigs doInBackground(String... params) {
            //read online config
            String configUrl = readConfigUrl();
            return downloadConfigs(configUrl);
        }

        /**
         * A null result (exception, non-200 reply) leaves the previously applied config in effect
         * and sets state 3 so isAvailable can retry. Otherwise the config is cached as JSON for
         * the next launch and applied before the version check. A config without a minimum version
         * still gets cached and applied, but state becomes 3.
         */
        @Override
        protected void onPostExecute(AppConfigs appConfigs) {
            super.onPostExecute(appConfigs);
            if (appConfigs == null) {
                Logger.debug("ApiGetAppConfig", "onPostExecute appConfigs==null ");
                state = 3;
            } else {
                Logger.debug("ApiGetAppConfig", "onPostExecute appConfigs== " + JSON.toJSONString(appConfigs));

                PreferenceUtil.put(context, "saved.cloud.config", JSON.toJSONString(appConfigs));
                applyConfigs(appConfigs);

                if (appConfigs.appVersion != null && !TextUtils.isEmpty(appConfigs.appVersion.minVersion)) {
                    // When isVersionNewer reports the server minimum as newer than the installed
                    // version, state becomes 2; otherwise the server time is synced, which in turn
                    // leads to device reporting.
                    if (AccountMatcher.isVersionNewer(appConfigs.appVersion.minVersion, appVersion)) {
                        state = 2;
                        Logger.debug("ApiGetAppConfig", "needForceUpdate");
                    } else {
                        syncServerTime();
                    }

                    // syncServerTime returns before its request finishes, so state moves from 1 to
                    // 4 at once; a state of 2 set just above is left as it is.
                    if (state == 1)
                        state = 4;

                    // The listener is registered on each fetch that forces an update; it then
                    // shows the dialog on later resumes until the user taps the dialog button.
                    if (isForceUpdate())
                        registerOnResume();
                } else {
                    Logger.debug("ApiGetAppConfig", "minAppVerAndroid==null");
                    state = 3;
                }
            }
        }

        /**
         * Returns the parsed config only for an HTTP 200 reply; any other status returns null
         * without trying the backup. The connect timeout is 5 s and the read timeout 2 s.
         */
        public AppConfigs downloadConfigs(String configUrl) {
            AppConfigs appConfigs = null;
            int resultCode;
            InputStream is = null;
            HttpURLConnection hc = null;
            BufferedReader rd = null;
            try {

                URL url = new URL(configUrl);
                Logger.debug("ApiGetAppConfig", "url = " + url);
                // Both branches open a connection from the same URL; an https connection picks up
                // the default socket factory installed in the constructor.
                if (url.getProtocol().toLowerCase().equals("https")) {
                    hc = (HttpsURLConnection) url.openConnection();
                } else {
                    hc = (HttpURLConnection) url.openConnection();
                }

                hc.setRequestMethod("GET");//GET POST
                hc.setConnectTimeout(5 * 1000);
                hc.setReadTimeout(2 * 1000);
                hc.setUseCaches(false);
                hc.setRequestProperty("Content-Type", "application/xml;charset=UTF-8");
                hc.setRequestProperty("Charset", "UTF-8");

                hc.connect();
                // 从服务器获得回答的内容
                resultCode = hc.getResponseCode();
                Logger.debug("ApiGetAppConfig", "reslutCode = " + resultCode);
                if (HttpURLConnection.HTTP_OK == resultCode) {

                    is = hc.getInputStream();
                    appConfigs = parseConfigXml(is);
                }
            } catch (Exception e) {
                Logger.error("ApiGetAppConfig", e);
                // fall back to the backup URL once; do not retry the backup URL itself
                if (!TextUtils.isEmpty(readBackupConfigUrl()) && !readBackupConfigUrl().equals(configUrl)) {
                    configUrl = readBackupConfigUrl();
                    appConfigs = downloadConfigs(configUrl);
                }
            } finally {
                if (rd != null) {
                    try {
                        rd.close();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
                // Disconnecting releases the connection whether or not the download succeeded.
                if (hc != null) {
                    hc.disconnect();
                }
            }
            return appConfigs;
        }
    }

    /**
     * Also stores the result in appVersion, keeping only the part before the first '+', so
     * '3.4.1+20' gives '3.4.1'; if the package lookup fails, the previous appVersion is returned.
     */
    private String readVersionName() {
        PackageManager pm = context.getPackageManager();
        try {
            appVersion = pm.getPackageInfo(context.getPackageName(), 0).versionName.split("\\+")[0];
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        return appVersion;
    }

    /**
     * Reads the primary config URL from the application's manifest meta-data; returns null when
     * that key is absent.
     */
    private String readConfigUrl() {
        PackageManager packageManager = null;
        ApplicationInfo applicationInfo = null;
        String config = null;
        packageManager = context.getPackageManager();
        try {
            applicationInfo = packageManager.getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA);

            config = applicationInfo.metaData.getString("MIDRIVE_APP_CONFIG_URL");

        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        return config;
    }

    /**
     * Same lookup for the backup URL, which downloadConfigs uses only after an exception.
     */
    private String readBackupConfigUrl() {
        PackageManager packageManager = null;
        ApplicationInfo applicationInfo = null;
        String config = null;
        packageManager = context.getPackageManager();
        try {
            applicationInfo = packageManager.getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA);

            config = applicationInfo.metaData.getString("MIDRIVE_APP_CONFIG_BACKUP_URL");

        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        return config;
    }

    /**
     * Parses a bundled XML asset on a new thread and passes the result to callback on that thread;
     * the callback is not invoked when opening or parsing fails.
     */
    public void loadAssetConfig(final String assetFileName, final Callback<AppConfigs> callback) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                InputStream assetStream = null;
                try {
                    assetStream = context.getAssets().open(assetFileName);
                    AppConfigs configs = parseConfigXml(assetStream);
                    callback.onResult(configs);

                } catch (IOException e) {
                    e.printStackTrace();
                } catch (XmlPullParserException e) {
                    e.printStackTrace();
                } catch (Exception e) {
                    e.printStackTrace();
                } finally {
                    try {
                        assetStream.close();
                    } catch (Exception e) {
                    }

                }
            }
        }).start();

    }

    /**
     * Copies the config values into the static ApiConfig fields that other code reads, overwriting
     * earlier values even with nulls from a sparse config; appConfigs must not be null. The wifi
     * help page is also pushed to each platform device manager. Server paths are copied only when
     * an interfaces section was parsed, so a config without one keeps the previous hosts and
     * paths.
     */
    public void applyConfigs(AppConfigs appConfigs) {
        Logger.debug("ApiGetAppConfig", "applyConfig::" + JSON.toJSONString(appConfigs));
        ApiConfig.agreementVersion = appConfigs.agreementVersion;
        ApiConfig.h5UsingSkills = appConfigs.h5UsingSkills;
        ApiConfig.h5InstallGuide = appConfigs.h5InstallGuide;
        ApiConfig.h5Instruction = appConfigs.h5Instruction;
        ApiConfig.h5Faq = appConfigs.h5Faq;
        ApiConfig.h5WifiHelp = appConfigs.h5WifiHelp;
        ApiConfig.h5Agreement = appConfigs.h5Agreement;
        ApiConfig.h5Privacy = appConfigs.h5Privacy;
        ApiConfig.h5CombinedAgreement = appConfigs.h5CombinedAgreement;
        if (MiJiaApp.getInstance(context).getDeviceManagers() != null) {
            for (IPlatformDeviceManager iPlatformDeviceManager : MiJiaApp.getInstance(context).getDeviceManagers().values()) {
                iPlatformDeviceManager.setWifiHelpAddress(ApiConfig.h5WifiHelp);
            }
        }
        if (appConfigs.interfaces != null) {// 服务器地址
            ApiConfig.host = appConfigs.interfaces.host;
            ApiConfig.backupHost = appConfigs.interfaces.backupHost;
            // The image loader receives the host pair only when a backup host exists; otherwise it
            // keeps its earlier hosts.
            if (!TextUtils.isEmpty(ApiConfig.backupHost))
                ImageLoaderFactory.getInstance(context).setHosts(ApiConfig.host, ApiConfig.backupHost);
            ApiConfig.tsPath = appConfigs.interfaces.tsPath;// 服务器时间
            ApiConfig.userFeedbackPath = appConfigs.interfaces.userFeedbackPath;
            ApiConfig.otaPath = appConfigs.interfaces.otaPath;
            ApiConfig.reportDevicePath = appConfigs.interfaces.reportDevicePath;
            ApiConfig.reportUserAgreementPath = appConfigs.interfaces.reportUserAgreement;
            ApiConfig.getUserAgreementPath = appConfigs.interfaces.getUserAgreement;
        }
    }

    /**
     * Walks the XML with a pull parser and returns the object created at START_DOCUMENT. Leaf tags
     * read their value by stepping one event to the text and calling getText; the loop's own
     * next() then moves past it. Children of app-version and interfaces are read only while that
     * section is open, and each section object is attached to the result at its closing tag, so
     * <app-version><android>2.1.0</android></app-version> sets minVersion to 2.1.0. Unknown tags
     * are ignored, and a non-numeric agreement-version throws NumberFormatException to the caller.
     */
    public AppConfigs parseConfigXml(InputStream inputStream) throws IOException, XmlPullParserException {
        XmlPullParser parser = Xml.newPullParser();
        parser.setInput(inputStream, "UTF-8");
        int eventType = parser.getEventType();
        AppConfigs appConfigs = null;
        AppConfigs.AppVersion appVersion = null;
        AppConfigs.Interfaces interfaces = null;
        while (eventType != XmlPullParser.END_DOCUMENT) {
            switch (eventType) {
                case XmlPullParser.START_DOCUMENT:
                    appConfigs = new AppConfigs();
                    break;
                case XmlPullParser.START_TAG:
                    if (parser.getName().equals("app-version")) {
                        appVersion = new AppConfigs.AppVersion();
                    } else if (parser.getName().equals("android")) {
                        if (appVersion != null) {
                            // For an empty element this step lands on END_TAG, where getText
                            // returns null, so the field is set to null.
                            eventType = parser.next();
                            appVersion.minVersion = parser.getText();
                        }
                    } else if (parser.getName().equals("interfaces")) {
                        interfaces = new AppConfigs.Interfaces();
                    } else if (parser.getName().equals("host")) {
                        if (interfaces != null) {
                            eventType = parser.next();
                            interfaces.host = parser.getText();
                        }
                    } else if (parser.getName().equals("backup-host")) {
                        if (interfaces != null) {
                            eventType = parser.next();
                            interfaces.backupHost = parser.getText();
                        }
                    } else if (parser.getName().equals("ts")) {
                        if (interfaces != null) {
                            eventType = parser.next();
                            interfaces.tsPath = parser.getText();
                        }
                    } else if (parser.getName().equals("user-feedback")) {
                        if (interfaces != null) {
                            eventType = parser.next();
                            interfaces.userFeedbackPath = parser.getText();
                        }
                    } else if (parser.getName().equals("ota")) {
                        if (interfaces != null) {
                            eventType = parser.next();
                            interfaces.otaPath = parser.getText();
                        }
                    } else if (parser.getName().equals("report-device")) {
                        if (interfaces != null) {
                            eventType = parser.next();
                            interfaces.reportDevicePath = parser.getText();
                        }
                    } else if (parser.getName().equals("report-user-agreement")) {
                        if (interfaces != null) {
                            eventType = parser.next();
                            interfaces.reportUserAgreement = parser.getText();
                        }
                    } else if (parser.getName().equals("get-user-agreement")) {
                        if (interfaces != null) {
                            eventType = parser.next();
                            interfaces.getUserAgreement = parser.getText();
                        }
                    } else if (parser.getName().equals("using-skills")) {
                        if (appConfigs != null) {
                            eventType = parser.next();
                            appConfigs.h5UsingSkills = parser.getText();
                        }
                    } else if (parser.getName().equals("instruction")) {
                        if (appConfigs != null) {
                            eventType = parser.next();
                            appConfigs.h5Instruction = parser.getText();
                        }
                    } else if (parser.getName().equals("install-guide")) {
                        if (appConfigs != null) {
                            eventType = parser.next();
                            appConfigs.h5InstallGuide = parser.getText();
                        }
                    } else if (parser.getName().equals("faq")) {
                        if (appConfigs != null) {
                            eventType = parser.next();
                            appConfigs.h5Faq = parser.getText();
                        }
                    } else if (parser.getName().equals("wifi-help")) {
                        if (appConfigs != null) {
                            eventType = parser.next();
                            appConfigs.h5WifiHelp = parser.getText();
                        }
                    } else if (parser.getName().equals("user-agreement")) {
                        if (appConfigs != null) {
                            eventType = parser.next();
                            appConfigs.h5Agreement = parser.getText();
                        }
                    } else if (parser.getName().equals("privacy-policy")) {
                        if (appConfigs != null) {
                            eventType = parser.next();
                            appConfigs.h5Privacy = parser.getText();
                        }
                    } else if (parser.getName().equals("agreement-version")) {
                        if (appConfigs != null) {
                            eventType = parser.next();
                            appConfigs.agreementVersion = Integer.parseInt(parser.getText());
                        }
                    } else if (parser.getName().equals("combined-agreement")) {
                        if (appConfigs != null) {
                            eventType = parser.next();
                            appConfigs.h5CombinedAgreement = parser.getText();
                        }
                    }
                    break;
                case XmlPullParser.END_TAG:
                    if (parser.getName().equals("app-version")) {
                        appConfigs.appVersion = appVersion;
                        appVersion = null;
                    } else if (parser.getName().equals("interfaces")) {
                        appConfigs.interfaces = interfaces;
                        interfaces = null;
                    }
                    break;
            }
            eventType = parser.next();
        }
        return appConfigs;
    }

    /**
     * Applies the last saved time delta first, so ApiConfig has a value before the request
     * returns. On success with a non-negative value v, the delta is stored as now minus v; for
     * example, now 10,000 ms and v 9,400 gives 600. A negative value keeps the old delta. Device
     * reporting follows on both success and error.
     */
    private void syncServerTime() {
        ApiConfig.serverTimeDelta = (Long) PreferenceUtil.get(context, "saved.cloud.time.delta", 0L);
        new TimeSyncTask(context, new ApiCallback<Long>() {
            @Override
            public void onSuccess(Long delta) {
                if (delta >= 0) {
                    ApiConfig.serverTimeDelta = System.currentTimeMillis() - delta;
                    PreferenceUtil.put(context, "saved.cloud.time.delta", ApiConfig.serverTimeDelta);
                }
                reportAllDevices();
            }

            @Override
            public void onError(int code, String msg) {
                reportAllDevices();
            }
        }).requestServerTime();
    }

    /**
     * Returns without reporting when no token or user ID is stored; otherwise gathers the device
     * info strings that each platform device manager holds for this user and uploads them from
     * index 0.
     */
    public void reportAllDevices() {

        UserToken userToken = UserSession.getInstance(context).loadToken();

        if(userToken == null || userToken.getUserID() == null){
            return;
        }

        final List<String> deviceInfoList = new ArrayList<>();

        if (MiJiaApp.getInstance(context).getDeviceManagers() != null) {
            for (IPlatformDeviceManager iPlatformDeviceManager : MiJiaApp.getInstance(context).getDeviceManagers().values()) {

                List<String> deviceInfos = iPlatformDeviceManager.getDeviceInfos(String.valueOf(userToken.getUserID()));
                if (deviceInfos != null && deviceInfos.size() > 0) {
                    deviceInfoList.addAll(deviceInfos);
                }
            }
        }

        reportDevicesBatch(0, deviceInfoList);
    }

    /**
     * Maximum number of device entries per upload request.
     */
    private static final int BATCH_SIZE = 20;

    /**
     * Uploads entries from startIndex up to 20 of them, and only after that request succeeds
     * recurses from the next index, so batches go out one at a time in order; for example, 45
     * entries go as 0-19, 20-39 and 40-44. An error stops the remaining batches, and a startIndex
     * at or past the end does nothing. The user ID is reloaded from the stored token for each
     * batch.
     */
    public void reportDevicesBatch(final int startIndex, final List<String> devices) {
        if (startIndex < devices.size()) {
            List<String> subList = new ArrayList<>();
            int endIndex = startIndex;
            while (endIndex < devices.size() && endIndex - startIndex < BATCH_SIZE) {
                subList.add(devices.get(endIndex));
                endIndex++;
            }
            final int nextIndex = endIndex;
            new DeviceListUploader(context, new ApiCallback<Boolean>() {
                @Override
                public void onSuccess(Boolean result) {
                    reportDevicesBatch(nextIndex, devices);
                }

                @Override
                public void onError(int code, String msg) {

                }
            }).reportDeviceInfo(subList, String.valueOf(UserSession.getInstance(context).loadToken().getUserID()));
        }
    }

    /**
     * Registered with the lifecycle dispatcher once an upgrade is forced; on each activity resume
     * it re-checks state, so the dialog reappears when the user leaves and returns.
     */
    private BiCallback<CustomActivity, ActivityLifecycle> resumeListener = new BiCallback<CustomActivity, ActivityLifecycle>() {
        @Override
        public void onCallback(CustomActivity activity, ActivityLifecycle where) {
            if (isForceUpdate()) {
                showForceUpdateDialog(activity);
            }
        }
    };

    private void unregisterOnResume() {
        LifecycleDispatcher.getInstance().unregister(ActivityLifecycle.OnReume, resumeListener);
    }

    private void registerOnResume() {
        LifecycleDispatcher.getInstance().register(ActivityLifecycle.OnReume, resumeListener);
    }

    /**
     * Shows a non-cancelable upgrade dialog on the given activity, only when that activity is
     * resumed and no earlier dialog is still showing. Tapping the button removes the resume
     * listener, so later resumes no longer show the dialog, and opens UpgradeActivity with
     * forceUpdate set.
     */
    public void showForceUpdateDialog(final CustomActivity activity) {
        if (null != forceUpdateDialog && forceUpdateDialog.isShowing()) {
            return;
        }
        if (null != activity && activity.getLifecycleState() == ActivityLifecycle.OnReume) {
            forceUpdateDialog = new MessageDialog(activity);

            forceUpdateDialog.setTitleText(activity.getString(R.string.app_force_update_title));
            forceUpdateDialog.setMessage(activity.getString(R.string.app_force_update_msg));
            forceUpdateDialog.setPositiveButton(activity.getString(R.string.know), new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    unregisterOnResume();
                    Intent it = new Intent(activity, UpgradeActivity.class);
                    it.putExtra("forceUpdate", true);
                    activity.startActivity(it);
                }
            });
            forceUpdateDialog.setCancelable(false);
            forceUpdateDialog.setCanceledOnTouchOutside(false);
            forceUpdateDialog.show();
        }
    }

    /**
     * Asks the server which agreement version the logged-in user accepted and opens
     * AgreementActivity when it is lower than ApiConfig.agreementVersion. upgrade is true when an
     * earlier version had been accepted: server 2 with config 3 opens the screen as an upgrade,
     * while server 0 opens it as a first acceptance. Errors are ignored, and a stored token is
     * required.
     */
    public void checkAgreementVersion() {
        new AgreementQueryRequest(context, new ApiCallback<Integer>() {
            @Override
            public void onSuccess(Integer agreementVersion) {
                if (agreementVersion < ApiConfig.agreementVersion) {
                    Intent it = new Intent(context, AgreementActivity.class);
                    // The context is the application context rather than an activity, so the
                    // activity must be started in a new task.
                    it.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    it.putExtra("agree", false);
                    it.putExtra("upgrade", agreementVersion > 0);
                    context.startActivity(it);
                }
            }

            @Override
            public void onError(int code, String msg) {

            }
        }).queryAgreement(UserSession.getInstance(context).loadToken().getUserID());
    }
}
