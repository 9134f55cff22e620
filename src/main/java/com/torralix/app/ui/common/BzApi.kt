/*
 * Wraps MobileApiClient so screens call the backend with the stored session token and get one
 * BzResponse callback. get appends URL-encoded query parameters to the path before sending, while
 * post sends the JSON body as given. Success and error both pass through adapter, and callers can
 * hand an error status to handleAuthError to end the session on 401.
 */
package com.torralix.app.ui.common

import android.content.Context
import com.torralix.app.MobileApiClient
import java.net.URLEncoder
import org.json.JSONObject

object BzApi {

    fun get(context: Context, path: String, query: Map<String, String> = emptyMap(), callback: BzResponse) {
        MobileApiClient.get(withQuery(path, query), BzSession.token(context), adapter(callback))
    }

    fun post(context: Context, path: String, body: JSONObject, callback: BzResponse) {
        MobileApiClient.post(path, BzSession.token(context), body, adapter(callback))
    }

    fun handleAuthError(context: Context, code: Int): Boolean {
        if (code == 401) { BzSession.endSession(context, true); return true }
        return false
    }

    private fun withQuery(path: String, query: Map<String, String>): String {
        if (query.isEmpty()) return path
        // Only values are encoded and keys go in as given, so {q: "a b"} on "/x" gives "/x?q=a+b".
        val q = query.entries.joinToString("&") { "${it.key}=${encode(it.value)}" }
        return if (path.contains("?")) "$path&$q" else "$path?$q"
    }

    private fun encode(value: String): String = URLEncoder.encode(value, "UTF-8")

    private fun adapter(callback: BzResponse): MobileApiClient.Callback = object : MobileApiClient.Callback {
        // Success is always reported with status 200, whatever the server returned.
        override fun onSuccess(response: JSONObject) = callback.handle(response, null, 200)
        override fun onError(message: String, statusCode: Int) = callback.handle(null, message, statusCode)
    }
}
