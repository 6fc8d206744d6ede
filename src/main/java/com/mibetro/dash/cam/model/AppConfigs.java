/*
 * Holds the config as public fields with no accessors; nested sections are null when the source
 * lacks them.
 */
package com.mibetro.dash.cam.model;

/**
 * App config as parsed from the config XML and saved as JSON.
 */
public class AppConfigs {
    public AppVersion appVersion;
    public Interfaces interfaces;
    public String h5UsingSkills;
    public String h5Instruction;
    public String h5InstallGuide;
    public String h5Faq;
    public String h5WifiHelp;
    public String h5Agreement;
    public String h5Privacy;
    /**
     * A primitive int, so an absent value reads as 0 while the string fields read as null.
     */
    public int agreementVersion;
    public String h5CombinedAgreement;

    public static class AppVersion {
        /** Lowest Android app version still allowed to run. */
        public String minVersion;
    }

    public static class Interfaces {
        public String host;
        public String backupHost;
        public String tsPath;
        public String userFeedbackPath;
        public String otaPath;
        public String reportDevicePath;
        /**
         * These two names lack the Path suffix that the matching ApiConfig fields carry.
         */
        public String reportUserAgreement;
        public String getUserAgreement;
    }
}
