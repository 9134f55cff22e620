/*
 * Runs one wallet screen that either asks for a deposit or a withdrawal, depending on a mode
 * string passed in the launching intent. onCreate reads the mode and builds the page, and load
 * fetches the wallet section from mobile_account.php. renderForm then keeps the gateways enabled
 * for that mode and builds the matching card. Picking a gateway in the select sets
 * selectedGateway, minAmount and maxAmount, which parseAmount and both submit methods read. A
 * submit validates locally, posts to the same endpoint, and shows the server's answer in
 * feedbackHost below the card.
 */
package com.torralix.app.ui.account

import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.text.InputType
import android.view.inputmethod.EditorInfo
import android.widget.LinearLayout
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import com.torralix.app.R
import com.torralix.app.ui.common.BzApi
import com.torralix.app.ui.common.BzColor
import com.torralix.app.ui.common.BzField
import com.torralix.app.ui.common.bzDp
import com.torralix.app.ui.common.bzCenterLoading
import com.torralix.app.ui.common.optDoubleSafe
import com.torralix.app.ui.common.optStringSafe
import com.torralix.app.ui.common.formatCoins
import com.torralix.app.ui.common.addFull
import com.torralix.app.ui.common.bzCard
import com.torralix.app.ui.common.bzColumn
import com.torralix.app.ui.common.bzEmptyState
import com.torralix.app.ui.common.bzField
import com.torralix.app.ui.common.bzInfoRow
import com.torralix.app.ui.common.bzLink
import com.torralix.app.ui.common.bzMessageCard
import com.torralix.app.ui.common.bzPage
import com.torralix.app.ui.common.bzPrimaryButton
import com.torralix.app.ui.common.bzRow
import com.torralix.app.ui.common.bzSelect
import com.torralix.app.ui.common.bzText
import com.torralix.app.ui.common.bzTopBar
import com.torralix.app.ui.common.bzToast
import com.torralix.app.ui.common.coinIconText
import com.torralix.app.ui.common.setBusy
import com.torralix.app.ui.common.weightParams
import org.json.JSONObject
import java.util.Locale

/**
 * Single screen covering both deposit ("Add Money") and withdrawal requests.
 * The mode arrives via intent extra and shapes the form, copy, and validation.
 */
class WalletActionActivity : AppCompatActivity() {

    /**
     * Every branch in this class compares only against MODE_DEPOSIT, so any mode string other than
     * "deposit" behaves as a withdrawal.
     */
    companion object {
        const val MODE_DEPOSIT = "deposit"
        const val MODE_WITHDRAW = "withdraw"

        private const val ARG_MODE = "mode"

        /**
         * Callers should build the launch intent here so the mode lands under ARG_MODE, the key
         * onCreate reads.
         */
        fun intent(context: Context, mode: String): Intent =
            Intent(context, WalletActionActivity::class.java).putExtra(ARG_MODE, mode)
    }

    private var mode: String = MODE_DEPOSIT
    /**
     * Container under the top bar; load and renderForm clear and refill it, and it stays null
     * until onCreate creates it.
     */
    private var bodyHost: LinearLayout? = null
    private var submit: TextView? = null
    /**
     * Created only after a form card is added, so showFeedback does nothing before renderForm
     * succeeds.
     */
    private var feedbackHost: LinearLayout? = null

    /**
     * The "settings" object of the wallet response; it supplies fallback amount limits and the
     * daily withdrawal limit and count.
     */
    private var settings: JSONObject? = null
    /**
     * Keyed by display name, with LinkedHashMap keeping server order; a duplicate name overwrites
     * the earlier gateway here while gatewayNames still lists it twice.
     */
    private val gatewayByKey = LinkedHashMap<String, JSONObject>()
    private var gatewayNames: List<String> = emptyList()
    /**
     * Null until the user picks a method; both submit methods stop with a toast while it is null.
     */
    private var selectedGateway: JSONObject? = null
    /**
     * A limit of 0 means no bound in parseAmount, limitHint and renderGatewayInfo.
     */
    private var minAmount = 0.0
    private var maxAmount = 0.0
    /**
     * Set only in renderForm, so it reflects the last load and feeds USE MAX and the over-balance
     * check.
     */
    private var walletBalance = 0.0

    /**
     * Reassigned each time a card is built; txnField is created only by depositCard and stays null
     * in withdraw mode.
     */
    private var amountField: BzField? = null
    private var senderField: BzField? = null
    private var txnField: BzField? = null
    private var gatewayInfoHost: LinearLayout? = null

    /**
     * Accepts 7 to 20 characters of digits, plus, hyphen, whitespace or parentheses, e.g. "(012)
     * 345-6789" (14 characters) passes while "12345" is too short.
     */
    private val phoneRegex = Regex("^[0-9+\\-\\s()]{7,20}$")

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Read before any view is built so the title, card choice and validation all use the same
        // mode.
        mode = intent.getStringExtra(ARG_MODE) ?: MODE_DEPOSIT
        window.statusBarColor = BzColor.BG
        window.navigationBarColor = BzColor.BG

        val page = bzPage(this, scroll = true)
        page.content.addView(
            bzTopBar(
                this,
                if (mode == MODE_DEPOSIT) "Add Money" else "Withdraw",
            ) { finish() },
        )
        bodyHost = LinearLayout(this).apply { orientation = LinearLayout.VERTICAL }.also { page.content.addFull(it) }
        setContentView(page.root)
        load()
    }

    /**
     * Shows a spinner, then GETs section=wallet; the callback defers to auth handling, shows an
     * empty state whose RETRY runs load again, or hands the data to renderForm.
     */
    private fun load() {
        val host = bodyHost ?: return
        host.removeAllViews()
        host.addFull(bzCenterLoading(this, "Loading payment options…"))
        BzApi.get(this, "mobile_account.php", mapOf("section" to "wallet")) { data, error, code ->
            if (BzApi.handleAuthError(this, code)) return@get
            host.removeAllViews()
            if (data == null) {
                host.addFull(
                    bzEmptyState(this, "Could not load options", error ?: "Please check your connection and try again.", actionLabel = "RETRY") { load() },
                )
                return@get
            }
            renderForm(data)
        }
    }

    /**
     * The host was already cleared by load's callback, so this only adds views.
     */
    private fun renderForm(data: JSONObject) {
        val host = bodyHost ?: return
        settings = data.optJSONObject("settings")
        walletBalance = data.optJSONObject("wallet")?.optDoubleSafe("wallet_balance") ?: 0.0

        // Cleared so a reload does not keep gateways from an earlier response.
        gatewayByKey.clear()
        val names = ArrayList<String>()
        data.optJSONArray("gateways")?.let { gws ->
            for (i in 0 until gws.length()) {
                val gw = gws.optJSONObject(i) ?: continue
                // Each flag defaults to true, so a gateway missing the key counts as available for
                // that mode.
                val enabled = if (mode == MODE_DEPOSIT) gw.optBoolean("deposit_enabled", true) else gw.optBoolean("withdraw_enabled", true)
                if (!enabled) continue
                // The name falls back to the code; an entry with neither is skipped.
                val name = gw.optStringSafe("name").ifBlank { gw.optStringSafe("code") }
                if (name.isBlank()) continue
                gatewayByKey[name] = gw
                names.add(name)
            }
        }
        // With no usable gateway, neither card nor feedbackHost is created, and REFRESH reloads.
        if (names.isEmpty()) {
            host.addFull(
                bzEmptyState(this, if (mode == MODE_DEPOSIT) "No deposit methods" else "No payout methods", "Payment methods are being updated. Please check back shortly.", actionLabel = "REFRESH") { load() },
            )
            return
        }
        gatewayNames = names

        // feedbackHost is added after the card so messages appear below the form.
        host.addFull(if (mode == MODE_DEPOSIT) depositCard() else withdrawCard())
        feedbackHost = bzColumn(this).also { host.addFull(it) }
    }

    private fun depositCard(): LinearLayout {
        val card = bzCard(this, radius = 14, padding = 16)
        card.addView(bzText(this, "DEPOSIT DETAILS", 10f, BzColor.TEXT_MUTED, true).apply {
            letterSpacing = 0.14f
            setPadding(0, 0, 0, context.bzDp(8))
        })

        // The info panel and fields are stored in fields so onGatewaySelected, renderGatewayInfo
        // and submitDeposit can reach them later.
        gatewayInfoHost = bzColumn(this)
        amountField = bzField(this, "Amount", "Enter amount", R.drawable.ic_wallet, InputType.TYPE_CLASS_NUMBER or InputType.TYPE_NUMBER_FLAG_DECIMAL)
        senderField = bzField(this, "Sender number", "01XXXXXXXXX", R.drawable.ic_person, InputType.TYPE_CLASS_NUMBER)
        txnField = bzField(this, "Transaction ID", "e.g. TRX123", R.drawable.ic_copy, imeAction = EditorInfo.IME_ACTION_DONE)

        // Choosing an entry passes its display name to onGatewaySelected, which looks it up in
        // gatewayByKey.
        card.addView(bzSelect(this, "Payment method", gatewayNames) { onGatewaySelected(it) }.block)
        card.addFull(gatewayInfoHost!!)
        card.addView(amountField!!.block)
        card.addView(senderField!!.block)
        card.addView(txnField!!.block)
        submit = bzPrimaryButton(this, "SUBMIT DEPOSIT") { submitDeposit() }
        card.addFull(submit!!)
        return card
    }

    /**
     * Unlike depositCard, this card has no transaction field and adds a balance row and an
     * optional daily-limit notice.
     */
    private fun withdrawCard(): LinearLayout {
        val card = bzCard(this, radius = 14, padding = 16)
        card.addView(bzText(this, "WITHDRAWAL DETAILS", 10f, BzColor.TEXT_MUTED, true).apply {
            letterSpacing = 0.14f
            setPadding(0, 0, 0, context.bzDp(8))
        })

        gatewayInfoHost = bzColumn(this)
        amountField = bzField(this, "Amount", "Enter amount", R.drawable.ic_withdraw, InputType.TYPE_CLASS_NUMBER or InputType.TYPE_NUMBER_FLAG_DECIMAL)
        senderField = bzField(this, "Payout account", "bKash/Nagad number", R.drawable.ic_person, InputType.TYPE_CLASS_NUMBER, imeAction = EditorInfo.IME_ACTION_DONE)

        card.addView(bzSelect(this, "Payout method", gatewayNames) { onGatewaySelected(it) }.block)
        card.addFull(gatewayInfoHost!!)

        val balanceRow = bzRow(this).apply {
            setPadding(context.bzDp(2), 0, context.bzDp(2), context.bzDp(10))
            addView(
                bzText(this@WalletActionActivity, formatCoins(walletBalance), 14f, BzColor.PRIMARY, true),
                weightParams(),
            )
            // USE MAX fills in the whole balance without checking maxAmount; the limits are
            // applied when the user submits.
            addView(bzLink(this@WalletActionActivity, "USE MAX", BzColor.PRIMARY, 11f) { amountField?.value = balanceString() })
        }
        card.addFull(balanceRow)

        card.addView(amountField!!.block)
        card.addView(senderField!!.block)

        // optInt yields 0 for a missing key, and a limit of 0 hides the usage message.
        val limit = settings?.optInt("daily_withdraw_limit") ?: 0
        val count = settings?.optInt("daily_withdraw_count") ?: 0
        if (limit > 0) card.addFull(bzMessageCard(this, "Daily withdrawals used: $count of $limit", BzColor.INFO))

        submit = bzPrimaryButton(this, "REQUEST WITHDRAWAL") { submitWithdraw() }
        card.addFull(submit!!)
        return card
    }

    /**
     * An unknown name is ignored. Each limit takes the gateway's own key first, with the matching
     * settings value passed as the fallback and 0 when settings is null.
     */
    private fun onGatewaySelected(name: String) {
        val gw = gatewayByKey[name] ?: return
        selectedGateway = gw
        if (mode == MODE_DEPOSIT) {
            minAmount = gw.optDoubleSafe("minimum_deposit", settings?.optDoubleSafe("minimum_deposit") ?: 0.0)
            maxAmount = gw.optDoubleSafe("maximum_deposit", settings?.optDoubleSafe("maximum_deposit") ?: 0.0)
        } else {
            minAmount = gw.optDoubleSafe("minimum_withdraw", settings?.optDoubleSafe("minimum_withdraw") ?: 0.0)
            maxAmount = gw.optDoubleSafe("maximum_withdraw", settings?.optDoubleSafe("maximum_withdraw") ?: 0.0)
        }
        // The amount hint is refreshed so it shows the new gateway's limits.
        amountField?.input?.let { it.hint = it.coinIconText(limitHint()) }
        renderGatewayInfo()
    }

    /**
     * Non-positive limits print as a dash; min 100 with max 0 gives "Min <100 formatted> · Max —".
     */
    private fun limitHint(): String {
        val min = if (minAmount > 0) formatCoins(minAmount) else "—"
        val max = if (maxAmount > 0) formatCoins(maxAmount) else "—"
        return "Min $min · Max $max"
    }

    /**
     * The panel is cleared first so switching gateways replaces it, and it stays empty while no
     * gateway is selected.
     */
    private fun renderGatewayInfo() {
        val host = gatewayInfoHost ?: return
        host.removeAllViews()
        val gw = selectedGateway ?: return
        val info = bzCard(this, radius = 12, padding = 13, fill = BzColor.SURFACE, strokeColor = BzColor.alpha(BzColor.INFO, 0.3f))

        // Joins the upper-cased name (or code) and account_type and drops blank parts; name
        // "Nagad" with type "personal" gives "NAGAD · personal".
        val chip = listOf(gw.optStringSafe("name").ifBlank { gw.optStringSafe("code") }.uppercase(), gw.optStringSafe("account_type"))
            .filter { it.isNotBlank() }.joinToString(" · ")
        if (chip.isNotBlank()) {
            info.addView(bzText(this, chip, 10f, BzColor.INFO, true).apply {
                letterSpacing = 0.08f
                setPadding(0, 0, 0, context.bzDp(4))
            })
        }
        val number = gw.optStringSafe("account_number")
        if (number.isNotBlank()) {
            info.addFull(
                bzInfoRow(this, "Account number", number, BzColor.PRIMARY, true).apply {
                    isClickable = true; isFocusable = true
                    // Tapping the row copies the account number so the user can paste it into a
                    // payment app.
                    setOnClickListener {
                        copyToClipboard("TorraLix account", number)
                        bzToast(this@WalletActionActivity, "Account number copied")
                    }
                },
            )
        }
        val holder = gw.optStringSafe("account_holder")
        if (holder.isNotBlank()) info.addFull(bzInfoRow(this, "Account holder", holder))
        // Shown when either bound is set, using the same text as the amount hint.
        if (minAmount > 0 || maxAmount > 0) info.addFull(bzInfoRow(this, if (mode == MODE_DEPOSIT) "Deposit limit" else "Withdraw limit", limitHint()))
        val instructions = gw.optStringSafe("instructions")
        if (instructions.isNotBlank()) {
            info.addView(bzText(this, instructions, 11f, BzColor.TEXT_MUTED, maxLines = 4).apply { setPadding(0, context.bzDp(6), 0, 0) })
        }
        host.addFull(info, top = 11)
    }

    // ---- Deposit ----
    private fun submitDeposit() {
        // Checks run in order: gateway, amount, sender number, transaction ID; the first failure
        // shows a toast or field error and nothing is posted.
        val gw = selectedGateway ?: return bzToast(this, "Select a payment method")
        val amount = parseAmount(amountField) ?: return
        val sender = senderField?.value.orEmpty()
        // .let {} turns the error call into Unit so it can be returned from this Unit function.
        if (!phoneRegex.matches(sender)) return senderField?.error("Enter a valid sender number").let {}
        val txn = txnField?.value.orEmpty()
        // The length range 4..64 is inclusive at both ends.
        if (txn.length !in 4..64) return txnField?.error("Transaction ID must be 4-64 characters").let {}

        val btn = submit ?: return
        // The button stays busy until the response arrives, and every callback path, including the
        // auth branch, resets it.
        btn.setBusy(true, "SUBMIT DEPOSIT")
        feedbackHost?.removeAllViews()
        val body = JSONObject()
            .put("action", "deposit")
            .put("gateway", gatewayCode(gw))
            .put("amount", amount)
            .put("sender_number", sender)
            .put("transaction_id", txn)
        BzApi.post(this, "mobile_account.php", body) { data, error, code ->
            if (BzApi.handleAuthError(this, code)) { btn.setBusy(false, "SUBMIT DEPOSIT"); return@post }
            btn.setBusy(false, "SUBMIT DEPOSIT")
            if (data == null) { showFeedback(error ?: "Deposit could not be submitted.", BzColor.DANGER); return@post }
            val msg = data.optStringSafe("message", "Deposit submitted.")
            // The status is compared case-insensitively, and a missing status counts as pending,
            // which adds the verification note.
            val pending = data.optStringSafe("status", "pending").equals("pending", true)
            showFeedback(if (pending) "$msg\nYour deposit is pending verification and will be credited once approved." else msg, BzColor.SUCCESS)
            // Only the transaction ID is cleared on success; amount, sender and gateway stay
            // filled.
            txnField?.value = ""
        }
    }

    // ---- Withdraw ----
    private fun submitWithdraw() {
        // Checks run in order: gateway, amount limits, balance, payout number; with balance 500
        // and max 1000, an amount of 600 passes the limits but fails here on balance.
        val gw = selectedGateway ?: return bzToast(this, "Select a payout method")
        val amount = parseAmount(amountField) ?: return
        if (amount > walletBalance) return amountField?.error("Amount exceeds your available balance").let {}
        val account = senderField?.value.orEmpty()
        if (!phoneRegex.matches(account)) return senderField?.error("Enter a valid payout number").let {}

        val btn = submit ?: return
        btn.setBusy(true, "REQUEST WITHDRAWAL")
        feedbackHost?.removeAllViews()
        val body = JSONObject()
            .put("action", "withdraw")
            .put("gateway", gatewayCode(gw))
            .put("amount", amount)
            .put("account_number", account)
        BzApi.post(this, "mobile_account.php", body) { data, error, code ->
            if (BzApi.handleAuthError(this, code)) { btn.setBusy(false, "REQUEST WITHDRAWAL"); return@post }
            btn.setBusy(false, "REQUEST WITHDRAWAL")
            if (data == null) { showFeedback(error ?: "Withdrawal could not be requested.", BzColor.DANGER); return@post }
            showFeedback(data.optStringSafe("message", "Withdrawal requested."), BzColor.SUCCESS)
        }
    }

    // ---- helpers ----
    private fun parseAmount(field: BzField?): Double? {
        // Rejects in order: empty, not numeric, zero or negative, below minAmount, above
        // maxAmount, with each limit skipped when it is 0; with min 50, "20" gets the minimum
        // error and "abc" the valid-amount error.
        val raw = field?.value.orEmpty()
        if (raw.isEmpty()) { field?.error("Enter an amount"); return null }
        val value = raw.toDoubleOrNull()
        if (value == null || value <= 0) { field?.error("Enter a valid amount"); return null }
        if (minAmount > 0 && value < minAmount) { field?.error("Minimum is ${formatCoins(minAmount)}"); return null }
        if (maxAmount > 0 && value > maxAmount) { field?.error("Maximum is ${formatCoins(maxAmount)}"); return null }
        return value
    }

    /**
     * Prefers the gateway's code, else its lower-cased name; with no code and name "Rocket" it
     * sends "rocket".
     */
    private fun gatewayCode(gw: JSONObject): String =
        gw.optStringSafe("code").ifBlank { gw.optStringSafe("name").lowercase() }

    private fun balanceString(): String = if (walletBalance == Math.floor(walletBalance)) walletBalance.toLong().toString() else String.format(Locale.US, "%.2f", walletBalance)

    /**
     * Only one message is shown at a time; each call replaces the previous card.
     */
    private fun showFeedback(message: String, accent: Int) {
        val host = feedbackHost ?: return
        host.removeAllViews()
        host.addFull(bzMessageCard(this, message, accent), top = 10)
    }

    private fun copyToClipboard(label: String, value: String) {
        val cm = getSystemService(CLIPBOARD_SERVICE) as ClipboardManager
        cm.setPrimaryClip(ClipData.newPlainText(label, value))
    }
}
