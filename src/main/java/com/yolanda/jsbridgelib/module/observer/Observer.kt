/*
 * Receives a notification tagged by a type string with optional data.
 */
package com.yolanda.jsbridgelib.module.observer

/**
 * 功能描述  观察者
 */
interface Observer {
    fun update(type:String,data:Any?)
}
