/*
 * Page navigation options carried between components as a Parcelable; jsUrl derives the full page
 * address from url through H5Utils on each read.
 */
package com.yolanda.jsbridgelib.bean

import android.os.Parcel
import android.os.Parcelable
import com.yolanda.jsbridgelib.util.H5Utils

/**
 * 页面跳转参数
 */
class NavigateBean() : Parcelable {
    var url: String? = null
    var replace: Int = 0
    var direction: String = ""
    var supportPhysicsBack: Int = 1
    var mark: String = ""
    var immersion: Int = 0
    var hidden: Int = 0
    var alpha: Float = 1f
    var navColor: String? = null

    /**
     * 完整的页面地址
     */
    val jsUrl: String
        get() = H5Utils.getJsUrl(url)

    /**
     * Fields must be read in exactly the order writeToParcel writes them; reordering either side
     * shifts every later value.
     */
    constructor(parcel: Parcel) : this() {
        url = parcel.readString()
        replace = parcel.readInt()
        // A null string read back becomes empty for the non-null fields, while url and navColor
        // stay nullable.
        direction = parcel.readString() ?: ""
        supportPhysicsBack = parcel.readInt()
        mark = parcel.readString() ?: ""
        immersion = parcel.readInt()
        hidden = parcel.readInt()
        alpha = parcel.readFloat()
        navColor = parcel.readString()
    }

    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeString(url)
        parcel.writeInt(replace)
        parcel.writeString(direction)
        parcel.writeInt(supportPhysicsBack)
        parcel.writeString(mark)
        parcel.writeInt(immersion)
        parcel.writeInt(hidden)
        parcel.writeFloat(alpha)
        parcel.writeString(navColor)
    }

    override fun describeContents(): Int = 0

    /**
     * The companion is named CREATOR, the static field Parcelable unmarshalling looks up.
     */
    companion object CREATOR : Parcelable.Creator<NavigateBean> {
        override fun createFromParcel(parcel: Parcel): NavigateBean = NavigateBean(parcel)

        override fun newArray(size: Int): Array<NavigateBean?> = arrayOfNulls(size)
    }
}
