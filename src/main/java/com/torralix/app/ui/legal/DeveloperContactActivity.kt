/*
 * Shows a developer contact screen built entirely in code from backend data. onCreate makes a
 * scrollable page, then load() fills it with a top bar and a loading placeholder and requests the
 * "developer_contact" page. The callback either hands the returned page object to render() or
 * shows an empty state whose retry runs load() again. render() reads every field with a fallback,
 * stacks a cover area (shaded image, role badge, overlapping avatar) over a body of labels, info
 * tiles and a WhatsApp button, and adds a copy-number button under the card. developerInfoTile
 * builds the icon, label and value rows used in the body.
 */
package com.torralix.app.ui.legal

import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import android.content.Intent
import android.graphics.Typeface
import android.graphics.drawable.GradientDrawable
import android.os.Bundle
import android.view.Gravity
import android.view.View
import android.view.ViewGroup.LayoutParams.MATCH_PARENT
import android.view.ViewGroup.LayoutParams.WRAP_CONTENT
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout
import androidx.appcompat.app.AppCompatActivity
import com.torralix.app.R
import com.torralix.app.ui.common.BzApi
import com.torralix.app.ui.common.BzColor
import com.torralix.app.ui.common.BzImages
import com.torralix.app.ui.common.BzPage
import com.torralix.app.ui.common.addFull
import com.torralix.app.ui.common.bzCenterLoading
import com.torralix.app.ui.common.bzColumn
import com.torralix.app.ui.common.bzDp
import com.torralix.app.ui.common.bzEmptyState
import com.torralix.app.ui.common.bzGradient
import com.torralix.app.ui.common.bzIcon
import com.torralix.app.ui.common.bzOutlineButton
import com.torralix.app.ui.common.bzPage
import com.torralix.app.ui.common.bzRounded
import com.torralix.app.ui.common.bzRow
import com.torralix.app.ui.common.bzText
import com.torralix.app.ui.common.bzTopBar
import com.torralix.app.ui.common.bzToast
import com.torralix.app.ui.common.openUrl
import com.torralix.app.ui.common.optStringSafe
import org.json.JSONObject

class DeveloperContactActivity : AppCompatActivity() {
    companion object {
        /**
         * Callers start this screen through this intent; it carries no extras, since all content
         * comes from the backend request.
         */
        fun intent(context: Context): Intent = Intent(context, DeveloperContactActivity::class.java)
    }

    /**
     * Stays null until onCreate assigns it, and load() returns early while it is null, so load()
     * must run after the assignment.
     */
    private var page: BzPage? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        applySystemBarColors()
        // The page is stored before load() is called, because load() reads it to find the content
        // container.
        page = bzPage(this, scroll = true).also { root ->
            setContentView(root.root)
        }
        load()
    }

    private fun applySystemBarColors() {
        // Both system bars take the page background colour, so they blend with the screen.
        window.statusBarColor = BzColor.BG
        window.navigationBarColor = BzColor.BG
    }

    private fun load() {
        val root = page ?: return
        // Clearing first means a retry rebuilds the top bar and host from scratch instead of
        // stacking a second copy under the first.
        root.content.removeAllViews()
        root.content.addView(bzTopBar(this, "Developer Contact", "ORBITLAB") { finish() })
        val host = bzColumn(this)
        root.content.addFull(host)
        // The placeholder stays until the callback clears the host; if the auth check below
        // consumes the response, the callback returns before that clear.
        host.addFull(bzCenterLoading(this, "Loading contact…"))

        BzApi.get(this, "mobile_pages.php", mapOf("slug" to "developer_contact")) { data, error, status ->
            if (BzApi.handleAuthError(this, status)) return@get
            // A missing or non-object "page" gives null, which routes to the empty state even when
            // "ok" is true.
            val pageData = data?.optJSONObject("page")
            host.removeAllViews()
            // Both conditions must hold: for example, {"ok":true} with no page object shows
            // "Contact unavailable" with the error text, or the default message when error is
            // null.
            if (data?.optBoolean("ok", false) == true && pageData != null) render(host, pageData)
            else host.addFull(bzEmptyState(this, "Contact unavailable", error ?: "Developer contact details could not be loaded.", actionLabel = "RETRY") { load() }, top = 6)
        }
    }

    private fun render(host: LinearLayout, data: JSONObject) {
        // Blank or missing text fields fall back to fixed strings, so an empty "name" renders as
        // "ORBITLAB" everywhere it is used, including the button caption.
        val name = data.optStringSafe("name").ifBlank { "ORBITLAB" }
        val kicker = data.optStringSafe("kicker").ifBlank { "Technology · Software · Innovation" }
        val description = data.optStringSafe("description").ifBlank { "Need help with TorraLix or have a question? Get in touch directly on WhatsApp." }
        val roleLabel = data.optStringSafe("role_label").ifBlank { "Developer" }
        val officialLabel = data.optStringSafe("official_label").ifBlank { "Official Contact" }
        val whatsappLabel = data.optStringSafe("whatsapp_label").ifBlank { "WhatsApp" }
        // These four values have no fallback and stay empty when absent: an empty display shows
        // "—" in its tile and turns COPY NUMBER into a no-op, and an empty URL leaves the WhatsApp
        // button inert.
        val whatsappDisplay = data.optStringSafe("whatsapp_display")
        val whatsappUrl = data.optStringSafe("whatsapp_url")
        val avatar = data.optStringSafe("profile_image_url")
        val cover = data.optStringSafe("cover_image_url")

        val card = bzColumn(this).apply {
            background = bzGradient(
                intArrayOf(DeveloperContactPalette.CARD_START, DeveloperContactPalette.CARD_END),
                24,
                strokeColor = BzColor.alpha(0xFF76A9FF.toInt(), 0.20f)
            )
            // Clipping to the outline keeps the cover image inside the rounded corners of the card
            // background.
            clipToOutline = true
        }

        val coverLayer = FrameLayout(this).apply {
            setBackgroundColor(DeveloperContactPalette.COVER_BACKGROUND)
            // The cover is 176dp tall; the avatar below starts 54dp down and is 112dp high, ending
            // at 166dp, so it sits wholly inside the cover.
            layoutParams = LinearLayout.LayoutParams(MATCH_PARENT, bzDp(176))
        }
        val image = ImageView(this).apply {
            scaleType = ImageView.ScaleType.CENTER_CROP
            layoutParams = FrameLayout.LayoutParams(MATCH_PARENT, MATCH_PARENT)
        }
        coverLayer.addView(image)
        BzImages.load(image, cover, maxDimensionPx = bzDp(900))
        // Shading layer drawn over the cover image
        coverLayer.addView(View(this).apply {
            // Added after the image and before the badge and avatar, so it darkens only the photo
            // while those two stay on top of it.
            background = bzGradient(
                intArrayOf(DeveloperContactPalette.COVER_TOP, DeveloperContactPalette.COVER_MID, DeveloperContactPalette.COVER_BOTTOM),
                0,
                GradientDrawable.Orientation.TOP_BOTTOM
            )
        }, FrameLayout.LayoutParams(MATCH_PARENT, MATCH_PARENT))

        val roleBadge = bzRow(this).apply {
            gravity = Gravity.CENTER_VERTICAL
            setPadding(bzDp(11), bzDp(7), bzDp(11), bzDp(7))
            // A semi-transparent black pill with a faint text-coloured stroke keeps the badge
            // readable over any cover image.
            background = bzRounded(
                0x99000000.toInt(),
                30,
                BzColor.alpha(BzColor.TEXT, 0.25f)
            )
            // A 7dp square with a 4 corner radius gives the small status dot before the role
            // label.
            addView(View(this@DeveloperContactActivity).apply {
                background = bzRounded(BzColor.SUCCESS, 4)
                layoutParams = LinearLayout.LayoutParams(bzDp(7), bzDp(7)).apply { marginEnd = bzDp(7) }
            })
            addView(bzText(this@DeveloperContactActivity, roleLabel, 9f, BzColor.TEXT, true).apply {
                letterSpacing = 0.12f
            })
        }
        // The badge is pinned to the top-end corner of the cover, inset 14dp from both edges.
        coverLayer.addView(roleBadge, FrameLayout.LayoutParams(WRAP_CONTENT, WRAP_CONTENT, Gravity.TOP or Gravity.END).apply {
            topMargin = bzDp(14)
            marginEnd = bzDp(14)
        })

        val avatarRing = FrameLayout(this).apply {
            // The ring's background carries the stroke and corner radius, and clipping makes the
            // avatar image follow that outline.
            background = bzRounded(DeveloperContactPalette.AVATAR_BACKGROUND, 60, DeveloperContactPalette.AVATAR_STROKE, 4)
            clipToOutline = true
        }
        val avatarImage = ImageView(this).apply {
            scaleType = ImageView.ScaleType.CENTER_CROP
            layoutParams = FrameLayout.LayoutParams(MATCH_PARENT, MATCH_PARENT)
        }
        avatarRing.addView(avatarImage)
        BzImages.load(avatarImage, avatar, maxDimensionPx = bzDp(280))
        coverLayer.addView(avatarRing, FrameLayout.LayoutParams(bzDp(112), bzDp(112), Gravity.START or Gravity.TOP).apply {
            leftMargin = bzDp(18)
            topMargin = bzDp(54)
        })
        card.addView(coverLayer)

        val body = FrameLayout(this)
        // The 8dp top padding keeps this column close under the cover.
        val bodyContent = bzColumn(this).apply {
            setPadding(bzDp(18), bzDp(8), bzDp(18), bzDp(22))
            addView(bzRow(this@DeveloperContactActivity).apply {
                // The official-contact pill is pushed to the end of a fixed 42dp row.
                gravity = Gravity.END or Gravity.CENTER_VERTICAL
                layoutParams = LinearLayout.LayoutParams(MATCH_PARENT, bzDp(42))
                addView(bzRow(this@DeveloperContactActivity).apply {
                    gravity = Gravity.CENTER_VERTICAL
                    setPadding(bzDp(10), bzDp(7), bzDp(11), bzDp(7))
                    background = bzRounded(BzColor.alpha(BzColor.INFO, 0.07f), 30, BzColor.alpha(BzColor.INFO, 0.20f))
                    addView(bzText(this@DeveloperContactActivity, "✓", 13f, BzColor.INFO, true, Gravity.CENTER).apply {
                        layoutParams = LinearLayout.LayoutParams(bzDp(18), bzDp(18)).apply { marginEnd = bzDp(5) }
                    })
                    addView(bzText(this@DeveloperContactActivity, officialLabel, 9f, BzColor.INFO, true))
                })
            })
            // The kicker is always shown uppercased, whatever case the backend sends.
            addView(bzText(this@DeveloperContactActivity, kicker.uppercase(), 9.5f, BzColor.INFO, true, Gravity.CENTER).apply {
                letterSpacing = 0.14f
                setPadding(0, bzDp(11), 0, 0)
            })
            addView(bzText(this@DeveloperContactActivity, name, 34f, BzColor.TEXT, true, Gravity.CENTER).apply {
                letterSpacing = 0.12f
                typeface = Typeface.create("serif", Typeface.BOLD)
                setPadding(0, bzDp(4), 0, 0)
            })
            addView(bzText(this@DeveloperContactActivity, description, 13f, BzColor.TEXT_MUTED, gravity = Gravity.CENTER).apply {
                setPadding(bzDp(4), bzDp(10), bzDp(4), 0)
                setLineSpacing(bzDp(4).toFloat(), 1f)
            })

            addView(bzColumn(this@DeveloperContactActivity).apply {
                setPadding(0, bzDp(20), 0, 0)
                addFull(developerInfoTile(R.drawable.ic_support_agent, roleLabel, name, BzColor.INFO))
                // Both tiles use the same icon and differ only in accent colour; the WhatsApp tile
                // shows "—" when no display number exists.
                addFull(developerInfoTile(R.drawable.ic_support_agent, whatsappLabel, whatsappDisplay.ifBlank { "—" }, BzColor.SUCCESS), top = 9)
            })

            addView(bzRow(this@DeveloperContactActivity).apply {
                gravity = Gravity.CENTER
                setPadding(bzDp(14), bzDp(12), bzDp(14), bzDp(12))
                background = bzGradient(intArrayOf(0xFF35E47D.toInt(), 0xFF20C967.toInt()), 16)
                // Clickable and focusable only when a URL exists; the listener checks again, so a
                // tap never calls openUrl with a blank URL.
                isClickable = whatsappUrl.isNotBlank()
                isFocusable = whatsappUrl.isNotBlank()
                setOnClickListener { if (whatsappUrl.isNotBlank()) openUrl(this@DeveloperContactActivity, whatsappUrl) }
                layoutParams = LinearLayout.LayoutParams(MATCH_PARENT, bzDp(56)).apply { topMargin = bzDp(18) }
                addView(bzText(this@DeveloperContactActivity, "●", 15f, 0xFF062B16.toInt(), true))
                // The resolved name is embedded in the caption and held to one line.
                addView(bzText(this@DeveloperContactActivity, "  MESSAGE $name ON WHATSAPP  ", 13f, 0xFF062B16.toInt(), true, maxLines = 1))
                addView(bzText(this@DeveloperContactActivity, "↗", 15f, 0xFF062B16.toInt(), true))
            })
            addView(bzText(this@DeveloperContactActivity, "WhatsApp will open in a new tab.", 11f, BzColor.TEXT_MUTED, gravity = Gravity.CENTER).apply {
                setPadding(0, bzDp(12), 0, 0)
            })
        }
        body.addView(bodyContent, FrameLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT))
        card.addView(body)

        // The card goes 6dp below the top of the host and the copy button 10dp below the card,
        // both outside the card's clipped outline.
        host.addFull(card, top = 6)
        // Copies the displayed number only when one is present
        host.addFull(bzOutlineButton(this, "COPY NUMBER", BzColor.SUCCESS) {
            // The number goes to the clipboard as plain text labelled "WhatsApp number", and the
            // toast appears only after the clip is set.
            if (whatsappDisplay.isNotBlank()) {
                val manager = getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
                manager.setPrimaryClip(ClipData.newPlainText("WhatsApp number", whatsappDisplay))
                bzToast(this, "WhatsApp number copied")
            }
        }.apply { layoutParams = LinearLayout.LayoutParams(MATCH_PARENT, bzDp(46)) }, top = 10)
    }

    /**
     * Builds a rounded tile: a 40dp box tinted with the accent at 8% fill and 15% stroke holds a
     * size 20 icon, and a text column takes the rest of the width through weight 1 on a zero
     * width. The label is uppercased and the value may wrap to two lines.
     */
    private fun developerInfoTile(iconRes: Int, label: String, value: String, accent: Int): LinearLayout {
        return bzRow(this).apply {
            gravity = Gravity.CENTER_VERTICAL
            setPadding(bzDp(13), bzDp(12), bzDp(13), bzDp(12))
            background = bzRounded(DeveloperContactPalette.TILE_BACKGROUND, 16, DeveloperContactPalette.TILE_STROKE)
            addView(FrameLayout(this@DeveloperContactActivity).apply {
                background = bzRounded(BzColor.alpha(accent, 0.08f), 12, BzColor.alpha(accent, 0.15f))
                addView(bzIcon(this@DeveloperContactActivity, iconRes, 20, accent), FrameLayout.LayoutParams(bzDp(40), bzDp(40), Gravity.CENTER))
            }, LinearLayout.LayoutParams(bzDp(40), bzDp(40)).apply { marginEnd = bzDp(12) })
            addView(bzColumn(this@DeveloperContactActivity).apply {
                addView(bzText(this@DeveloperContactActivity, label.uppercase(), 9f, BzColor.TEXT_MUTED, true).apply { letterSpacing = 0.12f })
                addView(bzText(this@DeveloperContactActivity, value, 14f, BzColor.TEXT, true, maxLines = 2).apply { setPadding(0, bzDp(4), 0, 0) })
            }, LinearLayout.LayoutParams(0, WRAP_CONTENT, 1f))
        }
    }
}
