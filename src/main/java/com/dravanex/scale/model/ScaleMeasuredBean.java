package com.dravanex.scale.model;

/**
 * A finished measurement handed to MeasurePresenter. The kitchen-scale decoders stream readings
 * through FoodMeasureCallback.getFoodScaleData instead and produce none of these.
 */
public class ScaleMeasuredBean {
}
