/*
 * Renders a card-reader screen on a secondary display. It has a fixed part (amount, currency,
 * payment labels, scheme icons, powered-by row) and an action area that swaps between read-card,
 * process-payment and complete-transaction layouts. onViewCreated binds the arguments once, then
 * either shows a final result directly or starts collecting UIStateManager.uiState, which
 * renderState maps to a layout plus a four-step progress bar. currentUiState and
 * actionContainerLayout record which layout is inflated so repeated phases don't re-inflate it.
 * Three coroutine jobs (state collection, delayed progress update, countdown) run in the view
 * lifecycle scope and are cancelled in onDestroyView.
 */
package io.weldaria.softpos.reader_ui.presentation

import android.content.Context
import android.content.pm.PackageManager
import android.graphics.drawable.AnimatedVectorDrawable
import android.graphics.drawable.Drawable
import android.os.Build
import android.os.Bundle
import android.view.View
import android.view.ViewOutlineProvider
import android.view.animation.Animation
import android.view.animation.AnimationUtils
import android.widget.ImageView
import android.widget.TextView

import androidx.appcompat.widget.LinearLayoutCompat
import androidx.core.content.ContextCompat
import androidx.fragment.app.Fragment
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.flowWithLifecycle
import androidx.lifecycle.lifecycleScope

import io.weldaria.softpos.R
import io.weldaria.softpos.reader_ui.ReaderUiPhase
import io.weldaria.softpos.reader_ui.SecondDisplayEventHost
import io.weldaria.softpos.reader_ui.UIStateManager
import io.weldaria.softpos.reader_ui.utils.formatAmount
import io.weldaria.softpos.reader_ui.utils.Localizer

import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch

// Render strategy:
// - The base fragment binds static display data (amount, scheme icons, environment) and renders the initial state
//   from arguments once, optionally showing the result directly.
// - After creation, the fragment observes UIStateManager.uiState as the reactive source for live UI updates.
// - The reader UI is hidden only in the Pin phase, and only when the host shows the PIN on the secondary display;
//   all other states show the reader UI.
abstract class BaseSecondDisplayReaderFragment :
    Fragment(R.layout.reader_second_display_reader_fragment) {

    /**
     * Subclasses may override these three layout resources; each is inflated into the action
     * container without attaching, then added by hand.
     */
    protected open val readCardLayoutRes: Int = R.layout.reader_second_display_layout_read_card
    protected open val processPaymentLayoutRes: Int =
        R.layout.reader_second_display_layout_process_payment
    protected open val completeTransactionLayoutRes: Int =
        R.layout.reader_second_display_layout_complete_transaction

    /**
     * The layout currently inflated into the action container; null means the container is empty
     * or was cleared, which forces the next show call to inflate again even if currentUiState
     * still matches.
     */
    private var actionContainerLayout: View? = null
    /**
     * Holds the one-second delayed completion of the SUCCESS progress state; every
     * showProgressAnimation call cancels it first so a stale update can't overwrite newer step
     * colours.
     */
    private var progressJob: Job? = null
    /**
     * Countdown coroutine for the process-payment layout; at most one runs because
     * startProcessTimerIfNeeded returns while it is active.
     */
    private var timerJob: Job? = null
    private var stateJob: Job? = null
    /**
     * Seconds left on the countdown; reset to 60 whenever a process layout is newly inflated, the
     * timer is stopped with resetRemaining, or the view is destroyed.
     */
    private var timerSecondsRemaining = 60
    /**
     * True while the reader UI is hidden for the PIN; the countdown reads it to pause counting.
     */
    private var isPinUiVisible = false
    /**
     * Copies of the root and powered-by backgrounds taken by captureReaderDesignBackgrounds, with
     * flags recording whether a background existed at all, so setReaderDesignHidden can restore
     * them after hiding sets them to null.
     */
    private var readerRootBackground: Drawable? = null
    private var readerRootHadBackground = false
    private var poweredByBgBackground: Drawable? = null
    private var poweredByBgHadBackground = false
    private var currentUiState = UiState.NONE
    /**
     * Last phase and error message passed to renderState, used to skip duplicate emissions; both
     * are reset in onDestroyView so a recreated view renders the first state it receives.
     */
    private var lastRenderedPhase: ReaderUiPhase? = null
    private var lastRenderedErrorMessage: String? = null

    private enum class UiState { READING, SENDING, COMPLETING, NONE }

    /**
     * Resolved from the current activity on each access; null when detached or when the activity
     * doesn't implement the interface, in which case the Pin phase never hides the reader.
     */
    private val secondDisplayHost: SecondDisplayEventHost?
        get() = activity as? SecondDisplayEventHost

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // requireArguments throws if the fragment has no arguments; every key read below falls
        // back to false or null when absent.
        val safeArgs = requireArguments()
        val displayData = ReaderDisplayData.from(safeArgs)
        applyOutlineClipping(view)
        bindStaticState(view, displayData)
        // Backgrounds must be captured before any hide, because hiding sets them to null and there
        // would be nothing left to copy.
        captureReaderDesignBackgrounds(view)
        // isPinUiVisible starts false, so setPinUiVisible(false) would skip; calling this directly
        // forces the visible state and applies the saved backgrounds.
        setReaderDesignHidden(false)
        // Result mode shows the final step colours and the complete layout, then returns without
        // observing state, so later UIStateManager updates never reach this view.
        if (safeArgs.getBoolean("is_result", false)) {
            val isSuccess = safeArgs.getBoolean("result_success", false)
            showProgressAnimation(
                view = view,
                status = if (isSuccess) "SUCCESS" else "ERROR",
                displayData = displayData,
                errorMessage = if (isSuccess) null else safeArgs.getString("result_message")
            )
            showCompleteTransaction(view, isSuccess)
            return
        }
        // Normal mode starts on the read-card layout with step 1 green; with is_processing it
        // switches at once to process payment, which starts the 60-second countdown.
        showReadCard(view)
        showProgressAnimation(view, "INITIAL", displayData)
        if (safeArgs.getBoolean("is_processing", false)) {
            showProcessPayment(view)
            showProgressAnimation(view, "SENDING", displayData)
        }
        // Collection starts last, so the argument-based render is in place before the first live
        // state, which may then replace it.
        observeReaderUiState(view, displayData)
    }

    override fun onDestroyView() {
        // Clearing the job references, not only cancelling them, lets startProcessTimerIfNeeded
        // and observeReaderUiState start afresh on a new view.
        stateJob?.cancel()
        stateJob = null
        progressJob?.cancel()
        progressJob = null
        timerJob?.cancel()
        timerJob = null
        actionContainerLayout = null
        timerSecondsRemaining = 60
        // Called while the view still exists, so if the reader was hidden for the PIN it is made
        // visible again and the flag is reset for the next view.
        setPinUiVisible(false)
        currentUiState = UiState.NONE
        lastRenderedPhase = null
        lastRenderedErrorMessage = null
        readerRootHadBackground = false
        readerRootBackground = null
        poweredByBgHadBackground = false
        poweredByBgBackground = null
        super.onDestroyView()
    }

    private fun bindStaticState(view: View, data: ReaderDisplayData) {
        val amountView = view.findViewById<TextView>(R.id.amount_text)
        val currencyView = view.findViewById<TextView>(R.id.amount_currency_text)
        val tapMessageEnView = view.findViewById<TextView>(R.id.tap_message_text_en)
        val tapMessageArView = view.findViewById<TextView>(R.id.tap_message_text_ar)
        val transactionTypeView = view.findViewById<TextView>(R.id.transaction_type_text)

        // The amount is formatted only when a fraction-digit count is present; if either the
        // amount or the digit count is missing the text shows "--".
        val formattedAmount = data.amount
            ?.takeIf { data.defaultFractionDigits != null }
            ?.let { it.formatAmount(data.defaultFractionDigits ?: 0) }

        amountView.text = formattedAmount ?: "--"
        currencyView.text = data.currencyCode ?: ""
        transactionTypeView.text =
            data.paymentType ?: getString(R.string.reader_second_display_payment_default)
        tapMessageEnView.text =
            data.paymentTextEn ?: getString(R.string.reader_second_display_tap_card)
        tapMessageArView.text =
            data.paymentTextAr ?: getString(R.string.reader_second_display_tap_card)

        // Scheme icons and the powered-by row are set only here, from arguments; live state
        // updates never change them.
        updateSchemeFooter(view, data.schemeCodes, data.currencyCode)
        updatePoweredBy(view, data.environment)
    }

    // Observes the shared UI state and re-renders only when the phase (or, for errors, the message) changes.
    private fun observeReaderUiState(view: View, displayData: ReaderDisplayData) {
        // Cancels any earlier collector so only one renders into this view.
        stateJob?.cancel()
        stateJob = viewLifecycleOwner.lifecycleScope.launch {
            // flowWithLifecycle collects only while the view is at least RESUMED and restarts
            // collection on each resume, so the check below keeps an unchanged state from
            // re-rendering after a pause.
            UIStateManager.uiState
                .flowWithLifecycle(viewLifecycleOwner.lifecycle, Lifecycle.State.RESUMED)
                .collect { state ->
                    if (state.phase == lastRenderedPhase && (state.phase != ReaderUiPhase.Error || state.errorMessage == lastRenderedErrorMessage)) {
                        return@collect
                    }
                    lastRenderedPhase = state.phase
                    lastRenderedErrorMessage = state.errorMessage
                    renderState(view, displayData, state.phase)
                }
        }
    }

    private fun renderState(
        view: View,
        displayData: ReaderDisplayData,
        phase: ReaderUiPhase
    ) {
        // Evaluated for every phase, so any non-Pin phase, or Pin when the host is missing or
        // declines, makes the reader visible again.
        val shouldHideForPin =
            phase == ReaderUiPhase.Pin && (secondDisplayHost?.shouldShowPinOnSecondary() ?: false)
        setPinUiVisible(shouldHideForPin)

        // Phases not listed here only update PIN visibility; the action area and step colours keep
        // whatever was last shown.
        when (phase) {
            ReaderUiPhase.Idle, ReaderUiPhase.Waiting -> {
                showReadCard(view)
                showProgressAnimation(view, "INITIAL", displayData)
            }
            ReaderUiPhase.Reading -> {
                showReadCard(view)
                showProgressAnimation(view, "READING", displayData)
            }
            ReaderUiPhase.Retry -> {
                showReadCard(view)
                showProgressAnimation(view, "RETRY", displayData)
            }
            ReaderUiPhase.CardRead -> {
                showProcessPayment(view)
                showProgressAnimation(view, "READING", displayData)
            }
            // Pin keeps the process layout without re-inflating it, so the countdown keeps its
            // value and only pauses while the reader is hidden.
            ReaderUiPhase.Processing, ReaderUiPhase.RoutingAwaitingExecute, ReaderUiPhase.Pin -> {
                showProcessPayment(view)
                showProgressAnimation(view, "SENDING", displayData)
            }
            // Installment selection stops and resets the countdown and empties a process layout,
            // leaving the action area blank with SENDING step colours; a later Processing phase
            // inflates a fresh layout starting at 60.
            ReaderUiPhase.RoutingAwaitingInstallmentSelection -> {
                stopProcessTimer(resetRemaining = true)
                if (currentUiState == UiState.SENDING) {
                    clearActionContainer(view)
                    currentUiState = UiState.NONE
                }
                showProgressAnimation(view, "SENDING", displayData)
            }
            else -> Unit
        }
    }

    // While the PIN is shown on the second display, the full reader UI
    // (status + network + powered-by) is hidden.
    private fun setPinUiVisible(visible: Boolean) {
        // Only transitions act, so repeated calls with the same value leave the views untouched.
        if (isPinUiVisible == visible) return
        isPinUiVisible = visible
        setReaderDesignHidden(visible)
    }

    private fun captureReaderDesignBackgrounds(root: View) {
        readerRootHadBackground = root.background != null
        // newDrawable().mutate() yields an independent copy, so later changes to the live drawable
        // don't alter the saved one; a drawable without a constant state saves null even though
        // the flag is true.
        readerRootBackground = root.background?.constantState?.newDrawable()?.mutate()
        val poweredByBg = root.findViewById<View>(R.id.poweredByBg)
        poweredByBgHadBackground = poweredByBg?.background != null
        poweredByBgBackground = poweredByBg?.background?.constantState?.newDrawable()?.mutate()
    }

    private fun setReaderDesignHidden(hidden: Boolean) {
        // Returns without effect when there is no view, e.g. before creation or after destruction.
        val root = view ?: return
        val poweredByBg = root.findViewById<View>(R.id.poweredByBg)

        if (hidden) {
            root.visibility = View.GONE
            root.background = null
            poweredByBg?.background = null
            return
        }

        root.visibility = View.VISIBLE
        // Each restore makes a further copy, so the saved drawable is never attached to a view
        // itself and stays usable for later restores.
        val restoredRoot = readerRootBackground?.constantState?.newDrawable()?.mutate()
        if (restoredRoot != null) {
            root.background = restoredRoot
        } else if (readerRootHadBackground) {
            root.setBackgroundResource(R.drawable.round_corners)
        } else {
            root.background = null
        }

        poweredByBg?.let {
            val restoredPoweredBg = poweredByBgBackground?.constantState?.newDrawable()?.mutate()
            if (restoredPoweredBg != null) {
                it.background = restoredPoweredBg
            } else if (poweredByBgHadBackground) {
                it.setBackgroundResource(R.drawable.round_corners_bottom)
            } else {
                it.background = null
            }
        }
    }

    private fun showReadCard(view: View) {
        // Skips when the read-card layout is already showing, so Idle, Waiting, Reading and Retry
        // can alternate without re-inflating.
        if (currentUiState == UiState.READING && actionContainerLayout != null) return
        // Leaving for the read-card layout always resets the countdown to 60 and cancels any
        // pending SUCCESS step update.
        stopProcessTimer(resetRemaining = true)
        progressJob?.cancel()
        progressJob = null
        clearActionContainer(view)
        val container = actionContainer(view) ?: return
        actionContainerLayout = layoutInflater.inflate(
            readCardLayoutRes,
            container,
            false
        )
        container.addView(actionContainerLayout)
        currentUiState = UiState.READING
    }

    private fun showProcessPayment(view: View) {
        // Inflates and resets the countdown only when entering from another layout or after
        // clearing; on a repeat call it only makes sure the timer runs, so CardRead followed by
        // Processing keeps counting.
        if (currentUiState != UiState.SENDING || actionContainerLayout == null) {
            clearActionContainer(view)
            val container = actionContainer(view) ?: return
            actionContainerLayout = layoutInflater.inflate(
                processPaymentLayoutRes,
                container,
                false
            )
            container.addView(actionContainerLayout)
            currentUiState = UiState.SENDING
            timerSecondsRemaining = 60
        }
        startProcessTimerIfNeeded()
    }

    private fun showCompleteTransaction(view: View, success: Boolean) {
        // The countdown stops here even when the complete layout is already present.
        stopProcessTimer(resetRemaining = true)
        if (currentUiState != UiState.COMPLETING || actionContainerLayout == null) {
            clearActionContainer(view)
            val container = actionContainer(view) ?: return
            actionContainerLayout = layoutInflater.inflate(
                completeTransactionLayoutRes,
                container,
                false
            )
            container.addView(actionContainerLayout)
            currentUiState = UiState.COMPLETING
        }

        // Null only if the container was missing above, in which case nothing is styled.
        val layout = actionContainerLayout ?: return
        val statusAnimImg = layout.findViewById<ImageView>(R.id.status_anim_img)
        val statusBackgroundImg = layout.findViewById<ImageView>(R.id.status_background_img)
        val rippleAnim = layout.findViewById<ImageView>(R.id.ripple_anim)

        statusAnimImg.setImageResource(
            if (success) R.drawable.reader_core_anim_payment_success
            else R.drawable.reader_core_anim_payment_failed
        )
        if (success) {
            statusAnimImg.setPadding(0, 0, 0, 0)
        } else {
            // The failure icon gets 3 dp of padding; at density 2.0 that is 6 pixels on each side.
            val density = resources.displayMetrics.density
            val paddingPx = (3 * density).toInt()
            statusAnimImg.setPadding(paddingPx, paddingPx, paddingPx, paddingPx)
        }
        val colorRes = if (success) R.color.reader_core_success_green else R.color.reader_core_error_red
        // Background and ripple get the same tint, green for success and red for failure.
        statusBackgroundImg.setColorFilter(ContextCompat.getColor(requireContext(), colorRes))
        rippleAnim.setColorFilter(ContextCompat.getColor(requireContext(), colorRes))

        (rippleAnim.drawable as? AnimatedVectorDrawable)?.start()
        (statusAnimImg.drawable as? AnimatedVectorDrawable)?.start()
    }

    private fun actionContainer(view: View): LinearLayoutCompat? {
        return view.findViewById<LinearLayoutCompat>(R.id.action_container)
    }

    private fun clearActionContainer(view: View) {
        // Clearing sets actionContainerLayout to null, which is what makes the next show call
        // inflate.
        actionContainer(view)?.removeAllViews()
        actionContainerLayout = null
    }

    // Counts down while processing; the countdown pauses while the PIN is shown.
    private fun startProcessTimerIfNeeded() {
        if (timerJob?.isActive == true) return
        // Needs the counter view in the current layout; if the layout lacks it the timer never
        // starts.
        val timerView = actionContainerLayout?.findViewById<TextView>(R.id.counter_text) ?: return
        // At zero the expired value is displayed and no coroutine starts.
        if (timerSecondsRemaining <= 0) {
            timerView.text = "$timerSecondsRemaining"
            return
        }
        timerJob = viewLifecycleOwner.lifecycleScope.launch {
            // Ends when cancelled, when the layout leaves SENDING, or when the count reaches 0.
            while (isActive && currentUiState == UiState.SENDING && timerSecondsRemaining > 0) {
                timerView.text = "$timerSecondsRemaining"
                // While the PIN is up it polls every 250 ms without counting, so counting resumes
                // within a quarter second after the PIN closes.
                if (isPinUiVisible) {
                    delay(250L)
                } else {
                    delay(1_000L)
                    // Rechecked after the delay so a second in which the PIN appeared isn't
                    // counted; from 60, sixty uninterrupted seconds reach 0 and the loop exits
                    // showing 0.
                    if (!isPinUiVisible) {
                        timerSecondsRemaining--
                    }
                }
            }
            timerView.text = "$timerSecondsRemaining"
        }
    }

    private fun stopProcessTimer(resetRemaining: Boolean) {
        timerJob?.cancel()
        timerJob = null
        if (resetRemaining) {
            timerSecondsRemaining = 60
        }
    }

    private fun showProgressAnimation(
        view: View,
        status: String,
        displayData: ReaderDisplayData,
        errorMessage: String? = null
    ) {
        // Returns without change when detached or when any of the four step views is missing.
        val context = context ?: return
        val step1 = view.findViewById<View>(R.id.progress_step_1) ?: return
        val step2 = view.findViewById<View>(R.id.progress_step_2) ?: return
        val step3 = view.findViewById<View>(R.id.progress_step_3) ?: return
        val step4 = view.findViewById<View>(R.id.progress_step_4) ?: return
        val tapMessageEn = view.findViewById<TextView>(R.id.tap_message_text_en)
        val tapMessageAr = view.findViewById<TextView>(R.id.tap_message_text_ar)

        fun setPaymentText() {
            tapMessageEn?.text =
                displayData.paymentTextEn ?: getString(R.string.reader_second_display_tap_card)
            tapMessageAr?.text =
                displayData.paymentTextAr ?: getString(R.string.reader_second_display_tap_card)
        }

        // Any pending SUCCESS update is cancelled before new colours are set; status strings not
        // matched below do nothing else.
        progressJob?.cancel()
        progressJob = null

        // INITIAL and RETRY colour step 1 green and the rest gray; READING colours steps 1 to 3
        // green; SENDING does the same with step 4 flickering endlessly.
        when (status) {
            "INITIAL" -> {
                setPaymentText()
                step4.clearAnimation()
                updateStepBackground(context, step1, R.color.reader_core_success_green)
                updateStepBackground(context, step2, R.color.reader_core_progress_gray)
                updateStepBackground(context, step3, R.color.reader_core_progress_gray)
                updateStepBackground(context, step4, R.color.reader_core_progress_gray)
            }
            "SENDING" -> {
                setPaymentText()
                val animation = AnimationUtils.loadAnimation(context, R.anim.flicker).apply {
                    repeatMode = Animation.RESTART
                    repeatCount = Animation.INFINITE
                }
                step1.clearAnimation()
                step2.clearAnimation()
                step3.clearAnimation()
                step4.startAnimation(animation)
                updateStepBackground(context, step1, R.color.reader_core_success_green)
                updateStepBackground(context, step2, R.color.reader_core_success_green)
                updateStepBackground(context, step3, R.color.reader_core_success_green)
                updateStepBackground(context, step4, R.color.reader_core_progress_gray)
            }
            "SUCCESS" -> {
                setPaymentText()
                step4.clearAnimation()
                updateStepBackground(context, step1, R.color.reader_core_success_green)
                updateStepBackground(context, step2, R.color.reader_core_success_green)
                updateStepBackground(context, step3, R.color.reader_core_success_green)
                updateStepBackground(context, step4, R.color.reader_core_progress_gray)
                // This flicker keeps the animation resource's own repeat settings, unlike SENDING;
                // after one second step 4 turns green and the animation stops.
                val animation = AnimationUtils.loadAnimation(context, R.anim.flicker)
                step4.startAnimation(animation)
                progressJob = viewLifecycleOwner.lifecycleScope.launch {
                    delay(1_000L)
                    // Skips the update if the fragment was removed during the delay.
                    if (!isAdded) return@launch
                    updateStepBackground(context, step1, R.color.reader_core_success_green)
                    updateStepBackground(context, step2, R.color.reader_core_success_green)
                    updateStepBackground(context, step3, R.color.reader_core_success_green)
                    updateStepBackground(context, step4, R.color.reader_core_success_green)
                    step4.clearAnimation()
                }
            }
            "ERROR" -> {
                step4.clearAnimation()
                updateStepBackground(context, step1, R.color.reader_core_success_green)
                updateStepBackground(context, step2, R.color.reader_core_success_green)
                updateStepBackground(context, step3, R.color.reader_core_success_green)
                updateStepBackground(context, step4, R.color.reader_core_error_red)
                // ERROR replaces both messages: the given text or a fixed English fallback, with
                // the second line emptied.
                tapMessageEn?.text = errorMessage ?: "Unexpected Error"
                tapMessageAr?.text = ""
            }
            "RETRY" -> {
                tapMessageEn?.text = "Try Another Card"
                // RETRY uses fixed English text and a localized string looked up by key, ignoring
                // the argument texts.
                tapMessageAr?.text = Localizer.getLocalizedName(
                    "INSERT_SWIPE_OR_TRY_ANOTHER_CARD"
                )
                step4.clearAnimation()
                updateStepBackground(context, step1, R.color.reader_core_success_green)
                updateStepBackground(context, step2, R.color.reader_core_progress_gray)
                updateStepBackground(context, step3, R.color.reader_core_progress_gray)
                updateStepBackground(context, step4, R.color.reader_core_progress_gray)
            }
            "READING" -> {
                setPaymentText()
                step4.clearAnimation()
                updateStepBackground(context, step1, R.color.reader_core_success_green)
                updateStepBackground(context, step2, R.color.reader_core_success_green)
                updateStepBackground(context, step3, R.color.reader_core_success_green)
                updateStepBackground(context, step4, R.color.reader_core_progress_gray)
            }
        }
    }

    private fun updateStepBackground(context: Context, step: View, color: Int) {
        // Each call mutates a fresh drawable so tinting one step doesn't tint the others loaded
        // from the same resource.
        val shape = ContextCompat.getDrawable(context, R.drawable.progress_step_background)!!
            .mutate()
        shape.setTint(ContextCompat.getColor(context, color))
        step.background = shape
    }

    private fun updateSchemeFooter(
        view: View,
        schemeCodes: Array<String>?,
        currencyCode: String?
    ) {
        // With null codes the footer stays as laid out; otherwise all known icons are hidden first
        // and only listed ones shown, so unknown or repeated codes are harmless.
        val codes = schemeCodes ?: return
        for (id in schemeIconMap.values) {
            view.findViewById<View>(id)?.visibility = View.GONE
        }
        for (code in codes) {
            val iconViewId = schemeIconMap[code] ?: continue
            view.findViewById<View>(iconViewId)?.visibility = View.VISIBLE
        }
        // The regional networks row shows only for either of these two currency strings; a null
        // currency hides it.
        val isSaudiCurrency = currencyCode == "SAR" || currencyCode == "\ufdfc"
        view.findViewById<View>(R.id.sa_networks_row)?.visibility =
            if (isSaudiCurrency) View.VISIBLE else View.GONE
    }

    private fun updatePoweredBy(view: View, environment: String?) {
        val poweredByRow = view.findViewById<View>(R.id.poweredByRow) ?: return
        val versionTextView = view.findViewById<TextView>(R.id.versionText)
        val versionNumberTextView = view.findViewById<TextView>(R.id.versionNumberText)
        versionTextView?.text = getString(R.string.powered_by)
        versionNumberTextView?.text = "v${getSdkVersion()}"

        // equals on a nullable String accepts null, so a missing environment takes the
        // non-production branch: a red row with white text.
        if (environment.equals("production", ignoreCase = true)) {
            poweredByRow.setBackgroundColor(android.graphics.Color.TRANSPARENT)
            val color = ContextCompat.getColor(requireContext(), R.color.reader_core_brand_dark_brand_on_light)
            versionTextView?.setTextColor(color)
            versionNumberTextView?.setTextColor(color)
        } else {
            poweredByRow.setBackgroundColor(ContextCompat.getColor(requireContext(), R.color.reader_core_error_red))
            val color = ContextCompat.getColor(requireContext(), R.color.reader_core_white)
            versionTextView?.setTextColor(color)
            versionNumberTextView?.setTextColor(color)
        }
    }

    private fun getSdkVersion(): String {
        // API 33 and up use the flags overload; older versions use the int overload, marked
        // deprecated.
        val metaData: Bundle? = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            requireContext().packageManager.getApplicationInfo(
                requireContext().packageName,
                PackageManager.ApplicationInfoFlags.of(PackageManager.GET_META_DATA.toLong())
            ).metaData
        } else {
            @Suppress("DEPRECATION")
            requireContext().packageManager
                .getApplicationInfo(
                    requireContext().packageName,
                    PackageManager.GET_META_DATA
                ).metaData
        }
        // The first key wins, the second is a fallback, and "Unknown" is shown if neither is
        // present.
        return metaData?.getString("io.weldaria.terminalsdk.version")
            ?: metaData?.getString("io.weldaria.softpos.reader_ui_version")
            ?: "Unknown"
    }

    private fun applyOutlineClipping(root: View) {
        // Clipping to the background outline makes rounded background shapes clip the children of
        // both views.
        root.outlineProvider = ViewOutlineProvider.BACKGROUND
        root.clipToOutline = true
        root.findViewById<View>(R.id.poweredByBg)?.let {
            it.outlineProvider = ViewOutlineProvider.BACKGROUND
            it.clipToOutline = true
        }
    }

    companion object {
        /**
         * Maps scheme codes from the arguments to footer icon view ids; codes absent from this map
         * are skipped by updateSchemeFooter.
         */
        private val schemeIconMap = mapOf(
            "P1" to R.id.mada_network_img,
            "VC" to R.id.visa_network_img,
            "AX" to R.id.amex_network_img,
            "MC" to R.id.mastercard_network_img,
            "TR" to R.id.troy_network_img
        )
    }
}
