/*
 * Serializable holder for the vehicle readings given to OnQueryVehicleInfoListener on success. It
 * carries power percentage, current mode, speed mode, and total and remaining range, plus
 * deprecated battery level, speed, mileage and range fields. Accessors just get or set their
 * field, and nothing checks ranges or relates fields to one another.
 */
package com.cyraria.nbiot.bean;

import java.io.Serializable;

public class QueryVehicleInformation implements Serializable {

    /**
     * Deprecated but still stored and serialized; the non-deprecated field beside it is
     * powerPercent.
     */
    @Deprecated
    private int currentBatteryLevel;
    private int powerPercent;
    /**
     * A raw int code; this class defines no meaning for its values.
     */
    private int currentMode;

    @Deprecated
    private int currentSpeed;
    private int speedMode;
    @Deprecated
    private int singleMileage;
    @Deprecated
    private int range;
    /**
     * No relation to remainingRange is enforced, so remaining may exceed total if set that way.
     */
    private int totalRange;
    private int remainingRange;

    @Deprecated
    public int getCurrentBatteryLevel() {
        return currentBatteryLevel;
    }
    @Deprecated
    public void setCurrentBatteryLevel(int currentBatteryLevel) {
        this.currentBatteryLevel = currentBatteryLevel;
    }

    public int getPowerPercent() {
        return powerPercent;
    }

    public void setPowerPercent(int powerPercent) {
        this.powerPercent = powerPercent;
    }

    public int getCurrentMode() {
        return currentMode;
    }

    public void setCurrentMode(int currentMode) {
        this.currentMode = currentMode;
    }

    @Deprecated
    public int getCurrentSpeed() {
        return currentSpeed;
    }
    @Deprecated
    public void setCurrentSpeed(int currentSpeed) {
        this.currentSpeed = currentSpeed;
    }

    public int getSpeedMode() {
        return speedMode;
    }

    public void setSpeedMode(int speedMode) {
        this.speedMode = speedMode;
    }

    @Deprecated
    public int getSingleMileage() {
        return singleMileage;
    }
    @Deprecated
    public void setSingleMileage(int singleMileage) {
        this.singleMileage = singleMileage;
    }

    @Deprecated
    public int getRange() {
        return range;
    }
    @Deprecated
    public void setRange(int range) {
        this.range = range;
    }

    public int getTotalRange() {
        return totalRange;
    }

    public void setTotalRange(int totalRange) {
        this.totalRange = totalRange;
    }

    public int getRemainingRange() {
        return remainingRange;
    }

    public void setRemainingRange(int remainingRange) {
        this.remainingRange = remainingRange;
    }
}
