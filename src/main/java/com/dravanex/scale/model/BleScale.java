/*
 * Holds one scale's address, model id and integer category as three mutable fields behind plain
 * getters and setters. Nothing here checks or converts them, so the two strings stay null and the
 * category stays 0 until set.
 */
package com.dravanex.scale.model;

/**
 * The scale being measured: its address, internal model and category (see ScaleType).
 */
public class BleScale {
    private String mac;
    private String modelId;
    private int scaleCategory;

    public String getMac() {
        return mac;
    }

    public void setMac(String mac) {
        this.mac = mac;
    }

    public String getModelId() {
        return modelId;
    }

    public void setModelId(String modelId) {
        this.modelId = modelId;
    }

    public int getScaleCategory() {
        return scaleCategory;
    }

    public void setScaleCategory(int scaleCategory) {
        this.scaleCategory = scaleCategory;
    }
}
