/*
 * Holds cloud request settings as static fields shared by the whole process. Most start null or
 * zero and are filled when the app config is applied, so readers see those values only after
 * loading has run. The account paths and the two channels are fixed constants.
 */
package com.mibetro.dash.cam.common;

/**
 * Cloud API settings. The host, the API paths, the H5 links and the agreement version come from
 * the app config (AppConfigManager.applyConfigs); the server time delta from the time sync.
 */
public class ApiConfig {

    /** Local clock minus server clock, in ms; requests sign with the server time. */
    public static long serverTimeDelta;

    /**
     * Stays 0, the int default, until a config supplies a value.
     */
    public static int agreementVersion;

    public static String h5UsingSkills;
    public static String h5InstallGuide;
    public static String h5Instruction;
    public static String h5Faq;
    public static String h5WifiHelp;
    public static String h5Agreement;
    public static String h5Privacy;
    public static String h5CombinedAgreement;

    /** Base URL of every request: account, resource and API. */
    public static String host;
    public static String backupHost;

    /**
     * Like host, each path stays null until a config sets it.
     */
    public static String tsPath;
    public static String userFeedbackPath;
    public static String otaPath;
    public static String reportDevicePath;
    public static String reportUserAgreementPath;
    public static String getUserAgreementPath;

    // The account paths are not in the config.
    public static final String LOGIN_PATH = "/accountApi/login";
    public static final String REGISTER_PATH = "/accountApi/register";
    public static final String VERIFY_CODE_PATH = "/accountApi/getVerifyCode";
    public static final String USER_INFO_PATH = "/accountApi/getUserInfo";
    public static final String UPDATE_USER_INFO_PATH = "/accountApi/updateUserInfo";

    /**
     * Kept distinct from DEVICE_CHANNEL, so in the channel-keyed version table an app row and a
     * device row never share a key.
     */
    private static final long CHANNEL = 2001001L;
    private static final long DEVICE_CHANNEL = 2002001L;

    public static long getChannel() {
        return CHANNEL;
    }

    /**
     * The firmware channel of a device model; it differs from the app's, as the app and device
     * versions are stored one row per channel.
     */
    public static long getChannelByModel(String model) {
        // Any model, including null, yields DEVICE_CHANNEL.
        return DEVICE_CHANNEL;
    }
}
