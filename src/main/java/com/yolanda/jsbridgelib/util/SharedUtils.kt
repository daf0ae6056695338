/*
 * Wraps one private preferences file. init must run first, because reading the lateinit sp before
 * then throws UninitializedPropertyAccessException.
 */
package com.yolanda.jsbridgelib.util

import android.content.Context
import android.content.SharedPreferences

object SharedUtils {

    const val FILE_NAME = "JsLibrary"
    lateinit var sp: SharedPreferences

    fun init(context: Context) {
        // The application context keeps the object from holding on to a short-lived Activity.
        sp = context.applicationContext.getSharedPreferences(FILE_NAME, Context.MODE_PRIVATE)
    }

    fun getBoolean(key: String, defValue: Boolean): Boolean {
        return sp.getBoolean(key, defValue)
    }

    fun putBoolean(key: String, value: Boolean) {
        // apply updates memory at once and writes to disk later, so contains sees the key
        // immediately.
        sp.edit().putBoolean(key, value).apply()
    }

    fun contains(key: String): Boolean {
        return sp.contains(key)
    }

}
