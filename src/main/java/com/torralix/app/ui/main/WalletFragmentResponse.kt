package com.torralix.app.ui.main

import com.torralix.app.ui.common.BzResponse

import org.json.JSONObject

/**
 * Passes each response to the fragment with the fallback values captured when the request was
 * made.
 */
internal class WalletFragmentResponse(
    private val fragment: WalletFragment,
    private val silent: Boolean,
    private val fallbackLabel: String,
    private val fallbackIcon: String,
    private val fallbackLimits: String
) : BzResponse {
    override fun handle(data: JSONObject?, error: String?, code: Int) {
        fragment.onWalletResponse(silent, fallbackLabel, fallbackIcon, fallbackLimits, data, error, code)
    }
}
