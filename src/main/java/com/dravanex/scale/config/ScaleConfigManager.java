/*
 * Eagerly created singleton that owns one BleScaleConfig for the whole app. getScaleConfig always
 * returns that same mutable instance, so a change made by any caller is seen by all.
 */
package com.dravanex.scale.config;

import com.dravanex.scale.model.BleScaleConfig;

/**
 * Holds the one scale configuration of the app.
 */
public class ScaleConfigManager {
    private static final ScaleConfigManager instance = new ScaleConfigManager();
    private final BleScaleConfig scaleConfig = new BleScaleConfig();

    public static ScaleConfigManager getInstance() {
        return instance;
    }

    public BleScaleConfig getScaleConfig() {
        return scaleConfig;
    }
}
