package com.kingnew.overseaspub.system.constant;

/**
 * Weight units the app shows.
 */
public interface SystemConst {
    int WEIGHT_TYPE_G = 0;
    int WEIGHT_TYPE_ML = 1;
    int WEIGHT_TYPE_OZ = 2;
    int WEIGHT_TYPE_LB_OZ = 3;
    int WEIGHT_TYPE_MILKML = 4;
}
