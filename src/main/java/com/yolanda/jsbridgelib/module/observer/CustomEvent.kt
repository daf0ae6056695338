/*
 * Keeps a list of distinct observers and calls update on each, in registration order, with an
 * event type and data.
 */
package com.yolanda.jsbridgelib.module.observer

/**
 * 功能描述  被观察者，分发页面事件
 */
class CustomEvent {

    private val observers = ArrayList<Observer>()

    fun registerObserver(observer: Observer) {
        if (!observers.contains(observer)) {
            observers.add(observer)
        }
    }

    fun notifyObservers(type: String, data: Any?) {
        observers.forEach {
            it.update(type, data)
        }
    }
}
