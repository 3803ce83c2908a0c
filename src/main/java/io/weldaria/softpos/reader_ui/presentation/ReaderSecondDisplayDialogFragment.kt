/*
 * Shows the card-reader screens as a dialog on a chosen display. It uses a Presentation when the
 * display id resolves to a non-default display, and a plain Dialog on the activity's display
 * otherwise. A child NavHostFragment hosts the screens, and SecondDisplayEvent values become
 * navigations; events are queued in order until the NavController exists. The content root is
 * pushed down by its own height when the view is created and slides up in onStart. Dismissal
 * slides it back down before the base dismiss runs. Placement comes from the dock gravity with
 * margins scaled to the display size, or a fixed size when isS90CompactDisplay holds, and API 31+
 * adds blur.
 */
package io.weldaria.softpos.reader_ui.presentation

import android.animation.Animator
import android.app.Dialog
import android.app.Presentation
import android.content.Context
import android.content.DialogInterface
import android.graphics.Color
import android.graphics.RenderEffect
import android.graphics.Shader
import android.hardware.display.DisplayManager
import android.os.Build
import android.os.Bundle
import android.os.SystemClock
import android.util.DisplayMetrics
import android.util.Log
import android.view.Display
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.WindowManager
import android.widget.FrameLayout

import androidx.core.os.bundleOf
import androidx.fragment.app.DialogFragment
import androidx.navigation.NavController
import androidx.navigation.NavOptions
import androidx.navigation.fragment.NavHostFragment

import io.weldaria.softpos.R
import io.weldaria.softpos.reader_ui.UiDockPosition
import io.weldaria.softpos.reader_ui.utils.DeviceProfile

import kotlin.collections.ArrayDeque
import kotlin.math.roundToInt
import kotlin.ranges.coerceIn

/**
 * Arguments written by newInstance are read in onCreate, which runs before onCreateDialog uses
 * displayId to pick the dialog type.
 */
internal class ReaderSecondDisplayDialogFragment : DialogFragment() {

    /**
     * onPresentationReady fires from onViewCreated after navController is set, so events
     * dispatched inside it navigate at once; onPresentationDismissed fires from onDismiss.
     */
    interface Callbacks {
        fun onPresentationReady(fragment: ReaderSecondDisplayDialogFragment)
        fun onPresentationDismissed()
    }

    private var callbacks: Callbacks? = null
    /**
     * Keeping the default here forces the plain Dialog path in onCreateDialog.
     */
    private var displayId: Int = Display.DEFAULT_DISPLAY
    /**
     * Null makes applyLayoutConfiguration fall back to ABSOLUTE_CENTER.
     */
    private var dockPosition: UiDockPosition? = null
    /**
     * Set in onViewCreated and cleared in onDestroyView; while it is null, dispatchEvent queues
     * events instead of navigating.
     */
    private var navController: NavController? = null
    /**
     * These three flags are per view: onDestroyView resets all of them, so a recreated view
     * prepares and plays its enter slide again.
     */
    private var hasPlayedEnterAnimation: Boolean = false
    private var isEnterStatePrepared: Boolean = false
    private var isDismissAnimationRunning: Boolean = false
    /**
     * FIFO queue; flushPendingEvents drains it oldest first once a controller exists.
     */
    private val pendingEvents = ArrayDeque<SecondDisplayEvent>()

    override fun onAttach(context: Context) {
        super.onAttach(context)
        // The parent fragment wins over the host activity; if neither implements Callbacks, both
        // notifications are skipped.
        callbacks = parentFragment as? Callbacks ?: context as? Callbacks
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // The style must be set before the dialog is built, because onCreateDialog passes the
        // resulting theme to either constructor.
        setStyle(STYLE_NO_TITLE, R.style.WeldaRia_SecondDisplayDialogTheme)
        arguments?.let {
            displayId = it.getInt(ARG_DISPLAY_ID, Display.DEFAULT_DISPLAY)
            // The string is the enum name that newInstance stored, and it is present only if a
            // dock position was given.
            dockPosition = UiDockPosition.fromNameOrNull(
                it.getString(ARG_DOCK_POSITION)
            )
        }
        // Back presses and outside touches do not close the dialog; only a Hide event or a dismiss
        // call does.
        isCancelable = false
    }

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        val ownerActivity = requireActivity()
        val display = resolveDisplay()
        log("onCreateDialog displayId=$displayId resolved=${display?.displayId ?: "null"}")

        // Example: id 0, or an id for which DisplayManager returns no display, gives a plain
        // Dialog. isS90CompactDisplay later depends on this choice.
        val dialog = if (display != null && displayId != Display.DEFAULT_DISPLAY) {
            object : Presentation(ownerActivity, display, theme) {}
        } else {
            Dialog(ownerActivity, theme)
        }

        dialog.ownerActivity = ownerActivity
        dialog.window?.apply {
            addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
            addFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND)
            // Dims whatever lies behind the window by half.
            setDimAmount(SECOND_DISPLAY_DIM_AMOUNT)
            // Window animations are off; the content slides in on its own.
            setWindowAnimations(0)
        }

        return dialog
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        // Inflating with the dialog's context takes resources and metrics from the target display;
        // the inflater's context is used only if no dialog exists.
        val presentationContext = dialog?.context ?: inflater.context
        val presentationInflater = LayoutInflater.from(presentationContext)
        return presentationInflater.inflate(
            R.layout.reader_core_presentation_dialog,
            container,
            false
        )
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        // The steps run in this order: margins and blur go on the fresh view, then the nav host is
        // committed synchronously so navController is readable on the next line.
        applyLayoutConfiguration(view)
        applyBackdropBlur(view)

        val navHostFragment = ensureNavHostFragment()
        navController = navHostFragment.navController

        // Events dispatched inside this callback navigate before the queued ones flushed right
        // after it.
        callbacks?.onPresentationReady(this)
        flushPendingEvents()
        // The view is usually unmeasured here, so the slide distance typically comes from a
        // fallback in resolveSlideDistance.
        prepareEnterState(view)
        log("onViewCreated preparedEnterState rootH=${view.height}")
    }

    override fun onStart() {
        super.onStart()
        // A Presentation on that device gets a fixed 400x142 px window; every other case fills the
        // display.
        if (isS90CompactDisplay()) {
            dialog?.window?.setLayout(
                S90_SECONDARY_DISPLAY_WIDTH_PX,
                S90_SECONDARY_DISPLAY_HEIGHT_PX
            )
        } else {
            dialog?.window?.setLayout(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT
            )
        }
        applyBlurBehind()
        // Runs on every start, but hasPlayedEnterAnimation limits it to once per view.
        view?.let { playEnterAnimation(it) }
        log("onStart rootH=${view?.height ?: -1}")
    }

    override fun onDestroyView() {
        // Nulling the controller makes later events queue until a new view exists.
        hasPlayedEnterAnimation = false
        isDismissAnimationRunning = false
        isEnterStatePrepared = false
        navController = null
        log("onDestroyView")
        super.onDestroyView()
    }

    override fun dismissAllowingStateLoss() {
        // True means a slide-out has started or is already running, so the base dismiss waits for
        // completeDismiss; false means there is no view, and the dialog closes at once.
        val dismissed = dismissWithSlideAnimation()
        if (dismissed) {
            return
        }
        super.dismissAllowingStateLoss()
    }

    override fun onDetach() {
        callbacks = null
        super.onDetach()
    }

    override fun onDismiss(dialog: DialogInterface) {
        super.onDismiss(dialog)
        // Reached on both paths, the animated one included, because completeDismiss ends in the
        // base dismiss.
        callbacks?.onPresentationDismissed()
    }

    /**
     * Events that arrive before onViewCreated or after onDestroyView wait in the queue and replay
     * on the next created view.
     */
    fun dispatchEvent(event: SecondDisplayEvent) {
        val controller = navController
        if (controller == null) {
            pendingEvents.addLast(event)
            return
        }
        navigate(controller, event)
    }

    private fun flushPendingEvents() {
        val controller = navController ?: return
        while (pendingEvents.isNotEmpty()) {
            navigate(controller, pendingEvents.removeFirst())
        }
    }

    private fun navigate(controller: NavController, event: SecondDisplayEvent) {
        // Splash goes to its own destination. Reader, Processing and Receipt all go to the same
        // reader destination and differ only by the flags added to the bundle.
        when (event) {
            is SecondDisplayEvent.Splash -> {
                navigateInternal(controller, R.id.secondDisplaySplashFragment, bundleForData(event.data))
            }

            is SecondDisplayEvent.Reader -> {
                navigateInternal(
                    controller,
                    getReaderFragmentId(),
                    bundleForData(event.data)
                )
            }

            is SecondDisplayEvent.Processing -> {
                val args = bundleForData(event.data).apply {
                    // This flag is the only difference from a Reader event.
                    putBoolean(ARG_IS_PROCESSING, true)
                }
                navigateInternal(
                    controller,
                    getReaderFragmentId(),
                    args
                )
            }

            is SecondDisplayEvent.Receipt -> {
                // The result flag plus success, title and message go alongside the shared display
                // data.
                val args = bundleForData(event.data).apply {
                    putBoolean(ARG_IS_RESULT, true)
                    putBoolean(ARG_RESULT_SUCCESS, event.success)
                    putString(ARG_RESULT_TITLE, event.title)
                    putString(ARG_RESULT_MESSAGE, event.message)
                }
                navigateInternal(
                    controller,
                    getReaderFragmentId(),
                    args
                )
            }

            is SecondDisplayEvent.Hide -> dismissAllowingStateLoss()
        }
    }

    private fun prepareEnterState(root: View) {
        // It falls back to the inflated root if the layout has no inner root with that id.
        val animatedRoot = root.findViewById<View>(R.id.reader_second_display_root) ?: root
        if (!isAdded || hasPlayedEnterAnimation || isEnterStatePrepared) {
            return
        }

        // Example: root height 0 and parent height 600 give translationY 600, which places the
        // content one full height below its resting spot.
        val slideDistance = resolveSlideDistance(animatedRoot)
        // Cancels any running slide first so it cannot overwrite the new offset.
        animatedRoot.animate().cancel()
        animatedRoot.translationY = slideDistance
        isEnterStatePrepared = true
        log("prepareEnterState rootH=${animatedRoot.height} dist=$slideDistance")
    }

    private fun playEnterAnimation(root: View) {
        val animatedRoot: View = root.findViewById(R.id.reader_second_display_root) ?: root
        if (!isAdded || hasPlayedEnterAnimation) {
            return
        }

        // If onViewCreated did not prepare the offset, it is set now so the slide still starts
        // from below.
        if (!isEnterStatePrepared) {
            prepareEnterState(root)
        }

        // Set before starting so that a later onStart on the same view does not replay the slide.
        hasPlayedEnterAnimation = true
        log("enterAnimation.start y=${animatedRoot.translationY} rootH=${animatedRoot.height}")
        animatedRoot.animate()
            .cancel()
        // Moves back to rest over 500 ms; the listener only logs.
        animatedRoot.animate()
            .translationY(0f)
            .setDuration(SLIDE_ANIMATION_DURATION_MS)
            .setListener(object : Animator.AnimatorListener {
                override fun onAnimationStart(animation: Animator) = Unit

                override fun onAnimationEnd(animation: Animator) {
                    log("enterAnimation.end y=${animatedRoot.translationY}")
                }

                override fun onAnimationCancel(animation: Animator) {
                    log("enterAnimation.cancel y=${animatedRoot.translationY}")
                }

                override fun onAnimationRepeat(animation: Animator) = Unit
            })
            .start()
    }

    private fun dismissWithSlideAnimation(): Boolean {
        // A second call while the slide-out runs reports success without restarting it.
        if (isDismissAnimationRunning) {
            return true
        }

        val root = view ?: return false
        val animatedRoot: View = root.findViewById(R.id.reader_second_display_root) ?: root
        isDismissAnimationRunning = true
        // Measured from the current size, so the content leaves by its full height downward.
        val slideDistance = resolveSlideDistance(animatedRoot)
        log("dismissAnimation.start y=${animatedRoot.translationY} dist=$slideDistance")
        animatedRoot.animate()
            .cancel()
        animatedRoot.animate()
            .translationY(slideDistance)
            .setDuration(SLIDE_ANIMATION_DURATION_MS)
            .setListener(object : Animator.AnimatorListener {
                // Guards completeDismiss so the base dismiss runs only once when both cancel and
                // end callbacks arrive.
                private var isHandled = false

                private fun completeDismiss() {
                    if (isHandled) {
                        return
                    }
                    isHandled = true
                    // If the fragment is no longer added, the base dismiss is skipped.
                    if (!isAdded) {
                        return
                    }
                    isDismissAnimationRunning = false
                    log("dismissAnimation.end y=${animatedRoot.translationY}")
                    superDismissAllowingStateLoss()
                }

                override fun onAnimationStart(animation: Animator) = Unit

                override fun onAnimationEnd(animation: Animator) {
                    completeDismiss()
                }

                override fun onAnimationCancel(animation: Animator) {
                    completeDismiss()
                }

                override fun onAnimationRepeat(animation: Animator) = Unit
            })
            .start()
        return true
    }

    private fun resolveSlideDistance(view: View): Float {
        // The fallback chain is own height, then parent height, then 142 px in the compact case,
        // then the resource display height. Example: unmeasured view and parent on an 800 px high
        // display with no compact case gives 800.
        val height = view.height.toFloat()
        if (height > 0f) {
            return height
        }

        val parentHeight = (view.parent as? View)?.height?.toFloat() ?: 0f
        if (parentHeight > 0f) {
            return parentHeight
        }

        if (isS90CompactDisplay()) {
            return S90_SECONDARY_DISPLAY_HEIGHT_PX.toFloat()
        }

        return resources.displayMetrics.heightPixels.toFloat()
    }

    /**
     * Called only from completeDismiss; clearing the flag first lets a later dismiss animate
     * again.
     */
    private fun superDismissAllowingStateLoss() {
        if (isDismissAnimationRunning) {
            isDismissAnimationRunning = false
        }
        log("superDismissAllowingStateLoss")
        super.dismissAllowingStateLoss()
    }

    private fun log(message: String) {
        // Uptime and hashCode tell apart timings and instances when several dialogs log.
        Log.d(TAG, "t=${SystemClock.uptimeMillis()} id=${hashCode()} $message")
    }

    private fun navigateInternal(
        controller: NavController,
        destinationId: Int,
        args: Bundle
    ) {
        // Pops back to the start destination, which is kept, and avoids a second copy of a
        // destination already on top, so the stack holds at most start plus one screen.
        val navOptions = NavOptions.Builder()
            .setPopUpTo(
                controller.graph.startDestination,
                false
            )
            .setLaunchSingleTop(true)
            .build()

        controller.navigate(destinationId, args, navOptions)
    }

    private fun getReaderFragmentId(): Int {
        // The same check that fixes the window size also picks the reader destination.
        return if (isS90CompactDisplay()) {
            R.id.s90CompactSecondDisplayReaderFragment
        } else {
            R.id.secondDisplayReaderFragment
        }
    }

    private fun isS90CompactDisplay(): Boolean {
        // Before onCreateDialog the dialog is null, so this is false. A plain Dialog on that
        // device also gives false.
        return DeviceProfile.isS90() && dialog is Presentation
    }

    private fun bundleForData(data: ReaderDisplayData): Bundle {
        // Only non-null fields are written, so destinations see missing keys rather than null
        // values.
        return Bundle().apply {
            data.amount?.let { putLong(ARG_AMOUNT, it) }
            data.defaultFractionDigits?.let { putInt(ARG_FRACTION, it) }
            data.currencyCode?.let { putString(ARG_CURRENCY, it) }
            data.paymentType?.let { putString(ARG_PAYMENT_TYPE, it) }
            data.paymentTextEn?.let { putString(ARG_PAYMENT_TEXT_EN, it) }
            data.paymentTextAr?.let { putString(ARG_PAYMENT_TEXT_AR, it) }
            data.schemeCodes?.let { putStringArray(ARG_SCHEME_CODES, it) }
            data.environment?.let { putString(ARG_ENVIRONMENT, it) }
        }
    }

    private fun resolveDisplay(): android.view.Display? {
        // Returns null when the fragment has no context or DisplayManager knows no display with
        // that id.
        val displayManager = context?.getSystemService(Context.DISPLAY_SERVICE) as? DisplayManager
        return displayManager?.getDisplay(displayId)
    }

    private fun applyLayoutConfiguration(root: View) {
        // Without a container inside a FrameLayout, the XML layout is left unchanged.
        val container = root.findViewById<View>(R.id.reader_second_display_container) ?: return
        val frameParams = container.layoutParams as? FrameLayout.LayoutParams ?: return
        // The compact case uses a fixed 400x142 px box with no gravity or margins.
        if (isS90CompactDisplay()) {
            frameParams.apply {
                width = S90_SECONDARY_DISPLAY_WIDTH_PX
                height = S90_SECONDARY_DISPLAY_HEIGHT_PX
                gravity = Gravity.NO_GRAVITY
                setMargins(0, 0, 0, 0)
            }
            container.layoutParams = frameParams
            return
        }

        val resolvedDock = dockPosition ?: UiDockPosition.ABSOLUTE_CENTER
        val gravity = resolvedDock.gravity
        val ldrl = root.resources.configuration.layoutDirection
        val metrics = root.resources.displayMetrics
        val dockOffset = resolveDockWindowOffset(
            dockGravity = gravity,
            displayMetrics = metrics,
            layoutDirection = ldrl
        )

        frameParams.apply {
            this.gravity = gravity
            leftMargin = dockOffset.left
            topMargin = dockOffset.top
            rightMargin = dockOffset.right
            bottomMargin = dockOffset.bottom
            // Relative margins take precedence once the layout direction resolves. In RTL the
            // start side is the right edge, so it gets the right offset. Example: START in RTL
            // maps to RIGHT, and both rightMargin and marginStart become the horizontal margin.
            if (root.resources.configuration.layoutDirection == View.LAYOUT_DIRECTION_RTL) {
                marginStart = dockOffset.right
                marginEnd = dockOffset.left
            } else {
                marginStart = dockOffset.left
                marginEnd = dockOffset.right
            }
        }
        container.layoutParams = frameParams
    }

    /**
     * Pixel margins per side; only the sides facing the docked edges are non-zero.
     */
    private data class DockWindowOffset(
        val left: Int,
        val top: Int,
        val right: Int,
        val bottom: Int
    )

    private fun resolveDockWindowOffset(
        dockGravity: Int,
        displayMetrics: DisplayMetrics,
        layoutDirection: Int
    ): DockWindowOffset {
        val horizontalGravity = resolveHorizontalGravity(
            gravity = dockGravity,
            layoutDirection = layoutDirection
        )
        /**
         * Isolates TOP, BOTTOM or CENTER_VERTICAL from the combined gravity.
         */
        val verticalGravity = dockGravity and Gravity.VERTICAL_GRAVITY_MASK

        // Bottom-center docking only gets a bottom margin proportional to the display height.
        if (horizontalGravity == Gravity.CENTER_HORIZONTAL &&
            verticalGravity == Gravity.BOTTOM
        ) {
            // Example: height 800 gives 800 * 0.02 = 16 px. An unknown height of 0 also uses 800.
            val bottomMarginPx = (
                    displayMetrics.heightPixels
                        .takeIf { it > 0 }
                        ?: 800
                            ) * BOTTOM_CENTER_VERTICAL_MARGIN_RATIO
            return DockWindowOffset(
                left = 0,
                top = 0,
                right = 0,
                bottom = bottomMarginPx.roundToInt()
            )
        }

        /**
         * Both axes scale from a 72 px margin at the 1280x800 reference; the result is clamped in
         * scaledMarginPx.
         */
        val horizontalMarginPx = scaledMarginPx(
            axisSizePx = displayMetrics.widthPixels,
            baselineAxisPx = DOCK_MARGIN_REFERENCE_WIDTH_PX,
            displayMetrics = displayMetrics
        )
        val verticalMarginPx = scaledMarginPx(
            axisSizePx = displayMetrics.heightPixels,
            baselineAxisPx = DOCK_MARGIN_REFERENCE_HEIGHT_PX,
            displayMetrics = displayMetrics
        )

        /**
         * Centered axes match neither edge, so both of their sides stay 0. Example: TOP|LEFT on
         * 1280x800 gives left 72 and top 72.
         */
        return DockWindowOffset(
            left = if (horizontalGravity == Gravity.LEFT) horizontalMarginPx else 0,
            top = if (verticalGravity == Gravity.TOP) verticalMarginPx else 0,
            right = if (horizontalGravity == Gravity.RIGHT) horizontalMarginPx else 0,
            bottom = if (verticalGravity == Gravity.BOTTOM) verticalMarginPx else 0
        )
    }

    private fun resolveHorizontalGravity(gravity: Int, layoutDirection: Int): Int {
        // The relative mask keeps the START/END bit, so START is not mistaken for LEFT before it
        // is mapped by direction.
        val absoluteHorizontal = gravity and Gravity.RELATIVE_HORIZONTAL_GRAVITY_MASK
        return when (absoluteHorizontal) {
            Gravity.START -> if (layoutDirection == View.LAYOUT_DIRECTION_RTL) {
                Gravity.RIGHT
            } else {
                Gravity.LEFT
            }

            Gravity.END -> if (layoutDirection == View.LAYOUT_DIRECTION_RTL) {
                Gravity.LEFT
            } else {
                Gravity.RIGHT
            }

            else -> absoluteHorizontal
        }
    }

    private fun scaledMarginPx(
        axisSizePx: Int,
        baselineAxisPx: Float,
        displayMetrics: DisplayMetrics
    ): Int {
        // A non-positive size falls back to the baseline, which yields exactly 72 px before
        // clamping.
        val axisSize = axisSizePx.takeIf { it > 0 }?.toFloat() ?: baselineAxisPx
        // Example: width 1920 gives 1920 * 72 / 1280 = 108 px. At density 2 the clamp range is
        // 32..240 px, so 108 stays.
        val scaledMarginPx = axisSize * (DOCK_MARGIN_REFERENCE_PX / baselineAxisPx)
        val minMarginPx = dpToPx(DOCK_MARGIN_MIN_DP, displayMetrics)
        val maxMarginPx = dpToPx(DOCK_MARGIN_MAX_DP, displayMetrics)
        return scaledMarginPx.roundToInt().coerceIn(minMarginPx, maxMarginPx)
    }

    private fun dpToPx(dp: Float, displayMetrics: DisplayMetrics): Int {
        return (dp * displayMetrics.density).roundToInt()
    }

    private fun applyBlurBehind() {
        // Below API 31 this does nothing. On API 31+ it blurs both the content behind the window
        // and the window background, using the same radius.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            val window = dialog?.window ?: return
            val radiusPx = resources.getDimensionPixelSize(R.dimen.second_display_blur_radius)
            window.addFlags(WindowManager.LayoutParams.FLAG_BLUR_BEHIND)
            val windowParams = window.attributes
            windowParams.blurBehindRadius = radiusPx
            window.attributes = windowParams
            window.setBackgroundBlurRadius(radiusPx)
        }
    }

    private fun applyBackdropBlur(root: View) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.S) {
            return
        }

        val backdropView = root.findViewById<View>(R.id.reader_second_display_backdrop) ?: return
        val radiusPx = resources
            .getDimensionPixelSize(R.dimen.second_display_blur_radius)
            .toFloat()

        // Alpha 1 of 255 keeps the backdrop almost invisible; the blur effect applies to whatever
        // this view draws.
        backdropView.setBackgroundColor(Color.argb(1, 0, 0, 0))
        backdropView.setRenderEffect(
            RenderEffect.createBlurEffect(radiusPx, radiusPx, Shader.TileMode.CLAMP)
        )
    }

    private fun ensureNavHostFragment(): NavHostFragment {
        // A host already in the child manager is reused. Otherwise a new one is committed with
        // commitNow so it is attached before its controller is read.
        val existingHost = childFragmentManager.findFragmentById(R.id.second_display_nav_host)
        val navHostFragment = existingHost as? NavHostFragment
            ?: NavHostFragment.create(
                resolveReaderSecondDisplayNavGraphId(),
                bundleOf()
            ).also { created ->
                childFragmentManager.beginTransaction()
                    .replace(R.id.second_display_nav_host, created)
                    .setPrimaryNavigationFragment(created)
                    .commitNow()
            }
        return navHostFragment
    }

    private fun resolveReaderSecondDisplayNavGraphId(): Int {
        // The compiled reference comes first; a NoClassDefFoundError falls through to a lookup by
        // name, and if both give 0, IllegalStateException is thrown.
        val generatedId = try {
            R.navigation.reader_second_display_nav
        } catch (_: NoClassDefFoundError) {
            0
        }

        if (generatedId != 0) {
            return generatedId
        }

        val dynamicId = resources.getIdentifier(
            "reader_second_display_nav",
            "navigation",
            requireContext().packageName
        )
        if (dynamicId != 0) {
            return dynamicId
        }

        error("Missing @navigation/reader_second_display_nav in merged resources.")
    }

    /**
     * The public ARG keys name the bundle entries that bundleForData and navigate write for the
     * destination fragments.
     */
    companion object {
        const val ARG_DISPLAY_ID = "display_id"
        private const val ARG_DOCK_POSITION = "dock_position"
        private const val S90_SECONDARY_DISPLAY_WIDTH_PX = 400
        private const val S90_SECONDARY_DISPLAY_HEIGHT_PX = 142
        const val ARG_AMOUNT = "amount"
        const val ARG_FRACTION = "fraction"
        const val ARG_CURRENCY = "currency"
        const val ARG_PAYMENT_TYPE = "payment_type"
        const val ARG_PAYMENT_TEXT_EN = "payment_text_en"
        const val ARG_PAYMENT_TEXT_AR = "payment_text_ar"
        const val ARG_SCHEME_CODES = "scheme_codes"
        const val ARG_ENVIRONMENT = "environment"
        const val ARG_IS_PROCESSING = "is_processing"
        const val ARG_IS_RESULT = "is_result"
        const val ARG_RESULT_SUCCESS = "result_success"
        const val ARG_RESULT_TITLE = "result_title"
        const val ARG_RESULT_MESSAGE = "result_message"
        const val ARG_EXTRA_MESSAGE = "extra_message"

        /**
         * The dock position is stored by enum name and only when it is non-null.
         */
        fun newInstance(
            displayId: Int,
            dockPosition: UiDockPosition?
        ): ReaderSecondDisplayDialogFragment {
            return ReaderSecondDisplayDialogFragment().apply {
                arguments = Bundle().apply {
                    putInt(ARG_DISPLAY_ID, displayId)
                    dockPosition?.name?.let { putString(ARG_DOCK_POSITION, it) }
                }
            }
        }

        private const val SLIDE_ANIMATION_DURATION_MS = 500L
        private const val SECOND_DISPLAY_DIM_AMOUNT = 0.5f
        private const val TAG = "SecondDisplayAnim"
        private const val BOTTOM_CENTER_VERTICAL_MARGIN_RATIO = 0.02f
        private const val DOCK_MARGIN_REFERENCE_WIDTH_PX = 1280f
        private const val DOCK_MARGIN_REFERENCE_HEIGHT_PX = 800f
        private const val DOCK_MARGIN_REFERENCE_PX = 72f
        private const val DOCK_MARGIN_MIN_DP = 16f
        private const val DOCK_MARGIN_MAX_DP = 120f
    }
}
