/*
 * Registers each activity with the default EventBus in onCreate and unregisters it in onDestroy
 * before the superclass runs, so messages arrive only between those two calls.
 */
package com.dravanex.taste.mvp.activity

import android.os.Bundle
import androidx.appcompat.app.AppCompatActivity
import com.dravanex.taste.eventbus.BusMsgModel
import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode

/**
 * 在 onCreate 至 onDestroy 之间接收 EventBus 消息，子类重写 onFetchBusMsg 处理
 */
open class EventBusActivity : AppCompatActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        EventBus.getDefault().register(this)
    }

    override fun onDestroy() {
        EventBus.getDefault().unregister(this)
        super.onDestroy()
    }

    /**
     * This subscriber method in the base class lets EventBus register subclasses that declare none
     * of their own; MAIN delivers each message on the main thread.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    open fun onFetchBusMsg(event: BusMsgModel<*>) {
    }
}
