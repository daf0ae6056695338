/*
 * Observer that disposes itself on the first value and ignores errors and completion.
 */
package com.yolanda.health.qingniuplus.base.net.subscribers

/**
 * 消费后自动cancel
 */
open class AutoCancelObserver<T> : BaseSubscriber<T>() {
    override fun onNext(value: T) {
        if (!isDisposed) {
            dispose()
        }
    }

    override fun onError(e: Throwable) {}

    override fun onComplete() {}
}
