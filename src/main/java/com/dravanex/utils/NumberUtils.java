package com.dravanex.utils;

import java.math.BigDecimal;
import java.math.RoundingMode;

public class NumberUtils {

    /**
     * One decimal, rounded half up: 0.1f gives "0.1", 1f gives "1.0".
     */
    public static String format(float value) {
        return new BigDecimal(Float.toString(value)).setScale(1, RoundingMode.HALF_UP).toPlainString();
    }
}
