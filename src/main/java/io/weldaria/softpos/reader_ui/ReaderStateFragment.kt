/*
 * Drives the card-reader screen of a payment flow: it renders the amount, the scheme footer and an
 * action area, then re-renders them as reader states arrive. newInstance packs the arguments,
 * onCreate and onViewCreated read them back, and observeState collects UIStateManager.uiState
 * while the view is resumed, handing each state to handleState. handleState mostly posts its UI
 * work and then calls showReadCard, showProcessPayment, showWaitingForPin or
 * showCompleteTransaction; each one empties the action container before inflating its own layout,
 * and records currentUIState. Each state is also mirrored to an optional second display through
 * the host activity, and the countdown, completion and observer coroutines are cancelled when the
 * action layout is replaced or the view is destroyed.
 */
package io.weldaria.softpos.reader_ui

import android.content.Context
import android.content.pm.PackageManager
import android.content.res.ColorStateList
import android.graphics.Color
import android.graphics.PorterDuff
import android.graphics.drawable.AnimatedVectorDrawable
import android.os.Build
import android.os.Bundle
import android.util.Log
import android.util.TypedValue
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.ViewOutlineProvider
import android.view.animation.Animation
import android.view.animation.AnimationUtils
import android.widget.ImageView
import androidx.annotation.DimenRes
import androidx.appcompat.content.res.AppCompatResources
import androidx.appcompat.widget.LinearLayoutCompat
import androidx.core.content.ContextCompat
import androidx.core.view.ViewCompat
import androidx.core.view.WindowInsetsCompat
import androidx.core.view.children
import androidx.fragment.app.Fragment
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.flowWithLifecycle
import androidx.lifecycle.lifecycleScope
import com.neovisionaries.i18n.CurrencyCode
import io.weldaria.softpos.R
import io.weldaria.softpos.databinding.LayoutProcessPaymentBinding
import io.weldaria.softpos.databinding.ReaderCoreFragmentTransactionReaderBinding
import io.weldaria.softpos.databinding.ReaderCoreLayoutCompleteTransactionBinding
import io.weldaria.softpos.reader_ui.presentation.ReaderDisplayData
import io.weldaria.softpos.reader_ui.presentation.SecondDisplayEvent
import io.weldaria.softpos.reader_ui.utils.FinishViewTimer
import io.weldaria.softpos.reader_ui.utils.Localizer
import io.weldaria.softpos.reader_ui.utils.formatAmount
import io.weldaria.softpos.reader_ui.utils.viewLifecycleLazy
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch

/**
 * Holds one payment session's display state across view recreation. Fields read from arguments
 * live on the fragment instance, while the jobs and the UI-state flags are reset in onDestroyView.
 */
internal class ReaderStateFragment : Fragment() {

    /**
     * Tracks which action layout is currently inflated. The show methods compare against it so
     * that a repeated state re-uses the existing layout instead of inflating it again.
     */
    enum class UIState {
        READING, COMPLETING, SENDING, WAITING_PIN, NONE
    }

    /**
     * Amount in minor units. Bundle.getLong returns 0 for a key that was never put, so after
     * onViewCreated this is null only when arguments itself is null.
     */
    private var amount: Long? = null
    private var defaultFractionDigits: Int? = null
    private var currencyCode: String? = null
    private var paymentType: String? = null
    private var environment: String? = null
    private var paymentTextAr: String? = null
    private var paymentTextEn: String? = null
    /**
     * Numeric currency code. It selects the currency symbol, the text styling and whether the
     * sa_networks_row is shown; 682 is the only value that shows that row. Like amount, it reads
     * back as 0 when the argument was omitted.
     */
    private var kernelCurrencyCode: Int? = null
    private var schemeCodes: Array<String>? = null
    /**
     * Internal so that other classes in the module can read the session this screen belongs to. It
     * is filled from arguments in onViewCreated.
     */
    internal var sessionId: String? = null
    private var terminalSdkVersion: String? = null

    private var uiDockPosition: String? = null

    /**
     * Bound lazily against the view lifecycle. It must only be touched between onViewCreated and
     * onDestroyView, which is why posted work goes through runWhenViewAvailable.
     */
    internal val binding by viewLifecycleLazy { ReaderCoreFragmentTransactionReaderBinding.bind(it) }
    /**
     * The single inflated child of actionContainer for the read-card, waiting-for-PIN or
     * process-payment layouts. Posted sizing blocks and the countdown compare against it to detect
     * that a newer layout has replaced theirs.
     */
    private var actionContainerLayout: View? = null

    /**
     * Collector of UIStateManager.uiState. showCompleteTransaction checks it for non-null before
     * calling markShown, so it also marks whether this fragment is observing.
     */
    private var job: Job? = null

    /**
     * Countdown coroutine for the process-payment layout. startOnlineProcessTimerIfNeeded refuses
     * to start a second one while this is active.
     */
    private var onlineProcessTimer: Job? = null
    /**
     * Seconds left on the process-payment counter. It is set to 60 on entering SENDING,
     * overwritten by syncProcessPaymentDeadline and decremented once per unpaused second by the
     * countdown loop.
     */
    private var processPaymentSecondsRemaining = 60

    private var readerVersion: String? = null

    internal var currentUIState: UIState = UIState.NONE

    /**
     * Delayed job that runs after the complete-transaction animation. Every show method cancels
     * it, so leaving the result screen early skips markShown and the done-button change.
     */
    private var completeTransactionJob: Job? = null

    /**
     * Makes sure only one Receipt event per result reaches the second display. Success and Error
     * set it, and every other phase clears it, so a repeated Success emission sends one receipt
     * while a later new result sends another.
     */
    private var hasDispatchedSecondaryResult: Boolean = false
    /**
     * Mirrors whether the current phase is Pin. While true, FinishViewTimer is paused and the
     * payment countdown stops decrementing.
     */
    private var isPinUiVisible: Boolean = false

    /**
     * Set true in onViewCreated and false at the very start of onDestroyView. It is volatile so
     * that callbacks posted before destruction observe the change and skip their UI work.
     */
    @Volatile
    private var isViewBound: Boolean = false

    /**
     * Null when the hosting activity does not implement SecondDisplayEventHost. In that case every
     * second-display dispatch is a no-op and shouldShowPinOnSecondary counts as false.
     */
    private val secondDisplayHost: SecondDisplayEventHost?
        get() = activity as? SecondDisplayEventHost

    /**
     * Defaults to SHEET until onCreate reads the argument. onCreateView depends on it, so it must
     * be resolved before the view is inflated.
     */
    private var uiPresentationMode: UiPresentationMode = UiPresentationMode.SHEET

    private val isFullScreenPresentation: Boolean
        get() = uiPresentationMode == UiPresentationMode.FULL_SCREEN

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Runs before onCreateView so that the layout choice there sees the requested mode. A
        // missing or unknown name falls back to whatever default fromNameOrDefault supplies.
        uiPresentationMode = UiPresentationMode.fromNameOrDefault(arguments?.getString(ARG_UI_PRESENTATION_MODE))
    }

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        // The full-screen and sheet layouts must share the view IDs that
        // ReaderCoreFragmentTransactionReaderBinding binds, because binding is built from
        // whichever one is inflated here.
        return if (isFullScreenPresentation) {
            inflater.inflate(
                R.layout.reader_core_fragment_transaction_reader_fullscreen,
                container,
                false
            )
        } else {
            inflater.inflate(R.layout.reader_core_fragment_transaction_reader, container, false)
        }
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // Set before any other work so that canAccessUi holds for the show methods called later in
        // this method.
        isViewBound = true

        // Paints the initial step pattern: the first indicator green and the other three gray,
        // with the progress bar visible.
        showProgressAnimation("INITIAL")

        amount = arguments?.getLong("amount")
        defaultFractionDigits = arguments?.getInt("defaultFractionDigits")
        currencyCode = arguments?.getString("currencyCode")
        paymentType = arguments?.getString("paymentType")
        environment = arguments?.getString("environment")
        paymentTextAr = arguments?.getString("paymentTextAr")
        paymentTextEn = arguments?.getString("paymentTextEn")
        kernelCurrencyCode = arguments?.getInt("kernelCurrencyCode")
        schemeCodes = arguments?.getStringArray("schemeCodes")
        readerVersion = getSdkInfo(requireContext())
        terminalSdkVersion = arguments?.getString("terminalSdkVersion")
        // A missing dock position is treated as BOTTOM_CENTER. That value is also the one
        // initFooter requires for the rounded-top background.
        uiDockPosition = arguments?.getString("uiDockPosition") ?: "BOTTOM_CENTER"
        applyTopHandleVisibility(view)
        sessionId = arguments?.getString("sessionId")

        applyLargeScreenSizingIfNeeded()

        if (isFullScreenPresentation) {
            // In full-screen mode the action container drops its shadow and outline clipping, so
            // it blends into the plain background.
            binding.actionContainer.elevation = 0f
            binding.actionContainer.outlineProvider = null
            binding.actionContainer.clipToOutline = false
            // Pad the root by the system bar insets.
            ViewCompat.setOnApplyWindowInsetsListener(binding.root) { target, insets ->
                val systemBars = insets.getInsets(
                    WindowInsetsCompat.Type.systemBars()
                )
                // Each inset dispatch replaces the padding rather than adding to it, so repeated
                // dispatches do not accumulate padding.
                target.setPadding(
                    systemBars.left,
                    systemBars.top,
                    systemBars.right,
                    systemBars.bottom
                )
                // The insets are returned unconsumed, so child views still receive them.
                insets
            }
        }

        logCurrentMeasurements("onViewCreated")
        binding.root.apply {
            // If the root is already laid out with no pending layout, measurements are logged at
            // once. Otherwise a one-shot listener logs them after the first layout and then
            // removes itself.
            if (ViewCompat.isLaidOut(this) && !isLayoutRequested) {
                logCurrentMeasurements("rootLayout")
            } else {
                addOnLayoutChangeListener(object : View.OnLayoutChangeListener {
                    override fun onLayoutChange(
                        v: View,
                        left: Int,
                        top: Int,
                        right: Int,
                        bottom: Int,
                        oldLeft: Int,
                        oldTop: Int,
                        oldRight: Int,
                        oldBottom: Int
                    ) {
                        v.removeOnLayoutChangeListener(this)
                        logCurrentMeasurements("rootLayout")
                    }
                })
            }
        }
        // Unlike the root listener, this one stays attached and logs on every layout of the action
        // container, including each time a new action layout is swapped in.
        binding.actionContainer.addOnLayoutChangeListener { _, _, _, _, _, _, _, _, _ ->
            logCurrentMeasurements("actionContainerLayout")
        }

        // Only runs when amount is non-null. The symbol set at the end of this block is then
        // replaced by currencyCode whenever that argument was supplied.
        amount?.let {
            binding.amountText.text = it.formatAmount(defaultFractionDigits!!)
            // 682 = SAR, 840 = USD
            if (kernelCurrencyCode != 682 && kernelCurrencyCode != 840) {
                // For any currency code other than the two mentioned, the currency label gets a
                // scaled 16 size and the brand colour. The symbol text then comes from the
                // currency library lookup, or is null if that lookup fails.
                binding.amountCurrencyText.setTextSize(
                    TypedValue.COMPLEX_UNIT_PX,
                    resources.getDimension(com.intuit.sdp.R.dimen._16sdp)
                )
                binding.amountCurrencyText.setTextColor(
                    ContextCompat.getColor(
                        requireContext(),
                        R.color.reader_core_brand_dark_brand_on_light
                    )
                )
            }
            binding.amountCurrencyText.text = kernelCurrencyCode.getCurrencySymbol()
        }

        if (currencyCode != null) {
            binding.amountCurrencyText.text = currencyCode
        }

        binding.versionText.text = getString(R.string.powered_by)

        binding.transactionTypeText.text = paymentType
        // A null or blank payment type hides the whole card, not just its text.
        binding.transactionTypeCardView.visibility =
            if (paymentType.isNullOrBlank()) View.GONE else View.VISIBLE

        binding.doneButton.setOnClickListener {
            // Done and Cancel both go through the activity's back dispatch, so the activity's back
            // handling decides what dismissing means.
            requireActivity().onBackPressedDispatcher.onBackPressed()
        }

        initFooter()

        // Starts the shared FinishViewTimer with a callback that empties the action container.
        // showWaitingForPin and showProcessPayment extend this same timer, and setPinUiVisible
        // pauses and resumes it.
        with(FinishViewTimer) { startFinishViewTimer {
            binding.actionContainer.removeAllViews()
        } }

        // Sends a Splash event before the first Reader event, which showReadCard sends next.
        dispatchSecondDisplay(
            SecondDisplayEvent.Splash(
                data = buildSecondDisplayData()
            )
        )

        showReadCard()
        // Observation starts last, so the first collected state always lands on a fully
        // initialised read-card screen.
        observeState()
    }

    private fun applyLargeScreenSizingIfNeeded() {
    }

    /**
     * Full-screen mode always hides the handle. Otherwise the handle is hidden only for a known
     * dock position that is not at the bottom; a null or unrecognised name keeps it visible.
     */
    private fun applyTopHandleVisibility(root: View) {
        if (isFullScreenPresentation) {
            root.findViewById<View?>(R.id.top_handle)?.visibility = View.GONE
            return
        }
        val dockPosition = UiDockPosition.fromNameOrNull(uiDockPosition)
        val shouldShow = dockPosition?.isBottom ?: true
        root.findViewById<View?>(R.id.top_handle)?.visibility =
            if (shouldShow) View.VISIBLE else View.GONE
    }

    /**
     * Debug logging only. widthDp and heightDp are pixel sizes divided by density, so 1080 px at
     * density 2.75 gives 392.7 dp. The measured heights are 0 before the first measure pass.
     */
    internal fun logCurrentMeasurements(label: String) {
        val config = resources.configuration
        val dm = resources.displayMetrics
        val widthDp = dm.widthPixels / dm.density
        val heightDp = dm.heightPixels / dm.density
        val contentPx = binding.contentContainer.measuredHeight
        val actionPx = binding.actionContainer.measuredHeight
        val rootPx = binding.root.measuredHeight
        val actionChildHeights = binding.actionContainer.children.joinToString(separator = ",") {
            it.measuredHeight.toString()
        }

        Log.d(
            "ReaderSize",
            String.format(
                "%s: smallest=%ddp widthDp=%.1f heightDp=%.1f root=%d content=%d action=%d children=[%s]",
                label,
                config.smallestScreenWidthDp,
                widthDp,
                heightDp,
                rootPx,
                contentPx,
                actionPx,
                actionChildHeights
            )
        )
    }

    private fun initFooter() {

        // When schemeCodes is supplied, all mapped icons are hidden first and then only the listed
        // codes are shown again. Codes absent from schemeIconMap are ignored, and a null array
        // leaves the icons as the layout defines them.
        schemeCodes?.apply {

            schemeIconMap.values.forEach { imageId ->
                view?.findViewById<ImageView?>(imageId)?.visibility = View.GONE
            }

            schemeCodes?.forEach { code ->
                schemeIconMap[code]?.let { imageId ->
                    view?.findViewById<ImageView?>(imageId)?.visibility = View.VISIBLE
                }
            }


        }

        // This row is tied to currency 682 alone, independently of the scheme codes.
        view?.findViewById<View?>(R.id.sa_networks_row)?.visibility =
            if (kernelCurrencyCode == 682) View.VISIBLE else View.GONE

        if (isFullScreenPresentation) {
            // Plain white background.
            binding.root.setBackgroundColor(Color.WHITE)
            // FIT_CENTER with adjustViewBounds lets the logo scale to its bounds while keeping its
            // aspect ratio.
            binding.weldaria.scaleType = ImageView.ScaleType.FIT_CENTER
            binding.weldaria.adjustViewBounds = true
            if (!terminalSdkVersion.isNullOrBlank()) {
                binding.versionNumberText.text = "v$terminalSdkVersion"
                binding.versionNumberText.visibility = View.VISIBLE
            } else {
                binding.versionNumberText.visibility = View.GONE
            }
            binding.poweredByRow.background = null
            binding.versionText.background = null
            binding.versionNumberText.background = null
            binding.weldaria.background = null
            // The logo drawable is mutated so that the colour filter applied below changes only
            // this instance, not other users of the same resource.
            binding.weldaria.setImageDrawable(
                ContextCompat.getDrawable(requireContext(), R.drawable.weldaria_logo)?.mutate()
            )

            // Kotlin's nullable String.equals returns false for a null environment, so a missing
            // environment gets the red non-production styling.
            if (environment.equals("production", ignoreCase = true)) {
                val brandDark = ContextCompat.getColor(requireContext(), R.color.reader_core_brand_dark)
                binding.poweredByBg.setBackgroundColor(Color.WHITE)
                binding.poweredByRow.setBackgroundColor(Color.WHITE)
                binding.versionText.setTextColor(brandDark)
                binding.versionNumberText.setTextColor(brandDark)
                binding.weldaria.clearColorFilter()
            } else {
                val redColor = ContextCompat.getColor(requireContext(), R.color.reader_core_error_red)
                val whiteColor = ContextCompat.getColor(requireContext(), R.color.reader_core_white)
                binding.poweredByBg.setBackgroundColor(redColor)
                binding.poweredByRow.setBackgroundColor(Color.TRANSPARENT)
                binding.versionText.setTextColor(whiteColor)
                binding.versionNumberText.setTextColor(whiteColor)
                // SRC_IN recolours every opaque pixel of the logo white, keeping its shape, so it
                // reads on the red band.
                binding.weldaria.setColorFilter(whiteColor, PorterDuff.Mode.SRC_IN)
            }
            // Full-screen styling is complete at this point. The rounded-background and clipping
            // setup below applies only to the sheet presentation.
            return
        }

        val metrics = resources.displayMetrics
        val contentWidthPx = metrics.widthPixels
        // The width is in raw pixels, not dp. For example, 1080 px with BOTTOM_CENTER picks the
        // top-only rounded shape, while 480 px or any other dock position picks the fully rounded
        // one.
        val useRoundedTopBrand = uiDockPosition == "BOTTOM_CENTER" && contentWidthPx >= 500
        val rootBackgroundRes = if (useRoundedTopBrand) {
            R.drawable.round_corners_top
        } else {
            R.drawable.round_corners
        }
        binding.root.setBackgroundResource(rootBackgroundRes)
        // Clipping to the background outline keeps children, such as the footer band, inside the
        // rounded corners of the shape chosen above.
        applyOutlineClipping(binding.root)
        applyOutlineClipping(binding.poweredByBg)
        if (!terminalSdkVersion.isNullOrBlank()) {
            binding.versionNumberText.text = "v$terminalSdkVersion"
            binding.versionNumberText.visibility = View.VISIBLE
        } else {
            binding.versionNumberText.visibility = View.GONE
        }

        // Same null handling as the full-screen branch: a missing environment counts as
        // non-production and gets the red band with white text.
        if (!environment.equals("production", ignoreCase = true)) {

            binding.poweredByRow.setBackgroundColor(
                ContextCompat.getColor(
                    requireContext(),
                    R.color.reader_core_error_red
                )
            )

            binding.versionText.setTextColor(
                ContextCompat.getColor(
                    requireContext(),
                    R.color.reader_core_white
                )
            )

            binding.versionNumberText.setTextColor(
                ContextCompat.getColor(
                    requireContext(),
                    R.color.reader_core_white
                )
            )
        }
    }

    /**
     * BACKGROUND derives the outline from the view's background drawable, so this only rounds
     * views whose background defines a shape.
     */
    private fun applyOutlineClipping(target: View) {
        target.outlineProvider = ViewOutlineProvider.BACKGROUND
        target.clipToOutline = true
    }

    /**
     * Sets the bilingual message and colours the four step indicators for a status string. Every
     * status first restores the progress bar, the scheme footer and the 16 text size; an unknown
     * status does only that.
     */
    internal fun showProgressAnimation(status: String, errorMsg: String? = null) {

        context?.let { ctx ->

            if (!isAdded || view == null) return

            binding.progressBar.visibility = View.VISIBLE
            setSchemesFooterVisible(true)
            setReaderMessageTextSize(com.intuit.sdp.R.dimen._16sdp)

            // Full-screen success colours all steps green and sets fixed approved texts at once,
            // with no flicker and no delay.
            if (status == "SUCCESS" && isFullScreenPresentation) {
                binding.progressStep4.clearAnimation()
                binding.tapMessageTextEn.text = "Approved"
                binding.tapMessageTextAr.text = "مقبولة"

                showProgressAnimationUpdateStepBackground(
                    ctx,
                    binding.progressStep1,
                    R.color.reader_core_success_green
                )
                showProgressAnimationUpdateStepBackground(
                    ctx,
                    binding.progressStep2,
                    R.color.reader_core_success_green
                )
                showProgressAnimationUpdateStepBackground(
                    ctx,
                    binding.progressStep3,
                    R.color.reader_core_success_green
                )
                showProgressAnimationUpdateStepBackground(
                    ctx,
                    binding.progressStep4,
                    R.color.reader_core_success_green
                )
                return
            }

            if (status == "SUCCESS") {

                // The sheet success path flickers step 4 once, then after 1000 ms restores the
                // payment texts and turns all four steps green. This runs on the fragment's
                // lifecycleScope, not the view's.
                binding.progressStep4.clearAnimation()
                val fadeAnimation = AnimationUtils.loadAnimation(ctx, R.anim.flicker)
                binding.progressStep4.startAnimation(fadeAnimation)
                lifecycleScope.launch {
                    delay(1000)
                    binding.tapMessageTextEn.text = paymentTextEn
                    binding.tapMessageTextAr.text = paymentTextAr
                    showProgressAnimationUpdateStepBackground(
                            ctx,
                            binding.progressStep1,
                            R.color.reader_core_success_green
                    )
                            showProgressAnimationUpdateStepBackground(
                                    ctx,
                                    binding.progressStep2,
                                    R.color.reader_core_success_green
                            )
                            showProgressAnimationUpdateStepBackground(
                                    ctx,
                                    binding.progressStep3,
                                    R.color.reader_core_success_green
                            )
                            showProgressAnimationUpdateStepBackground(
                                    ctx,
                                    binding.progressStep4,
                                    R.color.reader_core_success_green
                            )
                }
            } else {

                // Step patterns by status: INITIAL and RETRY show green then three gray; READING
                // and SENDING show three green then gray; ERROR shows three green then red.
                when (status) {

                    "INITIAL" -> {
                        /*
            ================================================================================
                                READING CARD
            ================================================================================
            */
                        binding.tapMessageTextEn.text = paymentTextEn
                        binding.tapMessageTextAr.text = paymentTextAr
                        showProgressAnimationUpdateStepBackground(
                            ctx,
                            binding.progressStep1,
                            R.color.reader_core_success_green
                        )
                        showProgressAnimationUpdateStepBackground(
                            ctx,
                            binding.progressStep2,
                            R.color.reader_core_progress_gray
                        )
                        showProgressAnimationUpdateStepBackground(
                            ctx,
                            binding.progressStep3,
                            R.color.reader_core_progress_gray
                        )
                        showProgressAnimationUpdateStepBackground(
                            ctx,
                            binding.progressStep4,
                            R.color.reader_core_progress_gray
                        )
                    }

                    "READING" -> {
                        /*
            ================================================================================
                                PROCESSING
            ================================================================================
            */
                        if (isFullScreenPresentation) {
                            binding.tapMessageTextEn.text = getString(R.string.reader_core_processing_en)
                            binding.tapMessageTextAr.text = getString(R.string.reader_core_processing_ar)
                        } else {
                            binding.tapMessageTextEn.text = paymentTextEn
                            binding.tapMessageTextAr.text = paymentTextAr
                        }
                        showProgressAnimationUpdateStepBackground(
                            ctx,
                            binding.progressStep1,
                            R.color.reader_core_success_green
                        )
                        showProgressAnimationUpdateStepBackground(
                            ctx,
                            binding.progressStep2,
                            R.color.reader_core_success_green
                        )
                        showProgressAnimationUpdateStepBackground(
                            ctx,
                            binding.progressStep3,
                            R.color.reader_core_success_green
                        )
                        showProgressAnimationUpdateStepBackground(
                            ctx,
                            binding.progressStep4,
                            R.color.reader_core_progress_gray
                        )
                    }

                    "RETRY" -> {
                        /*
                ================================================================================
                                    READ card interrupt or error
                ================================================================================
                */
                        binding.tapMessageTextEn.text = "Try Another Card"
                        // The English text is fixed while the second line comes from Localizer, so
                        // the two lines are not direct translations.
                        binding.tapMessageTextAr.text =
                            Localizer.getLocalizedName("INSERT_SWIPE_OR_TRY_ANOTHER_CARD")
                        showProgressAnimationUpdateStepBackground(
                            ctx,
                            binding.progressStep1,
                            R.color.reader_core_success_green
                        )
                        showProgressAnimationUpdateStepBackground(
                            ctx,
                            binding.progressStep2,
                            R.color.reader_core_progress_gray
                        )
                        showProgressAnimationUpdateStepBackground(
                            ctx,
                            binding.progressStep3,
                            R.color.reader_core_progress_gray
                        )
                        showProgressAnimationUpdateStepBackground(
                            ctx,
                            binding.progressStep4,
                            R.color.reader_core_progress_gray
                        )
                    }

                    "SENDING" -> {
                        /*
                ================================================================================
                                    SENDING
                ================================================================================
                */
                        val fadeAnimation = AnimationUtils.loadAnimation(ctx, R.anim.flicker)
                        // SENDING loops the flicker on step 4 indefinitely. It keeps running until
                        // an ERROR or SUCCESS call clears it, or until the view is discarded.
                        fadeAnimation.repeatMode = Animation.RESTART
                        fadeAnimation.repeatCount = Animation.INFINITE
                        if (isFullScreenPresentation) {
                            binding.tapMessageTextEn.text = getString(R.string.reader_core_processing_en)
                            binding.tapMessageTextAr.text = getString(R.string.reader_core_processing_ar)
                        } else {
                            binding.tapMessageTextEn.text = paymentTextEn
                            binding.tapMessageTextAr.text = paymentTextAr
                        }
                        binding.progressStep1.clearAnimation()
                        binding.progressStep2.clearAnimation()
                        binding.progressStep3.clearAnimation()
                        binding.progressStep4.startAnimation(fadeAnimation)
                        showProgressAnimationUpdateStepBackground(
                            ctx,
                            binding.progressStep1,
                            R.color.reader_core_success_green
                        )
                        showProgressAnimationUpdateStepBackground(
                            ctx,
                            binding.progressStep2,
                            R.color.reader_core_success_green
                        )
                        showProgressAnimationUpdateStepBackground(
                            ctx,
                            binding.progressStep3,
                            R.color.reader_core_success_green
                        )
                        showProgressAnimationUpdateStepBackground(
                            ctx,
                            binding.progressStep4,
                            R.color.reader_core_progress_gray
                        )

                    }

                    "ERROR" -> {
                        /*
                ================================================================================
                                    ERROR
                ================================================================================
                */
                        binding.progressStep4.clearAnimation()
                        // With an error the second line is blanked, so no earlier Arabic text
                        // remains beside the English message.
                        if (errorMsg != null) {
                            binding.tapMessageTextEn.text = errorMsg
                            binding.tapMessageTextAr.text = ""
                        } else {
                            binding.tapMessageTextEn.text = "Unexpected Error"
                            binding.tapMessageTextAr.text = ""
                        }
                        showProgressAnimationUpdateStepBackground(
                            ctx,
                            binding.progressStep1,
                            R.color.reader_core_success_green
                        )
                        showProgressAnimationUpdateStepBackground(
                            ctx,
                            binding.progressStep2,
                            R.color.reader_core_success_green
                        )
                        showProgressAnimationUpdateStepBackground(
                            ctx,
                            binding.progressStep3,
                            R.color.reader_core_success_green
                        )
                        showProgressAnimationUpdateStepBackground(
                            ctx,
                            binding.progressStep4,
                            R.color.reader_core_error_red
                        )
                    }
                }
            }
        }

    }

    /**
     * Each call loads and mutates its own copy of the step background. Without mutate, drawables
     * from one resource share state, and tinting one step would recolour all four.
     */
    private fun showProgressAnimationUpdateStepBackground(context: Context, view: View, colorId: Int) =
        view.setBackground(
            ContextCompat.getDrawable(
                context,
                R.drawable.progress_step_background
            )!!.mutate().also { drawable ->
                drawable.setTint(
                    ContextCompat.getColor(
                        context,
                        colorId
                    )
                )
            }
        )

    private fun observeState() {
        // Cancelling first prevents two collectors from handling each state twice if this is
        // called again.
        job?.cancel()
        job = viewLifecycleOwner.lifecycleScope.launch {
            // flowWithLifecycle collects only while the view is at least RESUMED. It stops below
            // that and restarts when the view resumes, at which point the flow supplies its
            // current state again.
            UIStateManager.uiState
                .flowWithLifecycle(viewLifecycleOwner.lifecycle, Lifecycle.State.RESUMED)
                .collect { handleState(it) }
        }
    }


    /**
     * Internal so it can also be driven directly. It must run on the main thread because some
     * branches touch views and fragment managers synchronously. Most branches post their view work
     * onto progressBar's queue, so it runs after pending layout, and re-check canAccessUi when
     * they execute.
     */
    internal fun handleState(state: ReaderUiState) {
        // Evaluated for every state, so any phase other than Pin resumes FinishViewTimer and the
        // countdown.
        setPinUiVisible(state.phase == ReaderUiPhase.Pin)
        when (state.phase) {
            ReaderUiPhase.Idle, ReaderUiPhase.Waiting -> {
                hasDispatchedSecondaryResult = false
                binding.progressBar.post {
                    runWhenViewAvailable {
                        showProgressAnimation("INITIAL")
                    }
                }
            }
            ReaderUiPhase.Reading -> {
                hasDispatchedSecondaryResult = false
                binding.progressBar.post {
                    runWhenViewAvailable {
                        showProgressAnimation("READING")
                    }
                }
            }
            ReaderUiPhase.Retry -> {
                hasDispatchedSecondaryResult = false
                binding.progressBar.post {
                    runWhenViewAvailable {
                        showProgressAnimation("RETRY")
                    }
                }
            }
            ReaderUiPhase.CardRead -> {
                hasDispatchedSecondaryResult = false
                binding.progressBar.post {
                    runWhenViewAvailable {
                        showReadCard()
                    }
                }
            }
            // The result screen is posted, but the Receipt is dispatched synchronously. The flag
            // stops repeated Success emissions from sending duplicate receipts, whereas
            // showCompleteTransaction guards itself with the COMPLETING state.
            ReaderUiPhase.Success -> {
                binding.progressBar.post {
                    runWhenViewAvailable {
                        showCompleteTransaction(true)
                    }
                }
                if (!hasDispatchedSecondaryResult) {
                    hasDispatchedSecondaryResult = true
                    dispatchSecondDisplay(
                        SecondDisplayEvent.Receipt(
                            data = buildSecondDisplayData(),
                            success = true,
                            title = getString(R.string.reader_second_display_approved_title),
                            message = null
                        )
                    )
                }
            }
            ReaderUiPhase.Error -> {
                Log.d(
                    "ReaderStateFragment",
                    "ReaderStateFragment received Error state: ${state.errorMessage}"
                )
                binding.progressBar.post {
                    Log.d(
                        "ReaderStateFragment",
                        "ReaderStateFragment posting to show error UI for Error state: ${state.errorMessage}"
                    )
                    runWhenViewAvailable {
                        // The ERROR status message is shown first and the failure result screen is
                        // built straight after, inside the same posted block.
                        val msg = state.errorMessage ?: "Unexpected Error"
                        showProgressAnimation("ERROR", msg)
                        showCompleteTransaction(false)
                    }
                }
                val msg = state.errorMessage ?: "Unexpected Error"
                if (!hasDispatchedSecondaryResult) {
                    Log.d(
                        "ReaderStateFragment",
                        "ReaderStateFragment dispatching error to second display for Error state: ${state.errorMessage}"
                    )
                    hasDispatchedSecondaryResult = true
                    dispatchSecondDisplay(
                        SecondDisplayEvent.Receipt(
                            data = buildSecondDisplayData(),
                            success = false,
                            title = getString(R.string.reader_second_display_declined_title),
                            message = msg
                        )
                    )
                }
                Log.d(
                    "ReaderStateFragment",
                    "ReaderStateFragment finished handling Error state: ${state.errorMessage}"
                )
            }
            // These three phases share one screen choice. ReaderPinPrimaryUiPolicy decides between
            // the waiting-for-PIN layout and the process-payment countdown, using whether the PIN
            // is shown on the second display.
            ReaderUiPhase.RoutingAwaitingExecute,
            ReaderUiPhase.Processing,
            ReaderUiPhase.Pin -> {
                hasDispatchedSecondaryResult = false
                val shouldShowWaitingForPin =
                    ReaderPinPrimaryUiPolicy.shouldShowWaitingForPin(
                        phase = state.phase,
                        showPinOnSecondary =
                            secondDisplayHost?.shouldShowPinOnSecondary() == true
                    )
                binding.progressBar.post {
                    runWhenViewAvailable {
                        if (shouldShowWaitingForPin) {
                            showWaitingForPin()
                        } else {
                            showProcessPayment()
                            // Re-aligns the countdown with the routing deadline on every emission
                            // of these phases. It is a no-op when no deadline is given or when the
                            // screen did not end up in SENDING.
                            syncProcessPaymentDeadline(state.routingExecuteDeadlineEpochMs)
                        }
                    }
                }
                // In the Pin phase the secondary Processing event is only sent while the waiting-for-PIN screen is shown.
                if (shouldShowWaitingForPin || state.phase != ReaderUiPhase.Pin) {
                    dispatchSecondDisplay(
                        SecondDisplayEvent.Processing(
                            data = buildSecondDisplayData()
                        )
                    )
                }
            }
            ReaderUiPhase.RoutingAwaitingInstallmentSelection -> {
                Log.d(
                    "ReaderStateFragment",
                    "ReaderStateFragment received RoutingAwaitingInstallmentSelection state with options: ${state.installmentOptions}"
                )
                hasDispatchedSecondaryResult = false
                // Only the progress bar is hidden, and the action layout stays as it was. The
                // installment choice is made in the dialog.
                binding.progressBar.post {
                    runWhenViewAvailable {
                        binding.progressBar.visibility = View.GONE
                    }
                }
                val options = state.installmentOptions
                if (!options.isNullOrEmpty()) {
                    // The tag lookup keeps repeated emissions of this phase from stacking a second
                    // dialog.
                    if (childFragmentManager.findFragmentByTag(INSTALLMENT_DIALOG_TAG) == null) {
                        Log.d(
                            "ReaderStateFragment",
                            "ReaderStateFragment showing InstallmentSelectionDialogFragment with options: ${state.installmentOptions}"
                        )
                        InstallmentSelectionDialogFragment.newInstance(ArrayList(options))
                            .show(childFragmentManager, INSTALLMENT_DIALOG_TAG)
                    }
                }
            }
            ReaderUiPhase.Closed -> {
                // Not posted: finishing runs immediately, and only if the view is still available.
                runWhenViewAvailable {
                    binding.actionContainer.removeAllViews()
                    activity?.finish()
                }
            }
        }
        // Any phase other than installment selection closes a leftover dialog.
        // dismissAllowingStateLoss is used so it also works after the host's state has been saved.
        if (state.phase != ReaderUiPhase.RoutingAwaitingInstallmentSelection) {
            (childFragmentManager.findFragmentByTag(INSTALLMENT_DIALOG_TAG) as? InstallmentSelectionDialogFragment)
                ?.dismissAllowingStateLoss()
        }
    }


    /**
     * Returns to the initial read-card layout from any state. It cancels the countdown and
     * completion jobs and sets currentUIState to NONE, so later show calls rebuild their layouts,
     * and user dismissal is enabled again.
     */
    private fun showReadCard() {

        if (!canAccessUi()) return

        (activity as? ReaderStateActivity)?.setUserDismissEnabled(true)

        completeTransactionJob?.cancel()
        completeTransactionJob = null
        currentUIState = UIState.NONE
        
        binding.actionContainer.removeAllViews()
        onlineProcessTimer?.cancel()
        onlineProcessTimer = null
        actionContainerLayout = null

        val layoutRes = if (isFullScreenPresentation) {
            R.layout.reader_core_layout_read_card_fullscreen
        } else {
            R.layout.reader_core_layout_read_card
        }

        actionContainerLayout = layoutInflater.inflate(
            layoutRes,
            binding.actionContainer,
            false
        )
        binding.actionContainer.addView(actionContainerLayout)

        // Sizing waits for a posted pass so that actionContainer has a measured height. It bails
        // out if another show call has already swapped in a different layout by then.
        binding.actionContainer.post {
            runWhenViewAvailable {
                if (actionContainerLayout == null || binding.actionContainer.indexOfChild(
                        actionContainerLayout
                    ) == -1
                ) {
                    return@runWhenViewAvailable
                }

                val layoutParams =
                    actionContainerLayout!!.layoutParams as LinearLayoutCompat.LayoutParams
                val actionHeight = binding.actionContainer.height
                var requestLayout = false
                // The child takes the container's full height with zero vertical margins and is
                // centred. requestLayout runs only when one of these actually changed, which
                // avoids an endless layout loop.
                if (layoutParams.height != actionHeight) {
                    layoutParams.height = actionHeight
                    actionContainerLayout!!.layoutParams = layoutParams
                    requestLayout = true
                }

                if (layoutParams.topMargin != 0 || layoutParams.bottomMargin != 0) {
                    layoutParams.topMargin = 0
                    layoutParams.bottomMargin = 0
                    actionContainerLayout!!.layoutParams = layoutParams
                    requestLayout = true
                }

                if (layoutParams.gravity != Gravity.CENTER) {
                    layoutParams.gravity = Gravity.CENTER
                    actionContainerLayout!!.layoutParams = layoutParams
                    requestLayout = true
                }

                if (requestLayout) {
                    actionContainerLayout!!.requestLayout()
                }
            }
        }

        binding.progressBar.visibility = View.VISIBLE
        binding.tapMessageTextEn.text = paymentTextEn
        binding.tapMessageTextAr.text = paymentTextAr
        // The button shows Cancel and is enabled while waiting for a card.
        setDoneButtonCancelState()
        dispatchSecondDisplay(
            SecondDisplayEvent.Reader(
                data = buildSecondDisplayData()
            )
        )
    }

    private fun setDoneButtonCancelState() {
        updateDoneButtonState(
            textRes = R.string.reader_core_done_button_cancel,
            enabled = true,
            backgroundColorRes = R.color.reader_core_dark_gray,
            textColorRes = R.color.brand_dark
        )
    }

    /**
     * The same Cancel text, but disabled and greyed while a payment is in flight.
     */
    internal fun setDoneButtonProcessingState() {
        updateDoneButtonState(
            textRes = R.string.reader_core_done_button_cancel,
            enabled = false,
            backgroundColorRes = R.color.reader_core_button_disabled_gray,
            textColorRes = R.color.reader_core_brand_dark_brand_on_light
        )
    }

    internal fun setDoneButtonFinishedState() {
        updateDoneButtonState(
            textRes = R.string.reader_core_done_button_done,
            enabled = true,
            backgroundColorRes = R.color.reader_core_dark_gray,
            textColorRes = R.color.brand_dark
        )
    }

    /**
     * The tints are built from single colours, so the button looks the same in every pressed or
     * enabled state; only alpha and isEnabled mark it as disabled.
     */
    private fun updateDoneButtonState(
        textRes: Int,
        enabled: Boolean,
        backgroundColorRes: Int,
        textColorRes: Int
    ) {
        binding.doneButton.apply {
            isEnabled = enabled
            text = localizedButtonText(textRes)
            backgroundTintList = ColorStateList.valueOf(
                ContextCompat.getColor(
                    requireContext(),
                    backgroundColorRes
                )
            )
            setTextColor(ContextCompat.getColor(requireContext(), textColorRes))
            // Disabled buttons are drawn at 55% opacity.
            alpha = if (enabled) 1f else 0.55f
        }
    }

    /**
     * The two done-button texts come from Localizer by key rather than from the string resource.
     * Any other resource id goes through normal resource lookup.
     */
    private fun localizedButtonText(textRes: Int): String {
        return when (textRes) {
            R.string.reader_core_done_button_cancel -> Localizer.getLocalizedName("CANCEL")
            R.string.reader_core_done_button_done -> Localizer.getLocalizedName("DONE")
            else -> getString(textRes)
        }
    }


    /**
     * Shows the success or failure animation in place of the action layout. The COMPLETING check
     * makes repeated result states no-ops until another show call resets currentUIState.
     */
    internal fun showCompleteTransaction(success: Boolean) {
        if (!canAccessUi() || currentUIState == UIState.COMPLETING) return

        (activity as? ReaderStateActivity)?.setUserDismissEnabled(true)
        onlineProcessTimer?.cancel()
        onlineProcessTimer = null
        completeTransactionJob?.cancel()
        completeTransactionJob = null

        binding.actionContainer.removeAllViews()
        currentUIState = UIState.COMPLETING

        val layoutRes = if (isFullScreenPresentation) {
            R.layout.reader_core_layout_complete_transaction_fullscreen
        } else {
            R.layout.reader_core_layout_complete_transaction
        }
        val completeView = layoutInflater.inflate(
            layoutRes,
            binding.actionContainer,
            false
        )
        binding.actionContainer.addView(completeView)
        binding.actionContainer.post {
            runWhenViewAvailable {
                // The parent is null once showReadCard or another show call has removed this view
                // before the posted sizing runs.
                if (completeView.parent == null) return@runWhenViewAvailable

                val layoutParams = completeView.layoutParams as LinearLayoutCompat.LayoutParams
                val actionHeight = binding.actionContainer.height
                var requestLayout = false
                if (layoutParams.height != actionHeight) {
                    layoutParams.height = actionHeight
                    completeView.layoutParams = layoutParams
                    requestLayout = true
                }
                if (layoutParams.topMargin != 0 || layoutParams.bottomMargin != 0) {
                    layoutParams.topMargin = 0
                    layoutParams.bottomMargin = 0
                    completeView.layoutParams = layoutParams
                    requestLayout = true
                }
                if (layoutParams.gravity != Gravity.CENTER) {
                    layoutParams.gravity = Gravity.CENTER
                    completeView.layoutParams = layoutParams
                    requestLayout = true
                }
                if (requestLayout) {
                    completeView.requestLayout()
                }
            }
        }


        val bin = ReaderCoreLayoutCompleteTransactionBinding.bind(completeView)

        val drawableId = if (success) {
            R.drawable.reader_core_anim_payment_success
        } else {
            R.drawable.reader_core_anim_payment_failed
        }

        bin.statusAnimImg.setImageDrawable(
            AppCompatResources.getDrawable(requireContext(), drawableId)
        )

        // Only the failure icon gets a 40 px inset on every side; the success icon fills its view.
        if (!success) {
            bin.statusAnimImg.setPadding(40, 40, 40, 40)
        }

        val colorId = if (success) {
            R.color.reader_core_success_green
        } else {
            R.color.reader_core_error_red
        }
        val color = ContextCompat.getColor(requireContext(), colorId)
        // The background disc and the ripple share the result colour: green for success and red
        // for failure.
        bin.statusBackgroundImg.setColorFilter(color)
        bin.rippleAnim.setColorFilter(color)
        (bin.rippleAnim.drawable as AnimatedVectorDrawable).start()
        (bin.statusAnimImg.drawable as AnimatedVectorDrawable).start()

        // The result stays up for 3 seconds on success and 8 seconds on failure before markShown
        // is called.
        val displayDelayMs = if (success) SUCCESS_DISPLAY_MS else ERROR_DISPLAY_MS
        completeTransactionJob = lifecycleScope.launch {
            try {
                delay(displayDelayMs)
            } catch (e: CancellationException) {
                // Cancellation, from a new show call or onDestroyView, ends the job here, so
                // markShown and the button change never run for a replaced result screen.
                return@launch
            }

            // markShown is only reported while the state observer job exists, meaning this
            // fragment is currently observing UIStateManager.
            if (job != null) {
                UIStateManager.markShown(null)
            }
            // Only the full-screen presentation switches the button to Done; the sheet leaves it
            // unchanged. It also re-checks that the view is still attached after the delay.
            if (isFullScreenPresentation && isAdded && view != null) {
                setDoneButtonFinishedState()
            }
        }
    }

    /**
     * Shows the waiting-for-PIN layout. It is built only on first entry to WAITING_PIN, but the
     * message, footer and button updates run on every call.
     */
    internal fun showWaitingForPin() {

        if (!canAccessUi()) return
        
        onlineProcessTimer?.cancel()
        onlineProcessTimer = null
        completeTransactionJob?.cancel()
        completeTransactionJob = null

        if (currentUIState != UIState.WAITING_PIN) {
            // Extends the shared finish timer only when the PIN screen is first entered.
            with(FinishViewTimer) { extendFinishViewTimer() }
            clearActionContainer()
            currentUIState = UIState.WAITING_PIN
            actionContainerLayout = layoutInflater.inflate(
                R.layout.reader_core_layout_waiting_for_pin,
                binding.actionContainer,
                false
            )
            binding.actionContainer.addView(actionContainerLayout)
        }
        // INVISIBLE rather than GONE keeps the progress bar's space, so the layout does not shift
        // while waiting for the PIN.
        binding.progressBar.visibility = View.INVISIBLE
        setSchemesFooterVisible(false)

        binding.tapMessageTextEn.text = getString(R.string.reader_core_waiting_for_pin_en)
        binding.tapMessageTextAr.text = getString(R.string.reader_core_waiting_for_pin_ar)
        setReaderMessageTextSize(com.intuit.sdp.R.dimen._14sdp)
        // Cancel is re-enabled only when the policy allows it for the Pin phase. Otherwise the
        // button keeps whatever state the previous screen left it in.
        if (ReaderPinPrimaryUiPolicy.shouldEnableCancelDuringPin(
                phase = ReaderUiPhase.Pin,
                showPinOnSecondary = secondDisplayHost?.shouldShowPinOnSecondary() == true
            )
        ) {
            (activity as? ReaderStateActivity)?.setUserDismissEnabled(true)
            setDoneButtonCancelState()
        }
    }

    private fun setSchemesFooterVisible(visible: Boolean) {
        // The SA row follows both the requested visibility and currency 682. Showing the footer
        // again for another currency still keeps that row hidden.
        view?.findViewById<View?>(R.id.networks_logos_row)?.visibility =
            if (visible) View.VISIBLE else View.GONE
        view?.findViewById<View?>(R.id.sa_networks_row)?.visibility =
            if (visible && kernelCurrencyCode == 682) View.VISIBLE else View.GONE
    }

    /**
     * Converts a dimension resource to pixels once and applies it to both message lines, so the
     * English and Arabic texts always share the same size.
     */
    private fun setReaderMessageTextSize(@DimenRes textSizeRes: Int) {
        val textSizePx = resources.getDimension(textSizeRes)
        binding.tapMessageTextEn.setTextSize(TypedValue.COMPLEX_UNIT_PX, textSizePx)
        binding.tapMessageTextAr.setTextSize(TypedValue.COMPLEX_UNIT_PX, textSizePx)
    }

    internal fun showProcessPayment() {

        if (!canAccessUi()) return

        // Coming from the PIN screen, the enabled Cancel button is switched to its disabled
        // processing state.
        if (currentUIState == UIState.WAITING_PIN) {
            setDoneButtonProcessingState()
        }
        completeTransactionJob?.cancel()
        completeTransactionJob = null
        // The layout, the 60-second reset and the dismiss lock are applied only on first entry to
        // SENDING. Repeated Processing states keep the running countdown and only try to restart
        // the timer.
        if (currentUIState != UIState.SENDING) {
            with(FinishViewTimer) { extendFinishViewTimer() }
            clearActionContainer()
            currentUIState = UIState.SENDING
            (activity as? ReaderStateActivity)?.setUserDismissEnabled(false)
            val layoutRes = if (isFullScreenPresentation) {
                R.layout.layout_process_payment_fullscreen
            } else {
                R.layout.layout_process_payment
            }
            actionContainerLayout = layoutInflater.inflate(
                layoutRes,
                binding.actionContainer,
                false
            )
            binding.actionContainer.addView(actionContainerLayout)

            binding.actionContainer.post {
                runWhenViewAvailable {
                    if (actionContainerLayout == null || binding.actionContainer.indexOfChild(
                            actionContainerLayout
                        ) == -1
                    ) {
                        return@runWhenViewAvailable
                    }

                    val layoutParams =
                        actionContainerLayout!!.layoutParams as LinearLayoutCompat.LayoutParams
                    val actionHeight = binding.actionContainer.height
                    var requestLayout = false
                    if (layoutParams.height != actionHeight) {
                        layoutParams.height = actionHeight
                        actionContainerLayout!!.layoutParams = layoutParams
                        requestLayout = true
                    }

                    if (layoutParams.topMargin != 0 || layoutParams.bottomMargin != 0) {
                        layoutParams.topMargin = 0
                        layoutParams.bottomMargin = 0
                        actionContainerLayout!!.layoutParams = layoutParams
                        requestLayout = true
                    }

                    if (layoutParams.gravity != Gravity.CENTER) {
                        layoutParams.gravity = Gravity.CENTER
                        actionContainerLayout!!.layoutParams = layoutParams
                        requestLayout = true
                    }

                    if (requestLayout) {
                        actionContainerLayout!!.requestLayout()
                    }
                }
            }

            // The countdown restarts at 60 on entering SENDING. syncProcessPaymentDeadline may
            // overwrite it straight after with the routing deadline.
            processPaymentSecondsRemaining = 60
            if (isFullScreenPresentation) {
                setDoneButtonProcessingState()
                // Full-screen shows the initial value before the timer's first tick. Both
                // process-payment layouts are bound through LayoutProcessPaymentBinding.
                LayoutProcessPaymentBinding.bind(actionContainerLayout!!).counterText.text =
                    processPaymentSecondsRemaining.toString()
            }
        }
        startOnlineProcessTimerIfNeeded()
    }

    /**
     * Converts an absolute deadline into whole seconds left. For example, a deadline 45,700 ms
     * away gives 45, and one in the past clamps to 0. A running countdown reads the field on its
     * next pass, so it follows the new value without restarting.
     */
    internal fun syncProcessPaymentDeadline(deadlineAtEpochMs: Long?) {
        if (deadlineAtEpochMs == null || currentUIState != UIState.SENDING) return
        val remainingSeconds = (((deadlineAtEpochMs - System.currentTimeMillis()) / 1000L)
            .toInt()
            .coerceAtLeast(0))
        processPaymentSecondsRemaining = remainingSeconds
        val layout = actionContainerLayout ?: return
        // The counter is updated immediately instead of waiting up to a second for the next tick.
        runWhenViewAvailable {
            LayoutProcessPaymentBinding.bind(layout).counterText.text =
                remainingSeconds.toString()
        }
        startOnlineProcessTimerIfNeeded()
    }

    /**
     * Starts the countdown on the view lifecycle scope, bound to the current process-payment
     * layout. It does nothing if a countdown is already active or no action layout exists.
     */
    private fun startOnlineProcessTimerIfNeeded() {
        if (!canAccessUi()) return
        if (onlineProcessTimer?.isActive == true) return
        val layout = actionContainerLayout ?: return
        
        val processPaymentBinding = LayoutProcessPaymentBinding.bind(layout)
        onlineProcessTimer = viewLifecycleOwner.lifecycleScope.launch {
            // Each unpaused pass shows the value, waits 1000 ms and decrements, so 60 reaches 0
            // after about 60 seconds. While the PIN UI is visible it polls every 250 ms without
            // decrementing.
            while (isActive && currentUIState == UIState.SENDING && processPaymentSecondsRemaining > 0) {
                processPaymentBinding.counterText.text = processPaymentSecondsRemaining.toString()

                // The countdown is held while the PIN UI is visible.
                if (isPinUiVisible) {
                    delay(250)
                } else {
                    delay(1000)
                    // Re-checked after the delay, so a second during which the PIN UI appeared is
                    // not counted.
                    if (!isPinUiVisible) {
                        processPaymentSecondsRemaining--
                    }
                }
            }

            // Reached when the count hits 0 or the state leaves SENDING, and also right away if
            // the value was already 0. Cancellation throws out of delay first, so cancelling sends
            // nothing.
            dispatchSecondDisplay(
                SecondDisplayEvent.Processing(
                    data = buildSecondDisplayData()
                )
            )
        }
    }

    /**
     * Cancels the countdown before dropping the layout it binds, then removes every child. Callers
     * set the new currentUIState themselves.
     */
    internal fun clearActionContainer() {
        onlineProcessTimer?.cancel()
        onlineProcessTimer = null
        actionContainerLayout = null
        binding.actionContainer.removeAllViews()
    }

    override fun onDestroyView() {
        // Cleared before super so that any posted callbacks running from now on fail canAccessUi.
        // The PIN pause is lifted and dismissal is re-enabled so that the activity is not left
        // locked.
        isViewBound = false
        setPinUiVisible(false)
        hasDispatchedSecondaryResult = false
        (activity as? ReaderStateActivity)?.setUserDismissEnabled(true)
        super.onDestroyView()
        job?.cancel()
        job = null
        onlineProcessTimer?.cancel()
        onlineProcessTimer = null
        completeTransactionJob?.cancel()
        completeTransactionJob = null
        // The countdown and UI state go back to their initial values, so a recreated view starts
        // as a fresh screen.
        processPaymentSecondsRemaining = 60
        currentUIState = UIState.NONE
        binding.actionContainer.removeAllViews()
    }

    /**
     * All three conditions are required: added to an activity, between onViewCreated and
     * onDestroyView, and still holding a view.
     */
    private fun canAccessUi(): Boolean = isAdded && isViewBound && view != null

    private fun runWhenViewAvailable(action: () -> Unit) {
        if (canAccessUi()) {
            action()
        }
    }

    /**
     * Snapshot sent with every second-display event. An explicit currencyCode takes priority over
     * the symbol derived from the numeric code, matching what the amount label shows.
     */
    private fun buildSecondDisplayData(): ReaderDisplayData {
        return ReaderDisplayData(
            amount = amount,
            defaultFractionDigits = defaultFractionDigits,
            currencyCode = currencyCode ?: kernelCurrencyCode.getCurrencySymbol(),
            paymentType = paymentType,
            paymentTextEn = paymentTextEn,
            paymentTextAr = paymentTextAr,
            schemeCodes = schemeCodes,
            environment = environment
        )
    }

    private fun dispatchSecondDisplay(event: SecondDisplayEvent) {
        secondDisplayHost?.dispatchSecondDisplayEvent(event)
    }

    /**
     * Only an actual change toggles FinishViewTimer, so repeated Pin states do not pause it more
     * than once.
     */
    private fun setPinUiVisible(visible: Boolean) {
        if (isPinUiVisible == visible) return
        isPinUiVisible = visible
        if (visible) {
            FinishViewTimer.pause()
        } else {
            FinishViewTimer.resume()
        }
    }

    /**
     * Reads a version string from the application's manifest metadata. API 33 and later use the
     * flags overload. The first metadata key wins, the second is the fallback, and "Unknown" is
     * returned when neither is present.
     */
    private fun getSdkInfo(context: Context): String {
        val appInfo = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            context.packageManager.getApplicationInfo(
                context.packageName,
                PackageManager.ApplicationInfoFlags.of(PackageManager.GET_META_DATA.toLong())
            )
        } else {
            @Suppress("DEPRECATION")
            context.packageManager.getApplicationInfo(
                context.packageName,
                PackageManager.GET_META_DATA
            )
        }

        val bundle = appInfo.metaData
        return bundle?.getString("io.weldaria.terminalsdk.version")
            ?: bundle?.getString("io.weldaria.softpos.reader_ui_version")
            ?: "Unknown"
    }

    /**
     * Two numeric codes map to fixed symbols and null maps to null. Other codes go through the
     * currency library, and any exception from that lookup yields null instead of propagating.
     */
    private fun Int?.getCurrencySymbol(): String? {
        return try {
            when (this) {
                682 -> "\ufdfc"
                840 -> "$"
                null -> null
                else -> CurrencyCode.getByCode(this).getCurrency().symbol
            }
        } catch (e: Exception) {
            null
        }
    }

    internal companion object {

        /**
         * Links the scheme codes in schemeCodes to their footer icon view IDs. Only these five
         * codes can show an icon.
         */
        private val schemeIconMap = mapOf(
            "P1" to R.id.mada_network_img,
            "VC" to R.id.visa_network_img,
            "AX" to R.id.amex_network_img,
            "MC" to R.id.mastercard_network_img,
            "TR" to R.id.troy_network_img
        )

        private const val ARG_UI_PRESENTATION_MODE = "uiPresentationMode"

        private const val SUCCESS_DISPLAY_MS = 3_000L
        private const val ERROR_DISPLAY_MS = 8_000L

        private const val INSTALLMENT_DIALOG_TAG = "installment_selection_dialog"

        /**
         * Each value is put into the bundle only when non-null. Absent Long and Int keys later
         * read back as 0 and absent strings as null.
         */
        fun newInstance(
            amount: Long?,
            defaultFractionDigits: Int?,
            currencyCode: String?,
            paymentType: String?,
            environment: String?,
            paymentTextAr: String?,
            paymentTextEn: String?,
            kernelCurrencyCode: Int?,
            schemeCodes: Array<String>?,
            uiDockPosition: String?,
            sessionId: String?,
            terminalSdkVersion: String? = null,
            uiPresentationMode: String? = null
        ): ReaderStateFragment {
            return ReaderStateFragment().apply {
                arguments = Bundle().apply {
                    amount?.let { putLong("amount", it) }
                    defaultFractionDigits?.let { putInt("defaultFractionDigits", it) }
                    currencyCode?.let { putString("currencyCode", it) }
                    paymentType?.let { putString("paymentType", it) }
                    environment?.let { putString("environment", it) }
                    paymentTextAr?.let { putString("paymentTextAr", it) }
                    paymentTextEn?.let { putString("paymentTextEn", it) }
                    kernelCurrencyCode?.let { putInt("kernelCurrencyCode", it) }
                    schemeCodes?.let { putStringArray("schemeCodes", it) }
                    uiDockPosition?.let { putString("uiDockPosition", it) }
                    sessionId?.let { putString("sessionId", it) }
                    terminalSdkVersion?.let { putString("terminalSdkVersion", it) }
                    uiPresentationMode?.let { putString(ARG_UI_PRESENTATION_MODE, it) }
                }
            }
        }
    }

}
