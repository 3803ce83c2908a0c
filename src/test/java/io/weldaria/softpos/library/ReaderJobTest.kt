/*
 * Covers the reader job layer: ReadCardParamsBuilder's defaults and checks, ReaderJob turning
 * kernel states into reader states until a final one, and ReaderCore's matchers that classify
 * reader and PIN states. ReaderJob is fed through its kernelCallBack, and awaitCompletion returns
 * the final state, or null when none arrives in time.
 */
package io.weldaria.softpos.library

import android.app.Activity
import io.weldaria.softpos.kernelsdk.KernelState
import io.weldaria.softpos.kernelsdk.utils.KernelError
import io.weldaria.softpos.utils.WeldaRiaError
import kotlinx.coroutines.runBlocking
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class ReaderJobTest {

    /**
     * Filled by onReaderStateChanged; the other callbacks are ignored by these tests.
     */
    private val states = mutableListOf<ReaderJobState>()

    private val callBack = object : ReaderJobCallBack {
        override fun onReaderStateChanged(state: ReaderJobState) { states += state }
        override fun onTransactionUiMessage(state: TransactionUiMessage) = Unit
        override fun onReaderError(error: WeldaRiaError) = Unit
        override fun onPaymentNetwork(state: String) = Unit
    }

    /**
     * A complete, valid builder; each test overrides one field to reach a check.
     */
    private fun builder(activity: Activity) = ReadCardParamsBuilder()
        .profileId("profile-1")
        .transactionType(TransactionType.PURCHASE)
        .amount(1250)
        .activity(activity)
        .readerJobCallBack(callBack)

    @Test
    fun builderChecksRequiredFieldsAndAmounts() {
        val activity = Robolectric.buildActivity(Activity::class.java).get()
        val params = builder(activity).build()
        assertEquals(0L, params.otherAmount)
        assertEquals(PinPosition.BOTTOM_CENTER.gravity, params.pinPosition)
        assertNull(params.currencyNumericCode)
        // Overriding the valid 1250 with -1 fails at build; otherAmount is checked the same way.
        assertThrows(IllegalStateException::class.java) { builder(activity).amount(-1).build() }
        assertThrows(IllegalStateException::class.java) { builder(activity).otherAmount(-5).build() }
        // No profileId is set here, so build fails even with valid amounts.
        assertThrows(IllegalStateException::class.java) {
            ReadCardParamsBuilder().transactionType(TransactionType.REFUND).amount(1).activity(activity).readerJobCallBack(callBack).build()
        }
    }

    @Test
    fun kernelStatesBecomeReaderStatesUntilTheFinalOne() = runBlocking {
        val activity = Robolectric.buildActivity(Activity::class.java).get()
        val job = ReaderJob(builder(activity).build())
        job.publish(ReaderJobState.JobStarted)
        job.kernelCallBack.updateReaderState(KernelState.Waiting)
        job.kernelCallBack.updateReaderState(KernelState.Finished)
        // Waiting and Finished do not complete the job; this reader result does.
        job.kernelCallBack.updateReaderState(KernelState.ReaderResult(byteArrayOf(0x5A, 0x01), "02", "03") {})
        job.kernelCallBack.updateReaderState(KernelState.Error(KernelError.CardNotReadyError))

        val result = job.awaitCompletion(1000L) as ReaderJobState.Reader.ReaderResult
        val envelope = JSONObject(result.readerEnvelope.content)
        // The data record is hex-encoded in lower case: bytes 0x5A, 0x01 give 5a01.
        assertEquals("5a01", envelope.getString("data_record"))
        assertEquals("02", envelope.getString("cvm"))
        assertEquals("03", envelope.getString("kernel_id"))
        // The error after the result is dropped: the replayed state is still the result.
        assertEquals(result, job.states.replayCache.single())

        val failed = ReaderJob(builder(activity).build())
        failed.kernelCallBack.updateReaderState(KernelState.Error(KernelError.UnsupportedNfcDeviceError))
        val error = failed.awaitCompletion(1000L) as ReaderJobState.Reader.Error
        // An error alone completes the job, and its message is the kernel error's message.
        assertEquals(KernelError.UnsupportedNfcDeviceError.message, error.niceError.message)
        assertTrue(ReaderCore.ReaderErrorMatcher(error))
        assertFalse(ReaderCore.IsReaderCancelled(error))
        // An unsupported-device error is a reader error but not a cancellation;
        // TransactionCancelledError is a cancellation.
        assertTrue(ReaderCore.IsReaderCancelled(ReaderJobState.Reader.Error(WeldaRiaError.TransactionCancelledError)))

        // Waiting is not final, so awaitCompletion times out after 50 ms and returns null.
        assertNull(ReaderJob(builder(activity).build()).also { it.publish(ReaderJobState.Reader.Waiting) }.awaitCompletion(50L))
    }

    @Test
    fun pinStatesAreMatchedByKindAndCancellation() {
        val cancelled = PinJobState.Pin.Error(WeldaRiaError.TransactionCancelledError)
        val failed = PinJobState.Pin.Error(WeldaRiaError.NetworkError("offline"))
        val done = PinJobState.Pin.Result(ReaderEnvelope("{}"))
        // A PIN error counts as cancelled only when it wraps TransactionCancelledError; a network
        // error is an error but not a cancellation.
        assertTrue(ReaderCore.IsPinCancelled(cancelled))
        assertFalse(ReaderCore.IsPinCancelled(failed))
        assertTrue(ReaderCore.IsPinError(failed))
        assertFalse(ReaderCore.IsPinError(done))
        assertTrue(ReaderCore.IsPinResult(done))
        assertFalse(ReaderCore.IsPinResult(PinJobState.Pin.Entering))
    }
}
