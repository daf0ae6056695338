/*
 * Integer codes for kinds of scale, held as interface constants that are implicitly public, static
 * and final. Most are offsets from SCALE_BLE_DEFAULT (100): broadcast kinds take 120 to 126, and
 * connected kinds take 101 and 127 to 134, so a new code needs an unused offset. The value -1
 * marks an unmatched SDK company.
 */
package com.dravanex.scale.constant;

public interface ScaleType {

    int SCALE_ERROR_COMPANY = -1;             //未匹配到SDK公司

    int YOLANDA_BLE_OLD = 1; //古老体脂秤

    int SCALE_BLE_DEFAULT = 100;          //通用蓝牙连接
    int SCALE_BLE_FOODIET = SCALE_BLE_DEFAULT + 1; //功能食谱秤
    int SCALE_BLE_DOUBLE = SCALE_BLE_DEFAULT + 30;             // 双频
    int SCALE_BLE_DOUBLE_WSP = SCALE_BLE_DEFAULT + 31;            //小程序双频
    int SCALE_BLE_EIGHT_ELECTRODES = SCALE_BLE_DEFAULT + 27;   //八电极 127
    int SCALE_BLE_VA = SCALE_BLE_DEFAULT + 28;                 //无孕期 128
    int SCALE_BLE_VA_TN = SCALE_BLE_DEFAULT + 29;              //有孕期 129
    int SCALE_BLE_NEW_DOUBLE_WSP = SCALE_BLE_DEFAULT + 32;              //双频
    int SCALE_BLE_NEW_DOUBLE_WSP_BATHROOM = SCALE_BLE_DEFAULT + 33;
    int SCALE_BLE_VA_EIGHT = SCALE_BLE_DEFAULT + 34;              //无孕期

    int SCALE_BROADCAST_SINGLE = SCALE_BLE_DEFAULT + 20;     //单频 120
    int SCALE_BROADCAST_DOUBLE = SCALE_BLE_DEFAULT + 21;     //双频
    int SCALE_BROADCAST_SINGLE_OKOK = SCALE_BLE_DEFAULT + 22;    //单频
    int SCALE_BROADCAST_SINGLE_FOODIET = SCALE_BLE_DEFAULT + 23; //单频
    int SCALE_BROADCAST_DOUBLE_QS1 = SCALE_BLE_DEFAULT + 24;    //双频
    int SCALE_BROADCAST_DOUBLE_FOODIET = SCALE_BLE_DEFAULT + 25;    //双频
    int SCALE_BROADCAST_QN_HS = SCALE_BLE_DEFAULT + 26;
}
