/*
 * Base RxJava observer adding cancel, which disposes only if not already disposed.
 */
package com.yolanda.health.qingniuplus.base.net.subscribers

import io.reactivex.observers.DisposableObserver

abstract class BaseSubscriber<T> : DisposableObserver<T>() {
    //解绑定
    fun cancel() {
        if (!isDisposed) {
            dispose()
        }
    }
}
