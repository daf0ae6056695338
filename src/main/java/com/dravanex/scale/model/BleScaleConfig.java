package com.dravanex.scale.model;

/**
 * Settings the app writes to a connectable scale: the unit (1 g, 2 ml, 3 oz, 4 lb:oz, 5 milk ml)
 * and the standby code (1 = 120 s, 2 = 210 s, 3 = 300 s).
 */
public class BleScaleConfig {
    private int scaleUnit = 1;
    private int standby = 1;

    public int getScaleUnit() {
        return scaleUnit;
    }

    public void setScaleUnit(int scaleUnit) {
        this.scaleUnit = scaleUnit;
    }

    public int getStandby() {
        return standby;
    }

    public void setStandby(int standby) {
        this.standby = standby;
    }
}
