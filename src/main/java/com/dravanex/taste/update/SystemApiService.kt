/*
 * Declares the Retrofit endpoint for the version check. It is a GET whose reply is an RxJava
 * stream of a wrapped OnCheckNewVersionBean.
 */
package com.dravanex.taste.update

import com.dravanex.taste.net.entry.BaseRespondResult
import com.dravanex.taste.update.bean.OnCheckNewVersionBean
import io.reactivex.Observable
import retrofit2.http.GET

interface SystemApiService {

    /**
     * 检测新版本
     */
    @GET("api/servlets?endpoint=/api/main/check_version")
    fun fetchNewVersion(): Observable<BaseRespondResult<OnCheckNewVersionBean>>
}
