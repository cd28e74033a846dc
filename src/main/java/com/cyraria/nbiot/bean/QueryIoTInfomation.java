/*
 * Serializable holder for the IoT readings handed to OnQueryIoTInfoListener on success. It carries
 * major and minor version, an update count, voltage and a lock flag, plus deprecated fields that
 * keep their accessors. Each accessor only reads or writes its own field, with no checks or
 * conversion.
 */
package com.cyraria.nbiot.bean;

import java.io.Serializable;

public class QueryIoTInfomation implements Serializable {

    /**
     * Deprecated fields stay part of the serialized form; with no serialVersionUID declared,
     * removing them changes the class's computed identifier.
     */
    @Deprecated
    private int reserve;

    @Deprecated
    private int highBatteryVoltage;
    @Deprecated
    private int lowBatteryVoltage;
    @Deprecated
    private int powerStatus;
    /**
     * The version is split over two ints, with the revision part deprecated.
     */
    private int majorVersionNumber;
    private int minorVersionNumber;
    @Deprecated
    private int versionRevisions;
    private int updateTimes;
    private int voltage;
    /**
     * The accessors are isLocked and setLocked, following the JavaBean naming for boolean
     * properties.
     */
    private boolean isLocked;

    @Deprecated
    public int getReserve() {
        return reserve;
    }

    @Deprecated
    public void setReserve(int reserve) {
        this.reserve = reserve;
    }

    /**
     * Unlike its field and setter, this getter is not marked deprecated.
     */
    public int getHighBatteryVoltage() {
        return highBatteryVoltage;
    }
    @Deprecated
    public void setHighBatteryVoltage(int highBatteryVoltage) {
        this.highBatteryVoltage = highBatteryVoltage;
    }

    @Deprecated
    public int getLowBatteryVoltage() {
        return lowBatteryVoltage;
    }
    @Deprecated
    public void setLowBatteryVoltage(int lowBatteryVoltage) {
        this.lowBatteryVoltage = lowBatteryVoltage;
    }

    @Deprecated
    public int getPowerStatus() {
        return powerStatus;
    }
    @Deprecated
    public void setPowerStatus(int powerStatus) {
        this.powerStatus = powerStatus;
    }

    public int getMajorVersionNumber() {
        return majorVersionNumber;
    }

    public void setMajorVersionNumber(int majorVersionNumber) {
        this.majorVersionNumber = majorVersionNumber;
    }

    public int getMinorVersionNumber() {
        return minorVersionNumber;
    }

    public void setMinorVersionNumber(int minorVersionNumber) {
        this.minorVersionNumber = minorVersionNumber;
    }

    @Deprecated
    public int getVersionRevisions() {
        return versionRevisions;
    }
    @Deprecated
    public void setVersionRevisions(int versionRevisions) {
        this.versionRevisions = versionRevisions;
    }

    public int getUpdateTimes() {
        return updateTimes;
    }

    public void setUpdateTimes(int updateTimes) {
        this.updateTimes = updateTimes;
    }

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
