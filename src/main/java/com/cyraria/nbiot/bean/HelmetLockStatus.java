/*
 * A plain holder of a status query's result, read through getters and written through setters;
 * HelmetLockExample prints both values after queryLockStatus succeeds.
 */
package com.cyraria.nbiot.bean;

/**
 * Result of a helmet-lock status query: the lock's voltage and whether it is locked.
 */
public class HelmetLockStatus {
    private int voltage;
    private boolean isLocked;

    public int getVoltage() {
        return voltage;
    }

    public void setVoltage(int voltage) {
        this.voltage = voltage;
    }

    public boolean isLocked() {
        return isLocked;
    }

    public void setLocked(boolean locked) {
        isLocked = locked;
    }
}
