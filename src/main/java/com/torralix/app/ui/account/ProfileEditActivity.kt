/*
 * Loads the signed-in user's profile from the account endpoint, shows it as an editable form split
 * into three cards, checks the edits locally and posts them back. onCreate builds the fixed page
 * and calls load. load swaps a spinner for either a retry state or the form built by buildForm.
 * buildForm fills the field properties that save later reads. save stops at the first failed
 * check; on success it caches the returned profile in the session, shows a toast and closes the
 * screen.
 */
package com.torralix.app.ui.account

import android.content.Intent
import android.os.Bundle
import android.text.InputType
import android.view.Gravity
import android.view.View
import android.widget.LinearLayout
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import com.torralix.app.R
import com.torralix.app.ui.common.BzApi
import com.torralix.app.ui.common.BzColor
import com.torralix.app.ui.common.BzField
import com.torralix.app.ui.common.BzSelect
import com.torralix.app.ui.common.BzSession
import com.torralix.app.ui.common.bzCard
import com.torralix.app.ui.common.bzColumn
import com.torralix.app.ui.common.bzEmptyState
import com.torralix.app.ui.common.bzField
import com.torralix.app.ui.common.bzIcon
import com.torralix.app.ui.common.bzMessageCard
import com.torralix.app.ui.common.bzPage
import com.torralix.app.ui.common.bzPrimaryButton
import com.torralix.app.ui.common.bzRow
import com.torralix.app.ui.common.bzSelect
import com.torralix.app.ui.common.bzText
import com.torralix.app.ui.common.bzToast
import com.torralix.app.ui.common.bzTopBar
import com.torralix.app.ui.common.addFull
import com.torralix.app.ui.common.setBusy
import com.torralix.app.ui.common.weightParams
import com.torralix.app.ui.common.bzCenterLoading
import com.torralix.app.ui.common.bzDp
import com.torralix.app.ui.common.bzGradient
import com.torralix.app.ui.common.bzRounded
import com.torralix.app.ui.common.optStringSafe
import org.json.JSONObject

class ProfileEditActivity : AppCompatActivity() {
    companion object {
        /**
         * Builds an explicit Intent for this screen, with no extras.
         */
        fun intent(context: android.content.Context): Intent = Intent(context, ProfileEditActivity::class.java)
    }

    /**
     * Holds exactly one of three states: the loading spinner, the retry state or the form. load
     * clears it before each swap.
     */
    private var formHost: LinearLayout? = null
    private var submit: TextView? = null
    private var feedbackHost: LinearLayout? = null

    /**
     * All form properties are assigned only in buildForm, so they stay null until the profile has
     * loaded. The button that triggers save is created in that same pass.
     */
    private var username: BzField? = null
    private var email: BzField? = null
    private var phone: BzField? = null
    private var gameUid: BzField? = null
    private var gameName: BzField? = null
    private var gameLevel: BzField? = null
    private var region: BzField? = null
    private var deviceType: BzSelect? = null
    private var currentRank: BzField? = null
    private var bestRank: BzField? = null
    private var bio: BzField? = null

    /**
     * Digits only, 5 to 15 of them: "12345" passes, "1234" and "12a45" fail.
     */
    private val uidRegex = Regex("^[0-9]{5,15}$")
    // permissive: allows digits, spaces, dashes, parentheses and +
    private val phoneRegex = Regex("^[0-9+\\-\\s()]{7,20}$")

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Colours both system bars with the page background so the page appears to run edge to
        // edge.
        window.statusBarColor = BzColor.BG
        window.navigationBarColor = BzColor.BG

        val page = bzPage(this, scroll = true)
        page.content.addView(bzTopBar(this, "Edit Profile", "Update your account details") { finish() })

        page.content.addFull(profileIntroCard(), top = 8)

        // The host is attached empty before setContentView; load fills it afterwards.
        formHost = LinearLayout(this).apply { orientation = LinearLayout.VERTICAL }
        page.content.addFull(formHost!!)
        setContentView(page.root)
        load()
    }

    private fun load() {
        // If called before onCreate has created the host, nothing is requested.
        val host = formHost ?: return
        host.removeAllViews()
        host.addFull(bzCenterLoading(this, "Loading profile…"))
        // When handleAuthError reports the code as an auth error, the callback returns at once and
        // leaves the spinner in place.
        BzApi.get(this, "mobile_account.php", mapOf("section" to "profile")) { data, msg, code ->
            if (BzApi.handleAuthError(this, code)) return@get
            // Removes the spinner before showing either outcome.
            host.removeAllViews()
            val profile = data?.optJSONObject("profile")
            if (profile == null) {
                // Falls back to a generic hint when the server sends no message. RETRY calls load
                // again, which puts the spinner back before refetching.
                host.addFull(bzEmptyState(this, "Could not load profile", msg ?: "Please check your connection and try again.", actionLabel = "RETRY") { load() })
                return@get
            }
            buildForm(host, profile)
        }
    }

    /**
     * Every field is created anew on each call, replacing earlier references. A stored value is
     * copied in only when it is non-blank, so empty values leave the hint text visible.
     */
    private fun buildForm(host: LinearLayout, profile: JSONObject) {
        username = bzField(this, "Username", "Your display name", R.drawable.ic_person)
        profile.optStringSafe("username").takeIf { it.isNotBlank() }?.let { username?.value = it }

        email = bzField(this, "Email", "you@example.com", R.drawable.ic_mail, InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS)
        profile.optStringSafe("email").takeIf { it.isNotBlank() }?.let { email?.value = it }

        phone = bzField(this, "Phone", "01XXXXXXXXX", R.drawable.ic_person, InputType.TYPE_CLASS_NUMBER)
        profile.optStringSafe("phone").takeIf { it.isNotBlank() }?.let { phone?.value = it }

        // The non-null assertions hold because all three fields were assigned just above in this
        // call.
        host.addFull(profileFieldsCard("Account details", "Your login and contact information", R.drawable.ic_person, BzColor.PRIMARY, listOf(username!!.block, email!!.block, phone!!.block)), top = 12)

        gameUid = bzField(this, "Free Fire UID", "1234567890", R.drawable.ic_gamepad, InputType.TYPE_CLASS_NUMBER)
        profile.optStringSafe("game_uid").takeIf { it.isNotBlank() }?.let { gameUid?.value = it }

        gameName = bzField(this, "In-game name", "IGN", R.drawable.ic_gamepad)
        profile.optStringSafe("game_name").takeIf { it.isNotBlank() }?.let { gameName?.value = it }

        gameLevel = bzField(this, "Game level", "0", R.drawable.ic_trophy, InputType.TYPE_CLASS_NUMBER)
        // A missing, zero or negative level leaves the field empty so its "0" hint shows; a stored
        // 37 appears as "37".
        val levelVal = profile.optInt("game_level", 0)
        if (levelVal > 0) gameLevel?.value = levelVal.toString()

        host.addFull(profileFieldsCard("Game identity", "Your Free Fire account details", R.drawable.ic_gamepad, BzColor.INFO, listOf(gameUid!!.block, gameName!!.block, gameLevel!!.block)), top = 12)

        region = bzField(this, "Region", "e.g. Bangladesh", R.drawable.ic_location)
        profile.optStringSafe("region").takeIf { it.isNotBlank() }?.let { region?.value = it }

        // The select is preselected only when the stored device type is non-blank; otherwise null
        // is passed.
        deviceType = bzSelect(this, "Device type", listOf("mobile", "emulator", "console"), profile.optStringSafe("device_type").takeIf { it.isNotBlank() })

        currentRank = bzField(this, "Current rank", "e.g. Heroic", R.drawable.ic_rank)
        profile.optStringSafe("current_rank").takeIf { it.isNotBlank() }?.let { currentRank?.value = it }

        bestRank = bzField(this, "Best rank", "e.g. Grandmaster", R.drawable.ic_rank)
        profile.optStringSafe("best_rank").takeIf { it.isNotBlank() }?.let { bestRank?.value = it }

        bio = bzField(this, "Bio", "Tell players about you", R.drawable.ic_edit)
        // Turns the bio input into a multi-line box, 88dp tall with text anchored at the top, up
        // to 4 lines.
        bio?.input?.isSingleLine = false
        bio?.input?.maxLines = 4
        bio?.input?.gravity = Gravity.TOP
        bio?.input?.layoutParams = LinearLayout.LayoutParams(0, bzDp(88), 1f)
        bio?.input?.setPadding(bzDp(4), bzDp(12), 0, bzDp(8))
        profile.optStringSafe("bio").takeIf { it.isNotBlank() }?.let { bio?.value = it }

        host.addFull(profileFieldsCard("Player profile", "Rank, region and public bio", R.drawable.ic_rank, BzColor.PURPLE, listOf(region!!.block, deviceType!!.block, currentRank!!.block, bestRank!!.block, bio!!.block)), top = 12)

        submit = bzPrimaryButton(this, "SAVE CHANGES") { save() }
        host.addFull(submit!!, top = 12)
        // Empty column placed below the button; save puts its error card here.
        feedbackHost = bzColumn(this)
        host.addFull(feedbackHost!!)
    }

    private fun profileIntroCard(): LinearLayout {
        val card = bzCard(this, 14, 18, BzColor.SURFACE, strokeColor = BzColor.alpha(BzColor.PRIMARY, 0.30f))
        // Replaces the plain background that bzCard set with a gradient fading from a tinted
        // primary colour to the surface colour, keeping the same stroke.
        card.background = bzGradient(intArrayOf(BzColor.alpha(BzColor.PRIMARY, 0.14f), BzColor.SURFACE_ALT, BzColor.SURFACE), 18, strokeColor = BzColor.alpha(BzColor.PRIMARY, 0.30f))

        val top = bzRow(this).apply { gravity = Gravity.CENTER_VERTICAL }
        top.addView(
            bzIcon(this, R.drawable.ic_edit, 22, BzColor.PRIMARY).apply {
                setPadding(bzDp(10), bzDp(10), bzDp(10), bzDp(10))
                background = bzRounded(BzColor.alpha(BzColor.PRIMARY, 0.14f), 12)
            },
            LinearLayout.LayoutParams(bzDp(46), bzDp(46)),
        )
        val copy = LinearLayout(this).apply { orientation = LinearLayout.VERTICAL; setPadding(bzDp(12), 0, 0, 0) }
        copy.addView(bzText(this, "MAKE YOUR PROFILE STAND OUT", sizeSp = 12f, color = BzColor.TEXT, bold = true))
        copy.addView(bzText(this, "Keep your account and game details up to date.", sizeSp = 10.5f, color = BzColor.TEXT_MUTED, maxLines = 2).apply { setPadding(0, bzDp(4), 0, 0) })
        top.addView(copy, weightParams())
        card.addView(top)
        return card
    }

    /**
     * Builds a card with an accent-tinted icon, a title and a subtitle, then appends the given
     * views in list order. The caller owns those views and must not have attached them elsewhere.
     */
    private fun profileFieldsCard(title: String, subtitle: String, iconRes: Int, accent: Int, children: List<View>): LinearLayout {
        val card = bzCard(this, 14, 18, BzColor.SURFACE, strokeColor = BzColor.alpha(accent, 0.24f))

        val header = bzRow(this).apply { gravity = Gravity.CENTER_VERTICAL; setPadding(0, 0, 0, bzDp(12)) }
        header.addView(
            bzIcon(this, iconRes, 18, accent).apply {
                setPadding(bzDp(8), bzDp(8), bzDp(8), bzDp(8))
                background = bzRounded(BzColor.alpha(accent, 0.13f), 10)
            },
            LinearLayout.LayoutParams(bzDp(38), bzDp(38)),
        )
        val copy = LinearLayout(this).apply { orientation = LinearLayout.VERTICAL; setPadding(bzDp(10), 0, 0, 0) }
        copy.addView(bzText(this, title, sizeSp = 13f, color = BzColor.TEXT, bold = true))
        copy.addView(bzText(this, subtitle, sizeSp = 10f, color = BzColor.TEXT_MUTED, maxLines = 2).apply { setPadding(0, bzDp(3), 0, 0) })
        header.addView(copy, weightParams())
        card.addView(header)

        children.forEach { card.addView(it) }
        return card
    }

    /**
     * Runs the checks in order, from username to bio. The first failure marks that field with an
     * error and returns, so nothing is sent and later fields go unchecked.
     */
    private fun save() {
        val usernameVal = username?.value ?: ""
        // Username is the only required field: "" or "   " fails, and so do 65 or more characters.
        if (usernameVal.isBlank() || usernameVal.length > 64) { username?.error("Username must be 1-64 characters"); return }

        val emailVal = email?.value ?: ""
        // The email check only requires an "@" somewhere, so "a@" passes. An empty value skips the
        // check.
        if (emailVal.isNotEmpty() && !emailVal.contains("@")) { email?.error("Enter a valid email address"); return }

        val phoneVal = phone?.value ?: ""
        if (phoneVal.isNotEmpty() && !phoneVal.matches(phoneRegex)) { phone?.error("Enter a valid phone number"); return }

        val uid = gameUid?.value ?: ""
        if (uid.isNotEmpty() && !uid.matches(uidRegex)) { gameUid?.error("UID must be 5-15 digits"); return }

        val levelStr = gameLevel?.value ?: ""
        // Rejects text that does not parse as an Int, including numbers too large for Int, and
        // values above 1000. "1000" passes and "1001" fails.
        if (levelStr.isNotEmpty() && (levelStr.toIntOrNull() == null || levelStr.toInt() > 1000)) {
            gameLevel?.error("Enter a valid level (0-1000)"); return
        }

        val currentRankVal = currentRank?.value ?: ""
        if (currentRankVal.length > 32) { currentRank?.error("Maximum 32 characters"); return }

        val bestRankVal = bestRank?.value ?: ""
        if (bestRankVal.length > 32) { bestRank?.error("Maximum 32 characters"); return }

        val bioVal = bio?.value ?: ""
        if (bioVal.length > 300) { bio?.error("Bio must be 300 characters or fewer"); return }

        // The body always carries the action and the username. Other keys are added only when
        // their value is non-empty, so a cleared field is left out rather than sent as "".
        val body = JSONObject().put("action", "update_profile").put("username", usernameVal)
        if (emailVal.isNotEmpty()) body.put("email", emailVal)
        if (phoneVal.isNotEmpty()) body.put("phone", phoneVal)
        if (uid.isNotEmpty()) body.put("game_uid", uid)
        val gameNameVal = gameName?.value ?: ""
        if (gameNameVal.isNotEmpty()) body.put("game_name", gameNameVal)
        // Safe to call toInt here because the check above already confirmed that levelStr parses.
        if (levelStr.isNotEmpty()) body.put("game_level", levelStr.toInt())
        val regionVal = region?.value ?: ""
        if (regionVal.isNotEmpty()) body.put("region", regionVal)
        // Device type is sent only if the select has a non-blank value.
        deviceType?.value?.takeIf { it.isNotBlank() }?.let { body.put("device_type", it) }
        if (currentRankVal.isNotEmpty()) body.put("current_rank", currentRankVal)
        if (bestRankVal.isNotEmpty()) body.put("best_rank", bestRankVal)
        if (bioVal.isNotEmpty()) body.put("bio", bioVal)

        // Without a button nothing is posted, because the busy state could not be shown.
        val btn = submit ?: return
        btn.setBusy(true, "SAVE CHANGES")
        // Clears any error card left by a previous attempt before the new request.
        feedbackHost?.removeAllViews()
        BzApi.post(this, "mobile_account.php", body) { data, msg, code ->
            if (BzApi.handleAuthError(this, code)) {
                // Restores the button even on an auth error, so it does not stay busy.
                btn.setBusy(false, "SAVE CHANGES")
                return@post
            }
            btn.setBusy(false, "SAVE CHANGES")
            // A null data result means failure. The screen stays open and shows the server
            // message, or a default text, in a danger card.
            if (data == null) {
                feedbackHost?.addFull(bzMessageCard(this, msg ?: "Could not update profile.", BzColor.DANGER))
                return@post
            }
            // The session cache is updated only when the response includes a profile object.
            data.optJSONObject("profile")?.let { BzSession.cacheUser(this, it) }
            // Uses the server's message, or "Profile updated." when it is blank, then closes the
            // screen.
            bzToast(this, data.optStringSafe("message").ifBlank { "Profile updated." })
            finish()
        }
    }
}
