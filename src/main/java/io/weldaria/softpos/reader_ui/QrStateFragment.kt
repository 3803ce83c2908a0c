/*
 * Shows the QR payment screen for one session and follows it through its phases until it closes.
 * On view creation it reads its arguments, draws the header and footer, and shows the QR code,
 * which is encoded off the main thread and cached. It then starts a 120-second countdown,
 * subscribes to the shared QrUiStateManager state for its own session id, and asks the registered
 * callbacks once to check the payment. Each phase change replaces the content of actionContainer
 * with a QR, processing or result layout. The primary button cancels through QrUiSessionRegistry
 * or finishes the activity, depending on the phase.
 */
package io.weldaria.softpos.reader_ui

import android.content.pm.PackageManager
import android.content.res.ColorStateList
import android.content.res.Configuration
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.PorterDuff
import android.graphics.RectF
import android.graphics.drawable.AnimatedVectorDrawable
import android.graphics.drawable.BitmapDrawable
import android.os.Build
import android.os.Bundle
import android.util.TypedValue
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.appcompat.content.res.AppCompatResources
import androidx.core.content.ContextCompat
import androidx.fragment.app.Fragment
import androidx.lifecycle.flowWithLifecycle
import androidx.lifecycle.lifecycleScope
import com.google.android.material.progressindicator.LinearProgressIndicator
import com.google.zxing.BarcodeFormat
import com.google.zxing.EncodeHintType
import com.google.zxing.MultiFormatWriter
import com.google.zxing.common.BitMatrix
import com.google.zxing.qrcode.decoder.ErrorCorrectionLevel
import io.weldaria.softpos.R
import io.weldaria.softpos.databinding.LayoutProcessPaymentBinding
import io.weldaria.softpos.databinding.ReaderCoreFragmentQrPaymentBinding
import io.weldaria.softpos.databinding.ReaderCoreLayoutCompleteTransactionBinding
import io.weldaria.softpos.databinding.ReaderCoreLayoutQrCodeBinding
import io.weldaria.softpos.library.Country
import io.weldaria.softpos.reader_ui.utils.Localizer
import io.weldaria.softpos.reader_ui.utils.viewLifecycleLazy
import java.util.Locale
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

internal class QrStateFragment : Fragment() {

    /**
     * Both layouts chosen in onCreateView are bound through this one binding class, so each must
     * carry every view the code reaches through it.
     */
    private val binding by viewLifecycleLazy { view -> ReaderCoreFragmentQrPaymentBinding.bind(view) }


    /**
     * Parsed in onCreate rather than onViewCreated because onCreateView needs it to pick the
     * layout.
     */
    private var uiPresentationMode: UiPresentationMode = UiPresentationMode.SHEET
    private val isFullScreenPresentation: Boolean get() = uiPresentationMode == UiPresentationMode.FULL_SCREEN

    /**
     * These argument fields are filled in onViewCreated and re-read each time a new view is
     * created.
     */
    private var sessionId: String? = null
    private var transactionId: String? = null
    private var qrContent: String? = null
    private var amount: String? = null
    private var kernelCurrencyCode: Int? = null
    private var countryCode: String? = null
    private var transactionType: String? = null
    private var environment: String? = null
    private var uiDockPosition: String? = null

    /**
     * Holds the last phase drawn, so renderState rebuilds the action area only when the observed
     * phase differs from it.
     */
    private var currentPhase: QrUiStateManager.Phase = QrUiStateManager.Phase.ShowingQr
    private var qrTimeoutJob: kotlinx.coroutines.Job? = null
    /**
     * Deadline in elapsedRealtime milliseconds; 0 means the countdown has not started, and
     * remainingTimeoutSeconds then reports the full timeout.
     */
    private var qrTimeoutDeadlineElapsedMs: Long = 0L
    /**
     * Survives onDestroyView, so the timeout cancel is sent at most once per fragment instance.
     */
    private var qrTimeoutTriggered = false
    private var qrRenderJob: kotlinx.coroutines.Job? = null
    /**
     * The cached bitmap is valid only while qrBitmapContent equals the current qrContent;
     * onDestroyView clears both.
     */
    private var qrBitmap: Bitmap? = null
    private var qrBitmapContent: String? = null
    /**
     * Set only once callbacks were found, so onCheckPaymentRequested is sent at most once per
     * fragment instance.
     */
    private var autoPollingStarted = false
    /**
     * Stays null unless createLocalizedContext finds a supported country, in which case
     * localizedString falls back to the fragment's own resources.
     */
    private var localizedContext: android.content.Context? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        uiPresentationMode = UiPresentationMode.fromNameOrDefault(arguments?.getString(ARG_UI_PRESENTATION_MODE))
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        // Full-screen mode uses its own root layout, and each show* method picks a matching
        // full-screen child layout as well.
        val layoutRes = if (isFullScreenPresentation)
            R.layout.reader_core_fragment_qr_payment_fullscreen
        else
            R.layout.reader_core_fragment_qr_payment
        return inflater.inflate(layoutRes, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        sessionId = arguments?.getString(ARG_SESSION_ID)
        transactionId = arguments?.getString(ARG_TRANSACTION_ID)
        qrContent = arguments?.getString(ARG_QR_CONTENT)
        amount = arguments?.getString(ARG_AMOUNT)
        // getInt returns 0 for a missing key, so key presence is checked; newInstance writes the
        // key only for a non-null code, which makes absence mean null.
        kernelCurrencyCode = if (arguments?.containsKey(ARG_KERNEL_CURRENCY_CODE) == true) {
            arguments?.getInt(ARG_KERNEL_CURRENCY_CODE)
        } else null
        countryCode = arguments?.getString(ARG_COUNTRY_CODE)
        transactionType = arguments?.getString(ARG_TRANSACTION_TYPE)
        environment = arguments?.getString(ARG_ENVIRONMENT)
        // A missing dock position defaults to BOTTOM_CENTER, the value initFooter checks for the
        // top-rounded background.
        uiDockPosition = arguments?.getString(ARG_UI_DOCK_POSITION)
            ?: "BOTTOM_CENTER"

        // Must run after countryCode is read and before initFooter and bindHeader, which resolve
        // their text through localizedString.
        localizedContext = createLocalizedContext()

        // Without a session id the screen cannot match state or callbacks, so it closes the
        // activity and skips all setup.
        val currentSessionId = sessionId
        if (currentSessionId == null) {
            activity?.finish()
            return
        }

        QrUiStateManager.startSession(currentSessionId)
        // The new view starts on the QR content, so the observed phase is rendered again on it.
        currentPhase = QrUiStateManager.Phase.ShowingQr

        // The order matters: showQr reads remainingTimeoutSeconds before the countdown starts and
        // so shows 120, and observeState runs after showQr so that any other observed phase
        // replaces the QR view.
        initFooter()
        bindHeader()
        binding.primaryButton.setOnClickListener { onPrimaryButtonClicked() }
        showQr()
        startTimeoutCountdownIfNeeded()
        observeState()
        startPollingIfNeeded()
    }

    private fun bindHeader() {
        // The amount row is shown only when formatting yields text, and the currency symbol is set
        // only in that case.
        val formattedAmount = formatMinorUnitsAmount(amount)
        binding.amountRow.visibility = if (formattedAmount.isNotBlank()) View.VISIBLE else View.GONE
        if (formattedAmount.isNotBlank()) {
            binding.amountText.text = formattedAmount

            val currencySymbol = getCurrencySymbol(kernelCurrencyCode)
            binding.amountCurrencyText.text = currencySymbol ?: ""

            // For any currency code other than these two, including a null code, the symbol text
            // is resized and recolored; for these two codes it keeps the layout's styling.
            if (kernelCurrencyCode != 682 && kernelCurrencyCode != 840) {
                binding.amountCurrencyText.setTextSize(
                    TypedValue.COMPLEX_UNIT_PX, resources.getDimension(com.intuit.sdp.R.dimen._16sdp)
                )
                binding.amountCurrencyText.setTextColor(
                    ContextCompat.getColor(
                        requireContext(),
                        R.color.reader_core_brand_dark_brand_on_light
                    )
                )
            }
        }

        // A blank label hides the transaction type card entirely.
        val transactionTypeLabel = resolveTransactionTypeLabel(transactionType)
        binding.transactionTypeCardView.visibility =
            if (transactionTypeLabel.isNotBlank()) View.VISIBLE else View.GONE
        binding.transactionTypeText.text = transactionTypeLabel

        binding.hintText.text = localizedString(R.string.reader_qr_hint_scan)
        binding.hintText.visibility = View.VISIBLE
        binding.statusText.text = localizedString(R.string.reader_qr_scan_qr_code)
        setPrimaryButtonState(
            textRes = R.string.reader_qr_cancel,
            enabled = true,
            backgroundColorRes = R.color.reader_core_dark_gray,
            textColorRes = R.color.brand_dark

        )
    }

    /**
     * Trims the raw type and returns an empty string for null or blank input. Localizer's language
     * is set only for the country codes SA, TR and USA, matched case-insensitively, and is
     * otherwise left as it is before the name lookup.
     */
    private fun resolveTransactionTypeLabel(rawType: String?): String {
        val normalizedType = rawType?.trim().orEmpty()
        if (normalizedType.isEmpty()) {
            return ""
        }

        val country = when (countryCode?.uppercase(Locale.ROOT)) {
            "SA" -> Country.SA
            "TR" -> Country.TR
            "USA" -> Country.USA
            else -> null
        }
        if (country != null) {
            Localizer.setLanguage(country)
        }
        return Localizer.getLocalizedName(normalizedType)
    }

    /**
     * Treats the input as an integer count of minor units with two decimal places: "1234" gives
     * "12.34", "5" pads to "005" and gives "0.05", and "-0007" gives "-0.07". A lone "-" or any
     * non-digit character returns the trimmed input unchanged.
     */
    private fun formatMinorUnitsAmount(rawAmount: String?): String {
        val source = rawAmount?.trim().orEmpty()
        if (source.isEmpty()) {
            return ""
        }

        val isNegative = source.startsWith("-")
        val digitsWithSign = if (isNegative) source.drop(1) else source
        if (digitsWithSign.isEmpty()) {
            return source
        }

        if (digitsWithSign.any { !it.isDigit() }) {
            return source
        }

        // Padding to three characters leaves at least one major digit after the last two are split
        // off, and the major part's leading zeros are trimmed down to a single "0".
        val minorUnits = digitsWithSign.padStart(3, '0')
        val majorPart = minorUnits.dropLast(2).trimStart('0').ifEmpty { "0" }
        val minorPart = minorUnits.takeLast(2)
        val formatted = "$majorPart.$minorPart"
        return if (isNegative) "-$formatted" else formatted
    }

    /**
     * Styles the powered-by footer and version label. A null or non-production environment string,
     * compared case-insensitively, paints the footer red with white text; full-screen mode also
     * sets a white background and returns before the sheet styling below.
     */
    private fun initFooter() {
        if (isFullScreenPresentation) {
            binding.root.setBackgroundColor(Color.WHITE)
            binding.weldaria.scaleType = android.widget.ImageView.ScaleType.FIT_CENTER
            binding.weldaria.adjustViewBounds = true
            binding.versionText.text = localizedString(R.string.reader_qr_powered_by)
            binding.versionNumberText.text = "v" + getSdkVersion()
            binding.poweredByRow.background = null
            binding.versionText.background = null
            binding.versionNumberText.background = null
            binding.weldaria.background = null
            binding.weldaria.setImageDrawable(
                ContextCompat.getDrawable(requireContext(), R.drawable.weldaria_logo)?.mutate()
            )

            if (environment.equals("production", true)) {
                val brandDarkColor = ContextCompat.getColor(requireContext(), R.color.reader_core_brand_dark)
                binding.poweredByBg.setBackgroundColor(Color.WHITE)
                binding.poweredByRow.setBackgroundColor(Color.WHITE)
                binding.versionText.setTextColor(brandDarkColor)
                binding.versionNumberText.setTextColor(brandDarkColor)
                binding.weldaria.clearColorFilter()
            } else {
                val red = ContextCompat.getColor(requireContext(), R.color.reader_core_error_red)
                val white = ContextCompat.getColor(requireContext(), R.color.reader_core_white)
                binding.poweredByBg.setBackgroundColor(red)
                binding.poweredByRow.setBackgroundColor(Color.TRANSPARENT)
                binding.versionText.setTextColor(white)
                binding.versionNumberText.setTextColor(white)
                binding.weldaria.setColorFilter(white, PorterDuff.Mode.SRC_IN)
            }
            return
        }
        val displayMetrics = resources.displayMetrics
        // Only a bottom-centre dock on a screen at least 500 px wide gets top-only rounded
        // corners; every other case rounds all corners.
        val useTopRounded = uiDockPosition == "BOTTOM_CENTER"
                && displayMetrics.widthPixels >= 500

        binding.root.setBackgroundResource(
            if (useTopRounded) R.drawable.round_corners_top else R.drawable.round_corners
        )
        binding.versionText.text = localizedString(R.string.reader_qr_powered_by)
        binding.versionNumberText.text = "v" + getSdkVersion()

        if (!environment.equals("production", true)) {
            binding.poweredByRow.setBackgroundColor(
                ContextCompat.getColor(
                    requireContext(),
                    R.color.reader_core_error_red
                )
            )
            val white = ContextCompat.getColor(requireContext(), R.color.reader_core_white)
            binding.versionText.setTextColor(white)
            binding.versionNumberText.setTextColor(white)
        }
    }

    /**
     * Uses the flags overload on API 33 and later and the deprecated int overload below it. It
     * tries two meta-data keys in order and falls back to "Unknown", which the footer shows as
     * "vUnknown".
     */
    private fun getSdkVersion(): String {
        val app = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            requireContext().packageManager.getApplicationInfo(
                requireContext().packageName,
                PackageManager.ApplicationInfoFlags.of(PackageManager.GET_META_DATA.toLong())
            )
        } else {
            @Suppress("DEPRECATION")
            requireContext().packageManager.getApplicationInfo(
                requireContext().packageName,
                PackageManager.GET_META_DATA
            )
        }
        val meta = app.metaData
        return meta?.getString("io.weldaria.terminalsdk.version")
            ?: meta?.getString("io.weldaria.softpos.reader_ui_version")
            ?: "Unknown"
    }

    /**
     * Does nothing without both ids. In any active phase it sends a user cancel to the registered
     * callbacks, if there are any, and then closes the activity; in Result it only closes.
     */
    private fun onPrimaryButtonClicked() {
        val currentSessionId = sessionId ?: return
        val currentTransactionId = transactionId ?: return
        when (currentPhase) {
            is QrUiStateManager.Phase.ShowingQr,
            is QrUiStateManager.Phase.Processing,
            is QrUiStateManager.Phase.WaitingForStatus -> {
                val callbacks = QrUiSessionRegistry.get(currentSessionId)
                callbacks?.onCancelRequested(
                    currentSessionId,
                    currentTransactionId,
                    QrUiCallbacks.CancelReason.USER_CANCEL
                )
                activity?.finish()
            }
            is QrUiStateManager.Phase.Result -> activity?.finish()
        }
    }

    /**
     * Returns before setting the flag when no callbacks are registered, so a later view creation
     * can still try again.
     */
    private fun startPollingIfNeeded() {
        if (autoPollingStarted) return
        val currentSessionId = sessionId ?: return
        val currentTransactionId = transactionId ?: return
        val callbacks = QrUiSessionRegistry.get(currentSessionId) ?: return
        autoPollingStarted = true
        callbacks.onCheckPaymentRequested(currentSessionId, currentTransactionId)
    }

    /**
     * flowWithLifecycle stops collection while the view lifecycle is below STARTED and resumes it
     * afterwards; states carrying another session id are ignored.
     */
    private fun observeState() {
        viewLifecycleOwner.lifecycleScope.launch {
            QrUiStateManager.uiState
                .flowWithLifecycle(viewLifecycleOwner.lifecycle)
                .collect { state ->
                    val currentSessionId = sessionId ?: return@collect
                    if (state.sessionId != currentSessionId) return@collect
                    renderState(state)
                }
        }
    }

    /**
     * Rebuilds the action area only on a phase change, but refreshes the status text on every
     * emission in Processing or WaitingForStatus, so a new processingStatus within the same phase
     * still shows.
     */
    private fun renderState(state: QrUiStateManager.UiState) {
        if (!isAdded || view == null) return

        val phase = state.phase
        if (currentPhase != phase) {
            currentPhase = phase
            when (phase) {
                is QrUiStateManager.Phase.ShowingQr -> showQr()
                is QrUiStateManager.Phase.Processing -> showProcessing()
                is QrUiStateManager.Phase.WaitingForStatus -> showWaitingForStatus()
                is QrUiStateManager.Phase.Result -> showResult(phase.approved)
            }
        }

        if (phase is QrUiStateManager.Phase.Processing) {
            updateProcessingStatus(state.processingStatus)
        }
        if (phase is QrUiStateManager.Phase.WaitingForStatus) {
            updateWaitingForStatusMessage()
        }
    }

    /**
     * Cancels any earlier render so that a stale job cannot write into a QR view that has been
     * replaced, and allows the user to dismiss the screen again.
     */
    private fun showQr() {
        qrRenderJob?.cancel()
        qrRenderJob = null
        (activity as? ReaderStateActivity)?.setUserDismissEnabled(true)
        binding.statusText.text = localizedString(R.string.reader_qr_scan_qr_code)
        binding.hintText.visibility = View.VISIBLE
        setPrimaryButtonState(
            textRes = R.string.reader_qr_cancel,
            enabled = true,
            backgroundColorRes = R.color.reader_core_dark_gray,
            textColorRes = R.color.brand_dark
        )

        // With no QR content, the action area stays empty and the status line reports that the
        // code is unavailable.
        val content = qrContent
        if (content.isNullOrBlank()) {
            binding.actionContainer.removeAllViews()
            setPrimaryButtonState(
                textRes = R.string.reader_qr_cancel,
                enabled = true,
                backgroundColorRes = R.color.reader_core_dark_gray,
                textColorRes = R.color.brand_dark
            )
            binding.statusText.text = localizedString(R.string.reader_qr_code_unavailable)
            binding.hintText.visibility = View.GONE
            return
        }

        binding.actionContainer.removeAllViews()
        val qrView = layoutInflater.inflate(
            R.layout.reader_core_layout_qr_code,
            binding.actionContainer,
            false
        )
        binding.actionContainer.addView(qrView)

        val qrBinding = ReaderCoreLayoutQrCodeBinding.bind(qrView)
        // The progress bar runs from 120 down to 0 and is driven afterwards by updateTimeoutUi.
        qrBinding.qrTimeoutProgress.max = QR_UI_TIMEOUT_SECONDS
        qrBinding.qrTimeoutProgress.progress = remainingTimeoutSeconds()
        qrBinding.qrProgress.visibility = View.VISIBLE
        qrBinding.qrErrorText.visibility = View.GONE
        qrBinding.qrImage.setImageBitmap(null)

        val cachedBitmap = qrBitmap
        // A cache hit skips encoding. Bitmap filtering is turned off so that the modules keep hard
        // edges when the image is scaled.
        if (cachedBitmap != null && qrBitmapContent == content) {
            qrBinding.qrProgress.visibility = View.GONE
            qrBinding.qrImage.setImageDrawable(
                BitmapDrawable(resources, cachedBitmap).apply {
                    isFilterBitmap = false
                }
            )
            return
        }

        // Only the country code "UAE" gets a centre logo. It is decoded on the main thread and
        // recycled in the finally block, whether or not encoding succeeds.
        val logoBitmap = if (countryCode.equals("UAE", ignoreCase = true)) {
            BitmapFactory.decodeResource(resources, R.drawable.aani_qr_center_logo)
        } else null

        qrRenderJob = viewLifecycleOwner.lifecycleScope.launch {
            val bitmap = withContext(Dispatchers.Default) {
                try {
                    generateQrBitmap(content, 512, logoBitmap)
                } finally {
                    logoBitmap?.recycle()
                }
            }

            // Stops here if this job was cancelled by a later showQr or by view destruction,
            // before it touches the views.
            if (!isActive) return@launch

            qrBinding.qrProgress.visibility = View.GONE
            // A failed render shows an error and leaves the cache unset, so the next showQr tries
            // encoding again.
            if (bitmap == null) {
                qrBinding.qrErrorText.visibility = View.VISIBLE
                qrBinding.qrErrorText.text = localizedString(R.string.reader_qr_code_render_failed)
            } else {
                qrBitmap = bitmap
                qrBitmapContent = content
                qrBinding.qrImage.setImageDrawable(
                    BitmapDrawable(resources, bitmap).apply {
                        isFilterBitmap = false
                    }
                )
            }
        }
    }

    /**
     * Blocks user dismissal while the payment is processing. The counter view in the processing
     * layout is found by id and ticked by the countdown loop.
     */
    private fun showProcessing() {
        (activity as? ReaderStateActivity)?.setUserDismissEnabled(false)
        updateProcessingStatus(QrUiStateManager.uiState.value.processingStatus)
        binding.hintText.visibility = View.GONE
        binding.actionContainer.removeAllViews()

        val processView = layoutInflater.inflate(
            if (isFullScreenPresentation)
                R.layout.layout_process_payment_fullscreen
            else
                R.layout.layout_process_payment,
            binding.actionContainer,
            false
        )
        binding.actionContainer.addView(processView)
        setPrimaryButtonState(
            textRes = R.string.reader_qr_cancel,
            enabled = true,
            backgroundColorRes = R.color.reader_core_dark_gray,
            textColorRes = R.color.brand_dark
        )

        val processBinding = LayoutProcessPaymentBinding.bind(processView)
        // Seeds the counter immediately so it does not wait up to a second for the first tick.
        processBinding.counterText.text = formatCountdown(remainingTimeoutSeconds())
    }

    /**
     * Same layout and dismissal rule as showProcessing; only the status text differs.
     */
    private fun showWaitingForStatus() {
        (activity as? ReaderStateActivity)?.setUserDismissEnabled(false)
        updateWaitingForStatusMessage()
        binding.hintText.visibility = View.GONE
        binding.actionContainer.removeAllViews()

        val processView = layoutInflater.inflate(
            if (isFullScreenPresentation)
                R.layout.layout_process_payment_fullscreen
            else
                R.layout.layout_process_payment,
            binding.actionContainer,
            false
        )
        binding.actionContainer.addView(processView)
        setPrimaryButtonState(
            textRes = R.string.reader_qr_cancel,
            enabled = true,
            backgroundColorRes = R.color.reader_core_dark_gray,
            textColorRes = R.color.brand_dark
        )

        val processBinding = LayoutProcessPaymentBinding.bind(processView)
        processBinding.counterText.text = formatCountdown(remainingTimeoutSeconds())
    }

    private fun updateWaitingForStatusMessage() {
        binding.statusText.text = localizedString(R.string.reader_qr_waiting_for_payment_status)
    }

    /**
     * A null status, which is the state before the manager reports one, falls back to the generic
     * processing text.
     */
    private fun updateProcessingStatus(status: QrUiStateManager.ProcessingStatus?) {
        val statusText = when (status) {
            QrUiStateManager.ProcessingStatus.ENQUIRING -> localizedString(R.string.reader_qr_waiting_for_scan)
            QrUiStateManager.ProcessingStatus.PROCESSING -> localizedString(R.string.reader_qr_payment_in_progress)
            QrUiStateManager.ProcessingStatus.RETRYING -> localizedString(R.string.reader_qr_retrying)
            null -> localizedString(R.string.reader_qr_processing)
        }
        binding.statusText.text = statusText
        binding.hintText.visibility = View.GONE
    }

    /**
     * Plain seconds up to a minute, then minutes and seconds: 60 gives "60", 61 gives "1:01" and
     * 120 gives "2:00".
     */
    private fun formatCountdown(totalSeconds: Int): String {
        if (totalSeconds <= 60) {
            return totalSeconds.toString()
        }

        val minutes = totalSeconds / 60
        val seconds = totalSeconds % 60
        return String.format("%d:%02d", minutes, seconds)
    }

    /**
     * Cancels the countdown first so a timeout cannot fire after a result is shown, then allows
     * dismissal again.
     */
    private fun showResult(approved: Boolean) {
        qrTimeoutJob?.cancel()
        qrTimeoutJob = null
        (activity as? ReaderStateActivity)?.setUserDismissEnabled(true)

        binding.hintText.visibility = View.GONE
        binding.actionContainer.removeAllViews()

        val resultView = layoutInflater.inflate(
            if (isFullScreenPresentation)
                R.layout.reader_core_layout_complete_transaction_fullscreen
            else
                R.layout.reader_core_layout_complete_transaction,
            binding.actionContainer,
            false
        )
        binding.actionContainer.addView(resultView)

        val resultBinding = ReaderCoreLayoutCompleteTransactionBinding.bind(resultView)

        val drawableRes = if (approved)
            R.drawable.reader_core_anim_payment_success
        else
            R.drawable.reader_core_anim_payment_failed

        resultBinding.statusAnimImg.setImageDrawable(
            AppCompatResources.getDrawable(requireContext(), drawableRes)
        )

        if (!approved) {
            // The 40 px padding is raw pixels, applied only to the failure icon.
            resultBinding.statusAnimImg.setPadding(40, 40, 40, 40)
        }

        val color = if (approved)
            ContextCompat.getColor(requireContext(), R.color.reader_core_success_green)
        else
            ContextCompat.getColor(requireContext(), R.color.reader_core_error_red)

        // Both the background and the ripple are tinted green or red, and either animation starts
        // only if its drawable is an AnimatedVectorDrawable.
        resultBinding.statusBackgroundImg.setColorFilter(color)
        resultBinding.rippleAnim.setColorFilter(color)

        (resultBinding.rippleAnim.drawable as? AnimatedVectorDrawable)?.start()
        (resultBinding.statusAnimImg.drawable as? AnimatedVectorDrawable)?.start()

        binding.statusText.text = if (approved)
            localizedString(R.string.reader_qr_approved)
        else
            localizedString(R.string.reader_qr_declined)
        // Switches the button to Done; in the Result phase onPrimaryButtonClicked only closes the
        // activity.
        setPrimaryButtonState(
            textRes = R.string.reader_qr_done,
            enabled = true,
            backgroundColorRes = R.color.brand_dark,
            textColorRes = R.color.reader_core_white
        )
    }

    /**
     * Text goes through localizedString, and both colours are resolved from resources on every
     * call.
     */
    private fun setPrimaryButtonState(
        textRes: Int,
        enabled: Boolean,
        backgroundColorRes: Int,
        textColorRes: Int
    ) {
        binding.primaryButton.apply {
            isEnabled = enabled
            text = localizedString(textRes)
            backgroundTintList =
                ColorStateList.valueOf(ContextCompat.getColor(requireContext(), backgroundColorRes))
            setTextColor(ContextCompat.getColor(requireContext(), textColorRes))
        }
    }

    /**
     * Returns null on any exception during encoding or drawing, such as content that will not fit
     * in a QR code. With a logo it uses the highest error-correction level, because the white mask
     * hides modules in the centre; the margin is 2 modules.
     */
    private fun generateQrBitmap(content: String, size: Int, centerLogo: Bitmap?): Bitmap? {
        return runCatching {
            val hints = mapOf(
                EncodeHintType.CHARACTER_SET to "UTF-8",
                EncodeHintType.ERROR_CORRECTION to if (centerLogo != null) ErrorCorrectionLevel.H else ErrorCorrectionLevel.M,
                EncodeHintType.MARGIN to 2
            )
            val matrix: BitMatrix = MultiFormatWriter().encode(
                content,
                BarcodeFormat.QR_CODE,
                size,
                size,
                hints
            )

            val pixels = IntArray(size * size)
            val black = Color.BLACK
            val white = Color.WHITE

            // Fills the pixels row by row: index y*size+x, black for a set module and white
            // otherwise.
            for (y in 0 until size) {
                val offset = y * size
                for (x in 0 until size) {
                    pixels[offset + x] = if (matrix[x, y]) black else white
                }
            }

            Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888).apply {
                setPixels(pixels, 0, size, 0, 0, size, size)
                // The caller recycles the logo only after this returns, so the isRecycled check
                // passes in that flow. A recycled logo would simply produce a plain code.
                if (centerLogo != null && !centerLogo.isRecycled) {
                    val canvas = Canvas(this)
                    // For size 512, the quiet zone is 10.24 px and the logo box is 112.64 px, so
                    // the white mask is 133.12 px wide and starts at 189.44 px on both axes.
                    val quietZonePx =
                        (size * QR_LOGO_QUIET_ZONE_FRACTION)
                            .coerceAtLeast(2f)
                    val logoTargetSize =
                        (size * QR_LOGO_INNER_FRACTION)
                            .coerceAtLeast(1f)
                    val maskedSize = logoTargetSize + quietZonePx * 2f
                    val maskedLeft = (size - maskedSize) / 2f
                    val maskedTop = (size - maskedSize) / 2f

                    val maskPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
                        color = white
                        style = Paint.Style.FILL
                    }
                    canvas.drawRect(
                        maskedLeft,
                        maskedTop,
                        maskedLeft + maskedSize,
                        maskedTop + maskedSize,
                        maskPaint
                    )

                    // Fits the logo inside its box while keeping its aspect ratio. A 200x100 logo
                    // scales by 0.5632 to 112.64x56.32 and is offset 28.16 px down to centre it.
                    val scale = minOf(
                        logoTargetSize / centerLogo.width.toFloat(),
                        logoTargetSize / centerLogo.height.toFloat()
                    )
                    val scaledWidth = centerLogo.width * scale
                    val scaledHeight = centerLogo.height * scale
                    val left = maskedLeft + quietZonePx + (logoTargetSize - scaledWidth) / 2f
                    val top = maskedTop + quietZonePx + (logoTargetSize - scaledHeight) / 2f

                    val logoPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
                        isFilterBitmap = true
                    }
                    canvas.drawBitmap(
                        centerLogo,
                        null,
                        RectF(left, top, left + scaledWidth, top + scaledHeight),
                        logoPaint
                    )
                }
            }
        }.getOrNull()
    }

    /**
     * Looks up the symbol from a numeric currency code. Any exception from the lookup or its
     * chained accessors yields null, which the header shows as an empty string.
     */
    private fun getCurrencySymbol(currencyCode: Int?): String? {
        if (currencyCode == null) return null
        return try {
            com.neovisionaries.i18n.CurrencyCode.getByCode(currencyCode).currency.symbol
        } catch (e: Exception) {
            null
        }
    }

    /**
     * Skips starting when a countdown job is live or the timeout has already fired. A recreated
     * view therefore gets a fresh 120-second deadline, because onDestroyView clears the job.
     */
    private fun startTimeoutCountdownIfNeeded() {
        if (qrTimeoutJob != null || qrTimeoutTriggered) {
            return
        }

        // Uses elapsedRealtime, so changing the wall clock does not move the deadline.
        qrTimeoutDeadlineElapsedMs =
            android.os.SystemClock.elapsedRealtime() + QR_UI_TIMEOUT_MILLIS
        updateTimeoutUi(remainingTimeoutSeconds())

        // Ticks once a second until the rounded-up remainder reaches 0, then fires the timeout
        // once and exits the loop.
        val job = viewLifecycleOwner.lifecycleScope.launch {
            while (isActive) {
                val remainingSeconds = remainingTimeoutSeconds()
                updateTimeoutUi(remainingSeconds)
                if (remainingSeconds <= 0) {
                    onTimeoutReached()
                    break
                }
                delay(QR_TIMEOUT_TICK_MS)
            }
        }
        qrTimeoutJob = job
        // Clears the field only if it still points at this job, so a job that finishes late cannot
        // erase a newer one.
        job.invokeOnCompletion {
            if (qrTimeoutJob === job) {
                qrTimeoutJob = null
            }
        }
    }

    /**
     * Rounds the remaining milliseconds up to whole seconds and clamps the result to 0..120:
     * 119001 ms gives 120, 1 ms gives 1, and a past deadline gives 0.
     */
    private fun remainingTimeoutSeconds(): Int {
        if (qrTimeoutDeadlineElapsedMs <= 0L) {
            return QR_UI_TIMEOUT_SECONDS
        }

        val remainingMillis = qrTimeoutDeadlineElapsedMs - android.os.SystemClock.elapsedRealtime()
        val remainingSeconds =
            ((remainingMillis.coerceAtLeast(0L) + QR_TIMEOUT_TICK_MS - 1) / QR_TIMEOUT_TICK_MS)
        return remainingSeconds.toInt().coerceIn(0, QR_UI_TIMEOUT_SECONDS)
    }

    /**
     * Looks views up by id because the progress bar and counter live in child layouts that are
     * swapped in and out; whichever of them is absent is skipped.
     */
    private fun updateTimeoutUi(remainingSeconds: Int) {
        val root = view ?: return
        root.findViewById<LinearProgressIndicator?>(R.id.qrTimeoutProgress)?.apply {
            max = QR_UI_TIMEOUT_SECONDS
            progress = remainingSeconds.coerceIn(0, QR_UI_TIMEOUT_SECONDS)
        }
        root.findViewById<TextView?>(R.id.counter_text)?.text =
            formatCountdown(remainingSeconds)
    }

    /**
     * Runs at most once and never after a result is shown. It sends a countdown-timeout cancel and
     * then publishes a failed result for this session through the state manager instead of drawing
     * it directly.
     */
    private fun onTimeoutReached() {
        if (qrTimeoutTriggered || currentPhase is QrUiStateManager.Phase.Result) {
            return
        }

        val currentSessionId = sessionId ?: return
        val currentTransactionId = transactionId ?: return
        qrTimeoutTriggered = true

        QrUiSessionRegistry.get(currentSessionId)?.onCancelRequested(
            currentSessionId,
            currentTransactionId,
            QrUiCallbacks.CancelReason.COUNTDOWN_TIMEOUT
        )

        QrUiStateManager.setResult(currentSessionId, false)
    }

    /**
     * Cancels both jobs and drops the cached bitmap and localized context. qrTimeoutTriggered and
     * autoPollingStarted are kept, so a recreated view neither polls again nor fires a second
     * timeout.
     */
    override fun onDestroyView() {
        super.onDestroyView()
        qrTimeoutJob?.cancel()
        qrTimeoutJob = null
        qrRenderJob?.cancel()
        qrRenderJob = null
        qrBitmap = null
        qrBitmapContent = null
        localizedContext = null
        (activity as? ReaderStateActivity)?.setUserDismissEnabled(true)
    }

    /**
     * Creates a localized context for QR screen based on countryCode.
     */
    private fun createLocalizedContext(): android.content.Context? {
        // Only TR produces a localized context; every other or missing code returns null, so the
        // fragment's own resources are used.
        val code = countryCode?.uppercase(Locale.ROOT) ?: return null
        val locale = when (code) {
            "TR" -> Locale("tr", "TR")
            else -> return null
        }
        val config = Configuration(resources.configuration)
        config.setLocale(locale)
        return requireContext().createConfigurationContext(config)
    }

    /**
     * Returns localized string using the localized context if available,
     * otherwise returns the default string.
     */
    private fun localizedString(@androidx.annotation.StringRes resId: Int): String {
        // Before onViewCreated and after onDestroyView, localizedContext is null and the
        // fragment's own resources are used.
        return localizedContext?.getString(resId) ?: getString(resId)
    }

    companion object {
        /**
         * Null string arguments are stored as null entries, while a null currency code leaves its
         * key out so that onViewCreated reads it back as null.
         */
        fun newInstance(
            sessionId: String?,
            transactionId: String?,
            qrContent: String?,
            amount: String?,
            kernelCurrencyCode: Int?,
            countryCode: String?,
            transactionType: String?,
            environment: String?,
            uiDockPosition: String?,
            uiPresentationMode: String? = null
        ): QrStateFragment {
            return QrStateFragment().apply {
                arguments = Bundle().apply {
                    putString(ARG_SESSION_ID, sessionId)
                    putString(ARG_TRANSACTION_ID, transactionId)
                    putString(ARG_QR_CONTENT, qrContent)
                    putString(ARG_AMOUNT, amount)
                    kernelCurrencyCode?.let { putInt(ARG_KERNEL_CURRENCY_CODE, it) }
                    putString(ARG_COUNTRY_CODE, countryCode)
                    putString(ARG_TRANSACTION_TYPE, transactionType)
                    putString(ARG_ENVIRONMENT, environment)
                    putString(ARG_UI_DOCK_POSITION, uiDockPosition)
                    putString(ARG_UI_PRESENTATION_MODE, uiPresentationMode)
                }
            }
        }

        private const val ARG_SESSION_ID = "sessionId"
        private const val ARG_TRANSACTION_ID = "transactionId"
        private const val ARG_QR_CONTENT = "qrContent"
        private const val ARG_AMOUNT = "amount"
        private const val ARG_KERNEL_CURRENCY_CODE = "kernelCurrencyCode"
        private const val ARG_COUNTRY_CODE = "countryCode"
        private const val ARG_TRANSACTION_TYPE = "transactionType"
        private const val ARG_ENVIRONMENT = "environment"
        private const val ARG_UI_DOCK_POSITION = "uiDockPosition"
        private const val ARG_UI_PRESENTATION_MODE = "uiPresentationMode"
        /**
         * The whole QR flow times out after 120 seconds, and the countdown UI updates once a
         * second.
         */
        private const val QR_UI_TIMEOUT_SECONDS = 120
        private const val QR_UI_TIMEOUT_MILLIS = QR_UI_TIMEOUT_SECONDS * 1000L
        private const val QR_TIMEOUT_TICK_MS = 1_000L

        /**
         * The logo box and the quiet zone on each side of it are fractions of the bitmap's side
         * length.
         */
        private const val QR_LOGO_INNER_FRACTION = 0.22f
        private const val QR_LOGO_QUIET_ZONE_FRACTION = 0.02f
    }
}
