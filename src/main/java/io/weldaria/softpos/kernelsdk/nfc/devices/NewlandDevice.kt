/*
 * Wraps the Newland SDK card reader as a WeldariaDeviceManager. It opens one combined contact and
 * contactless search, and the SDK calls back through CardReaderListener when a card is found, when
 * the search times out or is cancelled, or on error. Found-card callbacks power up or activate the
 * card on a coroutine in scope, record currentCardType and then notify the CardListener;
 * transceive uses that type to send APDUs to the matching card. Failures reopen the search unless
 * stopped or awaitingCardRemoval is set; bindActivity stops everything and activate2(true, …)
 * restarts it. cardMutex keeps each open of the reader apart from each reset.
 */
package io.weldaria.softpos.kernelsdk.nfc.devices

import android.app.Activity
import android.content.Context
import android.graphics.Color
import android.graphics.PointF
import android.media.AudioTrack
import android.os.Process
import android.os.SystemClock
import android.text.TextUtils
import android.util.Log
import android.view.Gravity
import android.view.KeyEvent
import android.view.View
import android.view.ViewConfiguration
import android.widget.ExpandableListView
import com.newland.nsdk.core.api.common.card.contact.ContactCardSlot
import com.newland.nsdk.core.api.common.card.contactless.ContactlessCardInfo
import com.newland.nsdk.core.api.common.card.contactless.ContactlessCardType
import com.newland.nsdk.core.api.common.card.magcard.MagCardInfo
import com.newland.nsdk.core.api.common.cardreader.CardReaderListener
import com.newland.nsdk.core.api.common.cardreader.CardReaderParameters
import com.newland.nsdk.core.api.common.cardreader.CardType
import com.newland.nsdk.core.api.common.exception.NSDKException
import com.newland.nsdk.core.api.internal.NSDKModuleManager
import com.newland.nsdk.core.api.internal.card.contact.CPUContactCard
import com.newland.nsdk.core.api.internal.card.contactless.CPUContactlessCard
import com.newland.nsdk.core.api.internal.cardreader.CardReader
import com.newland.nsdk.core.internal.NSDKModuleManagerImpl
import com.newland.nsdk.core.internal.card.contact.CPUContactCardImpl
import com.newland.nsdk.core.internal.card.contactless.CPUContactlessCardImpl
import io.weldaria.softpos.kernelsdk.`KernelCrashReporting$createSentry8$1`
import io.weldaria.softpos.kernelsdk.data.CardType as KernelCardType
import io.weldaria.softpos.kernelsdk.nfc.CardListener
import io.weldaria.softpos.kernelsdk.nfc.WeldariaDeviceManager
import io.weldaria.softpos.kernelsdk.nfc.ReaderException
import io.weldaria.softpos.kernelsdk.utils.CellSignal
import io.weldaria.softpos.kernelsdk.utils.KernelLogger
import io.weldaria.spin.LocalizationField
import io.weldaria.spin.rand.UPN
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.cancelChildren
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import text.decode.state.KeyedDecodeState
import text.decode.state.TableDecodeState

/**
 * The constructor does its SDK work synchronously: it initialises the module manager with the
 * context, then fetches the card reader module.
 */
class NewlandDevice(context: Context) : WeldariaDeviceManager(), CardReaderListener {

    /**
     * Computed once, on the thread that builds the object, because the seed reads that thread's
     * id.
     */
    private val deviceName = decodeKeyed("", (Process.myTid() shr 22) + 1)
    override fun getDeviceName(): String = deviceName
    override fun isAvailable(): Boolean = true
    private val ready = true
    override fun isInitialized(): Boolean = ready
    private val moduleManager: NSDKModuleManager = NSDKModuleManagerImpl.getInstance()
    /**
     * Holds the types last passed to openCardReaders; onError and reopenContactlessReader reuse
     * it, so a narrowed set stays in force until activate2(true) restores both types.
     */
    @Volatile
    private var cardTypes = arrayOf(CardType.CONTACT_CARD, CardType.CONTACTLESS_CARD)
    /**
     * Parent of every coroutine in scope. bindActivity cancels only its children, so the scope can
     * still launch work after a later activate2.
     */
    private val job = Job()
    private val scope = CoroutineScope(Dispatchers.IO + job)
    @Volatile
    private var currentCardType: KernelCardType = KernelCardType.UNDETERMINED
    /**
     * Mutex is not reentrant, so code holding it must launch openCardReaders rather than wait on
     * it inline.
     */
    private val cardMutex = Mutex()
    /**
     * checkActivity and bindActivity write stopped, awaitingCardRemoval and retryJob together
     * under this lock; the reopen paths read stopped under it.
     */
    private val lock = Any()
    private val cardReader: CardReader
    @Volatile
    private var contactlessCard: CPUContactlessCard
    @Volatile
    private var contactCard: CPUContactCard? = null
    @Volatile
    private var contactCardPowered = false
    private var atr: ByteArray? = null
    @Volatile
    private var stopped = false
    @Volatile
    private var contactSearchActive = false
    @Volatile
    private var awaitingCardRemoval = false
    @Volatile
    private var retryJob: Job? = null
    @Volatile
    private var cardListener: CardListener? = null

    override fun setCardListener(p0: CardListener?) {
        this.cardListener = p0
    }

    init {
        moduleManager.init(context)
        cardReader = moduleManager.getModule(
            decodeTable(
                ExpandableListView.getPackedPositionForGroup(0).compareTo(0L),
                (28613 - TextUtils.lastIndexOf("", '0', 0, 0)).toChar(),
                (KeyEvent.getMaxKeyCode() shr 16) + 11
            )
        ) as CardReader
        contactlessCard = CPUContactlessCardImpl()
        
        // Clears any search or activation already open on the reader; errors are ignored because
        // there may be nothing to cancel.
        runCatching { cardReader.cancelCardReader() }
        runCatching { contactlessCard.deactivate() }
    }

    /**
     * Does not reopen the search; the reader stays closed until activate2(true, …) or another
     * openCardReaders call.
     */
    override fun onTimeout() {
        contactSearchActive = false
        KernelLogger.debug(decodeKeyed("", PointF.length(0.0f, 0.0f).compareTo(0.0f) + 1))
    }

    override fun onCancel() {
        contactSearchActive = false
        KernelLogger.debug(decodeKeyed("", 1 - (ViewConfiguration.getKeyRepeatDelay() shr 16)))
    }

    /**
     * Sets MAGNETIC, so a later transceive throws, because only contact and contactless cards are
     * routed. Track bytes become Strings in the platform default charset, and missing tracks stay
     * null.
     */
    override fun onFindMagCard(p0: MagCardInfo?) {
        currentCardType = KernelCardType.MAGNETIC

        val bundle = android.os.Bundle()
        
        val string = decodeTable(
            KeyEvent.keyCodeFromString("") + 48,
            (ViewConfiguration.getScrollBarFadeDuration() shr 16).toChar(),
            6 - PointF.length(0.0f, 0.0f).compareTo(0.0f)
        )

        bundle.putString(string, p0?.track1Data?.let { String(it)})

        val string2 = decodeTable(
            54 - View.MeasureSpec.getSize(0),
            Color.green(0).toChar(),
            6 - TextUtils.getOffsetBefore("", 0)
        )

        bundle.putString(string2, p0?.track2Data?.let { String(it)})
        
        val string3 = decodeKeyed("", 1 - Color.argb(0, 0, 0, 0))

        bundle.putString(string3, p0?.track3Data?.let { String(it)})
        
    }

    override fun onFindContactCard() {
        // Runs on Dispatchers.IO so the SDK callback returns at once. currentCardType is set
        // before powerUp, so after a failed power-up a transceive still takes the contact path and
        // tries to power the card up itself.
        scope.launch {
            runCatching {
                currentCardType = KernelCardType.CONTACT
                val card = CPUContactCardImpl(ContactCardSlot.IC1)
                // Powering down first means a card left powered from an earlier session gets a
                // fresh powerUp and a new ATR.
                runCatching { card.powerDown() }
                atr = card.powerUp()
                contactCard = card
                contactCardPowered = true
                kotlinx.coroutines.delay(35)
                
                KernelLogger.debug("NewlandDevice contact card activated")
                cardListener?.onCardDetected(currentCardType.id)
            }.onFailure {
                contactCardPowered = false
                KernelLogger.error("NewlandDevice contact card activation failed: $it")
                
                KernelLogger.debug(Log.getStackTraceString(it))
                // Checked before activate2, because activate2(true, …) clears stopped and would
                // otherwise undo a stop.
                synchronized(lock) {
                    if (stopped) {
                        return@launch
                    }
                }
                if (awaitingCardRemoval) {
                    return@launch
                }
                activate2(true, null)
            }
        }
    }

    /**
     * A false p0 acts as a full stop through bindActivity; true clears stopped and opens both card
     * types, and the Activity is not used on that path.
     */
    override fun activate2(p0: Boolean, p1: Activity?) {
        if (!p0) {
            bindActivity(p1)
        } else {
            synchronized(lock) {
                stopped = false
            }
            openCardReaders(defaultCardTypes())
        }
    }

    private fun defaultCardTypes(): Array<CardType> {
        return arrayOf(CardType.CONTACT_CARD, CardType.CONTACTLESS_CARD)
    }

    // Access for the delayed reopen of NewlandDeviceOnErrorReopen.kt; onError reopens the same way.
    internal fun getLock(): Any = lock
    internal fun paused(): Boolean = awaitingCardRemoval
    internal fun stopped(): Boolean = stopped
    internal val CARD_TYPES: Array<CardType> get() = cardTypes

    /**
     * cardTypes is recorded at once, even when the open is later skipped because stopped is set.
     * The open runs in its own coroutine and waits for cardMutex, so a call from inside
     * reopenContactlessReader, which holds the mutex, does not deadlock.
     */
    internal fun openCardReaders(types: Array<CardType>) {
        this.cardTypes = types
        scope.launch {
            cardMutex.withLock {
                if (!stopped) {
                    runCatching {
                        KernelLogger.debug("NewlandDevice opening card reader for " + types.joinToString())

                        // 60 is the search timeout handed to the SDK, in whatever unit the SDK
                        // uses; this object receives the callbacks.
                        cardReader.openCardReader(types, 60, readerParameters, this@NewlandDevice)
                        contactSearchActive = true

                    }.onFailure {
                        contactSearchActive = false
                        KernelLogger.error("NewlandDevice openCardReader failed: $it")
                        
                        KernelLogger.debug(Log.getStackTraceString(it))
                    }
                }
            }
        }
    }

    /**
     * Built anew on every read; it limits contactless to Type A and B and contact to slot IC1.
     */
    private val readerParameters: CardReaderParameters
        get() = CardReaderParameters().apply {
            setContactlessCardTypes(arrayOf(ContactlessCardType.TYPE_A, ContactlessCardType.TYPE_B))
            setCardSlots(arrayOf(ContactCardSlot.IC1))
        }

    override fun onFindContactlessCard(
        p0: ContactlessCardType?,
        p1: ContactlessCardInfo?,
    ) {
        scope.launch {
            runCatching {
                currentCardType = KernelCardType.CONTACTLESS
                // Always uses a new card object instead of reusing contactlessCard.
                val card = activateFreshContactlessCard()
                contactlessCard = card
                kotlinx.coroutines.delay(35)
                
                KernelLogger.debug("NewlandDevice contactless card activated type=$p0")
                
                cardListener?.onCardDetected(currentCardType.id)
            }.onFailure {
                KernelLogger.error("NewlandDevice contactless card activation failed: $it")
                
                KernelLogger.debug(Log.getStackTraceString(it))
                // Any failure, including a failed second activation, resets the whole search.
                reopenContactlessReader("activation failure", it)
            }
        }
    }

    /**
     * Retries once, only for NSDKException code -2020; other codes and other exceptions propagate.
     * The retry uses another new instance after deactivating the failed one and waiting 35 ms, and
     * if that activation throws, the error reaches the caller's onFailure.
     */
    private suspend fun activateFreshContactlessCard(): CPUContactlessCard {
        val card = CPUContactlessCardImpl()
        try {
            card.activate()
            return card
        } catch (e: NSDKException) {
            if (e.code != -2020) {
                throw e
            }
            KernelLogger.warn(
                decodeTable(
                    60 - View.MeasureSpec.getMode(0),
                    TextUtils.indexOf("", "").toChar(),
                    67 - KeyEvent.keyCodeFromString("")
                )
            )
            runCatching { card.deactivate() }
            kotlinx.coroutines.delay(35)
        }
        return CPUContactlessCardImpl().also { it.activate() }
    }

    /**
     * Blocking, and runs on the caller's thread. On the contact path, any APDU failure
     * power-cycles the card once and resends; a second failure propagates.
     */
    override fun transceive(p0: ByteArray): ByteArray {
        return when (currentCardType) {
            KernelCardType.CONTACT -> {
                val card = contactCardOrPowerUp()
                runCatching {
                    card.performAPDU(p0)
                }.getOrElse {
                    runCatching { card.powerDown() }
                    contactCardPowered = false
                    contactCardOrPowerUp().performAPDU(p0)
                }
            }

            KernelCardType.CONTACTLESS -> transceiveWithRetry(p0)
            else -> throw ReaderException(
                decodeTable(127 - Color.green(0), Color.blue(0).toChar(), KeyEvent.normalizeMetaState(0) + 19)
            )
        }
    }

    /**
     * Makes up to four attempts, waiting retryDelays before attempts 1 to 3 (25, 75, then 150 ms,
     * 250 ms in all). Trace: SDK errors every time go through attempts 0, 1 and 2, then break at
     * attempt 3. A non-SDK error at attempt 1 breaks after two tries. In both cases the reader is
     * reset and the last error is rethrown.
     */
    private fun transceiveWithRetry(p0: ByteArray): ByteArray {
        var lastError: Throwable? = null
        for (attempt in 0 until 4) {
            if (attempt > 0) {
                val delay = retryDelays[attempt - 1]
                // Thread.sleep clears the interrupt flag when it throws, so the flag is set again
                // for the caller.
                runCatching { Thread.sleep(delay) }.onFailure { Thread.currentThread().interrupt() }
            }
            try {
                return contactlessCard.performAPDU(p0)
            } catch (e: Throwable) {
                lastError = e
                val isSdkError = e is NSDKException
                // Empty for non-SDK errors, so the log text then carries no code.
                val apiErrorCode = (e as? NSDKException)?.let {
                    decodeTable(
                        ExpandableListView.getPackedPositionChild(0L) + 147,
                        (1587 - ViewConfiguration.getZoomControlsTimeout().compareTo(0L)).toChar(),
                        5 - KeyEvent.getModifierMetaStateMask().toByte()
                    ) + it.code
                } ?: ""
                // Retry SDK errors up to three times, any other error only once
                if (attempt < 3 && (isSdkError || attempt == 0)) {
                    KernelLogger.warn(
                        decodeKeyed("", TextUtils.getOffsetBefore("", 0) + 1) + (attempt + 1) +
                            decodeKeyed("", AudioTrack.getMinVolume().compareTo(0.0f) + 1) + apiErrorCode +
                            decodeTable(
                                151 - TextUtils.indexOf("", '0'),
                                (61025 - TextUtils.lastIndexOf("", '0')).toChar(),
                                TextUtils.indexOf("", "") + 12
                            ) + e
                    )
                    continue
                }
                if (!isSdkError) {
                    KernelLogger.warn(
                        decodeKeyed("", 1 - View.MeasureSpec.getSize(0)) + (attempt + 1) +
                            decodeKeyed("", -TextUtils.indexOf("", '0')) + apiErrorCode +
                            decodeKeyed("", ViewConfiguration.getScrollFriction().compareTo(0.0f))
                    )
                }
                break
            }
        }
        KernelLogger.error(decodeKeyed("", (ViewConfiguration.getFadingEdgeLength() shr 16) + 1) + lastError)
        lastError?.let { KernelLogger.debug(Log.getStackTraceString(it)) }
        val reason = decodeKeyed("", SystemClock.elapsedRealtimeNanos().compareTo(0L))
        // The reset runs on its own coroutine, so the exception below reaches the caller while
        // contactlessCard may still be swapped out.
        reopenContactlessReader(
            reason,
            lastError ?: ReaderException(
                decodeTable(
                    KeyEvent.keyCodeFromString("") + 164,
                    (SystemClock.currentThreadTimeMillis().compareTo(-1L) + 44773).toChar(),
                    30 - Gravity.getAbsoluteGravity(0, 0)
                )
            )
        )
        throw lastError ?: ReaderException(
            decodeTable(
                (ViewConfiguration.getFadingEdgeLength() shr 16) + 164,
                (44774 - Color.red(0)).toChar(),
                KeyEvent.getModifierMetaStateMask().toByte() + 31
            )
        )
    }

    /**
     * Launched so that callers, including blocking transceive, return at once. stopped is checked
     * again inside the mutex because a stop may land while this waits. The reset cancels the whole
     * search and sets currentCardType to UNDETERMINED, so transceive throws until the next
     * detection. Returning from inside withLock still releases the mutex.
     */
    private fun reopenContactlessReader(reason: String, error: Throwable) {
        scope.launch {
            cardMutex.withLock {
                synchronized(lock) {
                    if (stopped) {
                        return@launch
                    }
                }
                KernelLogger.info("NewlandDevice reopening contactless reader after $reason")
                runCatching { cardReader.cancelCardReader() }
                runCatching { contactlessCard.deactivate() }
                contactlessCard = CPUContactlessCardImpl()
                currentCardType = KernelCardType.UNDETERMINED
                contactSearchActive = false
                KernelLogger.debug("NewlandDevice contactless reader reset due to: $error")
                // Reopens with cardTypes, normally both types, not only contactless.
                openCardReaders(cardTypes)
            }
        }
    }

    /**
     * Returns the cached card only while it is marked powered. Otherwise it repeats
     * onFindContactCard's power-up with a blocking sleep, because transceive is not suspending. If
     * powerUp throws, the flag stays false and contactCard keeps the older instance.
     */
    private fun contactCardOrPowerUp(): CPUContactCard {
        val current = contactCard
        if (contactCardPowered && current != null) {
            return current
        }
        val card = CPUContactCardImpl(ContactCardSlot.IC1)
        runCatching { card.powerDown() }
        atr = card.powerUp()
        contactCard = card
        contactCardPowered = true
        runCatching { Thread.sleep(35) }
        return card
    }

    /**
     * Returns false when stopped. Otherwise it powers the card down, cancels the search and polls
     * slot IC1 every 200 ms. A present card resets the count, and a failed status read counts as
     * absent. The fifth absent reading in a row, about 800 ms after the first, clears
     * awaitingCardRemoval, reopens both types, then reports onCardRemoved.
     */
    override fun checkActivity(p0: Activity?): Boolean {
        synchronized(lock) {
            if (stopped) {
                return false
            }
            retryJob?.cancel()
            awaitingCardRemoval = true
        }
        
        runCatching { contactCard?.powerDown() }
        contactCardPowered = false
        runCatching { cardReader.cancelCardReader() }
        contactSearchActive = false

        // retryJob is assigned outside the lock, after the flag was set under it.
        retryJob = scope.launch {
            var missingCount = 0
            while (isActive) {
                val present = runCatching {
                    cardReader.checkCardSlotStatus(ContactCardSlot.IC1)
                }.getOrDefault(false)
                if (present) {
                    missingCount = 0
                } else if (++missingCount >= 5) {
                    KernelLogger.info("NewlandDevice ---> contact card removed, resuming detection")
                    awaitingCardRemoval = false
                    activate2(true, p0)
                    cardListener?.onCardRemoved()
                    break
                }
                delay(200)
            }
        }
        return true
    }

    /**
     * stopped is set under the lock first, so coroutines that race with the cancellation see it
     * and skip reopening. cancelChildren then drops pending work, including coroutines waiting on
     * cardMutex, before the hardware is shut down with errors ignored. The Activity is not used.
     */
    override fun bindActivity(p0: Activity?) {
        synchronized(lock) {
            stopped = true
            retryJob?.cancel()
            retryJob = null
            awaitingCardRemoval = false
        }
        job.cancelChildren()
        runCatching { cardReader.cancelCardReader() }
        runCatching { contactlessCard.deactivate() }
        runCatching { contactCard?.powerDown() }
        contactCardPowered = false
        contactSearchActive = false
    }

    /**
     * Logs the SDK code and message, then reopens the same types unless stopped or waiting for
     * removal. The reopen is launched so the SDK's callback thread never waits on cardMutex.
     */
    override fun onError(p0: Int, p1: String?) {
        contactSearchActive = false
        KernelLogger.warn(
            decodeTable(
                (ViewConfiguration.getScrollDefaultDelay() shr 16) + 11,
                (Color.red(0) + 23027).toChar(),
                37 - Color.alpha(0)
            ) + p0 + decodeKeyed("", -TextUtils.lastIndexOf("", '0', 0)) + p1
        )
        scope.launch {
            synchronized(lock) {
                if (stopped) {
                    return@launch
                }
            }
            if (awaitingCardRemoval) {
                return@launch
            }
            openCardReaders(cardTypes)
        }
    }

    companion object {
        @JvmField
        val retryDelays = longArrayOf(25L, 75L, 150L)

        private const val KEYED_STRING_KEY = 6358849033430496353L
        private const val CHAR_TABLE_KEY = -6244981660437405614L
        private val CHAR_TABLE = charArrayOf()

        // Decodes an obfuscated string whose first four characters carry its key
        private fun decodeKeyed(encoded: String?, seed: Int): String {
            // The first four characters act as the key: each later character is XORed with the key
            // character at index % 4 before decodeChar. Only the characters after those four are
            // returned.
            val state = KeyedDecodeState()
            val chars = KeyedDecodeState.prepare(
                KEYED_STRING_KEY xor 0xa5e0ee6c29f53d0eUL.toLong(),
                encoded?.toCharArray(),
                seed
            )
            state.index = 4
            // index is moved only by LocalizationField.advance, so the loop relies on that call to
            // move it forward.
            while (state.index < chars.size) {
                state.offset = state.index - 4
                chars[state.index] = `MelveliaDevice$enableReader$3`.decodeChar(
                    chars[state.index].code xor chars[state.index % 4].code,
                    state.offset,
                    KEYED_STRING_KEY
                )
                LocalizationField.advance(state, state)
            }
            // Interned, so repeated decodes of the same text share one String instance.
            return String(chars, 4, chars.size - 4).intern()
        }

        // Decodes an obfuscated string stored in the shared character table
        private fun decodeTable(start: Int, key: Char, length: Int): String {
            // Reads length entries from CHAR_TABLE starting at start, so start + length must stay
            // within the table. It decodes them into codes in a first pass and narrows them to
            // chars in a second.
            val state = TableDecodeState()
            val codes = LongArray(length)
            state.index = 0
            while (state.index < length) {
                val index = state.index
                codes[index] = UPN.decode(
                    `KernelCrashReporting$createSentry8$1`.toCode(CHAR_TABLE[start + index]),
                    index,
                    CHAR_TABLE_KEY,
                    key
                )
                CellSignal.advance(state, state)
            }
            val chars = CharArray(length)
            state.index = 0
            while (state.index < length) {
                chars[state.index] = codes[state.index].toInt().toChar()
                CellSignal.advance(state, state)
            }
            // Interned, as in decodeKeyed.
            return String(chars).intern()
        }
    }
}
