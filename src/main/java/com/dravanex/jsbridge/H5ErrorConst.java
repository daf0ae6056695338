package com.dravanex.jsbridge;

/**
 * Codes sent to the page through the fail callbacks: 10xx cover Bluetooth, location and connection
 * state, 1102 bad arguments, 1103 unknown, 1205 token, 1301 log upload.
 */
public interface H5ErrorConst {

    //ERROR
    int ERROR_LOCATION_PERMISSIONS_CLOSE = 1001;//定位权限未开启
    int ERROR_BLUETOOTH_CLOSE = 1002;//手机蓝牙开关未打开
    int ERROR_BLUETOOTH_UNKNOWN_STATE = 1003;//蓝牙未准备好，无法扫描设备
    int ERROR_BLUETOOTH_NO_PERMISSIONS = 1004;//权限被拒绝
    int ERROR_STOP_SCAN = 1005;//停止扫描失败
    int ERROR_DISCONNECT_DEVICE = 1006;//未连接设备或设备已断开
    int ERROR_NO_CHARACTERISTIC_VALE = 1007;//该特征值不支持此操作
    int ERROR_START_SCAN = 1008;//未搜索到设备，请检查手机蓝牙和定位是否准备好
    int ERROR_CONNECT_DEVICE = 1009;//连接没建立
    int ERROR_POSITION_CLOSE = 1010;//位置信息不可用。
    int ERROR_BLUETOOTH_SYSTEM = 1011;//蓝牙服务未初始化。
    int ERROR_CONNECT_TIMEOUT = 1012;//连接超时。

    int ERROR_ARGUMENT_ILLEGAL = 1102;//API 的参数错误

    int ERROR_UNKNOWN_ERROR = 1103;//未知错误

    int ERROR_UPLOAD_FAIL = 1301;//上传日志失败

    int ERROR_ONE_KEY_LOGIN_TOKEN_ERROR = 1205;//try all token error
}
