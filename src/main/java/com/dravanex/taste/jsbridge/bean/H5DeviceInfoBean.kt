/*
 * Device details that Gson maps to snake_case keys; isValid is true only when all four strings are
 * non-empty, so a default-constructed instance is invalid.
 */
package com.dravanex.taste.jsbridge.bean

import com.google.gson.annotations.SerializedName

data class H5DeviceInfoBean(
    @SerializedName("firmware_version")
    var firmwareVersion: String = "",
    @SerializedName("device_model")
    var deviceModel: String = "",
    @SerializedName("mac")
    var mac: String = "",
    @SerializedName("scale_name")
    var scaleName: String = ""
) {
    fun isValid() = firmwareVersion.isNotEmpty() && deviceModel.isNotEmpty() && mac.isNotEmpty() && scaleName.isNotEmpty()
}
