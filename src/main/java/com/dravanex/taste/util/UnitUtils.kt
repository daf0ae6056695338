/*
 * Holds the weight unit index last set, as process-wide state in this object, and turns it into a
 * short unit name string.
 */
package com.dravanex.taste.util

import android.content.Context
import com.kingnew.overseaspub.system.constant.SystemConst

/**
 * 当前称重单位（秤上报的单位），以及交给H5的单位名称
 */
object UnitUtils {

    /**
     * Grams until setCurrentUnitIndex is first called.
     */
    private var currentUnitIndex = SystemConst.WEIGHT_TYPE_G

    fun setCurrentUnitIndex(index: Int) {
        currentUnitIndex = index
    }

    /**
     * The names are the ones the page writes with setUnit.
     */
    fun currentUnitString(context: Context): String = when (currentUnitIndex) {
        // Index 3 gives "lb"; any index not matched below, such as 0 or 7, gives "g".
        SystemConst.WEIGHT_TYPE_ML -> "ml"
        SystemConst.WEIGHT_TYPE_OZ -> "oz"
        SystemConst.WEIGHT_TYPE_LB_OZ -> "lb"
        SystemConst.WEIGHT_TYPE_MILKML -> "milkml"
        else -> "g"
    }
}
