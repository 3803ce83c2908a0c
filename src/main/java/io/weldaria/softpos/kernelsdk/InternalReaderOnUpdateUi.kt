/*
 * Turns a SpinEMV UI signal into a KernelUiMessage built with the application context and hands it
 * to dispatch together with the reader. It then plays a single tone when the card was read OK, or
 * a double tone when the card must be presented again.
 */
package io.weldaria.softpos.kernelsdk

import io.weldaria.softpos.kernelsdk.utils.Beeper
import io.weldaria.spin.msg.SpinEMVMessageIdentifier
import io.weldaria.spin.msg.SpinEMVMessageSignal
import java.util.Random

/**
 * Top-level Kotlin counterpart for [InternalReader.onUpdateUIRequested].
 */
internal fun runOnUpdateUi(
    signal: SpinEMVMessageSignal,
    self: InternalReader,
) {
    val message: KernelUiMessage =
        signal.buildUiMessage(
            InternalReader.getActivity(self).applicationContext,
        )
    val threadId = Thread.currentThread().id.toInt()
    val randomValue = Random().nextInt()
    val currentThreadId = Thread.currentThread().id.toInt()
    InternalReader.dispatch(
        android.os.Process.getStartUptimeMillis().toInt(),
        arrayOf<Any?>(self, message),
        607714061,
        threadId,
        randomValue,
        -607714049,
        currentThreadId,
    )

    // Play audio depending on status.
    if (signal.getUIMessage().getMessageIdentifier() ==
        SpinEMVMessageIdentifier.SP_MSG_IDENTIFIER_CARD_READ_OK
    ) {
        // The two identifier checks are separate ifs, but one identifier can match only one
        // constant, so each signal plays at most one tone.
        Beeper.getSingleToneTrack().stop()
        Beeper.getSingleToneTrack().play()
    }
    if (signal.getUIMessage().getMessageIdentifier() ==
        SpinEMVMessageIdentifier.SP_MSG_IDENTIFIER_PRESENT_CARD_AGAIN
    ) {
        Beeper.getDoubleToneTrack().stop()
        Beeper.getDoubleToneTrack().play()
    }
}
