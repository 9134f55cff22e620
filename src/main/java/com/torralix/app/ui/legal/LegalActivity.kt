/*
 * Shows a legal page (such as the privacy policy) from backend data, built like
 * DeveloperContactActivity. The slug arrives as an intent extra. load() rebuilds the top bar and a
 * loading placeholder and requests that page from mobile_pages.php; the callback either hands the
 * page object to render(), which shows its title, last-updated date and text in a card, or shows
 * an empty state whose retry runs load() again.
 */
package com.torralix.app.ui.legal

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.widget.LinearLayout
import androidx.appcompat.app.AppCompatActivity
import com.torralix.app.R
import com.torralix.app.ui.common.BzApi
import com.torralix.app.ui.common.BzColor
import com.torralix.app.ui.common.BzPage
import com.torralix.app.ui.common.addFull
import com.torralix.app.ui.common.bzCard
import com.torralix.app.ui.common.bzCenterLoading
import com.torralix.app.ui.common.bzColumn
import com.torralix.app.ui.common.bzDp
import com.torralix.app.ui.common.bzEmptyState
import com.torralix.app.ui.common.bzPage
import com.torralix.app.ui.common.bzText
import com.torralix.app.ui.common.bzTopBar
import com.torralix.app.ui.common.formatDate
import com.torralix.app.ui.common.optStringSafe
import org.json.JSONObject

class LegalActivity : AppCompatActivity() {
    companion object {
        private const val EXTRA_SLUG = "com.torralix.app.LEGAL_SLUG"

        /** [slug] names the backend page to show, e.g. "privacy". */
        fun intent(context: Context, slug: String): Intent =
            Intent(context, LegalActivity::class.java).putExtra(EXTRA_SLUG, slug)
    }

    /** Assigned in onCreate before load() runs; load() returns early while it is null. */
    private var page: BzPage? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        window.statusBarColor = BzColor.BG
        window.navigationBarColor = BzColor.BG
        page = bzPage(this).also { root -> setContentView(root.root) }
        load()
    }

    private fun load() {
        val root = page ?: return
        // Cleared first so a retry does not stack a second top bar under the first.
        root.content.removeAllViews()
        root.content.addView(bzTopBar(this, "Privacy & Terms") { finish() })
        val host = bzColumn(this)
        root.content.addFull(host)
        host.addFull(bzCenterLoading(this, "Loading page…"))

        val slug = intent.getStringExtra(EXTRA_SLUG).orEmpty()
        BzApi.get(this, "mobile_pages.php", mapOf("slug" to slug)) { data, error, status ->
            if (BzApi.handleAuthError(this, status)) return@get
            val pageData = data?.optJSONObject("page")
            host.removeAllViews()
            if (data?.optBoolean("ok", false) == true && pageData != null) render(host, pageData)
            else host.addFull(bzEmptyState(this, "Page unavailable", error ?: "This page could not be loaded.", R.drawable.ic_info, "RETRY") { load() }, top = 6)
        }
    }

    private fun render(host: LinearLayout, data: JSONObject) {
        val updated = data.optStringSafe("updated_at")
        val card = bzCard(this, padding = 18).apply {
            addView(bzText(this@LegalActivity, data.optStringSafe("title").ifBlank { "Privacy & Terms" }, 20f, BzColor.TEXT, true))
            // The date line is left out when the backend sends no date.
            if (updated.isNotBlank()) {
                addView(bzText(this@LegalActivity, "Last updated ${formatDate(updated)}", 11f, BzColor.TEXT_MUTED).apply {
                    setPadding(0, bzDp(4), 0, 0)
                })
            }
            addView(bzText(this@LegalActivity, data.optStringSafe("content"), 13f, BzColor.TEXT).apply {
                setPadding(0, bzDp(14), 0, 0)
                setLineSpacing(bzDp(4).toFloat(), 1f)
            })
        }
        host.addFull(card, top = 6)
    }
}
