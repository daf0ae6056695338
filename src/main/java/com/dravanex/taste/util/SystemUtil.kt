/*
 * Small device checks: two compare Build.MANUFACTURER case-insensitively against fixed names, and
 * one asks PackageManager whether a package is installed.
 */
package com.dravanex.taste.util

import android.content.Context
import android.content.pm.PackageManager
import android.os.Build

/**
 * 设备与已安装应用的判断
 */
object SystemUtil {

    fun isHuaWei(): Boolean = Build.MANUFACTURER.equals("HUAWEI", ignoreCase = true)

    fun isXiaoMi(): Boolean = Build.MANUFACTURER.equals("Xiaomi", ignoreCase = true)

    /**
     * 判断应用是否已安装
     */
    fun checkIfAppExist(context: Context, packageName: String): Boolean {
        // getPackageInfo throws NameNotFoundException for a package that is not installed, so
        // reaching the next line means the package exists.
        return try {
            context.packageManager.getPackageInfo(packageName, 0)
            true
        } catch (e: PackageManager.NameNotFoundException) {
            false
        }
    }
}
