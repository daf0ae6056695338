/*
 * Backs a key-value store that page scripts reach through the JS bridge, handing every read, write
 * and delete to SystemConfigRepositoryImpl. Entries are scoped by key plus a user id, and a
 * missing user id is treated as the empty string in all three calls. This lets anonymous and
 * per-user entries share the same key without colliding.
 */
package com.dravanex.taste.jsbridge.module

import android.text.TextUtils
import com.dravanex.greendao.table.Storage
import com.dravanex.taste.db.SystemConfigRepositoryImpl
import com.yolanda.jsbridgelib.base.BaseJsModule
import com.yolanda.jsbridgelib.jsbridge.module.JBCallback
import com.yolanda.jsbridgelib.jsbridge.module.JBMap
import com.yolanda.jsbridgelib.jsbridge.module.JSBridgeMethod
import java.util.HashMap

internal class StorageModule : BaseJsModule() {

    @JSBridgeMethod
    fun setStorage(params: JBMap, success: JBCallback, error: JBCallback) {
        // A missing userId is stored as "" so it later matches getStorage and clearStorage calls
        // that also omit it. Status may stay null.
        val item = Storage()
        item.key = params.getString(KEY)
        item.userId = params.getString(USER_ID) ?: ""
        item.value = params.getString(VALUE)
        item.status = params.getString(STATUS)
        // Both key and value are required, so a call with only a key is rejected rather than
        // saving an empty entry.
        if (item.key != null && item.value != null) {
            SystemConfigRepositoryImpl.saveStorage(item)
            responseSuccess(success)
        } else {
            responseError(error)
        }
    }

    @JSBridgeMethod
    fun getStorage(params: JBMap, success: JBCallback, error: JBCallback) {
        val key: String? = params.getString(KEY)
        val userId: String = params.getString(USER_ID) ?: ""
        if (key == null) {
            responseError(error)
            return
        }
        // If no entry exists, the page still gets success, but with an empty map that has neither
        // value nor status.
        val returnValue = HashMap<String, Any>()
        val result: Storage? = SystemConfigRepositoryImpl.getStorage(key, userId)
        if (result != null) {
            returnValue[RET_VALUE] = result.value ?: ""
            // With no stored status string, status comes back as an object of the is_server and
            // clean_logout flags instead, so callers must handle both shapes.
            if (TextUtils.isEmpty(result.status)) {
                val map = HashMap<String, Any?>()
                map["is_server"] = result.isServer
                map["clean_logout"] = result.cleanLogout
                returnValue[RET_STATUS] = map
            } else {
                returnValue[RET_STATUS] = result.status
            }
        }
        responseSuccess(success, returnValue)
    }

    @JSBridgeMethod
    fun clearStorage(params: JBMap, success: JBCallback, error: JBCallback) {
        val key: String? = params.getString(KEY)
        val userId: String = params.getString(USER_ID) ?: ""
        if (key == null) {
            responseError(error)
        } else {
            SystemConfigRepositoryImpl.deleteValueByKey(key, userId)
            responseSuccess(success)
        }
    }

    /**
     * Request and response use separate constants even where the strings match, so either side's
     * field names can change alone.
     */
    companion object {
        private const val KEY = "key"
        private const val USER_ID = "userId"
        private const val VALUE = "value"
        private const val STATUS = "status"
        private const val RET_VALUE = "value"
        private const val RET_STATUS = "status"
    }
}
