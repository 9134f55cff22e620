/*
 * Callback taking optional JSON data, optional error text and a code.
 */
package com.torralix.app.ui.common

import org.json.JSONObject

fun interface BzResponse {
  fun handle(
    data: JSONObject?,
    error: String?,
    code: Int,
  )
}
