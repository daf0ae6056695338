/*
 * Turns any throwable from a network call into an ApiException that carries a branch number, a
 * code, a localized display message and a logout flag. HTTP errors take their code from the JSON
 * error body and fall back to the HTTP status. Connection failures, ServerException and parse
 * errors each get their own branch, and anything else falls to a default. On the HTTP and
 * ServerException paths, codes 40101 and 40102 set the logout flag.
 */
package com.dravanex.taste.net.errors

import com.google.gson.JsonParseException
import com.dravanex.qnble.utils.QNLogUtils
import com.dravanex.taste.R
import com.yolanda.health.qnbaselibrary.utils.QNStringUtils.getString
import java.net.ConnectException
import java.net.SocketTimeoutException
import java.net.UnknownHostException
import java.text.ParseException
import org.json.JSONException
import org.json.JSONObject
import retrofit2.HttpException

object ExceptionEngine {
    fun handleException(e: Throwable?): ApiException {
        val ex: ApiException
        if (e is HttpException) {
            // Each branch passes its own number from 1000 to 1004 here, and on this path ex.code
            // is set again below.
            ex = ApiException(e, 1003)
            try {
                val response = e.response()
                val statusCode = response.code()

                val errorBody = response.errorBody()
                // When an error body exists, its JSON "code" field takes precedence over the HTTP
                // status; a 401 with body {"code":40101} yields 40101. A body that is not JSON or
                // has no "code" throws and goes to the catch.
                val responseStatusCode = errorBody?.let { JSONObject(it.string()).getInt("code") } ?: statusCode
                ex.code = responseStatusCode
                // This is the default message, replaced only for the two logout codes.
                ex.displayMessage = getString(R.string.server_busy)
                when (responseStatusCode) {
                    40101 -> {
                        ex.setNeedLogout(true)
                        ex.displayMessage = getString(R.string.account_past)
                    }
                    40102 -> {
                        ex.setNeedLogout(true)
                        ex.displayMessage = getString(R.string.account_repeat_login)
                    }
                    else -> {}
                }
            } catch (e1: Exception) {
                // If reading or parsing the body fails, ex.code keeps whatever value it had before
                // the failing step.
                e1.printStackTrace()
                ex.displayMessage= getString(R.string.server_busy)
            }
            return ex
        } else if (e is ConnectException || e is UnknownHostException || e is SocketTimeoutException) {
            ex = ApiException(e, 1002)
            ex.displayMessage= getString(R.string.network_exceptional)
            return ex
        } else if (e is ServerException) {
            ex = ApiException(e, 1004)
            ex.code = e.code
            ex.sourceMsg = e.msg
            when (e.code) {
                40101 -> {
                    ex.setNeedLogout(true)
                    ex.displayMessage= getString(R.string.account_past)

                }
                40102 -> {
                    ex.setNeedLogout(true)
                    ex.displayMessage= getString(R.string.account_repeat_login)
                }
                // These codes and the else branch give the same message, so only 40101 and 40102
                // change the result.
                409, 510, 403, 404, 500, 501, 401, 600, 601 -> {
                    ex.displayMessage= getString(R.string.server_busy)
                }
                else -> {
                    ex.displayMessage= getString(R.string.server_busy)
                }
            }
            return ex
        } else if (e is JsonParseException || e is JSONException || e is ParseException) {
            // Parse errors are logged and then shown to the user as the busy message.
            QNLogUtils.error(getString(R.string.resolve_error))
            ex = ApiException(e, 1001)
            ex.displayMessage= getString(R.string.server_busy)
            return ex
        } else {
            ex = ApiException(e, 1000)
            ex.displayMessage= getString(R.string.server_busy)
            // e may be null on this path, and the safe call then prints "null".
            QNLogUtils.error(getString(R.string.unknown_error) + ":" + e?.localizedMessage)
        }
        return ex
    }
}
