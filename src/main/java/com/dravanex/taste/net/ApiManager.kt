/*
 * Base for Retrofit API clients, where a subclass supplies createService and reads the resulting
 * service. There are three Retrofit setups: the lazy retrofit over the shared OkHttp client and
 * baseUrl, a fresh one per call over otherOkClient, and a fresh one per call over the update
 * client and updateUrl. Responses wrapped in BaseRespondResult go through ResultFunc, which
 * unwraps data or fails on a non-200 code. HttpResultFunc then turns any error into an
 * ExceptionEngine result. The extension functions run work on io and deliver on the main thread,
 * while currentThread keeps everything on the subscribing thread.
 */
package com.dravanex.taste.net

import com.google.gson.Gson
import com.dravanex.taste.net.entry.BaseRespondResult
import com.dravanex.taste.net.entry.BaseStateResult
import com.dravanex.taste.net.errors.ExceptionEngine
import com.dravanex.taste.net.errors.ServerException
import io.reactivex.Observable
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.functions.Function
import io.reactivex.schedulers.Schedulers
import retrofit2.Retrofit
import retrofit2.adapter.rxjava2.RxJava2CallAdapterFactory
import retrofit2.converter.gson.GsonConverterFactory

abstract class ApiManager<S> {
    /**
     * createService runs once, on first access; later reads return the same instance.
     */
    val service by lazy {
        createService.invoke()
    }

    /**
     * baseUrl is read only when this is first accessed, so a later baseUrl change does not reach
     * this instance.
     */
    open val retrofit: Retrofit by lazy {
        Retrofit.Builder()
            .client(OkHttpClientManager.instance.okHttpClient)
            .baseUrl(baseUrl)
            .addConverterFactory(GsonConverterFactory.create(Gson()))
            .addCallAdapterFactory(RxJava2CallAdapterFactory.create())
            .build()
    }

    abstract val createService: () -> S

    /**
     * Mutable; getOtherRetrofit reads it on every call.
     */
    var baseUrl: String = "https://api.service.example"

    // The system property taste.update.url points the update client at another server.
    private val updateUrl: String = System.getProperty("taste.update.url") ?: "https://gateway.service.example/"

    /**
     * Trampoline schedulers keep subscription, emission and disposal on the thread that
     * subscribes, so the request blocks that thread.
     */
    fun <T> currentThread(observable: Observable<BaseRespondResult<T>>): Observable<T> {
        return observable.map(
            ResultFunc()
        ).onErrorResumeNext(
            HttpResultFunc()
        )
            .observeOn(Schedulers.trampoline())
            .subscribeOn(Schedulers.trampoline())
            .unsubscribeOn(Schedulers.trampoline())
    }

    /**
     * Builds a new Retrofit each call from the current otherOkClient, so a client set through
     * setOkHttpClient applies to later calls.
     */
    fun getOtherRetrofit(): Retrofit {
        return Retrofit.Builder()
            .client(OkHttpClientManager.instance.otherOkClient)
            .baseUrl(baseUrl)
            .addConverterFactory(GsonConverterFactory.create(Gson()))
            .addCallAdapterFactory(RxJava2CallAdapterFactory.create())
            .build()
    }

    fun getUpdateRetrofit(): Retrofit {
        return Retrofit.Builder()
            .client(OkHttpClientManager.instance.updateOkClient)
            .baseUrl(updateUrl)
            .addConverterFactory(GsonConverterFactory.create(Gson()))
            .addCallAdapterFactory(RxJava2CallAdapterFactory.create())
            .build()
    }

    /**
     * 请求结果过滤
     **/
    private inner class ResultFunc<T> : Function<BaseRespondResult<T>, T> {
        /**
         * A response with code 404 throws ServerException(404, msg), which downstream
         * onErrorResumeNext passes to HttpResultFunc.
         */
        override fun apply(httpResult: BaseRespondResult<T>): T {
            if (httpResult.code != 200) {
                throw ServerException(httpResult.code, httpResult.msg)
            }
            // A 200 response with null data throws here and likewise reaches HttpResultFunc.
            return httpResult.data!!
        }
    }

    private inner class HttpResultFunc<T> :
        Function<Throwable, Observable<T>> {
        override fun apply(throwable: Throwable?): Observable<T> {
            // Replaces the failing stream with one that errors with the ExceptionEngine result.
            return Observable.error(ExceptionEngine.handleException(throwable))
        }
    }

    /**
     * For state-only responses: the result passes through unchanged if its code is 200. An
     * exception thrown inside doOnNext becomes onError and is then converted by HttpResultFunc.
     */
    fun Observable<BaseStateResult>.preStateThread(): Observable<BaseStateResult> {
        return subscribeOn(Schedulers.io())
            .doOnNext { result ->
                if (result.code != 200) {
                    throw ServerException(result.code, result.msg)
                }
            }
            .onErrorResumeNext(
                HttpResultFunc()
            )
            .observeOn(AndroidSchedulers.mainThread())
            .unsubscribeOn(Schedulers.io())
    }

    /**
     * No response-code check; only error conversion and the io-to-main thread switch.
     */
    fun <T> Observable<T>.preThread(): Observable<T> {
        return subscribeOn(Schedulers.io())
            .onErrorResumeNext(
                HttpResultFunc()
            )
            .observeOn(AndroidSchedulers.mainThread())
            .unsubscribeOn(Schedulers.io())
    }

    /**
     * map sits above subscribeOn but still runs on the io thread, because emissions start there.
     */
    fun <T> Observable<BaseRespondResult<T>>.standardPreThread(): Observable<T> {
        return map(ResultFunc())
            .subscribeOn(Schedulers.io())
            .onErrorResumeNext(
                HttpResultFunc()
            )
            .observeOn(AndroidSchedulers.mainThread())
            .unsubscribeOn(Schedulers.io())
    }

}
