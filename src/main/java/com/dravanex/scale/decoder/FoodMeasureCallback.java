package com.dravanex.scale.decoder;

import com.dravanex.qnble.scanner.ScanResult;
import com.dravanex.scale.model.ScaleMeasuredBean;

import java.util.ArrayList;
import java.util.List;

/**
 * What a kitchen-scale decoder reports to its manager.
 */
public interface FoodMeasureCallback {

    /**
     * One decoded reading. weight is in grams (negative when isWeightNegative), weightRatio the weight
     * step (1.0 or 0.1 g), supportUnitList the unit bit codes the scale offers (1 g, 2 ml,
     * 4 milk ml, 8 oz, 16 lb), scaleOvertime the idle power-off time in seconds and curUnitRatio
     * the decimals the scale shows.
     */
    void getFoodScaleData(boolean isWeightPeel, boolean isWeightNegative, boolean isWeightOverload, double weight, int scaleVersion, boolean isSteady, ScanResult result, double weightRatio, boolean isStandby, boolean isSupportAppSwitchUnit, boolean isSupportAppPeel, ArrayList<Integer> supportUnitList,
                          double scaleOvertime, int curUnitRatio, boolean isSupportSetScaleOvertime, boolean isSupportMicroMeasureMode, int bleVersion);

    void onError(String mac, int errorCode);

    void onGetData(ScaleMeasuredBean bean);

    void onGetRealTimeWeight(double weight, double ratio);

    void onGetStoreData(List<ScaleMeasuredBean> dataList);

    void onMeasureStateChange(int status);

    void onScanScale(ScanResult result);
}
