/*
 * Builds the sign-in and registration screens entirely in code and sends each form to
 * mobile_auth.php through BzApi. The tabs call showMode, which shows one form card, hides the
 * other and clears the feedback area. Sign-in posts the credentials directly. Registration first
 * asks PlayIntegrityRegistration for a token bound to a SHA-256 hash of the form fields, then
 * posts the fields, the token and the hash together. Every path ends in startSession: a reply with
 * a token saves the session and replaces this screen with MainActivity, and any other reply
 * re-enables the button and shows an error card.
 */
package com.torralix.app.ui.auth

import android.content.Intent
import android.content.res.ColorStateList
import android.os.Bundle
import android.text.InputType
import android.view.Gravity
import android.view.View
import android.view.inputmethod.EditorInfo
import android.widget.CheckBox
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import com.torralix.app.PlayIntegrityRegistration
import com.torralix.app.R
import com.torralix.app.ui.common.BzApi
import com.torralix.app.ui.common.BzBranding
import com.torralix.app.ui.common.BzColor
import com.torralix.app.ui.common.BzField
import com.torralix.app.ui.common.BzImages
import com.torralix.app.ui.common.BzSession
import com.torralix.app.ui.common.addFull
import com.torralix.app.ui.common.bzCard
import com.torralix.app.ui.common.bzColumn
import com.torralix.app.ui.common.bzDp
import com.torralix.app.ui.common.bzField
import com.torralix.app.ui.common.bzGradient
import com.torralix.app.ui.common.bzMessageCard
import com.torralix.app.ui.common.bzPage
import com.torralix.app.ui.common.bzPrimaryButton
import com.torralix.app.ui.common.bzRounded
import com.torralix.app.ui.common.bzRow
import com.torralix.app.ui.common.bzText
import com.torralix.app.ui.common.optStringSafe
import com.torralix.app.ui.common.setBusy
import com.torralix.app.ui.main.MainActivity
import java.security.MessageDigest
import org.json.JSONObject

/** Sign-in and registration; opened in a fresh task whenever there is no session. */
class NativeAuthActivity : AppCompatActivity() {
    /**
     * Each label is also passed to setBusy, so a button is switched back with the same text it was
     * built with.
     */
    companion object {
        private const val SIGN_IN_LABEL = "SIGN IN"
        private const val REGISTER_LABEL = "CREATE ACCOUNT"
    }

    /**
     * Holds at most one message card, because showError and showMode both empty it before anything
     * is added.
     */
    private var feedbackHost: LinearLayout? = null
    private var signInForm: LinearLayout? = null
    /**
     * Stays null when registration is not offered, so every use goes through a safe call.
     */
    private var registerForm: LinearLayout? = null
    /**
     * Index 0 is the sign-in tab and index 1 the register tab. The list is empty when registration
     * is hidden, so showMode then styles nothing.
     */
    private val modeTabs = mutableListOf<TextView>()

    /**
     * These field references are assigned in the build methods during onCreate, before any click
     * can read them.
     */
    private var login: BzField? = null
    private var password: BzField? = null
    private var signInButton: TextView? = null

    private var username: BzField? = null
    private var email: BzField? = null
    private var phone: BzField? = null
    private var newPassword: BzField? = null
    private var confirmPassword: BzField? = null
    private var referral: BzField? = null
    private var policy: CheckBox? = null
    private var registerButton: TextView? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Colours the status and navigation bars with the page background so the page runs edge to
        // edge.
        window.statusBarColor = BzColor.BG
        window.navigationBarColor = BzColor.BG

        val page = bzPage(this, scroll = true, topPadding = 24)
        page.content.addView(brandHeader())

        // One account per device: once this device has registered, only sign-in is offered.
        val canRegister = !BzSession.hasRegisteredOnThisDevice(this)
        if (canRegister) {
            val tabs = bzRow(this)
            // The tab at index 1 opens the registration form. Its label differs from
            // REGISTER_LABEL, which is used only on the submit button.
            listOf(SIGN_IN_LABEL, "REGISTER").forEachIndexed { index, label ->
                val tab = bzText(this, label, 12f, BzColor.TEXT_MUTED, true, Gravity.CENTER, 1).apply {
                    letterSpacing = 0.06f
                    isClickable = true
                    isFocusable = true
                    setOnClickListener { showMode(register = index == 1) }
                }
                modeTabs.add(tab)
                // A width of 0 with weight 1 gives the two tabs equal halves of the row, each 42dp
                // tall with 3dp side margins.
                tabs.addView(tab, LinearLayout.LayoutParams(0, bzDp(42), 1f).apply {
                    setMargins(bzDp(3), 0, bzDp(3), 0)
                })
            }
            page.content.addFull(tabs, top = 20)
        } else {
            page.content.addFull(bzMessageCard(this, "An account was already registered on this device. Sign in to continue.", BzColor.INFO), top = 20)
        }

        signInForm = buildSignInForm()
        // The `!!` cannot fail here, because the field was assigned on the line before.
        page.content.addFull(signInForm!!, top = 12)
        if (canRegister) {
            registerForm = buildRegisterForm()
            page.content.addFull(registerForm!!, top = 12)
        }
        feedbackHost = bzColumn(this)
        page.content.addFull(feedbackHost!!)
        setContentView(page.root)
        // Runs last because it needs both forms and the tabs to exist. It opens the screen on
        // sign-in.
        showMode(register = false)
    }

    private fun brandHeader(): LinearLayout = bzColumn(this).apply {
        gravity = Gravity.CENTER_HORIZONTAL
        val logo = ImageView(this@NativeAuthActivity).apply { scaleType = ImageView.ScaleType.FIT_CENTER }
        val url = BzBranding.logoUrl(this@NativeAuthActivity)
        // With no logo URL a local placeholder is shown. Otherwise BzImages loads the URL with
        // auth_brand_logo as its fallback, at 192dp for a view drawn at 96dp.
        if (url == null) logo.setImageResource(BzBranding.logoPlaceholder())
        else BzImages.load(logo, url, R.drawable.auth_brand_logo, bzDp(192))
        addView(logo, LinearLayout.LayoutParams(bzDp(96), bzDp(96)))
        addView(bzText(this@NativeAuthActivity, "Welcome to TorraLix", 20f, BzColor.TEXT, true, Gravity.CENTER).apply {
            setPadding(0, bzDp(12), 0, 0)
        })
        addView(bzText(this@NativeAuthActivity, "Sign in or create an account to join tournaments.", 12f, BzColor.TEXT_MUTED, gravity = Gravity.CENTER).apply {
            setPadding(0, bzDp(4), 0, 0)
        })
    }

    private fun buildSignInForm(): LinearLayout = bzCard(this).apply {
        login = bzField(this@NativeAuthActivity, "Login", "Username, email or phone", R.drawable.ic_person)
        password = bzField(this@NativeAuthActivity, "Password", "Your password", R.drawable.ic_lock, password = true,
            imeAction = EditorInfo.IME_ACTION_DONE)
        // Returns true only for the Done action, which consumes it and submits just as the button
        // does. Any other action is left to the system.
        password!!.input.setOnEditorActionListener { _, action, _ ->
            if (action == EditorInfo.IME_ACTION_DONE) { signIn(); true } else false
        }
        addView(login!!.block)
        addView(password!!.block)
        signInButton = bzPrimaryButton(this@NativeAuthActivity, SIGN_IN_LABEL) { signIn() }
        addFull(signInButton!!, top = 12)
    }

    private fun buildRegisterForm(): LinearLayout = bzCard(this).apply {
        // Only the referral field sets Done. The others keep bzField's default Next action, so the
        // keyboard steps through the form.
        username = bzField(this@NativeAuthActivity, "Username", "3-24 letters, digits, _ or .", R.drawable.ic_person)
        email = bzField(this@NativeAuthActivity, "Email", "you@example.com", R.drawable.ic_mail, InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS)
        phone = bzField(this@NativeAuthActivity, "Phone", "01XXXXXXXXX", R.drawable.ic_person, InputType.TYPE_CLASS_PHONE)
        newPassword = bzField(this@NativeAuthActivity, "Password", "At least 6 characters", R.drawable.ic_lock, password = true)
        confirmPassword = bzField(this@NativeAuthActivity, "Confirm password", "Type the password again", R.drawable.ic_lock, password = true)
        referral = bzField(this@NativeAuthActivity, "Referral code (optional)", "A friend's referral code", R.drawable.ic_gift,
            InputType.TYPE_TEXT_FLAG_CAP_CHARACTERS, imeAction = EditorInfo.IME_ACTION_DONE)
        // The order of this list is the order of the fields on screen. The `!!` relies on the
        // assignments above.
        listOf(username, email, phone, newPassword, confirmPassword, referral).forEach { addView(it!!.block) }
        policy = CheckBox(this@NativeAuthActivity).apply {
            text = getString(R.string.register_policy_acceptance)
            textSize = 12f
            setTextColor(BzColor.TEXT_MUTED)
            buttonTintList = ColorStateList.valueOf(BzColor.PRIMARY)
        }
        addFull(policy!!, top = 6)
        registerButton = bzPrimaryButton(this@NativeAuthActivity, REGISTER_LABEL) { register() }
        addFull(registerButton!!, top = 12)
    }

    private fun showMode(register: Boolean) {
        signInForm?.visibility = if (register) View.GONE else View.VISIBLE
        registerForm?.visibility = if (register) View.VISIBLE else View.GONE
        modeTabs.forEachIndexed { index, tab ->
            val selected = (index == 1) == register
            tab.setTextColor(if (selected) BzColor.ON_PRIMARY else BzColor.TEXT_MUTED)
            tab.background = if (selected) bzGradient(intArrayOf(BzColor.PRIMARY, BzColor.PRIMARY_DIM), 12)
            else bzRounded(BzColor.SURFACE, 12, BzColor.OUTLINE)
        }
        // Clearing here stops an error from one form staying visible under the other.
        feedbackHost?.removeAllViews()
    }

    private fun signIn() {
        val loginValue = login?.value.orEmpty()
        val passwordValue = password?.value.orEmpty()
        // The checks run in field order and only the first empty field is marked, so a request is
        // sent only when both fields are filled.
        if (loginValue.isEmpty()) { login?.error("Enter your username, email or phone"); return }
        if (passwordValue.isEmpty()) { password?.error("Enter your password"); return }
        // Captured locally so the reply callback resets this exact button. Without a button the
        // method returns before anything is marked busy.
        val button = signInButton ?: return
        button.setBusy(true, SIGN_IN_LABEL)
        feedbackHost?.removeAllViews()
        val body = JSONObject().put("action", "login").put("login", loginValue).put("password", passwordValue)
        // Both success and failure go through startSession. On failure the server's error text is
        // shown when present, and a generic message otherwise.
        BzApi.post(this, "mobile_auth.php", body) { data, error, _ ->
            if (!startSession(data, registered = false)) {
                button.setBusy(false, SIGN_IN_LABEL)
                showError(error ?: "Could not sign in. Please try again.")
            }
        }
    }

    private fun register() {
        val name = username?.value.orEmpty()
        val mail = email?.value.orEmpty()
        val phoneValue = phone?.value.orEmpty()
        val pass = newPassword?.value.orEmpty()
        val code = referral?.value.orEmpty()
        // The checks stop at the first failing field in on-screen order. The referral code is
        // optional, and the confirmation must equal the password exactly.
        when {
            name.isEmpty() -> { username?.error("Choose a username"); return }
            mail.isEmpty() -> { email?.error("Enter your email"); return }
            phoneValue.isEmpty() -> { phone?.error("Enter your phone number"); return }
            pass.isEmpty() -> { newPassword?.error("Choose a password"); return }
            confirmPassword?.value != pass -> { confirmPassword?.error("The passwords do not match"); return }
        }
        // Cleared before the policy check, so an earlier error is replaced rather than stacked.
        feedbackHost?.removeAllViews()
        if (policy?.isChecked != true) { showError("Accept the Privacy Policy and the Terms and Conditions to register."); return }
        val button = registerButton ?: return
        button.setBusy(true, REGISTER_LABEL)
        // The integrity token is bound to this hash, so the server can tell it was issued for this form.
        val requestHash = sha256Hex("$name|$mail|$phoneValue|$code")
        PlayIntegrityRegistration.requestToken(this, requestHash) { token, tokenError ->
            if (token.isNullOrBlank()) {
                button.setBusy(false, REGISTER_LABEL)
                showError(tokenError ?: "This device could not be verified.")
                return@requestToken
            }
            // The same hash given to the integrity request travels as request_hash beside the
            // token.
            val body = JSONObject()
                .put("action", "register")
                .put("username", name)
                .put("email", mail)
                .put("phone", phoneValue)
                .put("password", pass)
                .put("referral_code", code)
                .put("integrity_token", token)
                .put("request_hash", requestHash)
            BzApi.post(this, "mobile_auth.php", body) { data, error, _ ->
                if (!startSession(data, registered = true)) {
                    button.setBusy(false, REGISTER_LABEL)
                    showError(error ?: "Could not create your account. Please try again.")
                }
            }
        }
    }

    /** Saves the session from a {token, user} reply and opens the main screen; false when there is no token. */
    private fun startSession(data: JSONObject?, registered: Boolean): Boolean {
        // optStringSafe returns "" for a missing key or a JSON null, so a null reply, a missing
        // token and a null token all fail the blank check below.
        val token = data?.optStringSafe("token").orEmpty()
        if (token.isBlank()) return false
        BzSession.save(this, token)
        // The user object may be null when the reply has none; it is passed on as it is.
        BzSession.cacheUser(this, data?.optJSONObject("user"))
        if (registered) BzSession.markDeviceRegistered(this)
        startActivity(Intent(this, MainActivity::class.java))
        // Finishing removes this screen, so Back from the main screen does not return to the
        // forms.
        finish()
        return true
    }

    private fun showError(message: String) {
        // Replaces any earlier message, so only the newest error is visible.
        feedbackHost?.removeAllViews()
        feedbackHost?.addFull(bzMessageCard(this, message, BzColor.DANGER), top = 12)
    }

    /**
     * Each byte of the UTF-8 digest becomes two lowercase hex digits, giving 64 characters. A
     * negative byte such as -1 formats as "ff", not as a signed value.
     */
    private fun sha256Hex(text: String): String =
        MessageDigest.getInstance("SHA-256").digest(text.toByteArray(Charsets.UTF_8))
            .joinToString("") { "%02x".format(it) }
}
