/*
 * Open RxJava observer whose onNext, onError and onComplete all do nothing.
 */
package com.yolanda.health.qingniuplus.base.net.subscribers

open class DefaultSingleSubscriber<T> : BaseSubscriber<T>() {
    override fun onNext(t: T & Any) {}
    override fun onError(e: Throwable) {}
    override fun onComplete() {}
}
