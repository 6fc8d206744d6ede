/*
 * Pairs the check's flag with the offered version row.
 */
package com.mibetro.dash.cam.model;

/**
 * Answer of the version check: whether a newer version exists, and that version.
 */
public class CheckNewVersion {
    /**
     * A primitive boolean, so it reads false unless it is set.
     */
    private boolean newVersionExist;
    private DBDeviceOtaInfo newVersion;

    public boolean isNewVersionExist() {
        return newVersionExist;
    }

    public void setNewVersionExist(boolean newVersionExist) {
        this.newVersionExist = newVersionExist;
    }

    public DBDeviceOtaInfo getNewVersion() {
        return newVersion;
    }

    public void setNewVersion(DBDeviceOtaInfo newVersion) {
        this.newVersion = newVersion;
    }
}
