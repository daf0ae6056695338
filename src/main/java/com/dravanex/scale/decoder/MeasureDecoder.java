/*
 * Base for decoders that turn scale readings into BleScaleData records. It holds the scale, user
 * and MeasureCallback given at construction, and every factory helper copies the scale's MAC into
 * its record, so scale must be set before any of them runs. createBasicData covers readings with
 * two impedance values, while createDetailedData and createFullMeasureData take ten per-segment
 * values and also derive the two summary impedances. createMeasuredBean then pairs a record with a
 * user. setMeasureState reports state changes to the callback, and the two range helpers rescale
 * raw integers.
 */
package com.dravanex.scale.decoder;

import android.os.Handler;
import android.os.Looper;

import com.dravanex.scale.model.BleScale;
import com.dravanex.scale.model.BleScaleData;
import com.dravanex.scale.model.BleUser;
import com.dravanex.scale.model.ScaleMeasuredBean;

import java.util.Date;

public abstract class MeasureDecoder implements Decoder {

    /**
     * Supplies the MAC for every record built, and also the method for records from
     * createBasicData.
     */
    protected BleScale scale;
    /**
     * 用户
     */
    protected BleUser user;

    /**
     * 回调
     */
    protected MeasureCallback callback;
    /**
     * Bound to the main looper, so anything posted through it runs on the main thread whatever
     * thread decoding happens on.
     */
    protected Handler mainHandler = new Handler(Looper.getMainLooper());

    /**
     * 测量状态
     */
    protected int measureState = 1;
    /**
     * 测量的模式
     */
    protected int mode;

    protected int index;

    public MeasureDecoder(BleScale scale, BleUser user, MeasureCallback callback) {
        this.scale = scale;
        this.user = user;
        this.callback = callback;
    }

    /**
     * The user comes in as a parameter rather than from the user field, so a caller can attach any
     * user to the record.
     */
    protected ScaleMeasuredBean createMeasuredBean(BleScaleData measuredData, BleUser bleUser) {
        ScaleMeasuredBean bean = new ScaleMeasuredBean();
        bean.setData(measuredData);
        bean.setUser(bleUser);
        return bean;
    }

    /**
     * Each impedance value is stored twice, as the plain and the true resistance, and the method
     * comes from scale.getAlgorithm().
     */
    protected BleScaleData createBasicData(double weight, Date measureTime, int resistance50, int resistance500, boolean isHasWeight) {
        BleScaleData measuredData = new BleScaleData();
        measuredData.setHasMeasured(isHasWeight);

        //weight
        measuredData.setWeight(weight);
        measuredData.setMeasureTime(measureTime);
        //阻抗
        measuredData.setResistance50(resistance50);
        measuredData.setResistance500(resistance500);
        measuredData.setTrueResistance50(resistance50);
        measuredData.setTrueResistance500(resistance500);
        measuredData.setMac(scale.getMac());
        measuredData.setMethod(scale.getAlgorithm());
        return measuredData;
    }

    /**
     * Joins the ten stored segment values with commas: all 20 values first (LH, RH, LF, RF, T),
     * then the 100 values in the same order. It reads the getters, so it must run after the
     * setters have filled the record.
     */
    public void buildOriginResistances(BleScaleData measuredData) {
        String originResistances =
                measuredData.getResistanceLH20() + "," + measuredData.getResistanceRH20() + "," +
                        measuredData.getResistanceLF20() + "," + measuredData.getResistanceRF20() + "," +
                        measuredData.getResistanceT20() + "," + measuredData.getResistanceLH100() + "," +
                        measuredData.getResistanceRH100() + "," + measuredData.getResistanceLF100() + "," +
                        measuredData.getResistanceRF100() + "," + measuredData.getResistanceT100();
        measuredData.setOriginResistances(originResistances);
    }

    /**
     * 创建详细的testData 用于算法
     *
     * @param weight      体重
     * @param measureTime 测量时间
     * @return 测量数据
     */
    protected BleScaleData createDetailedData(double weight,
                                              Date measureTime,
                                              boolean isHasWeight,
                                              double resistanceLH20,
                                              double resistanceLH100,
                                              double resistanceRH20,
                                              double resistanceRH100,
                                              double resistanceLF20,
                                              double resistanceLF100,
                                              double resistanceRF20,
                                              double resistanceRF100,
                                              double resistanceT20,
                                              double resistanceT100) {
        BleScaleData measuredData = new BleScaleData();
        measuredData.setHasMeasured(isHasWeight);

        //weight
        measuredData.setWeight(weight);
        measuredData.setMeasureTime(measureTime);
        measuredData.setMac(scale.getMac());

        // Fixed at 7 here, whereas createBasicData takes the method from the scale.
        measuredData.setMethod(7);

        // The summary impedances are the LH and RH 20 values summed, then the LH and RH 100 values
        // summed, truncated toward zero by the int cast. For example, 400.6 + 410.7 = 811.3 gives
        // 811. Sums outside int range saturate at Integer.MAX_VALUE or Integer.MIN_VALUE.
        int resistance50 = (int) (resistanceLH20 + resistanceRH20);
        int resistance500 = (int) (resistanceLH100 + resistanceRH100);

        //阻抗
        measuredData.setResistance50(resistance50);
        measuredData.setResistance500(resistance500);
        measuredData.setTrueResistance50(resistance50);
        measuredData.setTrueResistance500(resistance500);

        //原始阻抗20和100
        measuredData.setResistanceLH20(resistanceLH20);
        measuredData.setResistanceLH100(resistanceLH100);
        measuredData.setResistanceLF20(resistanceLF20);
        measuredData.setResistanceLF100(resistanceLF100);
        measuredData.setResistanceRH20(resistanceRH20);
        measuredData.setResistanceRH100(resistanceRH100);
        measuredData.setResistanceRF20(resistanceRF20);
        measuredData.setResistanceRF100(resistanceRF100);
        measuredData.setResistanceT20(resistanceT20);
        measuredData.setResistanceT100(resistanceT100);

        // Called last because it reads back the values set just above.
        buildOriginResistances(measuredData);
        return measuredData;
    }

    /**
     * Concatenates doubles, so 400 and 410 as the first two arguments yield a string starting
     * "400.0,410.0,".
     */
    public String createOriginResistances(double resistanceLH20,
                                          double resistanceRH20,
                                          double resistanceLF20,
                                          double resistanceRF20,
                                          double resistanceT20,

                                          double resistanceLH100,
                                          double resistanceRH100,
                                          double resistanceLF100,
                                          double resistanceRF100,
                                          double resistanceT100) {

        return resistanceLH20 + "," + resistanceRH20 + "," + resistanceLF20 + "," + resistanceRF20 + "," + resistanceT20 + "," +
                resistanceLH100 + "," + resistanceRH100 + "," + resistanceLF100 + "," + resistanceRF100 + "," + resistanceT100;
    }

    /**
     * 创建详细的testData 用于算法
     *
     * @param weight      体重
     * @param measureTime 测量时间
     * @return 测量数据
     */
    protected BleScaleData createFullMeasureData(double weight,
                                                 Date measureTime,
                                                 boolean isHasWeight,
                                                 double resistanceLH20,
                                                 double resistanceLH100,
                                                 double resistanceRH20,
                                                 double resistanceRH100,
                                                 double resistanceLF20,
                                                 double resistanceLF100,
                                                 double resistanceRF20,
                                                 double resistanceRF100,
                                                 double resistanceT20,
                                                 double resistanceT100,

                                                 double originLh20,
                                                 double originLh100,

                                                 double originRh20,
                                                 double originRh100,

                                                 double originLf20,
                                                 double originLf100,

                                                 double originRf20,
                                                 double originRf100,
                                                 double originT20,
                                                 double originT100) {
        // Builds the same record as createDetailedData, except that the origin string comes from
        // the separate origin values, so it can differ from the stored segment resistances.
        BleScaleData measureData = new BleScaleData();
        measureData.setHasMeasured(isHasWeight);

        //weight
        measureData.setWeight(weight);
        measureData.setMeasureTime(measureTime);
        measureData.setMac(scale.getMac());

        measureData.setMethod(7);

        // Derived from the segment values, not the origin ones, with the same truncation as in
        // createDetailedData.
        int resistance50 = (int) (resistanceLH20 + resistanceRH20);
        int resistance500 = (int) (resistanceLH100 + resistanceRH100);

        //阻抗
        measureData.setResistance50(resistance50);
        measureData.setResistance500(resistance500);
        measureData.setTrueResistance50(resistance50);
        measureData.setTrueResistance500(resistance500);

        //原始阻抗20和100
        measureData.setResistanceLH20(resistanceLH20);
        measureData.setResistanceLH100(resistanceLH100);
        measureData.setResistanceLF20(resistanceLF20);
        measureData.setResistanceLF100(resistanceLF100);
        measureData.setResistanceRH20(resistanceRH20);
        measureData.setResistanceRH100(resistanceRH100);
        measureData.setResistanceRF20(resistanceRF20);
        measureData.setResistanceRF100(resistanceRF100);
        measureData.setResistanceT20(resistanceT20);
        measureData.setResistanceT100(resistanceT100);

        // Reorders the interleaved origin parameters into all 20 values followed by all 100
        // values.
        measureData.setOriginResistances(createOriginResistances(originLh20, originRh20,
                originLf20, originRf20, originT20, originLh100, originRh100, originLf100, originRf100, originT100));
        return measureData;
    }


    /**
     * 设置测量状态
     *
     * @param measureState 测量状态
     */
    protected void setMeasureState(int measureState) {
        // Returning on an unchanged state keeps the callback from hearing the same state twice in
        // a row. The field still updates when callback is null.
        if (this.measureState == measureState) {
            return;
        }
        this.measureState = measureState;
        if (callback != null) {
            callback.onMeasureStateChange(measureState);
        }
    }

    /**
     * 除以10达到范围内
     *
     * @param num   要处理的值
     * @param value 除数
     * @return 处理后的值
     */
    protected double divideToRange(int num, double value) {
        // Divides, then keeps dividing by 10 until the result is at most 250: 56000 / 10 = 5600,
        // then 560, then 56.0. A result already at or below 250, including any negative one, comes
        // back unchanged. value must be nonzero, since a positive num over 0 gives Infinity, which
        // dividing by 10 never reduces.
        double result = num / value;
        while (result > 250) {
            result /= 10.0;
        }
        return result;
    }

    /**
     * 乘以后除以10达到范围内
     *
     * @param num   要处理的值
     * @param value 乘数
     * @return 处理后的值
     */
    protected double multiplyToRange(int num, double value) {
        // Same rescaling after multiplying: 3000 * 1.0 becomes 300 and then 30.0, while 1234 *
        // 0.1, about 123.4, is returned as is.
        double result = num * value;
        while (result > 250) {
            result /= 10.0;
        }
        return result;
    }


    /**
     * Affects only records built after the call, since the MAC and method are copied into each
     * record when it is built.
     */
    public void setScale(BleScale scale) {
        this.scale = scale;
    }

    /**
     * None of the helpers here read this field; createMeasuredBean takes its user as a parameter.
     */
    public void setUser(BleUser user) {
        this.user = user;
    }
}
