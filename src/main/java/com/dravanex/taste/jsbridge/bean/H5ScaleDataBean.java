/*
 * Carries one scale reading and the scale's settings to the page as eleven mutable fields with
 * getters and setters. Numeric fields start at 0 and the two strings at null. An unset precision
 * therefore reads as whole grams, and an unset standByTime as neither option settable. toString
 * prints every field in declaration order, and prints unset strings as null.
 */
package com.dravanex.taste.jsbridge.bean;

/**
 * One scale reading sent to the page (onGetScaleData).
 */
public class H5ScaleDataBean {
    /**
     * Stays 0.0 until set. Whether the reading is negative is carried apart from it, in type.
     */
    private double weight;
    /**
     * Null until set, and printed as "null" by toString.
     */
    private String weightUnit;
    /** 1 negative, 0 otherwise */
    private int type;
    private boolean overWeight;
    /**
     * Kept as an int rather than a boolean like overWeight, so callers set a number here.
     */
    private int isSteady;
    /** 0 whole grams, 1 tenths */
    private int precision;
    /** 2 idle power-off time can be set, 1 standby code can be set, 0 neither */
    private int standByTime;
    private int fixed;
    /**
     * A single string rather than a list, null until set.
     */
    private String supportUnits;
    private int supportMicroMeasure;
    /**
     * Kept apart from the standByTime flag above, which only says which setting can be changed.
     */
    private int standByTimeValue;

    public double getWeight() {
        return weight;
    }

    public void setWeight(double weight) {
        this.weight = weight;
    }

    public String getWeightUnit() {
        return weightUnit;
    }

    public void setWeightUnit(String weightUnit) {
        this.weightUnit = weightUnit;
    }

    public int getType() {
        return type;
    }

    public void setType(int type) {
        this.type = type;
    }

    public boolean isOverWeight() {
        return overWeight;
    }

    public void setOverWeight(boolean overWeight) {
        this.overWeight = overWeight;
    }

    public int getIsSteady() {
        return isSteady;
    }

    public void setIsSteady(int isSteady) {
        this.isSteady = isSteady;
    }

    public int getPrecision() {
        return precision;
    }

    public void setPrecision(int precision) {
        this.precision = precision;
    }

    public int getStandByTime() {
        return standByTime;
    }

    public void setStandByTime(int standByTime) {
        this.standByTime = standByTime;
    }

    public int getFixed() {
        return fixed;
    }

    public void setFixed(int fixed) {
        this.fixed = fixed;
    }

    public String getSupportUnits() {
        return supportUnits;
    }

    public void setSupportUnits(String supportUnits) {
        this.supportUnits = supportUnits;
    }

    public int getSupportMicroMeasure() {
        return supportMicroMeasure;
    }

    public void setSupportMicroMeasure(int supportMicroMeasure) {
        this.supportMicroMeasure = supportMicroMeasure;
    }

    public int getStandByTimeValue() {
        return standByTimeValue;
    }

    public void setStandByTimeValue(int standByTimeValue) {
        this.standByTimeValue = standByTimeValue;
    }

    @Override
    public String toString() {
        return "H5ScaleDataBean{weight=" + weight + ", weightUnit=" + weightUnit + ", type=" + type + ", overWeight=" + overWeight
                + ", isSteady=" + isSteady + ", precision=" + precision + ", standByTime=" + standByTime + ", fixed=" + fixed
                + ", supportUnits=" + supportUnits + ", supportMicroMeasure=" + supportMicroMeasure + ", standByTimeValue=" + standByTimeValue + "}";
    }
}
