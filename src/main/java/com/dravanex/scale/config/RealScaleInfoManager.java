package com.dravanex.scale.config;

import com.dravanex.scale.model.ScaleInfo;

/**
 * Passes what the scale in use reports about itself (category, unit) to the one listener set by
 * the measuring page.
 */
public class RealScaleInfoManager {
    private static final RealScaleInfoManager instance = new RealScaleInfoManager();
    private RealScaleInfoListener realScaleInfoListener;

    public static RealScaleInfoManager getInstance() {
        return instance;
    }

    public void setRealScaleInfoListener(RealScaleInfoListener listener) {
        realScaleInfoListener = listener;
    }

    public void onScaleInfo(ScaleInfo scaleInfo) {
        RealScaleInfoListener listener = realScaleInfoListener;
        if (listener != null) {
            listener.onScaleInfo(scaleInfo);
        }
    }
}
