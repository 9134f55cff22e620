/*
 * Builds a shop screen where the user picks a diamond package, checks a player UID with the
 * server, and pays from a wallet balance. loadShop fetches products, orders, the balance and a
 * UID-check flag. renderShop then rebuilds the whole body from those fields, and most state
 * changes end by calling it again. Typing in the UID field is the exception: it only patches the
 * feedback area and the two buttons, so the field being typed into is not replaced. A verification
 * counts only while verifiedUid equals the current uidDraft, and the buy button depends on that
 * match. Purchases and order refreshes post to the same endpoint, share the isPurchasing flag, and
 * merge the returned order into the front of the history list.
 */
package com.torralix.app.ui.main

import android.app.AlertDialog
import android.content.Context
import android.os.Bundle
import android.text.Editable
import android.text.InputType
import android.text.TextWatcher
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.inputmethod.EditorInfo
import android.widget.EditText
import android.widget.GridLayout
import android.widget.LinearLayout
import android.widget.TextView
import android.widget.Toast
import androidx.fragment.app.Fragment
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import com.torralix.app.R
import com.torralix.app.ui.account.NotificationsActivity
import com.torralix.app.ui.account.SupportActivity
import com.torralix.app.ui.common.BzApi
import com.torralix.app.ui.common.BzColor
import com.torralix.app.ui.common.bzCard
import com.torralix.app.ui.common.bzDivider
import com.torralix.app.ui.common.bzDp
import com.torralix.app.ui.common.bzEmptyState
import com.torralix.app.ui.common.bzGradient
import com.torralix.app.ui.common.bzMainHeader
import com.torralix.app.ui.common.bzOutlineButton
import com.torralix.app.ui.common.bzPrimaryButton
import com.torralix.app.ui.common.bzRounded
import com.torralix.app.ui.common.bzRow
import com.torralix.app.ui.common.bzSectionTitle
import com.torralix.app.ui.common.bzSkeletonList
import com.torralix.app.ui.common.bzTabPage
import com.torralix.app.ui.common.bzText
import org.json.JSONArray
import org.json.JSONObject
import java.util.Locale
import java.util.UUID

class ShopFragment : Fragment() {

    /**
     * The three hosts come from bzTabPage in onCreateView and are cleared in onDestroyView. A
     * network callback that arrives after the view is gone then finds null and returns early
     * instead of touching detached views.
     */
    private var headerHost: LinearLayout? = null
    private var bodyHost: LinearLayout? = null
    private var refreshHost: SwipeRefreshLayout? = null

    /**
     * Products, orders and balance hold the last successful load. They are replaced wholesale by
     * loadShop, and purchase or refreshOrder patch the balance and orders afterwards.
     */
    private var products = JSONArray()
    private var orders = JSONArray()
    private var walletBalance: Double = 0.0
    /**
     * When false, verifyUid refuses to run, the verify button stays disabled and the feedback card
     * shows the unavailable notice.
     */
    private var uidVerificationAvailable = false
    /**
     * Holds the trimmed UID text apart from the EditText. renderShop recreates the field on every
     * rebuild and seeds it back from this value, so typed text survives a rebuild.
     */
    private var uidDraft: String = ""
    /**
     * Holds the exact UID string the server accepted, or null. Every "verified" check compares it
     * with uidDraft, so any edit to the draft makes the verification stop counting.
     */
    private var verifiedUid: String? = null
    private var verifiedPlayerName: String = ""
    private var verifiedRegion: String = ""
    /**
     * Set to the first product's id on the first successful load and kept across reloads. If that
     * id no longer appears in products, selectedProduct returns null and the screen behaves as if
     * nothing were chosen.
     */
    private var selectedProductId: Int? = null
    /**
     * Holds the idempotency key sent with buy requests. It lives until its order reaches a terminal
     * status, the selected package changes, or the UID draft changes.
     */
    private var pendingRequestKey: String? = null
    /** The order that the pending key placed, once the server has returned it. */
    private var pendingOrderId: Int? = null
    /**
     * Shared by purchase and refreshOrder. It disables the buy button, switches its label to
     * processing, and makes refreshOrder return while either request is in flight.
     */
    private var isPurchasing = false
    private var isVerifying = false

    /**
     * These point at the widgets built by the latest renderShop. The update methods write into
     * whichever instance is current and do nothing when it is null.
     */
    private var uidInput: EditText? = null
    private var verifyButton: TextView? = null
    private var feedbackHost: LinearLayout? = null
    private var purchaseButton: TextView? = null

    /**
     * Kept in a val so the same function object is passed to observeUser and removeUserObserver.
     * The observer only redraws the header.
     */
    private val userObserver: (JSONObject?) -> Unit = { renderHeader() }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        val ctx = requireContext()
        val page = bzTabPage(ctx, 12, 8)
        headerHost = page.header
        refreshHost = page.refresh
        bodyHost = page.content
        // Pull-to-refresh runs the same full load as the initial open.
        page.refresh.setOnRefreshListener { loadShop() }
        renderHeader()
        // The shop is reloaded every time the view is created, not only the first time the
        // fragment exists.
        loadShop()
        return page.root
    }

    override fun onResume() {
        super.onResume()
        (activity as? MainActivity)?.observeUser(userObserver)
    }

    override fun onPause() {
        (activity as? MainActivity)?.removeUserObserver(userObserver)
        super.onPause()
    }

    override fun onDestroyView() {
        super.onDestroyView()
        // Dropping every view reference here keeps late callbacks from writing into the destroyed
        // layout.
        headerHost = null
        bodyHost = null
        refreshHost = null
        uidInput = null
        verifyButton = null
        feedbackHost = null
        purchaseButton = null
    }

    private fun renderHeader() {
        // Both guards return early when the view or context is gone, for example when the user
        // observer fires after onDestroyView.
        val host = headerHost ?: return
        val ctx = context ?: return
        val main = activity as? MainActivity
        host.removeAllViews()
        // The three callbacks open support, open notifications and switch to the "me" tab. The
        // last one does nothing when the activity is not a MainActivity.
        host.addView(bzMainHeader(
            ctx,
            main?.user,
            { startActivity(SupportActivity.intent(ctx)) },
            { startActivity(NotificationsActivity.intent(ctx)) },
            { main?.openTab(R.id.nav_me) }
        ))
    }

    private fun loadShop() {
        val ctx = context ?: return
        val body = bodyHost ?: return
        // The spinner is turned on here and turned off at the start of the callback, whether the
        // request succeeded or failed.
        refreshHost?.isRefreshing = true
        // The skeleton appears only when the body is empty, which in practice means the first
        // load. Later reloads keep the old content visible until renderShop replaces it.
        if (body.childCount == 0) body.addView(bzSkeletonList(ctx, 3))

        BzApi.get(ctx, "mobile_account.php", mapOf("section" to "shop")) { data, error, code ->
            refreshHost?.isRefreshing = false
            // A null data means the request failed. The error toast is shown only when
            // handleAuthError returns false. The previous content (or the skeleton) stays on
            // screen and no fields change.
            if (data == null) {
                if (!BzApi.handleAuthError(ctx, code)) showError(error ?: "Shop information could not be loaded.")
                return@get
            }
            // Missing keys fall back to an empty array, zero balance and verification unavailable,
            // so a partial response still renders.
            products = data.optJSONArray("products") ?: JSONArray()
            orders = data.optJSONArray("orders") ?: JSONArray()
            walletBalance = data.optDouble("wallet_balance", 0.0)
            uidVerificationAvailable = data.optBoolean("uid_verification_available", false)
            // A default package is chosen only when none is selected yet, so a reload keeps the
            // user's current choice.
            if (selectedProductId == null && products.length() > 0) {
                selectedProductId = products.optJSONObject(0)?.optInt("id")
            }
            renderShop()
        }
    }

    private fun renderShop() {
        val ctx = context ?: return
        val body = bodyHost ?: return
        // The body is cleared and rebuilt in a fixed order: hero, balance, products, UID,
        // feedback, payment summary, buy button or empty state, then order history.
        body.removeAllViews()

        body.addView(shopHero(ctx), marginParams(ctx, 12))
        body.addView(balanceCard(ctx), marginParams(ctx, 14))

        body.addView(sectionHeading(ctx, "01", "Choose diamonds", "${products.length()} packages · choose your top-up"))
        renderProductGrid(ctx, body)

        body.addView(sectionHeading(ctx, "02", "Confirm your player", "Your UID is checked before checkout"))
        body.addView(uidCard(ctx), marginParams(ctx, 8))
        // A fresh feedback container is created on each render so renderVerificationFeedback
        // always writes into the one on screen.
        feedbackHost = LinearLayout(ctx).apply { orientation = LinearLayout.VERTICAL }
        body.addView(feedbackHost, marginParams(ctx, 12))
        renderVerificationFeedback()

        body.addView(sectionHeading(ctx, "03", "Review your order", "Pay securely using your wallet balance"))
        body.addView(walletPayCard(ctx), marginParams(ctx, 10))

        // With no products, an empty state takes the buy button's place, so no new buy button is
        // built on this render.
        if (products.length() == 0) {
            body.addView(
                bzEmptyState(
                    ctx,
                    "Packages are not available",
                    "Please check back later or contact support.",
                    R.drawable.ic_shop
                )
            )
        } else {
            body.addView(buyButton(ctx).apply {
                layoutParams = LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ctx.bzDp(58)).apply {
                    topMargin = ctx.bzDp(4)
                    bottomMargin = ctx.bzDp(16)
                }
            })
        }

        // Order history goes last and adds nothing when there are no orders.
        renderOrderHistory(ctx, body)
    }

    /**
     * Builds the decorative top card. The card's own background is overwritten by a gradient right
     * away, which is why the stroke colour is passed to the gradient again.
     */
    private fun shopHero(context: Context): LinearLayout {
        return bzCard(
            context,
            16,
            22,
            BzColor.SURFACE,
            strokeColor = BzColor.alpha(ShopPalette.LIME, 0.28f)
        ).apply {
            background = context.bzGradient(
                intArrayOf(ShopPalette.HERO_START, ShopPalette.CARD_START, ShopPalette.CARD_END),
                22,
                strokeColor = BzColor.alpha(ShopPalette.LIME, 0.28f)
            )
            orientation = LinearLayout.VERTICAL

            val topRow = bzRow(context)
            topRow.addView(LinearLayout(context).apply {
                orientation = LinearLayout.VERTICAL
                addView(bzText(context, "TORRALIX  /  TOP-UP STORE", 9f, ShopPalette.LIME, true).apply {
                    letterSpacing = 0.1f
                })
                addView(bzText(context, "Diamond Shop", 24f, ShopPalette.HEADING, true).apply {
                    setPadding(0, context.bzDp(7), 0, context.bzDp(3))
                })
                addView(
                    bzText(context, "Choose a package for your Free Fire account.", 11f, ShopPalette.MUTED, maxLines = 2)
                )
            }, LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f))
            topRow.addView(bzText(context, "💎", 31f, BzColor.TEXT, gravity = Gravity.CENTER).apply {
                background = context.bzGradient(
                    intArrayOf(BzColor.alpha(ShopPalette.LIME, 0.20f), BzColor.alpha(ShopPalette.TEAL, 0.10f)),
                    18,
                    strokeColor = BzColor.alpha(ShopPalette.LIME, 0.35f)
                )
                elevation = context.bzDp(3).toFloat()
            }, LinearLayout.LayoutParams(context.bzDp(62), context.bzDp(62)).apply { marginStart = context.bzDp(10) })
            addView(topRow)

            val trustRow = bzRow(context).apply {
                setPadding(0, context.bzDp(14), 0, 0)
            }
            trustRow.addView(shopBadge(context, "✓  UID CHECK", BzColor.SUCCESS))
            // The as? cast sets the start margin only if the badge already carries LinearLayout
            // params. Otherwise the cast yields null and no margin is applied.
            trustRow.addView(shopBadge(context, "৳  WALLET PAY", ShopPalette.TEAL).apply {
                (layoutParams as? LinearLayout.LayoutParams)?.marginStart = context.bzDp(7)
            })
            addView(trustRow)
        }
    }

    private fun shopBadge(context: Context, label: String, accent: Int): TextView {
        return bzText(context, label, 8.5f, accent, true, Gravity.CENTER).apply {
            background = context.bzRounded(BzColor.alpha(accent, 0.10f), 20, BzColor.alpha(accent, 0.24f))
            setPadding(context.bzDp(9), context.bzDp(7), context.bzDp(9), context.bzDp(7))
        }
    }

    /**
     * Builds a numbered step label in a 34dp square next to a title and a subtitle. The row is
     * used for the three checkout steps.
     */
    private fun sectionHeading(context: Context, step: String, title: String, subtitle: String): LinearLayout {
        return bzRow(context).apply {
            setPadding(context.bzDp(4), context.bzDp(8), context.bzDp(4), context.bzDp(7))

            addView(bzText(context, step, 10f, ShopPalette.LIME, true, Gravity.CENTER).apply {
                background = context.bzRounded(BzColor.alpha(ShopPalette.LIME, 0.14f), 10, BzColor.alpha(ShopPalette.LIME, 0.30f))
            }, LinearLayout.LayoutParams(context.bzDp(34), context.bzDp(34)))

            addView(LinearLayout(context).apply {
                orientation = LinearLayout.VERTICAL
                setPadding(context.bzDp(10), 0, 0, 0)
                addView(bzText(context, title, 14f, ShopPalette.HEADING, true))
                addView(bzText(context, subtitle, 10.5f, ShopPalette.MUTED).apply {
                    setPadding(0, context.bzDp(3), 0, 0)
                })
            }, LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f))
        }
    }

    /**
     * Shows the wallet balance with a badge that compares it against the selected package's price.
     */
    private fun balanceCard(context: Context): LinearLayout {
        val card = bzCard(
            context,
            16,
            20,
            ShopPalette.CARD_START,
            strokeColor = BzColor.alpha(ShopPalette.LIME, 0.24f)
        ).apply {
            background = context.bzGradient(
                intArrayOf(ShopPalette.HERO_START, ShopPalette.CARD_START, ShopPalette.CARD_END),
                20,
                strokeColor = BzColor.alpha(ShopPalette.LIME, 0.24f)
            )
            orientation = LinearLayout.HORIZONTAL
            gravity = Gravity.CENTER_VERTICAL
        }
        card.addView(bzText(context, "৳", 20f, ShopPalette.LIME, true, Gravity.CENTER).apply {
            background = context.bzGradient(
                intArrayOf(BzColor.alpha(ShopPalette.LIME, 0.20f), BzColor.alpha(ShopPalette.TEAL, 0.10f)),
                14,
                strokeColor = BzColor.alpha(ShopPalette.LIME, 0.30f)
            )
        }, LinearLayout.LayoutParams(context.bzDp(44), context.bzDp(44)))
        card.addView(LinearLayout(context).apply {
            orientation = LinearLayout.VERTICAL
            setPadding(context.bzDp(12), 0, 0, 0)
            addView(bzText(context, "WALLET BALANCE", 9f, ShopPalette.MUTED, true).apply { letterSpacing = 0.08f })
            addView(bzText(context, formatBdt(walletBalance), 20f, ShopPalette.LIME, true).apply {
                setPadding(0, context.bzDp(4), 0, 0)
            })
        }, LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f))

        val selected = selectedProduct()
        // With balance 500 and price 450 the badge reads READY TO PAY. With price 600, or no
        // package selected, it reads ADD FUNDS. A missing price_bdt comes back from optDouble as
        // NaN, every comparison with NaN is false, so that case also shows ADD FUNDS.
        val balanceReady = selected != null && walletBalance >= selected.optDouble("price_bdt")
        val readyAccent = if (balanceReady) BzColor.SUCCESS else BzColor.WARNING
        card.addView(bzText(context, if (balanceReady) "READY TO PAY" else "ADD FUNDS", 8.5f, readyAccent, true, Gravity.CENTER).apply {
            background = context.bzRounded(BzColor.alpha(readyAccent, 0.10f), 20)
            setPadding(context.bzDp(9), context.bzDp(7), context.bzDp(9), context.bzDp(7))
        })
        return card
    }

    private fun renderProductGrid(context: Context, body: LinearLayout) {
        // Nothing is added when there are no products. renderShop covers that case with its empty
        // state.
        if (products.length() == 0) return
        val grid = GridLayout(context).apply {
            columnCount = 2
            useDefaultMargins = false
        }
        for (i in 0 until products.length()) {
            // Non-object entries are skipped, but the loop index still sets the grid cell, so a
            // skipped entry leaves its cell empty.
            val product = products.optJSONObject(i) ?: continue
            val productId = product.optInt("id")
            // optInt returns 0 when id is missing, so such a product matches only a
            // selectedProductId of 0.
            val selected = selectedProductId == productId
            val card = bzCard(
                context,
                14,
                20,
                ShopPalette.CARD_START,
                strokeColor = if (selected) BzColor.alpha(ShopPalette.LIME, 0.88f) else BzColor.alpha(ShopPalette.TEAL, 0.16f)
            ).apply {
                isClickable = true
                isFocusable = true
                minimumHeight = context.bzDp(158)
                elevation = context.bzDp(if (selected) 3 else 1).toFloat()
                background = context.bzGradient(
                    if (selected) {
                        intArrayOf(ShopPalette.SELECTED_START, ShopPalette.CARD_START, ShopPalette.CARD_END)
                    } else {
                        intArrayOf(ShopPalette.CARD_START, ShopPalette.CARD_END)
                    },
                    20,
                    strokeColor = BzColor.alpha(
                        if (selected) ShopPalette.LIME else ShopPalette.TEAL,
                        if (selected) 0.88f else 0.16f
                    ),
                    strokeWidthDp = if (selected) 2 else 1
                )
                // Tapping the card that is already selected does nothing. Choosing a different
                // package drops the UID verification and the pending request key, because both
                // belonged to the old choice, then rebuilds the screen.
                setOnClickListener {
                    if (selectedProductId != productId) {
                        selectedProductId = productId
                        invalidateUidVerification()
                        pendingRequestKey = null
                        renderShop()
                    }
                }
            }

            val content = bzRow(context)
            content.addView(bzText(context, "💎", 21f, BzColor.TEXT, gravity = Gravity.CENTER).apply {
                background = context.bzRounded(
                    BzColor.alpha(if (selected) ShopPalette.LIME else ShopPalette.TEAL, if (selected) 0.20f else 0.09f),
                    14,
                    BzColor.alpha(if (selected) ShopPalette.LIME else ShopPalette.TEAL, 0.20f)
                )
            }, LinearLayout.LayoutParams(context.bzDp(44), context.bzDp(44)))

            content.addView(LinearLayout(context).apply {
                orientation = LinearLayout.VERTICAL
                setPadding(context.bzDp(10), 0, 0, 0)
                addView(bzText(
                    context,
                    product.optString("quantity"),
                    19f,
                    if (selected) ShopPalette.LIME else ShopPalette.HEADING,
                    true,
                    maxLines = 1
                ))
                addView(bzText(context, product.optString("name"), 10f, ShopPalette.MUTED, maxLines = 1).apply {
                    setPadding(0, context.bzDp(3), 0, 0)
                })
            }, LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f))

            content.addView(bzText(
                context,
                if (selected) "✓" else "＋",
                13f,
                if (selected) ShopPalette.ON_ACCENT else ShopPalette.MUTED,
                true,
                Gravity.CENTER
            ).apply {
                background = context.bzRounded(
                    if (selected) ShopPalette.LIME else BzColor.alpha(ShopPalette.TEAL, 0.12f),
                    20
                )
            }, LinearLayout.LayoutParams(context.bzDp(28), context.bzDp(28)))
            card.addView(content)
            card.addView(View(context), LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, context.bzDp(12)))
            card.addView(bzDivider(context))
            card.addView(bzRow(context).apply {
                addView(bzText(context, "TOTAL PRICE", 8.5f, ShopPalette.MUTED, true), LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f))
                addView(bzText(context, formatBdt(product.optDouble("price_bdt")), 16f, if (selected) ShopPalette.LIME else ShopPalette.HEADING, true, Gravity.END))
                setPadding(0, context.bzDp(10), 0, 0)
            })
            card.addView(bzText(
                context,
                if (selected) "✓  SELECTED PACKAGE" else "TAP TO SELECT",
                8f,
                if (selected) ShopPalette.LIME else ShopPalette.MUTED,
                true
            ).apply {
                letterSpacing = 0.06f
                setPadding(0, context.bzDp(7), 0, 0)
            })

            // Cells fill row by row in two columns. For example, i = 3 goes to row 1, column 1.
            // Width 0 with column weight 1 splits each row equally between its two cards.
            grid.addView(card, GridLayout.LayoutParams(
                GridLayout.spec(i / 2, 1, 1f),
                GridLayout.spec(i % 2, 1, 1f)
            ).apply {
                width = 0
                height = ViewGroup.LayoutParams.WRAP_CONTENT
                setMargins(context.bzDp(4), context.bzDp(5), context.bzDp(4), context.bzDp(5))
            })
        }
        // The whole grid is added as one child of the body.
        body.addView(grid, marginParams(context, 8))
    }

    /**
     * Builds the UID entry card. It recreates uidInput and verifyButton, replacing the references
     * left by the previous render.
     */
    private fun uidCard(context: Context): LinearLayout {
        val card = bzCard(
            context,
            16,
            20,
            ShopPalette.CARD_START,
            strokeColor = BzColor.alpha(ShopPalette.TEAL, 0.22f)
        ).apply {
            background = context.bzGradient(
                intArrayOf(ShopPalette.CARD_START, ShopPalette.CARD_END),
                20,
                strokeColor = BzColor.alpha(ShopPalette.TEAL, 0.22f)
            )
        }
        card.addView(bzText(context, "FREE FIRE PLAYER ID", 10f, ShopPalette.HEADING, true).apply { letterSpacing = 0.06f })
        card.addView(bzText(context, "Enter the UID of the account receiving this top-up.", 10.5f, ShopPalette.MUTED).apply { setPadding(0, context.bzDp(5), 0, context.bzDp(10)) })

        uidInput = EditText(context).apply {
            setTextColor(BzColor.TEXT)
            setHintTextColor(BzColor.TEXT_MUTED)
            textSize = 15f
            hint = "Enter Free Fire UID"
            // Number-only input, so the keyboard offers digits. Whether the value has the right
            // length is still checked by the regex before verification.
            inputType = InputType.TYPE_CLASS_NUMBER
            setSingleLine(true)
            imeOptions = EditorInfo.IME_ACTION_DONE
            // The draft is restored before the listener is attached, so this setText does not run
            // the change logic below.
            setText(uidDraft)
            background = context.bzRounded(ShopPalette.INSET, 14, BzColor.alpha(ShopPalette.TEAL, 0.25f))
            setPadding(context.bzDp(15), context.bzDp(13), context.bzDp(15), context.bzDp(13))
            addTextChangedListener(object : TextWatcher {
                override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) = Unit
                // The text is trimmed before comparison, so adding spaces around the same digits
                // changes nothing. A real change clears the verification and the pending key, then
                // refreshes only the feedback and the two buttons rather than calling renderShop,
                // which would replace the field being typed into.
                override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
                    val draft = s?.toString()?.trim().orEmpty()
                    if (draft == uidDraft) return
                    uidDraft = draft
                    invalidateUidVerification()
                    pendingRequestKey = null
                    renderVerificationFeedback()
                    updateVerifyButton()
                    updatePurchaseButton()
                }
                override fun afterTextChanged(s: Editable?) = Unit
            })
        }
        card.addView(uidInput, LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, context.bzDp(48)).apply { topMargin = context.bzDp(8) })
        verifyButton = bzText(
            context,
            verificationButtonLabel(),
            11.5f,
            verificationButtonTextColor(),
            true,
            Gravity.CENTER,
            2
        ).apply {
            background = context.bzRounded(
                verificationButtonBackground(),
                13,
                BzColor.alpha(verificationButtonTextColor(), 0.40f)
            )
            isClickable = true
            isFocusable = true
            setPadding(context.bzDp(10), context.bzDp(5), context.bzDp(10), context.bzDp(5))
            setOnClickListener { verifyUid() }
        }
        // Called right after creation so the button starts with the correct enabled state and
        // opacity for the current draft and flags.
        updateVerifyButton()
        card.addView(verifyButton, LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, context.bzDp(52)).apply {
            topMargin = context.bzDp(12)
        })
        return card
    }

    /**
     * This method and the two below use the same order of cases: verifying wins over verified, and
     * verified wins over the default. Label, text colour and background therefore always agree.
     */
    private fun verificationButtonLabel(): String {
        return when {
            isVerifying -> "VERIFYING PLAYER..."
            // The non-null check keeps a null verifiedUid from counting as verified. A blank
            // player name falls back to a generic label.
            verifiedUid == uidDraft && verifiedUid != null -> "✓  " + verifiedPlayerName.ifBlank { "UID VERIFIED" }
            else -> "VERIFY UID"
        }
    }

    private fun verificationButtonTextColor(): Int {
        return when {
            isVerifying -> ShopPalette.TEAL
            verifiedUid == uidDraft && verifiedUid != null -> BzColor.SUCCESS
            else -> ShopPalette.LIME
        }
    }

    private fun verificationButtonBackground(): Int {
        return when {
            isVerifying -> BzColor.alpha(ShopPalette.TEAL, 0.08f)
            verifiedUid == uidDraft && verifiedUid != null -> BzColor.alpha(BzColor.SUCCESS, 0.10f)
            else -> BzColor.alpha(ShopPalette.LIME, 0.10f)
        }
    }

    private fun updateVerifyButton() {
        val button = verifyButton ?: return
        val isVerifiedCurrentUid = verifiedUid == uidDraft && verifiedUid != null
        // Accepts 5 to 15 digits and nothing else. "1234" fails, "123456789" passes, and an empty
        // draft fails.
        val canVerifyDraft = uidDraft.matches(Regex("^[0-9]{5,15}$"))

        button.text = verificationButtonLabel()
        button.setTextColor(verificationButtonTextColor())
        button.background = context?.let {
            it.bzRounded(
                verificationButtonBackground(),
                13,
                BzColor.alpha(verificationButtonTextColor(), 0.40f)
            )
        }
        // The button is enabled only when all hold: no check is running, the current draft is not
        // already verified, the draft passes the regex, verification is available, and a package
        // is selected.
        button.isEnabled = !isVerifying && !isVerifiedCurrentUid && canVerifyDraft && uidVerificationAvailable && selectedProductId != null
        // A verified UID keeps full opacity even though the button is disabled, so the success
        // label is not dimmed. Other disabled states drop to 0.55.
        button.alpha = when {
            button.isEnabled -> 1f
            isVerifiedCurrentUid -> 1f
            else -> 0.55f
        }
    }

    /**
     * Builds the order summary card. The package, the UID status badge, the balance and the total
     * are all derived from the current selection and flags.
     */
    private fun walletPayCard(context: Context): LinearLayout {
        val card = bzCard(
            context,
            16,
            20,
            ShopPalette.CARD_START,
            strokeColor = BzColor.alpha(ShopPalette.LIME, 0.24f)
        ).apply {
            background = context.bzGradient(
                intArrayOf(ShopPalette.CARD_START, ShopPalette.CARD_END),
                20,
                strokeColor = BzColor.alpha(ShopPalette.LIME, 0.24f)
            )
            orientation = LinearLayout.VERTICAL
        }
        val selected = selectedProduct()
        // With no selection the price shown is 0.0, so the total reads as zero.
        val price = selected?.optDouble("price_bdt") ?: 0.0
        val uidVerified = selected != null && verifiedUid == uidDraft
        val packageRow = bzRow(context).apply {
            gravity = Gravity.CENTER_VERTICAL
            addView(bzText(context, "💎", 21f, BzColor.TEXT, gravity = Gravity.CENTER).apply {
                background = context.bzGradient(
                    intArrayOf(BzColor.alpha(ShopPalette.LIME, 0.20f), BzColor.alpha(ShopPalette.TEAL, 0.10f)),
                    14,
                    strokeColor = BzColor.alpha(ShopPalette.LIME, 0.28f)
                )
            }, LinearLayout.LayoutParams(context.bzDp(44), context.bzDp(44)))
            addView(LinearLayout(context).apply {
                orientation = LinearLayout.VERTICAL
                setPadding(context.bzDp(11), 0, context.bzDp(7), 0)
                addView(bzText(context, "SELECTED PACKAGE", 9f, ShopPalette.MUTED, true).apply { letterSpacing = 0.06f })
                addView(bzText(context, selected?.optString("name")?.takeIf { it.isNotBlank() } ?: "Choose a package", 13f, ShopPalette.HEADING, true, maxLines = 1).apply {
                    setPadding(0, context.bzDp(3), 0, 0)
                })
                selected?.optString("quantity")?.takeIf { it.isNotBlank() }?.let {
                    addView(bzText(context, "$it diamonds", 10f, ShopPalette.MUTED).apply { setPadding(0, context.bzDp(2), 0, 0) })
                }
            }, LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f))

            // The badge has three states: grey when no package is selected, success when the draft
            // matches the verified UID, and a warning otherwise.
            val uidAccent = when {
                selected == null -> BzColor.TEXT_MUTED
                uidVerified -> BzColor.SUCCESS
                else -> BzColor.WARNING
            }
            addView(bzText(
                context,
                when {
                    selected == null -> "SELECT PACKAGE"
                    uidVerified -> "UID VERIFIED"
                    else -> "VERIFY UID"
                },
                8f,
                uidAccent,
                true,
                Gravity.CENTER
            ).apply {
                background = context.bzRounded(BzColor.alpha(uidAccent, 0.10f), 20)
                setPadding(context.bzDp(8), context.bzDp(7), context.bzDp(8), context.bzDp(7))
            })
        }
        card.addView(packageRow)
        card.addView(bzDivider(context), LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, context.bzDp(1)).apply {
            topMargin = context.bzDp(14)
            bottomMargin = context.bzDp(12)
        })

        // Uses the same balance-versus-price comparison as balanceCard, so the total's colour
        // matches that card's badge.
        val canPay = selected != null && walletBalance >= price
        val paymentRow = bzRow(context).apply { gravity = Gravity.CENTER_VERTICAL }
        paymentRow.addView(LinearLayout(context).apply {
            orientation = LinearLayout.VERTICAL
            addView(bzText(context, "PAYING FROM WALLET", 8.5f, ShopPalette.MUTED, true))
            addView(bzText(context, formatBdt(walletBalance), 12f, ShopPalette.HEADING, true).apply { setPadding(0, context.bzDp(4), 0, 0) })
        }, LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f))
        paymentRow.addView(LinearLayout(context).apply {
            orientation = LinearLayout.VERTICAL
            gravity = Gravity.END
            addView(bzText(context, "TOTAL", 8.5f, ShopPalette.MUTED, true, Gravity.END))
            addView(bzText(context, formatBdt(price), 18f, if (canPay) BzColor.SUCCESS else BzColor.WARNING, true, Gravity.END).apply {
                setPadding(0, context.bzDp(3), 0, 0)
            })
        })
        card.addView(paymentRow)
        // The shortfall note appears only when a package is selected and the balance is below its
        // price.
        if (selected != null && !canPay) {
            card.addView(bzText(context, "Your wallet balance is lower than this package price.", 10f, BzColor.WARNING).apply {
                setPadding(0, context.bzDp(9), 0, 0)
            })
        }
        return card
    }

    /**
     * Enabled needs a selected package, a verified current UID and no request in flight. The label
     * comes from purchaseButtonTitle using the same state.
     */
    private fun buyButton(context: Context): TextView {
        val selected = selectedProduct()
        val uidVerified = selected != null && verifiedUid == uidDraft
        val enabled = selected != null && uidVerified && !isPurchasing
        val label = purchaseButtonTitle(selected, enabled)
        return bzPrimaryButton(context, label) {
            // Read when tapped: updatePurchaseButton enables this button after a verification
            // without rebuilding it.
            selectedProduct()?.takeIf { verifiedUid == uidDraft && !isPurchasing }?.let { confirmPurchase(it) }
        }.apply {
            isEnabled = enabled
            alpha = if (enabled) 1f else 0.50f
            textSize = 13f
            minHeight = context.bzDp(58)
            setPadding(context.bzDp(16), context.bzDp(12), context.bzDp(16), context.bzDp(12))
            // The reference is stored so updatePurchaseButton can relabel and re-enable this
            // instance without a full rebuild.
            purchaseButton = this
        }
    }

    /**
     * Repeats buyButton's enabling rule for the button already on screen. It is called after UID
     * edits and after a successful verification.
     */
    private fun updatePurchaseButton() {
        val button = purchaseButton ?: return
        val selected = selectedProduct()
        val uidVerified = selected != null && verifiedUid == uidDraft
        val enabled = selected != null && uidVerified && !isPurchasing

        button.text = purchaseButtonTitle(selected, enabled)
        button.isEnabled = enabled
        button.alpha = if (enabled) 1f else 0.50f
    }

    /**
     * Cases are checked in order. For example, with a pending key and the button enabled, the
     * label is CHECK / RETRY ORDER instead of the price prompt, which tells the user the next
     * press resends the earlier request.
     */
    private fun purchaseButtonTitle(selected: JSONObject?, enabled: Boolean): String {
        return when {
            isPurchasing -> "PROCESSING YOUR ORDER..."
            pendingRequestKey != null && enabled -> "CHECK / RETRY ORDER"
            enabled && selected != null -> "CONFIRM & PAY  •  ${formatBdt(selected.optDouble("price_bdt"))}"
            selected != null && verifiedUid != uidDraft -> "VERIFY UID TO CONTINUE"
            else -> "SELECT A PACKAGE"
        }
    }

    /**
     * Both guards repeat the conditions that already disable the button, and show a toast instead
     * of sending a request.
     */
    private fun verifyUid() {
        val ctx = context ?: return
        if (!uidVerificationAvailable) {
            showError("Player ID verification is not available right now.")
            return
        }
        if (!uidDraft.matches(Regex("^[0-9]{5,15}$"))) {
            showError("Enter a valid Free Fire UID.")
            return
        }

        // The UID is captured before the request, and the input is disabled until the reply, so
        // the result is always stored against the exact string that was sent.
        val requestedUid = uidDraft
        isVerifying = true
        uidInput?.isEnabled = false
        updateVerifyButton()
        renderVerificationFeedback()

        val payload = JSONObject()
            .put("action", "validate_shop_uid")
            .put("player_uid", requestedUid)

        BzApi.post(ctx, "mobile_account.php", payload) { data, error, code ->
            isVerifying = false
            uidInput?.isEnabled = true
            if (data == null) {
                if (!BzApi.handleAuthError(ctx, code)) showError(error ?: "UID verification failed.")
                updateVerifyButton()
                renderVerificationFeedback()
                return@post
            }
            // Success stores the UID with its returned name and region. The button, buy button and
            // feedback then all read the new match.
            verifiedUid = requestedUid
            verifiedPlayerName = data.optString("player_name").trim()
            verifiedRegion = data.optString("region")
            updateVerifyButton()
            updatePurchaseButton()
            renderVerificationFeedback()
            showVerificationSuccess()
        }
    }

    /**
     * Checks the balance again before asking for confirmation. Nothing is sent until the dialog's
     * Buy button is pressed.
     */
    private fun confirmPurchase(product: JSONObject) {
        val ctx = context ?: return
        val price = product.optDouble("price_bdt")
        if (walletBalance < price) {
            showError("Your wallet balance is not enough. Please add funds first.")
            return
        }

        // A blank verified name falls back to showing the UID itself in the dialog.
        val displayPlayerName = verifiedPlayerName.ifBlank { uidDraft }
        AlertDialog.Builder(ctx)
            .setTitle("Confirm top-up")
            .setMessage(
                "${product.optString("name")} for $displayPlayerName (UID $uidDraft)\n" +
                    "Pay ${formatBdt(price)} from your wallet?"
            )
            .setNegativeButton("Cancel", null)
            .setPositiveButton("Buy") { _, _ -> purchase(product) }
            .show()
    }

    private fun purchase(product: JSONObject) {
        val ctx = context ?: return
        val productId = product.optInt("id")
        // A pending key is reused so that retrying the same order does not charge twice
        val requestKey = pendingRequestKey ?: UUID.randomUUID().toString().also {
            pendingRequestKey = it
            pendingOrderId = null
        }
        // Rebuilding with isPurchasing set shows the processing label and disables the buy button
        // while the request runs.
        isPurchasing = true
        renderShop()

        val payload = JSONObject()
            .put("action", "buy_shop_product")
            .put("product_id", productId)
            .put("player_uid", uidDraft)
            .put("request_key", requestKey)

        BzApi.post(ctx, "mobile_account.php", payload) { data, error, code ->
            isPurchasing = false
            // On failure the pending key is kept, so the next press resends the same request key.
            if (data == null) {
                if (!BzApi.handleAuthError(ctx, code)) {
                    showError(error ?: "Your purchase could not be confirmed. Retry safely from the same package and UID.")
                }
                renderShop()
                return@post
            }

            // A missing balance keeps the current value, which is also passed on to MainActivity's
            // cached balance.
            walletBalance = data.optDouble("wallet_balance", walletBalance)
            (activity as? MainActivity)?.updateCachedBalance(walletBalance)

            // The returned order goes first, followed by the old orders without any entry that has
            // the same id. For example, orders [7, 5] updated with order 5 become [5, 7].
            data.optJSONObject("order")?.let { updatedOrder ->
                val nextOrders = JSONArray().put(updatedOrder)
                for (i in 0 until orders.length()) {
                    val previous = orders.optJSONObject(i) ?: continue
                    if (previous.optInt("id") != updatedOrder.optInt("id")) nextOrders.put(previous)
                }
                orders = nextOrders
                pendingOrderId = updatedOrder.optInt("id")
                // Only completed, failed and refunded end the attempt and clear the key. Any other
                // status keeps it, so the button offers CHECK / RETRY ORDER with the same key.
                if (updatedOrder.optString("status") in listOf("completed", "failed", "refunded")) {
                    pendingRequestKey = null
                }
            }

            renderShop()
            Toast.makeText(ctx, data.optString("message", "Purchase status updated."), Toast.LENGTH_LONG).show()
        }
    }

    /**
     * Shows one status card for checking, verified, or verification unavailable. In any other
     * state, such as an unverified draft while verification is available, the area is left empty.
     */
    private fun renderVerificationFeedback() {
        val host = feedbackHost ?: return
        val ctx = context ?: return
        host.removeAllViews()
        when {
            isVerifying -> host.addView(verificationStatusCard(ctx, "◌  Checking player ID...", BzColor.SECONDARY))
            verifiedUid == uidDraft && verifiedUid != null -> {
                val player = verifiedPlayerName.ifBlank { "UID verified" }
                // The region is appended with a separator only when it is not blank.
                val region = verifiedRegion.takeIf { it.isNotBlank() }?.let { " • $it" } ?: ""
                host.addView(verificationStatusCard(ctx, "✓  $player$region  •  UID $uidDraft", BzColor.SUCCESS))
            }
            !uidVerificationAvailable -> host.addView(verificationStatusCard(ctx, "UID verification is temporarily unavailable.", BzColor.WARNING))
        }
    }

    private fun verificationStatusCard(context: Context, message: String, accent: Int): View {
        return bzCard(
            context,
            12,
            14,
            BzColor.alpha(accent, 0.08f),
            strokeColor = BzColor.alpha(accent, 0.30f)
        ).apply {
            addView(bzText(context, message, 10.5f, accent, true, maxLines = 2))
        }
    }

    private fun showVerificationSuccess() {
        val ctx = context ?: return
        val player = verifiedPlayerName.ifBlank { "UID verified" }
        Toast.makeText(ctx, "Player verified: $player", Toast.LENGTH_SHORT).show()
    }

    /**
     * Clears every verified field and redraws the verify button. Callers clear pendingRequestKey
     * themselves and refresh the other widgets.
     */
    private fun invalidateUidVerification() {
        verifiedUid = null
        verifiedPlayerName = ""
        verifiedRegion = ""
        updateVerifyButton()
    }

    /**
     * Each order gets a card whose stroke and status badge colour follow its status: completed is
     * success, failed or refunded is danger, anything else is a warning.
     */
    private fun renderOrderHistory(context: Context, body: LinearLayout) {
        if (orders.length() == 0) return
        body.addView(bzSectionTitle(context, "Your recent orders", 16))
        for (i in 0 until orders.length()) {
            val order = orders.optJSONObject(i) ?: continue
            val status = order.optString("status")
            val color = when (status) {
                "completed" -> BzColor.SUCCESS
                "failed", "refunded" -> BzColor.DANGER
                else -> BzColor.WARNING
            }
            val card = bzCard(
                context,
                15,
                20,
                ShopPalette.CARD_START,
                strokeColor = BzColor.alpha(color, 0.30f)
            ).apply {
                background = context.bzGradient(
                    intArrayOf(ShopPalette.CARD_START, ShopPalette.CARD_END),
                    20,
                    strokeColor = BzColor.alpha(color, 0.30f)
                )
            }
            card.addView(bzRow(context).apply {
                addView(bzText(context, "💎", 17f, BzColor.TEXT, gravity = Gravity.CENTER).apply {
                    background = context.bzRounded(BzColor.alpha(ShopPalette.LIME, 0.12f), 11)
                }, LinearLayout.LayoutParams(context.bzDp(34), context.bzDp(34)))
                addView(bzText(context, order.optString("product_name"), 12.5f, ShopPalette.HEADING, true, maxLines = 2).apply {
                    setPadding(context.bzDp(9), 0, 0, 0)
                }, LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f))
                // Underscores become spaces and letters are upper-cased in a fixed locale, so
                // "provider_pending" shows as "PROVIDER PENDING" on any device language.
                addView(bzText(context, status.replace('_', ' ').uppercase(Locale.US), 8f, color, true, Gravity.CENTER).apply {
                    background = context.bzRounded(BzColor.alpha(color, 0.10f), 18)
                    setPadding(context.bzDp(8), context.bzDp(6), context.bzDp(8), context.bzDp(6))
                })
            })
            card.addView(bzText(
                context,
                "${formatBdt(order.optDouble("price_bdt"))}  •  UID ${order.optString("player_uid")}",
                10.5f,
                ShopPalette.MUTED
            ).apply { setPadding(context.bzDp(43), context.bzDp(7), 0, context.bzDp(5)) })
            order.optString("status_message").takeIf { it.isNotBlank() }?.let {
                card.addView(bzText(context, it, 10.5f, ShopPalette.MUTED))
            }
            // Only orders still in provider_pending or processing get a refresh button. That
            // button posts refresh_shop_order for the order's id.
            if (status == "provider_pending" || status == "processing") {
                val orderId = order.optInt("id")
                card.addView(bzOutlineButton(context, "CHECK / RETRY ORDER") {
                    refreshOrder(orderId)
                }, LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, context.bzDp(40)).apply { topMargin = context.bzDp(8) })
            }
            body.addView(card, marginParams(context, 8))
        }
    }

    private fun refreshOrder(orderId: Int) {
        val ctx = context ?: return
        // Shares the purchase flag, so a refresh cannot start while a purchase or another refresh
        // is in flight.
        if (isPurchasing) return
        isPurchasing = true
        renderShop()
        val payload = JSONObject()
            .put("action", "refresh_shop_order")
            .put("order_id", orderId)

        BzApi.post(ctx, "mobile_account.php", payload) { data, error, code ->
            isPurchasing = false
            if (data == null) {
                if (!BzApi.handleAuthError(ctx, code)) showError(error ?: "Order status could not be refreshed.")
                renderShop()
                return@post
            }
            walletBalance = data.optDouble("wallet_balance", walletBalance)
            (activity as? MainActivity)?.updateCachedBalance(walletBalance)
            // Merges the refreshed order to the front exactly as purchase does.
            data.optJSONObject("order")?.let { updatedOrder ->
                val nextOrders = JSONArray().put(updatedOrder)
                for (i in 0 until orders.length()) {
                    val previous = orders.optJSONObject(i) ?: continue
                    if (previous.optInt("id") != updatedOrder.optInt("id")) nextOrders.put(previous)
                }
                orders = nextOrders
                // The key is cleared only when the refreshed order is the one the key placed, for
                // the current draft UID, and has a terminal status. Any other order leaves the
                // pending key in place.
                if (updatedOrder.optInt("id") == pendingOrderId &&
                    updatedOrder.optString("player_uid") == uidDraft &&
                    updatedOrder.optString("status") in listOf("completed", "failed", "refunded")
                ) pendingRequestKey = null
            }
            renderShop()
            Toast.makeText(ctx, data.optString("message", "Order status updated."), Toast.LENGTH_LONG).show()
        }
    }

    /**
     * Finds the product by a linear search on id. It returns null when nothing is selected or the
     * id is no longer in products.
     */
    private fun selectedProduct(): JSONObject? {
        val selectedId = selectedProductId ?: return null
        for (i in 0 until products.length()) {
            val product = products.optJSONObject(i) ?: continue
            if (product.optInt("id") == selectedId) return product
        }
        return null
    }

    private fun showError(message: String) {
        val ctx = context ?: return
        Toast.makeText(ctx, message, Toast.LENGTH_LONG).show()
    }

    /**
     * Rounds to whole units with grouping separators in US format. For example, 1234.5 becomes
     * "1,235" after the currency sign.
     */
    private fun formatBdt(value: Double): String = "৳" + String.format(Locale.US, "%,.0f", value)

    /**
     * Creates full-width, wrap-content params with only a bottom margin, converted from dp.
     */
    private fun marginParams(context: Context, bottom: Int) = LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT).apply {
        bottomMargin = context.bzDp(bottom)
    }

    /**
     * Applies the given top and bottom padding in dp with a fixed 4dp on each side, and returns
     * the same view.
     */
    private fun withVerticalPadding(view: TextView, context: Context, top: Int, bottom: Int): TextView {
        view.setPadding(context.bzDp(4), context.bzDp(top), context.bzDp(4), context.bzDp(bottom))
        return view
    }
}
