package io.weldaria.softpos.reader_ui.utils

import android.util.Log
import android.view.MotionEvent
import android.view.View
import androidx.fragment.app.Fragment
import androidx.lifecycle.lifecycleScope
import com.google.android.material.progressindicator.LinearProgressIndicator
import io.weldaria.softpos.reader_ui.UIStateManager
import io.weldaria.softpos.reader_ui.UIStateManager.TransactionState
import java.lang.ref.WeakReference
import java.util.concurrent.TimeUnit
import kotlin.math.roundToInt
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.cancel
import kotlinx.coroutines.delay
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * State lives in this object, so every fragment that starts the timer shares one countdown and one
 * pause flag.
 */
object FinishViewTimer {
    private var remainingTime: Long = 6L
    private var sleepTime: Long = 6L

    @Volatile
    private var isPaused: Boolean = false

    /**
     * Countdown length in seconds, and the value that a touch or extendFinishViewTimer restores.
     */
    const val finishTimeAfterSleep = 60L

    /**
     * True while the transaction is processing, waiting for PIN, awaiting routing execution or
     * showing the installment selection, so the inactivity timer does not finish the host activity.
     */
    private fun shouldDeferAutoFinish(): Boolean {
        val txState = UIStateManager.transactionState.value
        val isInterruptible = txState == TransactionState.Processing ||
            txState == TransactionState.Pin ||
            txState is TransactionState.RoutingAwaitingExecute
        // Installment picker is the user driving the flow; don't auto-dismiss it either.
        val isInstallmentSelection =
            txState is TransactionState.RoutingAwaitingInstallmentSelection
        return isInterruptible || isInstallmentSelection
    }

    /**
     * Start the (pausable) inactivity countdown for a reader host fragment.
     *
     * Touches on the fragment's view or on [scrollView] reset the countdown. When it expires it
     * defers and restarts while a transaction is in-flight; otherwise it finishes the host activity.
     */
    fun Fragment.startFinishViewTimer(
        progressIndicator: LinearProgressIndicator? = null,
        scrollView: View? = null,
        beforeFinishAction: (() -> Unit)? = null
    ) {
        // Starting clears any earlier pause and restarts the full countdown.
        isPaused = false
        sleepTime = finishTimeAfterSleep
        remainingTime = finishTimeAfterSleep
        ReaderUiTelemetry.breadcrumb("FinishViewTimer started; auto-dismiss reader UI after ${sleepTime}s of inactivity")

        scrollView?.setOnTouchListener { _, event ->
            viewLifecycleOwner.lifecycleScope.launch {
                // A qualifying touch restores the full countdown, and the reset runs on the view
                // lifecycle scope.
                if (isAdded && isScrollTouched(event)) remainingTime = sleepTime
            }
            // Returning false leaves the event unconsumed, so the view's own touch handling still
            // receives it.
            false
        }

        view?.setOnTouchListener { _, event ->
            viewLifecycleOwner.lifecycleScope.launch {
                if (isAdded && isViewTouched(event)) remainingTime = sleepTime
            }
            true
        }

        viewLifecycleOwner.lifecycleScope.launch {
            while (true) {
                while (remainingTime > 0) {
                    // While paused, hold off; don't decrement.
                    if (isPaused) {
                        // Polls the pause flag every 250 ms and leaves the remaining time as it
                        // is.
                        delay(250)
                        continue
                    }

                    delay(TimeUnit.SECONDS.toMillis(1))

                    // A pause may have landed while we waited; re-check before decrementing.
                    if (isPaused) continue

                    remainingTime--

                    val progressValue = (((remainingTime.toFloat() / sleepTime) * 100).roundToInt())
                    progressIndicator?.progress = progressValue
                    // Throws once the view lifecycle scope is cancelled, which ends the countdown.
                    ensureActive()
                }

                // Wait on the main thread until resumed before deciding whether to finish.
                withContext(Dispatchers.Main.immediate) {
                    while (isPaused) delay(250)
                }
                // When deferred, the full countdown starts again, and the state is checked only
                // when it next expires.
                if (shouldDeferAutoFinish()) {
                    Log.d("FinishViewTimer", "Auto-finish deferred while transaction is in-flight")
                    ReaderUiTelemetry.breadcrumb(
                        "stuck-probe: FinishViewTimer auto-finish deferred; txState=" +
                            "${UIStateManager.transactionState.value::class.simpleName} after ${sleepTime}s inactivity"
                    )
                    remainingTime = sleepTime
                    continue
                }

                withContext(Dispatchers.Main.immediate) {
                    Log.d("FinishViewTimer", "Auto-finishing reader host activity after inactivity timeout")
                    ReaderUiTelemetry.warn("FinishViewTimer auto-finishing reader host activity after inactivity timeout")
                    // Runs on the main thread, before finish.
                    beforeFinishAction?.invoke()
                    activity?.let { WeakReference(it).get()?.finish() }
                    // Cancels this coroutine so the outer loop never starts another countdown
                    // after finishing.
                    cancel()
                }
            }
        }
    }

    /** Reset the inactivity countdown to [finishTimeAfterSleep]. No-op while the fragment is not added. */
    fun Fragment.extendFinishViewTimer() {
        if (!isAdded) return
        // sleepTime is left unchanged, so progress still scales against it.
        remainingTime =  finishTimeAfterSleep
    }

    // The countdown reads this flag before every decrement and before finishing.
    fun pause() {
        isPaused = true
    }

    fun resume() {
        isPaused = false
    }

    private fun isViewTouched(event: MotionEvent): Boolean {
        // A bare ACTION_DOWN does not count here, unlike on the scroll view.
        return event.action == MotionEvent.ACTION_UP || event.action == MotionEvent.ACTION_MOVE
    }

    private fun isScrollTouched(event: MotionEvent): Boolean {
        return event.action == MotionEvent.ACTION_UP
                || event.action == MotionEvent.ACTION_MOVE
                || event.action == MotionEvent.ACTION_SCROLL
                || event.action == MotionEvent.ACTION_DOWN
    }
}
