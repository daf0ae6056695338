/*
 * Receives the ScaleInfo for the scale currently in use.
 */
package com.dravanex.scale.config;

import com.dravanex.scale.model.ScaleInfo;

public interface RealScaleInfoListener {
    void onScaleInfo(ScaleInfo scaleInfo);
}
