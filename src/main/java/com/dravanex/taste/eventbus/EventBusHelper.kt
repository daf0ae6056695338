/*
 * Posts BusMsgModel messages to the default EventBus, either as given or built from a bare action
 * with no payload.
 */
package com.dravanex.taste.eventbus

import org.greenrobot.eventbus.EventBus

object EventBusHelper {
    private val mEventBus: EventBus = EventBus.getDefault()

    fun <T> post(busMsgModel: BusMsgModel<T>) {
        mEventBus.post(busMsgModel)
    }

    fun post(action: String) {
        mEventBus.post(BusMsgModel<Any>(action))
    }

}
