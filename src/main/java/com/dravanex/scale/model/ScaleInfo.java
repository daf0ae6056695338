package com.dravanex.scale.model;

/**
 * What a scale reports about itself with each reading: its category and the unit it shows
 * (1 g, 2 ml, 3 oz, 4 lb:oz, 5 milk ml).
 */
public class ScaleInfo {
    private int scaleCategory;
    private int scaleUnit;

    public int getScaleCategory() {
        return scaleCategory;
    }

    public void setScaleCategory(int scaleCategory) {
        this.scaleCategory = scaleCategory;
    }

    public int getScaleUnit() {
        return scaleUnit;
    }

    public void setScaleUnit(int scaleUnit) {
        this.scaleUnit = scaleUnit;
    }
}
