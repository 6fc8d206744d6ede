/*
 * Plain holder for the mode and recording status strings the camera reports, filled through its
 * setters.
 */
package com.zaltetix.v1.model;

/**
 * Recording state of the camera: its UI mode (e.g. "VIDEO", "CAMERA") and whether it records.
 */
public class CarDVRecordStatus {
    private String mode;
    private String status;

    public String getMode() {
        return mode;
    }

    public void setMode(String mode) {
        this.mode = mode;
    }

    public void setStatus(String status) {
        this.status = status;
    }
}
