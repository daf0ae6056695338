/*
 * Base for HTTP result callbacks. `type` reads the first type argument of the runtime class's
 * direct generic superclass, canonicalized by Gson, or yields null when that superclass is a plain
 * Class. Both hooks do nothing unless overridden.
 */
package com.yolanda.jsbridgelib.http.listener

import com.google.gson.internal.`$Gson$Types`
import java.lang.reflect.ParameterizedType
import java.lang.reflect.Type

abstract class ResultCallBack {
    private fun getSuperclassTypeParameter(subclass: Class<*>): Type? {
        val superclass = subclass.genericSuperclass
        return if (superclass is Class<*>) {
            null
        } else `$Gson$Types`.canonicalize((superclass as ParameterizedType?)!!.actualTypeArguments.get(0))
    }

    val type: Type?
        get() = getSuperclassTypeParameter(javaClass)

    open fun onSuccess(json: String) {

    }

    open fun onError(errorMessage: String?) {

    }
}
