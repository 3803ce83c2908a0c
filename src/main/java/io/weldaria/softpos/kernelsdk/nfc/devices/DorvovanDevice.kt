/*
 * Adapts the card reader engine from the APIProxy device library to the WeldariaDeviceManager
 * contract. It searches the contactless, contact and swipe slots and sends APDUs to the slot where
 * a card was found. The constructor gets the engine, one CPU card handler per chip slot, and the
 * reader. activate2(true) starts a search on an IO coroutine, and cardInfoListener records the
 * answering slot in cardType, which transceive reads to pick a handler. bindActivity, also reached
 * through activate2(false), clears the enabled flag, stops the search, closes every slot and
 * powers off both handlers.
 */
package io.weldaria.softpos.kernelsdk.nfc.devices

import android.app.Activity
import android.content.Context
import android.media.AudioTrack
import android.os.Bundle
import android.text.TextUtils
import android.view.View
import android.view.ViewConfiguration
import android.widget.ExpandableListView
import com.dorvovan.oaf.apiv3.APIProxy
import com.dorvovan.oaf.apiv3.DeviceEngine
import com.dorvovan.oaf.apiv3.card.cpu.CPUCardHandler
import com.dorvovan.oaf.apiv3.device.reader.CardInfoEntity
import com.dorvovan.oaf.apiv3.device.reader.CardReader
import com.dorvovan.oaf.apiv3.device.reader.CardSlotTypeEnum
import com.dorvovan.oaf.apiv3.device.reader.OnCardInfoListener
import decoder.strings.support.DecodeCursor
import io.weldaria.softpos.kernelsdk.data.CardType
import io.weldaria.softpos.kernelsdk.nfc.CardListener
import io.weldaria.softpos.kernelsdk.nfc.WeldariaDeviceManager
import io.weldaria.softpos.kernelsdk.nfc.ReaderException
import io.weldaria.softpos.kernelsdk.utils.Beeper
import io.weldaria.spin.LocalizationField
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

class DorvovanDevice(context: Context): WeldariaDeviceManager() {
    private val deviceTag: String
    private val deviceEngine: DeviceEngine
    /**
     * Both handlers and the reader are nullable and always used through ?., so a missing one turns
     * its call into a no-op, or makes transceive return null.
     */
    private val iccCardHandler: CPUCardHandler?
    private val rfCardHandler: CPUCardHandler?
    private val cardReader: CardReader?
    private val ioScope = CoroutineScope(Dispatchers.IO)

    /**
     * Written on the caller's thread and read inside IO coroutines; volatile so a coroutine's
     * checks see the latest value.
     */
    @Volatile
    private var isReaderEnabled = false
    private var cardListener: CardListener? = null
    /**
     * Set by the listener when a card is found, and reset to UNDETERMINED on every activation and
     * release; transceive throws unless it is CONTACTLESS or CONTACT.
     */
    private var cardType = CardType.UNDETERMINED

    init {
        val minVolume = AudioTrack.getMinVolume()
        deviceTag = decode("", 1 - (if (minVolume > 0.0f) 1 else if (minVolume == 0.0f) 0 else -1), STRING_KEY)

        deviceEngine     = APIProxy.getDeviceEngine(context.applicationContext)
        rfCardHandler    = deviceEngine.getCPUCardHandler(CardSlotTypeEnum.RF)
        iccCardHandler   = deviceEngine.getCPUCardHandler(CardSlotTypeEnum.ICC1)
        cardReader       = deviceEngine.cardReader


        // Launched rather than called inline, so the constructor returns without waiting for the
        // beeper track to stop.
        ioScope.launch {
            Beeper.getSingleToneTrack().stop()
        }

    }

    override fun getDeviceName(): String {
        return deviceTag
    }

    override fun isAvailable(): Boolean {
        return true
    }

    override fun setCardListener(cardListener: CardListener?) {
        this.cardListener = cardListener
    }

    override fun bindActivity(activity: Activity?) {
        // Cleared before the coroutine is launched, so an activation coroutine that is already
        // running sees false at its next check.
        isReaderEnabled = false

        ioScope.launch {
            cardType = CardType.UNDETERMINED
          
            // Each release step is wrapped on its own, so a step that throws does not skip the
            // ones after it.
            runCatching { cardReader?.stopSearch() }
            runCatching { cardReader?.close(CardSlotTypeEnum.RF) }
            runCatching { cardReader?.close(CardSlotTypeEnum.ICC1) }
            runCatching { cardReader?.close(CardSlotTypeEnum.SWIPE) }
            runCatching { rfCardHandler?.powerOff() }
            runCatching { iccCardHandler?.powerOff() }

        }

    }

    override fun activate2(enable: Boolean, activity: Activity?) {

       isReaderEnabled = enable

        if (isReaderEnabled) {
            ioScope.launch  {
                // Checked again because activate2(false) may have run between the launch and the
                // start of this coroutine.
                if (!isReaderEnabled) return@launch
                val slots = setOf(CardSlotTypeEnum.RF, CardSlotTypeEnum.ICC1, CardSlotTypeEnum.SWIPE)
                // A search left over from an earlier activation is stopped before the three slots
                // are reopened.
                runCatching { cardReader?.stopSearch() }
                slots.forEach { slot ->
                runCatching { cardReader?.open(slot) }
                }
                // Reset so transceive refuses to run until the listener reports the slot for this
                // search.
                cardType = CardType.UNDETERMINED
                runCatching {
                    // The search covers all three slots with a timeout argument of 60, and its
                    // results arrive in cardInfoListener.
                    cardReader?.searchCard(slots.toHashSet(), 60, cardInfoListener)
                }.onFailure {
                    // A search that fails to start is reported only while the reader is still
                    // enabled; the message is a fixed prefix followed by the exception message.
                    if (!isReaderEnabled) return@launch
                    cardListener?.onCardMessage(
                        decode("", (ViewConfiguration.getScrollBarFadeDuration() shr 16) + 1, STRING_KEY) + it.message)
                }
            }
        } else {
            bindActivity(activity)
        }
    }

    /**
     * The APDU goes to the handler of the slot last reported by the listener; MAGNETIC or
     * UNDETERMINED throws ReaderException.
     */
    override fun transceive(apduCommand: ByteArray): ByteArray? = when (cardType) {
        CardType.CONTACTLESS -> rfCardHandler?.exchangeAPDUCmd(apduCommand)
        CardType.CONTACT -> iccCardHandler?.exchangeAPDUCmd(apduCommand)
        else -> throw ReaderException(
            decode("", (ViewConfiguration.getMaximumFlingVelocity() shr 16) + 1, STRING_KEY))
    }

    private val cardInfoListener = object : OnCardInfoListener {

        // The search stops without notifying cardListener, and nothing here restarts it, so
        // searching again needs another activate2(true).
        override fun onMultipleCards() {
            cardReader?.stopSearch()
        }

        override fun onSwipeIncorrect() {
            cardListener?.onCardDetected()
        }

        override fun onCardInfo(resultCode: Int, data: CardInfoEntity?) {
            // Non-zero codes produce a message only while enabled; for resultCode 7 the text is
            // the fixed prefix followed by "7)".
            if (resultCode != 0) {
                if (!isReaderEnabled) return
                cardListener?.onCardMessage(
                    decode("", TextUtils.indexOf("", "", 0, 0), LISTENER_STRING_KEY) + resultCode + ")")
                return
            }
            // Null data, or a null slot on the next line, ends the callback without notifying
            // anyone.
            data ?: return
            when (data.cardExistslot ?: return) {
                CardSlotTypeEnum.RF -> {
                    cardType = CardType.CONTACTLESS
                    cardListener?.onError(CardType.CONTACTLESS.id)
                }
                CardSlotTypeEnum.ICC1 -> {
                    cardType = CardType.CONTACT
                    // The contact card is powered on before the listener is told, and a failure to
                    // power on is ignored.
                    runCatching { iccCardHandler?.powerOn(byteArrayOf(0x40)) }
                    cardListener?.onError(CardType.CONTACT.id)
                }
                CardSlotTypeEnum.SWIPE -> {
                    cardType = CardType.MAGNETIC
                    Bundle().apply {
                        putString(decode("", View.getDefaultSize(0, 0), LISTENER_STRING_KEY), data.tk1)
                        putString(decode("", -1 - ExpandableListView.getPackedPositionForChild(0, 0).compareTo(0L),
                            LISTENER_STRING_KEY), data.tk2)
                        putString(decode("", View.MeasureSpec.getSize(0), LISTENER_STRING_KEY), data.tk3)
                    }
                }
                else -> {}
            }
        }
    }

    private companion object {
        private const val STRING_KEY = -76327141565488209L
        private const val LISTENER_STRING_KEY = -1569574834014487600L

        // Restores a protected string; its first four characters only serve as key material
        private fun decode(encoded: String, offset: Int, key: Long): String {
            val cursor = DecodeCursor()
            val chars = DecodeCursor.prepare(key xor 0xA5E0EE6C29F53D0EuL.toLong(), encoded.toCharArray(), offset)
            cursor.index = 4
            // Each character from index 4 on is combined with one of the first four characters,
            // picked cyclically by index % 4, together with its position counted from 4.
            while (cursor.index < chars.size) {
                cursor.position = cursor.index - 4
                chars[cursor.index] = `MelveliaDevice$enableReader$3`.decodeChar(
                    chars[cursor.index].code xor chars[cursor.index % 4].code, cursor.position, key)
                LocalizationField.advance(cursor, cursor)
            }
            // Only the characters after the four key characters are returned, interned so equal
            // results share one String instance.
            return String(chars, 4, chars.size - 4).intern()
        }
    }
}
