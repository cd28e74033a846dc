/*
 * Carries the helmet lock's power percentage and firmware version string, handed to
 * OnQueryHelmetLockInfoListener on success.
 */
package com.cyraria.nbiot.bean;

public class HelmetLockInformation {
    /**
     * Public as well as exposed through accessors, so it can be set directly.
     */
    public int powerPercent;
    private String firmwareVersion;

    public String getFirmwareVersion() {
        return firmwareVersion;
    }

    public void setFirmwareVersion(String firmwareVersion) {
        this.firmwareVersion = firmwareVersion;
    }

    public int getPowerPercent() {
        return powerPercent;
    }

    public void setPowerPercent(int powerPercent) {
        this.powerPercent = powerPercent;
    }
}
