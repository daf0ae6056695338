package com.dravanex.jsbridge.model

import android.annotation.SuppressLint
import android.os.Parcelable

import kotlinx.android.parcel.Parcelize

/**
 * 每个页面初始化时的一些配置
 */
@SuppressLint("ParcelCreator")
@Parcelize
data class ConfigBean(
        var immersion: Int = 0, //是否全屏显示状态栏，默认否
        var navColor: String = "", //状态栏颜色
        var isHidden: Int = 0, //是否隐藏状态栏颜色
        var alpha: Double = 1.0, //状态栏透明度
        var replace: Int = 0 //是否关闭当前
) : Parcelable
