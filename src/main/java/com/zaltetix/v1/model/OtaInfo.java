/*
 * A bean describing one downloaded firmware update. The remarks list is kept non-null by its
 * initializer and by setRemarks, which replaces null with an empty list, so callers can iterate it
 * without checks.
 */
package com.zaltetix.v1.model;

import java.util.ArrayList;
import java.util.List;

/**
 * A firmware update the host has downloaded for one device model.
 */
public class OtaInfo {
    private String version;
    private Long uploadTime;
    private Long size;
    private List<String> remarks = new ArrayList<>();
    /**
     * FWUpgradeActivity enables its upgrade button only when a file exists at this path.
     */
    private String file;

    public String getVersion() {
        return version;
    }

    public void setVersion(String version) {
        this.version = version;
    }

    public void setUploadTime(Long uploadTime) {
        this.uploadTime = uploadTime;
    }

    public void setSize(Long size) {
        this.size = size;
    }

    /**
     * Never null.
     */
    public List<String> getRemarks() {
        return remarks;
    }

    public void setRemarks(List<String> remarks) {
        this.remarks = remarks == null ? new ArrayList<String>() : remarks;
    }

    /**
     * Local path of the downloaded firmware file.
     */
    public String getFile() {
        return file;
    }

    public void setFile(String file) {
        this.file = file;
    }
}
