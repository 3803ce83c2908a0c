package io.weldaria.softpos.library

import io.weldaria.softpos.kernelsdk.VasState
import io.weldaria.softpos.utils.WeldaRiaError

internal class ReaderCore {

    internal fun checkDeviceCallback(runner: ReaderEnvelope): suspend () -> Any? = {
        delegate.checkDevice(runner)
    }

    internal object IsReaderResult : (ReaderJobState) -> Boolean {
        override fun invoke(value: ReaderJobState): Boolean {
            return value is ReaderJobState.Reader.ReaderResult
        }
    }

    internal object IsVasResultWithValue : (VasState) -> Boolean {
        override fun invoke(value: VasState): Boolean {
            return value is VasState.Result && value.value != null
        }
    }

    internal object IsReaderCancelled : (ReaderJobState) -> Boolean {
        override fun invoke(value: ReaderJobState): Boolean {
            return value == ReaderJobState.Reader.Error(WeldaRiaError.TransactionCancelledError)
        }
    }

    internal object RejectVasState : (VasState) -> Boolean {
        override fun invoke(value: VasState): Boolean {
            return false
        }
    }

    internal object IsPinError : (PinJobState) -> Boolean {
        override fun invoke(value: PinJobState): Boolean {
            return value is PinJobState.Pin.Error
        }
    }

    internal object IsPinResult : (PinJobState) -> Boolean {
        override fun invoke(value: PinJobState): Boolean {
            return value is PinJobState.Pin.Result
        }
    }

    internal object HasVasResultValue : (VasState) -> Boolean {
        override fun invoke(value: VasState): Boolean {
            return value is VasState.Result && value.value != null
        }
    }

    internal object IsPinCancelled : (PinJobState) -> Boolean {
        override fun invoke(value: PinJobState): Boolean {
            return value == PinJobState.Pin.Error(WeldaRiaError.TransactionCancelledError)
        }
    }

    internal object ReaderErrorMatcher : (ReaderJobState) -> Boolean {
        override fun invoke(value: ReaderJobState): Boolean {
            return value is ReaderJobState.Reader.Error
        }
    }
}
