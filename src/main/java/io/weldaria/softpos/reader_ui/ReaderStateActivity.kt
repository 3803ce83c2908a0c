/*
 * Hosts the card or QR reader fragment either as a dimmed, dockable bottom sheet or as a white
 * full-screen panel, with the mode read from the launch intent before the theme is applied. Each
 * session is wired through a callbackKey extra looked up in CallbackRegistry: the "created"
 * callback fires once the window first has focus, and the "finished" callback fires at most once,
 * from finish() or onDestroy(), after which the registry entry is cleared. A second-display dialog
 * fragment is shown or dismissed according to the SupportSecondDisplay flag and the displays
 * available, and events for it wait in a queue until onPresentationReady drains them. NFC
 * foreground dispatch runs between onResume and onPause or finish, so tag intents reach this
 * activity and onNewIntent drops them. finish() reports the result at once but posts the real
 * finish after a delay, which is longer while a presentation fragment is added.
 */
package io.weldaria.softpos.reader_ui

import android.annotation.SuppressLint
import android.app.Activity
import android.app.PendingIntent
import android.content.Intent
import android.content.pm.ActivityInfo
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.graphics.drawable.Drawable
import android.hardware.display.DisplayManager
import android.nfc.NfcAdapter
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.util.Log
import android.view.Display
import android.view.Gravity
import android.view.View
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.content.res.AppCompatResources
import androidx.coordinatorlayout.widget.CoordinatorLayout
import androidx.core.view.WindowCompat
import androidx.core.view.WindowInsetsControllerCompat
import androidx.core.view.doOnLayout
import com.google.android.material.bottomsheet.BottomSheetBehavior
import io.weldaria.softpos.R
import io.weldaria.softpos.databinding.ReaderCoreActivityReaderStateBinding
import io.weldaria.softpos.reader_ui.presentation.ReaderSecondDisplayDialogFragment
import io.weldaria.softpos.reader_ui.presentation.SecondDisplayEvent
import io.weldaria.softpos.reader_ui.utils.CallbackRegistry
import io.weldaria.softpos.reader_ui.utils.DeviceProfile
import io.weldaria.softpos.reader_ui.utils.HorizontalUI
import io.weldaria.softpos.reader_ui.utils.PinPosition
import io.weldaria.softpos.reader_ui.utils.ReaderUiTelemetry
import io.weldaria.softpos.reader_ui.utils.SecondDisplayRuntime
import io.weldaria.softpos.reader_ui.utils.SupportSecondDisplay
import io.weldaria.softpos.reader_ui.utils.UIConfiguration
import io.weldaria.softpos.reader_ui.utils.VerticalUI
import io.weldaria.softpos.utils.getSecondDisplay
import io.weldaria.softpos.utils.hideSystemNavigationBar
import io.weldaria.softpos.utils.isWideScreenDevice
import java.lang.ref.WeakReference
import java.util.ArrayDeque

/**
 * Main reader UI activity that hosts the reader state fragment.
 *
 * This activity provides a full-screen theme that mimics a bottom sheet appearance by:
 * - Using a dimmed background behind the UI
 * - Displaying a coordinator layout that overlays the screen
 * - Hosting content fragments that display reader state
 */
internal class ReaderStateActivity : AppCompatActivity(),
    ReaderSecondDisplayDialogFragment.Callbacks,
    SecondDisplayEventHost {

    /**
     * Internal view of the session callbacks: setupFromIntent builds one that forwards to the
     * first (created) and second (finished) lambdas of the CallbackRegistry entry, either of which
     * may be null.
     */
    interface ReaderUICallback {
        fun onActivityCreated(activity: Activity)
        fun onActivityFinished(resultCode: Int, data: Bundle? = null)
    }

    companion object {
        /**
         * Intent extra keys read by onCreate and setupFromIntent; several other extras, such as
         * "callbackKey", "amount" and "ui_dock_position", are read by inline string keys instead.
         */
        internal const val EXTRA_UI_PRESENTATION_MODE = "ui_presentation_mode"
        internal const val EXTRA_FLOW_TYPE = "flowType"
        internal const val EXTRA_QR_TRANSACTION_ID = "qrTransactionId"
        internal const val EXTRA_QR_CONTENT = "qrContent"
        internal const val EXTRA_QR_AMOUNT = "qrAmount"
        internal const val EXTRA_QR_COUNTRY = "qrCountry"
        internal const val EXTRA_QR_TRANSACTION_TYPE = "qrTransactionType"
        internal const val EXTRA_SUPPORT_SECOND_DISPLAY = "supportSecondDisplay"
        internal const val EXTRA_PIN_POSITION = "pinPosition"
        internal const val EXTRA_SECOND_DISPLAY_DOCK_POSITION = "secondDisplayDockPosition"
        /**
         * A missing flow type falls back to FLOW_TYPE_CARD, and any value other than FLOW_TYPE_QR
         * builds ReaderStateFragment.
         */
        internal const val FLOW_TYPE_CARD = "card"
        internal const val FLOW_TYPE_QR = "qr"
        private const val TAG = "ReaderStateActivity"
        /**
         * Gap in milliseconds between a finish() call and the real super.finish() when no
         * second-display fragment is added.
         */
        private const val FINISH_DELAY_MS = 300L
        private const val SECOND_DISPLAY_FRAGMENT_TAG = "reader_second_display"
        /** Longer finish delay used while the second-display presentation animates out. */
        private const val FINISH_DELAY_WITH_SECONDARY_MS = 550L

        /**
         * Weak handle to the most recently created instance; cleared in [onDestroy] only when it
         * still points at that instance.
         */
        @Volatile
        private var activeActivityRef: WeakReference<ReaderStateActivity>? = null

        /**
         * Best-effort, UI-only teardown of the live reader activity, if any.
         * With no live instance registered the call is a no-op.
         */
        @JvmStatic
        internal fun dismissActiveReaderUi() {
            // Returns silently when nothing was registered or the instance has already been
            // collected.
            val activity = activeActivityRef?.get() ?: return
            // The caller may be on any thread, so the state check and finish() run on the
            // activity's UI thread, where an already finishing or destroyed activity is left
            // alone.
            activity.runOnUiThread {
                if (!activity.isDestroyed && !activity.isFinishing) {
                    activity.finish()
                }
            }
        }
    }

    /**
     * Bound to the coordinatorLayout view in onCreate; any method that touches it must run after
     * that point.
     */
    private lateinit var binding: ReaderCoreActivityReaderStateBinding
    /**
     * Stays null in full-screen mode and for non-bottom docks; setUserDismissEnabled and
     * setReaderContainerBackgroundHidden then skip the sheet handling.
     */
    private var bottomSheetBehavior: BottomSheetBehavior<out View>? = null
    /**
     * Comes from the "enableUiDismiss" extra (true when absent); user dismissal needs both this
     * and allowUserDismiss to be true.
     */
    private var enableUiDismiss = false

    private var readerUICallback: ReaderUICallback? = null
    /**
     * Once-only guards for the created and finished callbacks, so focus changes, repeated resumes,
     * and finish() followed by onDestroy() notify the session only once.
     */
    private var isActivityCreatedDispatched = false
    private var isActivityFinishedDispatched = false
    /**
     * Set by finish() so repeated calls do nothing; onPause also reads it to leave disabling NFC
     * dispatch to the delayed finish runnable.
     */
    private var isFinishing = false

    /**
     * Kept so the delayed finish can be removed from mainHandler by cancelPendingFinish.
     */
    private var pendingFinishRunnable: Runnable? = null
    /**
     * Null means no presentation is known; dispatchSecondDisplayEvent then queues events instead
     * of delivering them.
     */
    private var readerPresentationFragment: ReaderSecondDisplayDialogFragment? = null
    private var supportSecondDisplayFlag: SupportSecondDisplay = SupportSecondDisplay.DEFAULT
    private var pinPositionPreference: PinPosition = PinPosition.PRIMARY
    private var secondDisplayDockPosition: UiDockPosition? = null
    /**
     * FIFO of second-display events drained in order by onPresentationReady, and discarded
     * whenever the presentation is dismissed or closes.
     */
    private val pendingSecondDisplayEvents = ArrayDeque<SecondDisplayEvent>()
    private val mainHandler = Handler(Looper.getMainLooper())
    private var nfcAdapter: NfcAdapter? = null
    private var nfcPendingIntent: PendingIntent? = null

    /**
     * Filled only on the first applyUiDockPosition call, with the layout's own margins before any
     * dock offset is applied.
     */
    private var baseLeftMargin: Int? = null
    private var baseBottomMargin: Int? = null
    /**
     * True only for bottom docks in sheet mode; it gates initBottomSheetBehaviorSafely and the
     * sheet part of setUserDismissEnabled.
     */
    private var usesBottomSheetBehavior: Boolean = false

    private var uiPresentationMode: UiPresentationMode = UiPresentationMode.SHEET
    private val isFullScreenPresentation: Boolean
        get() = uiPresentationMode == UiPresentationMode.FULL_SCREEN

    /**
     * Last resolved second-display id; resolveDisplay tries it first and replaces it when that
     * display is gone.
     */
    private var secondDisplayId: Int? = null

    // Original backgrounds, restored by setReaderContainerBackgroundHidden.
    private var activityContainerBackground: Drawable? = null
    /**
     * Copies captured in onCreate; setReaderContainerBackgroundHidden rebuilds fresh drawables
     * from them on restore.
     */
    private var activityRootBackground: Drawable? = null
    private var mainLayoutBackground: Drawable? = null
    /**
     * Records whether a background existed at capture time, so a restore with no copyable drawable
     * can fall back to the rounded-corner resource.
     */
    private var activityContainerHadBackground: Boolean = false
    private var mainLayoutHadBackground: Boolean = false

    /**
     * Reached from finish() with RESULT_OK and from onDestroy() with RESULT_CANCELED; the flag
     * lets only the first call through, so a normal close reports OK and the later onDestroy call
     * does nothing.
     */
    private fun dispatchActivityFinishedIfNeeded(resultCode: Int, data: Bundle?) {
        if (isActivityFinishedDispatched) return
        isActivityFinishedDispatched = true
        // The run block executes only when readerUICallback is null, because a non-null callback
        // returns Unit; the registry is then queried directly by the intent's key.
        readerUICallback?.onActivityFinished(resultCode, data) ?: run {
            // No live callback: recover the session callback registered under the intent's key.
            val callbackKey = intent.getStringExtra("callbackKey")
            ReaderUiTelemetry.warn(
                "reader-ui: closing session via CallbackRegistry fallback (readerUICallback was null); " +
                    "resultCode=$resultCode; hasKey=${callbackKey != null}",
            )
            // With no key or no registry entry, no session callback is notified and only the
            // warning remains.
            callbackKey?.let { key ->
                CallbackRegistry.get(key)?.second?.invoke(resultCode, data)
            }
        }
    }

    /**
     * Rounds to the nearest pixel by adding 0.5 before truncating: 3 dp at density 2.625 gives
     * 7.875 + 0.5 = 8.375, which becomes 8 px.
     */
    private fun dpToPx(dp: Int): Int {
        return (dp * resources.displayMetrics.density + 0.5f).toInt()
    }

    /**
     * Reuses the BottomSheetBehavior already attached to the child's CoordinatorLayout params or
     * installs a new one; the cast of the params throws if the child is not a direct
     * CoordinatorLayout child.
     */
    @Suppress("UNCHECKED_CAST")
    private fun <V: View> requireBottomSheetBehavior(child: V): BottomSheetBehavior<V> {
        val lp = child.layoutParams as CoordinatorLayout.LayoutParams
        return (lp.behavior as? BottomSheetBehavior<V>) ?: BottomSheetBehavior<V>().also {
            lp.behavior = it
        }
    }

    /**
     * Volatile, with writes only through setUserDismissEnabled and setupFromIntent; the back
     * callback and the sheet's hidden-state callback read it at event time.
     */
    @Volatile
    internal var allowUserDismiss: Boolean = true
        private set

    /**
     * Controls whether the user can dismiss the reader UI via swipe/back.
     */
    fun setUserDismissEnabled(enabled: Boolean) {
        // The flag is stored even without a sheet, so back-press handling follows it in every
        // mode.
        allowUserDismiss = enabled
        if (usesBottomSheetBehavior) bottomSheetBehavior?.let { sheet ->
            val canDismiss = enableUiDismiss && allowUserDismiss
            sheet.setDraggable(canDismiss)
            sheet.setHideable(canDismiss)
            if (!canDismiss && sheet.state != BottomSheetBehavior.STATE_EXPANDED) {
                sheet.state = BottomSheetBehavior.STATE_EXPANDED
            }
        }
    }

    /**
     * Hiding blanks the container, main layout and root backgrounds and removes the container from
     * layout; showing restores each one from a fresh copy of its captured drawable, otherwise
     * white in full screen, otherwise the rounded resource if one existed, otherwise nothing.
     */
    internal fun setReaderContainerBackgroundHidden(hidden: Boolean) {
        val activityContainer = binding.activityContainer
        val root = binding.root
        // main_layout is looked up by id and may be absent, so every use is null-safe.
        val mainLayout = root.findViewById<View>(R.id.main_layout)
        if (hidden) {
            activityContainer.visibility = View.GONE
            activityContainer.background = null
            mainLayout?.background = null
            root.background = null
            return
        }

        activityContainer.visibility = View.VISIBLE
        // newDrawable().mutate() gives the view its own drawable instance, so later changes to it
        // do not alter the saved copy used by the next restore.
        val containerBackground = activityContainerBackground?.constantState?.newDrawable()?.mutate()
        if (containerBackground != null) {
            activityContainer.background = containerBackground
        } else if (isFullScreenPresentation) {
            activityContainer.background = ColorDrawable(Color.WHITE)
        } else if (activityContainerHadBackground) {
            activityContainer.setBackgroundResource(R.drawable.round_corners_top)
        } else {
            activityContainer.background = null
        }

        mainLayout?.let { main ->
            val mainBackground = mainLayoutBackground?.constantState?.newDrawable()?.mutate()
            if (mainBackground != null) {
                main.background = mainBackground
            } else if (isFullScreenPresentation) {
                main.background = ColorDrawable(Color.WHITE)
            } else if (mainLayoutHadBackground) {
                main.setBackgroundResource(R.drawable.round_corners)
            } else {
                main.background = null
            }
        }
        // The root gets its captured background on restore, white in full screen, otherwise none.
        root.background = activityRootBackground?.constantState?.newDrawable()?.mutate()
            ?: if (isFullScreenPresentation) ColorDrawable(Color.WHITE) else null

        // A restore also re-expands the sheet in case it was moved while hidden.
        bottomSheetBehavior?.takeIf { it.state != BottomSheetBehavior.STATE_EXPANDED }
            ?.let { it.state = BottomSheetBehavior.STATE_EXPANDED }
    }

    /** SDK positioning is fail-safe based: unknown dock falls back to the default bottom-center sheet. */
    private fun applyUiDockPosition() {
        // A missing or unrecognised dock name falls back to BOTTOM_CENTER, which keeps sheet
        // behaviour.
        val dock = UiDockPosition.fromNameOrNull(intent.getStringExtra("ui_dock_position"))
            ?: UiDockPosition.BOTTOM_CENTER
        // Offsets are given in dp and converted to pixels; they are used only for non-bottom
        // docks.
        val offsetX = dpToPx(intent.getIntExtra("ui_offset_x_dp", 0))
        val offsetY = dpToPx(intent.getIntExtra("ui_offset_y_dp", 0))
        val container = binding.activityContainer
        val lp = container.layoutParams as CoordinatorLayout.LayoutParams

        // Captured once, so a later call cannot overwrite the originals with margins that an
        // earlier call already changed.
        if (baseLeftMargin == null) {
            baseLeftMargin = lp.leftMargin
            baseBottomMargin = lp.bottomMargin
        }

        usesBottomSheetBehavior = dock.isBottom
        // Bottom docks keep a BottomSheetBehavior and centre the sheet horizontally; offsets are
        // ignored for them.
        if (dock.isBottom) {
            bottomSheetBehavior = requireBottomSheetBehavior(container)
            lp.gravity = Gravity.CENTER_HORIZONTAL
        } else {
            // Other docks remove any sheet behaviour so the container sits at the dock's gravity,
            // shifted by the left and top offsets; reassigning layoutParams applies the changes.
            bottomSheetBehavior = null
            if (lp.behavior is BottomSheetBehavior<*>) lp.behavior = null
            lp.gravity = dock.gravity
            lp.leftMargin = offsetX
            lp.topMargin = offsetY
            container.layoutParams = lp
            container.requestLayout()
        }
    }

    /**
     * Clears the sheet state before the params check, so even when the params are not
     * CoordinatorLayout params no sheet is used; otherwise the container fills the coordinator
     * with zero margins over white backgrounds.
     */
    private fun applyFullScreenPresentation() {
        usesBottomSheetBehavior = false
        bottomSheetBehavior = null

        val container = binding.activityContainer
        val lp = container.layoutParams as? CoordinatorLayout.LayoutParams ?: return

        lp.behavior = null
        lp.gravity = Gravity.FILL
        lp.leftMargin = 0
        lp.topMargin = 0
        lp.rightMargin = 0
        lp.bottomMargin = 0

        container.layoutParams = lp
        container.setBackgroundColor(Color.WHITE)
        binding.root.setBackgroundColor(Color.WHITE)
        container.requestLayout()
    }

    /**
     * The NFC pending intent relaunches this activity with SINGLE_TOP, so tag deliveries arrive
     * here along with real session updates.
     */
    override fun onNewIntent(intent: android.content.Intent?) {
        super.onNewIntent(intent)
        intent?.let {
            // An NFC tag intent from foreground dispatch must never replace the session intent.
            if (isNfcInterceptIntent(it)) return@let
            // A session intent replaces the stored intent and re-runs setup; replaceFragment only
            // allows a fragment to be created when the container is empty, so an existing fragment
            // is kept.
            setIntent(it)
            setupFromIntent(it, replaceFragment = true)
        }
    }

    /** True only for a TAG/NDEF/TECH foreground-dispatch delivery that is *not* SDK wiring. */
    private fun isNfcInterceptIntent(intent: Intent): Boolean {
        // An intent carrying callbackKey counts as a session intent even if its action is an NFC
        // one.
        if (intent.hasExtra("callbackKey")) return false
        return intent.action in setOf(
            NfcAdapter.ACTION_TAG_DISCOVERED,
            NfcAdapter.ACTION_NDEF_DISCOVERED,
            NfcAdapter.ACTION_TECH_DISCOVERED,
        )
    }

    @SuppressLint("SourceLockedOrientationActivity")
    override fun onCreate(savedInstanceState: Bundle?) {
        // Must run before super.onCreate(): the launch intent may request FULL_SCREEN.
        uiPresentationMode = UiPresentationMode.fromNameOrDefault(
            intent.getStringExtra(EXTRA_UI_PRESENTATION_MODE),
        )
        setTheme(
            if (isFullScreenPresentation) R.style.WeldaRia_Sdk_ReaderTheme_FullScreen
            else R.style.WeldaRia_Sdk_ReaderTheme,
        )

        // Locks the orientation to whatever it is at launch for the rest of the session.
        requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_LOCKED
        super.onCreate(savedInstanceState)

        // Registers this instance for dismissActiveReaderUi; a newer instance overwrites it.
        activeActivityRef = WeakReference(this)

        // The layout must match the theme chosen above; both are expected to contain
        // coordinatorLayout and the views the binding uses.
        setContentView(
            if (isFullScreenPresentation) R.layout.reader_core_activity_reader_state_fullscreen
            else R.layout.reader_core_activity_reader_state,
        )

        binding = ReaderCoreActivityReaderStateBinding.bind(findViewById(R.id.coordinatorLayout))
        // Dock position and dimming apply only in sheet mode; full-screen mode ignores the dock
        // extras.
        if (isFullScreenPresentation) {
            applyFullScreenPresentation()
        } else {
            // Apply dock config before any BottomSheetBehavior.from.
            applyUiDockPosition()
            dimBackground()
        }

        // Fragments are created only on a fresh launch; after recreation the restored fragment
        // stays. setupFromIntent may call finish(), and onCreate still runs to the end.
        setupFromIntent(intent, savedInstanceState == null)

        // Dark status-bar icons, edge-to-edge drawing and keep-screen-on; hiding the navigation
        // bar is posted so it runs after the decor view is attached.
        val controller = WindowInsetsControllerCompat(window, window.decorView)
        controller.isAppearanceLightStatusBars = true
        WindowCompat.setDecorFitsSystemWindows(window, false)
        window.addFlags(android.view.WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
        window.decorView.post { hideSystemNavigationBar() }

        if (!isFullScreenPresentation) {
            createUiConfigurations()
        }

        // Captured after createUiConfigurations and applyFullScreenPresentation, so a later
        // restore brings back the backgrounds those steps set.
        activityContainerHadBackground = binding.activityContainer.background != null
        activityContainerBackground = binding.activityContainer.background?.constantState?.newDrawable()?.mutate()
        activityRootBackground = binding.root.background?.constantState?.newDrawable()?.mutate()
        mainLayoutHadBackground = binding.root.findViewById<View>(R.id.main_layout)?.background != null
        mainLayoutBackground = binding.root.findViewById<View>(R.id.main_layout)?.background?.constantState?.newDrawable()?.mutate()

        if (!isFullScreenPresentation) {
            // Runs after setupFromIntent, so enableUiDismiss already holds the intent's value.
            initBottomSheetBehaviorSafely(enableUiDismiss)
        }

        // The callback is always enabled, so a back press never falls through to the default
        // handling; it closes the UI only when both dismiss flags allow it.
        onBackPressedDispatcher.addCallback(
            this,
            object : androidx.activity.OnBackPressedCallback(true) {
                override fun handleOnBackPressed() {
                    if (enableUiDismiss && allowUserDismiss) finish()
                }
            },
        )

        setupNfcSuppression()
    }

    /**
     * Prepares, but does not enable, foreground dispatch: the pending intent targets this activity
     * with SINGLE_TOP so tag intents go to onNewIntent. FLAG_MUTABLE is used on Android S and
     * later because the system fills tag extras into the intent.
     */
    private fun setupNfcSuppression() {
        val context = this
        nfcAdapter = NfcAdapter.getDefaultAdapter(context)
        if (nfcAdapter == null) return
        val intent = Intent(context, javaClass).apply {
            addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP)
        }
        val flags = PendingIntent.FLAG_UPDATE_CURRENT or
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) PendingIntent.FLAG_MUTABLE else 0
        nfcPendingIntent = PendingIntent.getActivity(context, 0, intent, flags)
    }

    /**
     * With null filters and tech lists, foreground dispatch sends every discovered tag to this
     * activity while it is resumed; it is skipped when NFC is off or the adapter or pending intent
     * is missing.
     */
    private fun enableNfcForegroundDispatch() {
        // Skip foreground dispatch on devices whose NFC hardware is shared with a vendor stack.
        if (sharesNfcHardwareWithVendorStack()) return
        try {
            nfcAdapter?.takeIf { it.isEnabled }?.let { adapter ->
                nfcPendingIntent?.let { adapter.enableForegroundDispatch(this, it, null, null) }
            }
        } catch (e: Exception) {
            // Ignored
        }
    }

    /**
     * Exceptions from the adapter, such as one thrown when the activity is not resumed, are
     * swallowed so the lifecycle continues.
     */
    private fun disableNfcForegroundDispatch() {
        // Counterpart of the gate in enableNfcForegroundDispatch.
        if (sharesNfcHardwareWithVendorStack()) return
        try {
            nfcAdapter?.disableForegroundDispatch(this)
        } catch (e: Exception) {
            // Ignored
        }
    }

    /**
     * True on Newland devices (matched by manufacturer, brand or device name, or by the
     * N910 Pro/N910/N950/X800 models), whose NFC hardware is shared with the vendor stack.
     */
    private fun sharesNfcHardwareWithVendorStack(): Boolean =
        Build.MANUFACTURER.contains("newland", ignoreCase = true) ||
            Build.BRAND.contains("newland", ignoreCase = true) ||
            Build.DEVICE.contains("newland", ignoreCase = true) ||
            Build.MODEL == "N910 Pro" || Build.MODEL == "N910" || Build.MODEL == "N950" || Build.MODEL == "X800"

    /**
     * Dims whatever is behind the window to half strength, as the backdrop for the sheet; it is
     * used only in sheet mode.
     */
    private fun dimBackground() {
        val params = window.attributes
        params.dimAmount = 0.5f
        window.addFlags(android.view.WindowManager.LayoutParams.FLAG_DIM_BEHIND)
        window.attributes = params
    }

    /**
     * Does nothing unless a bottom dock is in use; it prefers the behavior installed by
     * applyUiDockPosition, and BottomSheetBehavior.from is wrapped because it throws when the view
     * has none.
     */
    private fun initBottomSheetBehaviorSafely(enableUiDismiss: Boolean) {
        if (!usesBottomSheetBehavior) return
        val activityContainer = binding.activityContainer
        val lp = (activityContainer.layoutParams as? CoordinatorLayout.LayoutParams)
        if (lp == null) {
            return
        }

        val sheetBehavior = (lp.behavior as? BottomSheetBehavior<View>) ?: runCatching {
            BottomSheetBehavior.from(activityContainer)
        }.getOrNull() ?: return

        // Pin the peek height and skip the collapsed state so the sheet only rests expanded.
        sheetBehavior.setPeekHeight(BottomSheetBehavior.PEEK_HEIGHT_AUTO)
        sheetBehavior.skipCollapsed = true
        bottomSheetBehavior = sheetBehavior

        // Applies the current dismiss flags to the newly configured sheet.
        setUserDismissEnabled(allowUserDismiss)
        sheetBehavior.addBottomSheetCallback(
            object : BottomSheetBehavior.BottomSheetCallback() {
                override fun onStateChanged(bottomSheet: View, newState: Int) {
                    // A hidden state closes the activity only when dismissal is allowed; otherwise
                    // setUserDismissEnabled has already made hiding impossible.
                    if (newState == BottomSheetBehavior.STATE_HIDDEN && enableUiDismiss && allowUserDismiss) {
                        finish()
                    }
                }

                override fun onSlide(bottomSheet: View, slideOffset: Float) {}
            },
        )

        // Expansion is requested again after the first layout, once the sheet has a measured
        // height.
        activityContainer.doOnLayout {
            if (sheetBehavior.state != BottomSheetBehavior.STATE_EXPANDED) sheetBehavior.state = BottomSheetBehavior.STATE_EXPANDED
        }
    }

    private fun initBottomSheetBehavior(enableUiDismiss: Boolean) {
        val sheetBehavior = BottomSheetBehavior.from(binding.activityContainer)
        sheetBehavior.state = BottomSheetBehavior.STATE_EXPANDED
        sheetBehavior.skipCollapsed = true
        sheetBehavior.isDraggable = enableUiDismiss
        sheetBehavior.isHideable = enableUiDismiss

        sheetBehavior.addBottomSheetCallback(
            object : BottomSheetBehavior.BottomSheetCallback() {
                override fun onStateChanged(bottomSheet: View, newState: Int) {
                    when (newState) {
                        BottomSheetBehavior.STATE_HIDDEN -> finish()
                    }
                }

                override fun onSlide(bottomSheet: View, slideOffset: Float) {}
            },
        )
    }

    /**
     * Only on wide-screen devices: container gravity combines the configured horizontal and
     * vertical placement, and the root gets a drawable rounded on the side facing the screen, for
     * example TOP gives round_corners_bottom. The horizontal check runs last, so its drawable wins
     * when both match.
     */
    private fun createUiConfigurations() {
        val context = this
        if (context.isWideScreenDevice) {
            val horizontalGravity = HorizontalUI.horizontalLayoutGravity(UIConfiguration.horizontalUi)
            val verticalGravity = VerticalUI.verticalLayoutGravity(UIConfiguration.verticalUi)

            binding.activityContainer.gravity = horizontalGravity or verticalGravity

            when (UIConfiguration.verticalUi) {
                VerticalUI.TOP.id -> binding.root.background = AppCompatResources.getDrawable(context, R.drawable.round_corners_bottom)
                VerticalUI.BOTTOM.id -> binding.root.background = AppCompatResources.getDrawable(context, R.drawable.round_corners_top)
            }

            when (UIConfiguration.horizontalUi) {
                HorizontalUI.LEFT.id, HorizontalUI.START.id -> binding.root.background = AppCompatResources.getDrawable(context, R.drawable.round_corners_right)
                HorizontalUI.RIGHT.id, HorizontalUI.END.id -> binding.root.background = AppCompatResources.getDrawable(context, R.drawable.round_corners_left)
            }
        }
    }

    /**
     * The created callback fires here only if the window already has focus; otherwise
     * onWindowFocusChanged fires it. Re-checking the second display on each resume shows a
     * presentation on a display that appeared while paused.
     */
    override fun onResume() {
        super.onResume()
        enableNfcForegroundDispatch()
        if (hasWindowFocus()) {
            dispatchActivityCreatedIfNeeded()
        }
        updateSecondDisplayState()
    }

    /**
     * Clears the static reference only if it still points here, so a newer instance registered
     * since is kept.
     */
    override fun onDestroy() {
        if (activeActivityRef?.get() === this) {
            activeActivityRef = null
        }
        dismissReaderPresentation()
        if (!isFinishing && !isActivityFinishedDispatched) {
            // Destroyed by the OS/system mid-session without finish().
            ReaderUiTelemetry.warn(
                "reader-ui: destroyed without finish() (OS/system teardown mid-session); closing reader session",
            )
        }
        // When finish() already reported RESULT_OK, this call is a no-op; otherwise the session
        // receives RESULT_CANCELED.
        dispatchActivityFinishedIfNeeded(Activity.RESULT_CANCELED, null)
        intent.getStringExtra("callbackKey")?.let { CallbackRegistry.clear(it) }
        super.onDestroy()
    }

    override fun onStop() {
        super.onStop()
    }

    /**
     * While finishing, NFC dispatch stays on until the delayed finish runnable turns it off.
     */
    override fun onPause() {
        super.onPause()
        if (!isFinishing) {
            disableNfcForegroundDispatch()
        }
    }

    override fun onWindowFocusChanged(hasFocus: Boolean) {
        super.onWindowFocusChanged(hasFocus)
        if (hasFocus) dispatchActivityCreatedIfNeeded()
    }

    /**
     * Order: hide the second display, report RESULT_OK, clear the registry entry, then post the
     * real finish. The delay is 550 ms when a presentation fragment is added and 300 ms otherwise.
     */
    override fun finish() {
        if (isFinishing) return
        isFinishing = true
        dispatchSecondDisplayEvent(SecondDisplayEvent.Hide)
        dispatchActivityFinishedIfNeeded(Activity.RESULT_OK, null)
        intent.getStringExtra("callbackKey")?.let { CallbackRegistry.clear(it) }

        pendingFinishRunnable = Runnable {
            disableNfcForegroundDispatch()
            super.finish()
            // No enter animation; the slide-down exit is used only in sheet mode.
            overridePendingTransition(
                0,
                if (isFullScreenPresentation) 0 else R.anim.reader_core_slide_down_exit,
            )
        }

        val delay = if (shouldWaitForSecondDisplayDismissAnimation()) {
            FINISH_DELAY_WITH_SECONDARY_MS
        } else {
            FINISH_DELAY_MS
        }
        mainHandler.postDelayed(pendingFinishRunnable!!, delay)
    }

    private fun cancelPendingFinish() {
        pendingFinishRunnable?.let {
            mainHandler.removeCallbacks(it)
            pendingFinishRunnable = null
        }
        isFinishing = false
    }

    /**
     * A missing key or registry entry ends the session at once through finish(); otherwise the
     * callback wrapper is rebuilt for this intent.
     */
    private fun setupFromIntent(intent: Intent, replaceFragment: Boolean) {
        val callbackKey = intent.getStringExtra("callbackKey")
        val callback = callbackKey?.let { CallbackRegistry.get(it) }
        if (callback == null) {
            ReaderUiTelemetry.warn("reader-ui: no callback for key (orphaned/recreated or session dismissed before create); finishing")
            finish()
            return
        }
        readerUICallback = object : ReaderUICallback {
            override fun onActivityCreated(activity: Activity) {
                callback.first?.invoke(activity)
            }

            override fun onActivityFinished(resultCode: Int, data: Bundle?) {
                callback.second?.invoke(resultCode, data)
            }
        }
        enableUiDismiss = intent.getBooleanExtra("enableUiDismiss", true)
        // Each intent resets allowUserDismiss to its own extra, undoing an earlier
        // setUserDismissEnabled(false).
        allowUserDismiss = enableUiDismiss
        setUserDismissEnabled(allowUserDismiss)
        // Second-display settings are re-read from the intent and applied immediately.
        supportSecondDisplayFlag = SupportSecondDisplay.from(intent.getStringExtra(EXTRA_SUPPORT_SECOND_DISPLAY))
        pinPositionPreference = PinPosition.from(intent.getStringExtra(EXTRA_PIN_POSITION))
        secondDisplayDockPosition = UiDockPosition.fromNameOrNull(intent.getStringExtra(EXTRA_SECOND_DISPLAY_DOCK_POSITION))
        updateSecondDisplayState()

        if (replaceFragment && supportFragmentManager.findFragmentById(R.id.fragment_container) == null) {
            // The QR branch runs only for FLOW_TYPE_QR; numeric extras that are missing default to
            // 0 and schemeCodes to an empty array.
            val flowType = intent.getStringExtra(EXTRA_FLOW_TYPE) ?: FLOW_TYPE_CARD
            val fragment = if (flowType == FLOW_TYPE_QR) {
                QrStateFragment.newInstance(
                    sessionId = intent.getStringExtra("session_id"),
                    transactionId = intent.getStringExtra(EXTRA_QR_TRANSACTION_ID),
                    qrContent = intent.getStringExtra(EXTRA_QR_CONTENT),
                    amount = intent.getStringExtra(EXTRA_QR_AMOUNT),
                    kernelCurrencyCode = intent.getIntExtra("kernelCurrencyCode", 0),
                    countryCode = intent.getStringExtra(EXTRA_QR_COUNTRY),
                    transactionType = intent.getStringExtra(EXTRA_QR_TRANSACTION_TYPE),
                    environment = intent.getStringExtra("environment"),
                    uiDockPosition = intent.getStringExtra("ui_dock_position"),
                    uiPresentationMode = uiPresentationMode.name,
                )
            } else {
                ReaderStateFragment.newInstance(
                    amount = intent.getLongExtra("amount", 0L),
                    defaultFractionDigits = intent.getIntExtra("defaultFractionDigits", 0),
                    currencyCode = intent.getStringExtra("currencyCode"),
                    paymentType = intent.getStringExtra("paymentType"),
                    environment = intent.getStringExtra("environment"),
                    paymentTextAr = intent.getStringExtra("paymentTextAr"),
                    paymentTextEn = intent.getStringExtra("paymentTextEn"),
                    kernelCurrencyCode = intent.getIntExtra("kernelCurrencyCode", 0),
                    schemeCodes = intent.getStringArrayExtra("schemeCodes") ?: emptyArray(),
                    uiDockPosition = intent.getStringExtra("ui_dock_position"),
                    sessionId = intent.getStringExtra("session_id"),
                    terminalSdkVersion = intent.getStringExtra("terminalSdkVersion"),
                    uiPresentationMode = uiPresentationMode.name,
                )
            }
            supportFragmentManager.beginTransaction()
                .replace(R.id.fragment_container, fragment)
                .commit()
        }
    }

    /**
     * Fires once per instance; posting to the root view delays the callback until the current
     * resume or focus callback has returned.
     */
    private fun dispatchActivityCreatedIfNeeded() {
        if (isActivityCreatedDispatched) return
        isActivityCreatedDispatched = true
        binding.root.post {
            readerUICallback?.onActivityCreated(this)
        }
    }

    private fun isS90Device() = DeviceProfile.isS90()

    /**
     * ENABLE counts as enabled even with no display attached, and DEFAULT only while
     * getSecondDisplay() finds one.
     */
    private fun isSecondDisplayEffectivelyEnabled(): Boolean {
        return when (supportSecondDisplayFlag) {
            SupportSecondDisplay.ENABLE -> true
            SupportSecondDisplay.DISABLE -> false
            SupportSecondDisplay.DEFAULT -> getSecondDisplay() != null
        }
    }

    /**
     * ENABLE and DEFAULT both show the presentation when a display resolves and dismiss it
     * otherwise; DISABLE always dismisses.
     */
    private fun updateSecondDisplayState() {
        val display = resolveDisplay()
        secondDisplayId = display?.displayId
        when (supportSecondDisplayFlag) {
            SupportSecondDisplay.ENABLE -> {
                if (display != null) showReaderPresentation(display) else dismissReaderPresentation()
            }

            SupportSecondDisplay.DEFAULT -> {
                if (display != null) showReaderPresentation(display) else dismissReaderPresentation()
            }

            SupportSecondDisplay.DISABLE -> {
                dismissReaderPresentation()
            }
        }
    }

    /**
     * Tries the cached id, then the display_id argument of a known presentation fragment
     * (Bundle.getInt yields 0 when the key is missing); if that display is gone, falls back to
     * getSecondDisplay() and caches its id.
     */
    private fun resolveDisplay(): Display? {
        val displayManager = getSystemService(android.content.Context.DISPLAY_SERVICE) as? DisplayManager
        val displayId = secondDisplayId
            ?: readerPresentationFragment?.arguments?.getInt("display_id")

        if (displayId != null) {
            displayManager?.getDisplay(displayId)?.let { return it }
            // Fall back to the default second display when the known id is no longer available.
            return getSecondDisplay()?.also {
                secondDisplayId = it.displayId
            }
        }

        return getSecondDisplay()?.also {
            secondDisplayId = it.displayId
        }
    }

    private fun showReaderPresentation(display: Display) {
        Log.i(TAG, "showReaderPresentation requested display=${display.displayId} existingRef=${readerPresentationFragment != null}")
        // Looking up the fragment by tag first catches a fragment restored by the fragment manager
        // after recreation, so a second dialog is not stacked on top.
        val existingByTag = supportFragmentManager.findFragmentByTag(SECOND_DISPLAY_FRAGMENT_TAG) as? ReaderSecondDisplayDialogFragment
        if (existingByTag != null) {
            readerPresentationFragment = existingByTag
            Log.i(TAG, "showReaderPresentation dedup: existing fragment by tag reused")
            return
        }
        if (readerPresentationFragment != null) {
            Log.i(TAG, "showReaderPresentation dedup: in-memory fragment already set")
            return
        }

        // The active display id is published before the fragment is shown.
        SecondDisplayRuntime.activeDisplayId = display.displayId
        val fragment = ReaderSecondDisplayDialogFragment.newInstance(display.displayId, secondDisplayDockPosition)
        readerPresentationFragment = fragment
        fragment.show(supportFragmentManager, SECOND_DISPLAY_FRAGMENT_TAG)
        Log.i(TAG, "Second display presentation requested on display ${display.displayId}")
    }

    /**
     * Safe to call repeatedly; dismissAllowingStateLoss allows dismissal after state is saved, as
     * in onDestroy. Any queued events are dropped.
     */
    private fun dismissReaderPresentation() {
        if (readerPresentationFragment != null) {
            Log.i(TAG, "Second display presentation dismissed")
        }
        readerPresentationFragment?.dismissAllowingStateLoss()
        readerPresentationFragment = null
        pendingSecondDisplayEvents.clear()
        SecondDisplayRuntime.clear()
    }

    /**
     * Queued events are delivered in the order they were dispatched.
     */
    override fun onPresentationReady(fragment: ReaderSecondDisplayDialogFragment) {
        readerPresentationFragment = fragment
        Log.i(TAG, "Second display presentation ready")
        while (pendingSecondDisplayEvents.isNotEmpty()) {
            fragment.dispatchEvent(pendingSecondDisplayEvents.removeFirst())
        }
    }

    override fun onPresentationDismissed() {
        readerPresentationFragment = null
        pendingSecondDisplayEvents.clear()
        SecondDisplayRuntime.clear()
        Log.i(TAG, "Second display presentation closed")
    }

    /**
     * When the second display is disabled, events are dropped. With no fragment yet, the event is
     * queued and a presentation is requested, so it is delivered once onPresentationReady runs.
     */
    override fun dispatchSecondDisplayEvent(event: SecondDisplayEvent) {
        if (!isSecondDisplayEffectivelyEnabled()) return

        val fragment = readerPresentationFragment
        if (fragment == null) {
            pendingSecondDisplayEvents.addLast(event)
            updateSecondDisplayState()
            return
        }

        fragment.dispatchEvent(event)
    }

    /**
     * Never true when isS90Device() reports true; otherwise it needs the second display enabled
     * and a SECONDARY pin preference.
     */
    override fun shouldShowPinOnSecondary(): Boolean {
        if (isS90Device()) return false
        return isSecondDisplayEffectivelyEnabled() && pinPositionPreference == PinPosition.SECONDARY
    }

    /**
     * The longer finish delay applies only while a presentation fragment is added.
     */
    private fun shouldWaitForSecondDisplayDismissAnimation(): Boolean {
        if (!isSecondDisplayEffectivelyEnabled()) return false
        val fragment = readerPresentationFragment ?: return false
        return fragment.isAdded
    }
}
