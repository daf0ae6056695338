/*
 * Supplies the version-check call, built from getUpdateRetrofit rather than from the retrofit used
 * by createService.
 */
package com.dravanex.taste.update.impl

import com.dravanex.taste.net.ApiManager
import com.dravanex.taste.update.SystemApiService
import com.dravanex.taste.update.bean.OnCheckNewVersionBean
import io.reactivex.Observable

class SystemApiStore : ApiManager<SystemApiService>() {
    override val createService: (() -> SystemApiService) = {
        retrofit.create(SystemApiService::class.java)
    }

    /**
     * Created on first use and reused after that.
     */
    private val updateService: SystemApiService by lazy {
        getUpdateRetrofit().create(SystemApiService::class.java)
    }

    fun fetchNewVersion(): Observable<OnCheckNewVersionBean> {
        // standardPreThread turns the stream of wrapped results into a stream of the bare
        // OnCheckNewVersionBean.
        return updateService.fetchNewVersion().standardPreThread()
    }
}
