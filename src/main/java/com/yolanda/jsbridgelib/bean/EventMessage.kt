package com.yolanda.jsbridgelib.bean

/**
 * 页面间的事件消息
 * @param code 消息类型，1为页面事件
 * @param id 事件名
 * @param data 事件数据
 */
class EventMessage<T>(val code: Int, val id: String, val data: T)
