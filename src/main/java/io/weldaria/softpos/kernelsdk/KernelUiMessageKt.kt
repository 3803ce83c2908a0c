/*
 * Builds the KernelUiMessage for a kernel UI signal, holding three localized texts and the
 * signal's hold time. buildUiMessage first maps the message identifier to a fixed set of string
 * resources. Identifiers without such an entry, and CLEAR, go through getStringResourceId, which
 * resolves the identifier's name to a resource id by hash and exact name match. getLocalizedString
 * then loads that id under a locale tag given as a string. The names and locale tags are rebuilt
 * at run time by decodeChars and decodeText from masked tables and seed values, and both helpers
 * return their result through slot 0 of a one-element array. All functions share top-level mutable
 * counters (flagA, flagB and two decode cursors), so some behaviour, such as whether
 * buildUiMessage throws, depends on the order of earlier calls.
 */
package io.weldaria.softpos.kernelsdk

import android.content.Context
import android.content.res.Configuration
import android.graphics.Color
import android.graphics.ImageFormat
import android.graphics.PointF
import android.graphics.drawable.Drawable
import android.media.AudioTrack
import android.os.Process
import android.os.SystemClock
import android.telephony.cdma.CdmaCellLocation
import android.text.AndroidCharacter
import android.text.TextUtils
import android.util.TypedValue
import android.view.KeyEvent
import android.view.MotionEvent
import android.view.View
import android.view.ViewConfiguration
import android.widget.ExpandableListView

import text.decoding.state.DecodeCursor
import text.decoding.state.DecodeState

import io.weldaria.softpos.R
import io.weldaria.softpos.kernelsdk.nfc.devices.ChunkAppender
import io.weldaria.softpos.kernelsdk.utils.KernelError
import io.weldaria.spin.TransactionSequenceCounter
import io.weldaria.spin.msg.SpinEMVMessageIdentifier
import io.weldaria.spin.msg.SpinEMVMessageSignal
import io.weldaria.spin.msg.SpinEMVStatus

import java.util.Locale

/**
 * The returned message carries uiMessage.holdTime unchanged. The three texts come either from a
 * fixed resource trio for known identifiers or from the name-based lookup for everything else.
 */
fun SpinEMVMessageSignal.buildUiMessage(context: Context): KernelUiMessage {
    // flagB is shared file state, so this sum depends on earlier calls. With the initial flagB of
    // 0 it is 93.
    val entryCounter = flagB + 93
    flagA = entryCounter % 128
    var identifier = uiMessage.uiMessage.messageIdentifier
    // An even sum throws ArithmeticException before any string is loaded. With flagB at 0 the sum
    // is 93, which is odd, so the first call continues.
    if (entryCounter % 2 == 0) {
        throw ArithmeticException("/ by zero")
    }
    // Collapses the identifier to a case number for the next when. PRESENT_CARD and
    // INSERT_OR_SWIPE_CARD get different numbers but share one branch below. Any other identifier
    // maps to null, which no branch matches, so all three texts stay null and the fallback lookup
    // runs.
    val messageIdentifier = when (identifier) {
        SpinEMVMessageIdentifier.SP_MSG_IDENTIFIER_APPROVED -> 1
        SpinEMVMessageIdentifier.SP_MSG_IDENTIFIER_PLEASE_ENTER_YOUR_PIN -> 2
        SpinEMVMessageIdentifier.SP_MSG_IDENTIFIER_PLEASE_REMOVE_CARD -> 3
        SpinEMVMessageIdentifier.SP_MSG_IDENTIFIER_INSERT_OR_SWIPE_CARD -> 4
        SpinEMVMessageIdentifier.SP_MSG_IDENTIFIER_PRESENT_CARD -> 5
        SpinEMVMessageIdentifier.SP_MSG_IDENTIFIER_AUTHORIZING_PLEASE_WAIT -> 6
        SpinEMVMessageIdentifier.SP_MSG_IDENTIFIER_PLEASE_INSERT_CARD -> 7
        SpinEMVMessageIdentifier.SP_MSG_IDENTIFIER_PRESENT_CARD_AGAIN -> 8
        SpinEMVMessageIdentifier.SP_MSG_IDENTIFIER_PROCESSING_ERROR -> 9
        SpinEMVMessageIdentifier.SP_MSG_IDENTIFIER_CLEAR -> 10
        else -> null
    }
    // This only updates the shared counter, and the modulo keeps it in 0..127. It has no effect on
    // the texts.
    if (identifier != null) {
        flagB = (flagA + 99) % 128
    }
    // These stay null unless a case below fills them. A null in any one of them sends the code to
    // the name-based fallback after the when.
    var english: String? = null
    var arabic: String? = null
    var turkey: String? = null


    when (messageIdentifier) {
        1 -> {
            arabic = context.getString(R.string.reader_core_approved_ar)
            english = context.getString(R.string.reader_core_approved)
            turkey = context.getString(R.string.reader_core_approved_tr)
        }
        2 -> {
            arabic = context.getString(R.string.reader_core_enter_pin_message_ar)
            english = context.getString(R.string.reader_core_enter_pin_message)
            turkey = context.getString(R.string.reader_core_enter_pin_message_tr)
        }
        3 -> {
            arabic = context.getString(R.string.reader_core_remove_card_ar)
            english = context.getString(R.string.reader_core_remove_card)
            turkey = context.getString(R.string.reader_core_remove_card_tr)
        }
        // The insert-or-swipe and present-card identifiers both show the same
        // present-card-or-device texts.
        4, 5 -> {
            arabic = context.getString(R.string.reader_core_present_card_or_device_ar)
            english = context.getString(R.string.reader_core_present_card_or_device)
            turkey = context.getString(R.string.reader_core_present_card_or_device_tr)
        }
        6 -> {
            arabic = context.getString(R.string.reader_core_please_wait_ar)
            english = context.getString(R.string.reader_core_please_wait)
            turkey = context.getString(R.string.reader_core_please_wait_tr)
        }
        7 -> {
            arabic = context.getString(R.string.reader_core_insert_card_ar)
            english = context.getString(R.string.reader_core_insert_card)
            turkey = context.getString(R.string.reader_core_insert_card_tr)
        }
        8 -> {
            arabic = context.getString(R.string.reader_core_try_again_ar)
            english = context.getString(R.string.reader_core_try_again)
            turkey = context.getString(R.string.reader_core_try_again_tr)
        }
        9 -> {
            arabic = context.getString(R.string.reader_core_processing_error_ar)
            english = context.getString(R.string.reader_core_processing_error)
            turkey = context.getString(R.string.reader_core_processing_error_tr)
            // This shared-counter update happens only on the processing-error path and does not
            // change the returned texts.
            flagA = (flagB + 89) % 128
        }
        // CLEAR sets no text, so it always reaches the fallback. When the status reports a
        // successful card read, the identifier is swapped first, so the fallback resolves the
        // CARD_READ_OK name instead of CLEAR.
        10 -> {
            if (this.uiMessage.status == SpinEMVStatus.SP_MSG_STATUS_CARD_READ_SUCCESSFULLY) {
                identifier = SpinEMVMessageIdentifier.SP_MSG_IDENTIFIER_CARD_READ_OK
            }
        }
    }

    // Fallback for identifiers without a fixed entry. All three texts are rebuilt from one
    // resource id, each loaded under its own locale tag decoded at run time. If the identifier's
    // name has no match, the id is 0 and every text becomes an empty string.
    if (english == null || arabic == null || turkey == null) {
        val constant = identifier.stringName
        // Returns 0 for unmatched names, and getLocalizedString turns 0 into an empty string.
        val stringId = getStringResourceId(constant)

        // decodeChars writes its result into slot 0 of this one-element array. The value is cast
        // to String and interned before it is used as the tag for `arabic`.
        val decoded = arrayOfNulls<Any>(1)
        decodeChars(intArrayOf(), "", true, decoded)
        arabic = context.getLocalizedString(stringId, (decoded[0] as String).intern())

        // The arguments come from platform calls with fixed inputs. For example, Color.green(0) is
        // 0, which gives a header of 101.
        val header = (Color.green(0) + 101).toByte()
        val variant = TextUtils.getTrimmedLength("").toShort()
        val zoomControlsTimeout = ViewConfiguration.getZoomControlsTimeout()
        // compareTo yields -1, 0 or 1, so key is one of 979379746..979379748.
        val key = 979379747 + zoomControlsTimeout.compareTo(0L)
        val complexToFraction = TypedValue.complexToFraction(0, 0.0f, 0.0f)
        // The sign test maps the float to -1, 0 or 1 before it is added to the literal.
        val salt = -423661810 + (if (complexToFraction > 0.0f) 1 else if (complexToFraction == 0.0f) 0 else -1)
        // resolveSizeAndState(0, 0, 0) returns 0, because a zero measure spec is UNSPECIFIED and
        // the size passed is 0, so spread is -52.
        val spread = -52 - View.resolveSizeAndState(0, 0, 0)
        val decodedSecond = arrayOfNulls<Any>(1)
        decodeText(header, variant, key, salt, spread, decodedSecond)
        // All three lookups use the same stringId, so the texts differ only by the locale they are
        // loaded under.
        english = context.getLocalizedString(stringId, (decodedSecond[0] as String).intern())

        // Same recipe as above with other constants. Color.green(0) is 0, so header is 53.
        val header1 = (Color.green(0) + 53).toByte()
        val elapsedRealtimeNanos = SystemClock.elapsedRealtimeNanos()
        // compareTo gives -1, 0 or 1, so variant is one of -2, -1 or 0.
        val variant1 = (elapsedRealtimeNanos.compareTo(0L) - 1).toShort()
        val key1 = 979379750 - (ViewConfiguration.getFadingEdgeLength() shr 16)
        val salt1 = TextUtils.getOffsetAfter("", 0) - 423661795
        val currentThreadTimeMillis = SystemClock.currentThreadTimeMillis()
        // Thread CPU time in milliseconds is not negative, so compareTo(-1L) gives 1 and spread is
        // -52.
        val spread1 = currentThreadTimeMillis.compareTo(-1L) - 53
        val decodedThird = arrayOfNulls<Any>(1)
        decodeText(header1, variant1, key1, salt1, spread1, decodedThird)
        turkey = context.getLocalizedString(stringId, (decodedThird[0] as String).intern())
    }


    // Only the texts are built here. holdTime passes straight through from the signal.
    return KernelUiMessage(
        messageAr = arabic,
        messageEn = english,
        messageTr = turkey,
        holdTime = uiMessage.holdTime
    )
}


/**
 * Loads one resource under a given language tag without touching the caller's configuration. The
 * Configuration is copied, its locale replaced, and a separate context created from it.
 */
private fun Context.getLocalizedString(value: Int, locale: String): String {
    var counter = flagA
    flagB = (counter + 15) % 128
    // Id 0 is what getStringResourceId returns for unmatched names. Returning an empty string here
    // avoids asking Resources for id 0, which would throw Resources.NotFoundException.
    if (value == 0) {
        counter += 71
        flagB = counter % 128
        return ""
    }
    // Copying matters here: changing the locale on resources.configuration itself would alter the
    // caller's context. Locale(locale) treats the string as a language code.
    val config = Configuration(resources.configuration).apply {
        setLocale(Locale(locale))
    }
    // A new configuration context is created on each call, and nothing here caches it.
    val localizedContext = createConfigurationContext(config)
    return localizedContext.resources.getString(value)
}


// Maps a message identifier name to its string resource; the names compared against are stored encoded.
private fun getStringResourceId(constant: String): Int {
    // Dispatch is two-step. The hash picks a branch, then the decoded candidate name is compared
    // for equality, so a different name with the same hash still yields 0.
    return when (constant.hashCode()) {
        -2002913133 -> {
            val decoded = arrayOfNulls<Any>(1)
            decodeChars(intArrayOf(), null, true, decoded)
            // In Kotlin, != on Strings is structural equality, so intern() does not change the
            // outcome of the comparison.
            if (constant != (decoded[0] as String).intern()) 0 else R.string.UNLOCK_PHONE
        }
        -1942763993 -> {
            val decoded = arrayOfNulls<Any>(1)
            decodeChars(intArrayOf(), "", true, decoded)
            if (constant != (decoded[0] as String).intern()) 0 else R.string.CALL_YOUR_BANK
        }
        -1934800666 -> {
            // Shifting a value below 65536 right by 16 gives 0. With the usual small tap timeouts,
            // header is therefore -15 and variant is 0.
            val header = ((ViewConfiguration.getTapTimeout() shr 16) - 15).toByte()
            val variant = (ViewConfiguration.getDoubleTapTimeout() shr 16).toShort()
            val key = 979379845 - Color.green(0)
            val salt = TextUtils.getCapsMode("", 0, 0) - 423661831
            val spread = (ViewConfiguration.getScrollDefaultDelay() shr 16) - 52
            val decoded = arrayOfNulls<Any>(1)
            decodeText(header, variant, key, salt, spread, decoded)
            if (constant != (decoded[0] as String).intern()) 0 else R.string.PIN_OK
        }
        -1913641991 -> {
            val decoded = arrayOfNulls<Any>(1)
            decodeChars(intArrayOf(), "", false, decoded)
            if (constant != (decoded[0] as String).intern()) 0 else R.string.CARD_ERROR
        }
        -1253519308 -> {
            // convertQuartSecToDecDegrees(0) is 0.0, so the sign test gives 0 and header is 5.
            val degrees = CdmaCellLocation.convertQuartSecToDecDegrees(0)
            val header = (5 - (if (degrees > 0.0) 1 else if (degrees == 0.0) 0 else -1)).toByte()
            val variant = (TextUtils.indexOf("", '0') + 1).toShort()
            val key = ExpandableListView.getPackedPositionType(0L) + 979380026
            val salt = TextUtils.indexOf("", "", 0) - 423661831
            val spread = View.resolveSize(0, 0) - 52
            val decoded = arrayOfNulls<Any>(1)
            decodeText(header, variant, key, salt, spread, decoded)
            if (constant != (decoded[0] as String).intern()) 0 else R.string.PRESENT_CARD
        }
        -1194591378 -> {
            val decoded = arrayOfNulls<Any>(1)
            decodeChars(intArrayOf(), "", true, decoded)
            if (constant != (decoded[0] as String).intern()) 0 else R.string.PIN_ENTER
        }
        -1066105235 -> {
            // Process.getElapsedCpuTime is the process CPU time in milliseconds. compareTo(0L)
            // reduces it to -1, 0 or 1, so header lies in -4..-2.
            val elapsedCpuTime = Process.getElapsedCpuTime()
            val header = (elapsedCpuTime.compareTo(0L) - 3).toByte()
            val variant = (ViewConfiguration.getKeyRepeatTimeout() shr 16).toShort()
            val complexToFloat = TypedValue.complexToFloat(0)
            val key = 979379936 - (if (complexToFloat > 0.0f) 1 else if (complexToFloat == 0.0f) 0 else -1)
            val salt = -423661828 - Drawable.resolveOpacity(0, 0)
            val spread = -52 - TextUtils.indexOf("", "")
            val decoded = arrayOfNulls<Any>(1)
            decodeText(header, variant, key, salt, spread, decoded)
            if (constant != (decoded[0] as String).intern()) 0 else R.string.SELECT_APPLICATION
        }
        -912134479 -> {
            val decoded = arrayOfNulls<Any>(1)
            decodeChars(intArrayOf(), "", true, decoded)
            // On a hash match with a different name, this branch also updates flagB before
            // returning 0. The counter is the only side effect.
            if (constant != (decoded[0] as String).intern()) {
                flagB = (flagA + 101) % 128
                0
            } else R.string.USE_MAG_STRIPE
        }
        -861557981 -> {
            val complexToFraction = TypedValue.complexToFraction(0, 0.0f, 0.0f)
            val header = ((if (complexToFraction > 0.0f) 1 else if (complexToFraction == 0.0f) 0 else -1) - 57).toByte()
            val variant = TextUtils.getCapsMode("", 0, 0).toShort()
            val degrees = CdmaCellLocation.convertQuartSecToDecDegrees(0)
            val key = (if (degrees > 0.0) 1 else if (degrees == 0.0) 0 else -1) + 979379763
            val salt = TextUtils.lastIndexOf("", '0', 0, 0) - 423661845
            val spread = -52 - TextUtils.indexOf("", "")
            val decoded = arrayOfNulls<Any>(1)
            decodeText(header, variant, key, salt, spread, decoded)
            if (constant != (decoded[0] as String).intern()) 0 else R.string.AMOUNT_OK
        }
        -859813610 -> {
            val decoded = arrayOfNulls<Any>(1)
            decodeChars(intArrayOf(), "", true, decoded)
            // Same pattern as above: a name mismatch updates flagA and returns 0.
            if (constant != (decoded[0] as String).intern()) {
                flagA = (flagB + 51) % 128
                0
            } else R.string.PLEASE_REMOVE_CARD
        }
        -794012354 -> {
            val header = (TextUtils.indexOf("", '0', 0) + 67).toByte()
            val length = PointF.length(0.0f, 0.0f)
            val variant = (if (length > 0.0f) 1 else if (length == 0.0f) 0 else -1).toShort()
            // key and salt use the same getBitsPerPixel(0) call with opposite signs, so any change
            // in its result moves both.
            val key = 979379850 - ImageFormat.getBitsPerPixel(0)
            val salt = ImageFormat.getBitsPerPixel(0) - 423661825
            val spread = -52 - (ViewConfiguration.getTapTimeout() shr 16)
            val decoded = arrayOfNulls<Any>(1)
            decodeText(header, variant, key, salt, spread, decoded)
            if (constant != (decoded[0] as String).intern()) 0 else R.string.USE_CHIP_READER
        }
        -728191167 -> {
            // AndroidCharacter.getMirror('0') returns '0' unchanged because digits have no mirror,
            // so header is 168 - 48 = 120.
            val header = (168 - AndroidCharacter.getMirror('0').code).toByte()
            // Process.myPid() shr 22 is 0 for any pid below 4194304, which gives a variant of 0.
            val variant = (Process.myPid() shr 22).toShort()
            val key = 979379904 - KeyEvent.getDeadChar(0, 0)
            val salt = MotionEvent.axisFromString("") - 423661837
            val degrees = CdmaCellLocation.convertQuartSecToDecDegrees(0)
            val spread = (if (degrees > 0.0) 1 else if (degrees == 0.0) 0 else -1) - 52
            val decoded = arrayOfNulls<Any>(1)
            decodeText(header, variant, key, salt, spread, decoded)
            // A hash match whose decoded name differs updates flagA before returning 0.
            if (constant != (decoded[0] as String).intern()) {
                flagA = (flagB + 99) % 128
                0
            } else R.string.INSERT_SWIPE_OR_TRY_ANOTHER_CARD
        }
        -683851259 -> {
            val header = (-67 - (ViewConfiguration.getEdgeSlop() shr 16)).toByte()
            val variant = (TextUtils.lastIndexOf("", '0') + 1).toShort()
            // getThreadPriority returns -20..19. Adding 20 gives 0..39, and shr 6 maps that to 0,
            // so key is the literal alone.
            val key = ((Process.getThreadPriority(0) + 20) shr 6) + 979379974
            // makeMeasureSpec(0, 0) packs size 0 with mode 0 into 0, and getMode(0) is also 0, so
            // salt and spread are the literals.
            val salt = View.MeasureSpec.makeMeasureSpec(0, 0) - 423661831
            val spread = View.MeasureSpec.getMode(0) - 52
            val decoded = arrayOfNulls<Any>(1)
            decodeText(header, variant, key, salt, spread, decoded)
            if (constant != (decoded[0] as String).intern()) 0 else R.string.PLEASE_ENTER_YOUR_PIN
        }
        -669411327 -> {
            val decoded = arrayOfNulls<Any>(1)
            decodeChars(intArrayOf(), "", false, decoded)
            if (constant != (decoded[0] as String).intern()) 0 else R.string.PLEASE_INSERT_CARD
        }
        -662444229 -> {
            val decoded = arrayOfNulls<Any>(1)
            decodeChars(intArrayOf(), "", true, decoded)
            if (constant != (decoded[0] as String).intern()) 0 else R.string.SELECT_LANGUAGE
        }
        -532185727 -> {
            val decoded = arrayOfNulls<Any>(1)
            decodeChars(intArrayOf(), "", true, decoded)
            if (constant != (decoded[0] as String).intern()) 0 else R.string.CANCEL_OR_ENTER
        }
        -369577025 -> {
            val complexToFraction = TypedValue.complexToFraction(0, 0.0f, 0.0f)
            val header = (-39 - (if (complexToFraction > 0.0f) 1 else if (complexToFraction == 0.0f) 0 else -1)).toByte()
            // combineMeasuredStates ORs its two arguments, so (0, 0) gives a variant of 0.
            val variant = View.combineMeasuredStates(0, 0).toShort()
            val key = 979379800 - (ViewConfiguration.getKeyRepeatDelay() shr 16)
            val salt = ExpandableListView.getPackedPositionChild(0L) - 423661841
            val spread = -53 - TextUtils.lastIndexOf("", '0', 0, 0)
            val decoded = arrayOfNulls<Any>(1)
            decodeText(header, variant, key, salt, spread, decoded)
            if (constant != (decoded[0] as String).intern()) 0 else R.string.ENTER_AMOUNT
        }
        -160365668 -> {
            val decoded = arrayOfNulls<Any>(1)
            decodeChars(intArrayOf(), "", true, decoded)
            if (constant != (decoded[0] as String).intern()) 0 else R.string.TRY_AGAIN
        }
        -157160793 -> {
            val decoded = arrayOfNulls<Any>(1)
            decodeChars(intArrayOf(), "", false, decoded)
            if (constant != (decoded[0] as String).intern()) 0 else R.string.NOT_AUTHORIZED
        }
        -53664719 -> {
            val header = (View.getDefaultSize(0, 0) + 49).toByte()
            val variant = Color.red(0).toShort()
            val key = 979380003 + (ViewConfiguration.getScrollBarSize() shr 8)
            // AudioTrack.getMaxVolume() returns 1.0f, so the sign test gives 1 and salt is
            // -423661846.
            val maxVolume = AudioTrack.getMaxVolume()
            val salt = -423661845 - (if (maxVolume > 0.0f) 1 else if (maxVolume == 0.0f) 0 else -1)
            val spread = (ViewConfiguration.getEdgeSlop() shr 16) - 52
            val decoded = arrayOfNulls<Any>(1)
            decodeText(header, variant, key, salt, spread, decoded)
            if (constant != (decoded[0] as String).intern()) 0 else R.string.AUTHORIZING_PLEASE_WAIT
        }
        2402104 -> {
            val decoded = arrayOfNulls<Any>(1)
            decodeChars(intArrayOf(), "", false, decoded)
            if (constant != (decoded[0] as String).intern()) 0 else R.string.NONE
        }
        64208429 -> {
            val decoded = arrayOfNulls<Any>(1)
            decodeChars(intArrayOf(), "", false, decoded)
            if (constant != (decoded[0] as String).intern()) 0 else R.string.CLEAR
        }
        95067306 -> {
            val header = ((ViewConfiguration.getLongPressTimeout() shr 16) + 118).toByte()
            val variant = (ViewConfiguration.getScrollBarFadeDuration() shr 16).toShort()
            val key = 979379752 - Color.blue(0)
            val salt = (Process.myTid() shr 22) - 423661831
            val spread = -52 - (ViewConfiguration.getMaximumFlingVelocity() shr 16)
            val decoded = arrayOfNulls<Any>(1)
            decodeText(header, variant, key, salt, spread, decoded)
            if (constant != (decoded[0] as String).intern()) 0 else R.string.PLEASE_WAIT
        }
        215424167 -> {
            val decoded = arrayOfNulls<Any>(1)
            decodeChars(intArrayOf(), "", false, decoded)
            if (constant != (decoded[0] as String).intern()) 0 else R.string.CONTINUE
        }
        335705973 -> {
            val decoded = arrayOfNulls<Any>(1)
            decodeChars(intArrayOf(), "", false, decoded)
            if (constant != (decoded[0] as String).intern()) 0 else R.string.PRESENT_CARD_AGAIN
        }
        652635059 -> {
            val header = ((ViewConfiguration.getMaximumFlingVelocity() shr 16) - 116).toByte()
            val variant = (TextUtils.indexOf("", '0', 0, 0) + 1).toShort()
            val key = 979379892 - (ViewConfiguration.getTapTimeout() shr 16)
            val salt = -423661833 - TextUtils.getTrimmedLength("")
            val degrees = CdmaCellLocation.convertQuartSecToDecDegrees(0)
            val spread = (if (degrees > 0.0) 1 else if (degrees == 0.0) 0 else -1) - 52
            val decoded = arrayOfNulls<Any>(1)
            decodeText(header, variant, key, salt, spread, decoded)
            if (constant != (decoded[0] as String).intern()) 0 else R.string.NOT_ACCEPTED
        }
        740915729 -> {
            val decoded = arrayOfNulls<Any>(1)
            decodeChars(intArrayOf(), "", true, decoded)
            if (constant != (decoded[0] as String).intern()) 0 else R.string.CONFIRM_APPLICATION
        }
        846822844 -> {
            val decoded = arrayOfNulls<Any>(1)
            decodeChars(intArrayOf(), "", false, decoded)
            if (constant != (decoded[0] as String).intern()) 0 else R.string.PROCESSING_ERROR
        }
        859611579 -> {
            val header = (-118 - (ViewConfiguration.getKeyRepeatTimeout() shr 16)).toByte()
            val variant = Color.red(0).toShort()
            // The same thread-priority expression as above adds 0, so key equals the literal.
            val key = ((Process.getThreadPriority(0) + 20) shr 6) + 979379812
            val salt = -423661839 - TextUtils.lastIndexOf("", '0')
            val spread = View.combineMeasuredStates(0, 0) - 52
            val decoded = arrayOfNulls<Any>(1)
            decodeText(header, variant, key, salt, spread, decoded)
            if (constant != (decoded[0] as String).intern()) 0 else R.string.INCORRECT_PIN
        }
        907287315 -> {
            val header = (View.resolveSize(0, 0) + 89).toByte()
            val variant = View.MeasureSpec.getSize(0).toShort()
            val key = 979379825 + (ViewConfiguration.getPressedStateDuration() shr 16)
            val salt = -423661831 - Color.alpha(0)
            val degrees = CdmaCellLocation.convertQuartSecToDecDegrees(0)
            val spread = -52 - (if (degrees > 0.0) 1 else if (degrees == 0.0) 0 else -1)
            val decoded = arrayOfNulls<Any>(1)
            decodeText(header, variant, key, salt, spread, decoded)
            if (constant != (decoded[0] as String).intern()) 0 else R.string.PROCESSING
        }
        1094271850 -> {
            val maxVolume = AudioTrack.getMaxVolume()
            val header = (-50 - (if (maxVolume > 0.0f) 1 else if (maxVolume == 0.0f) 0 else -1)).toByte()
            val variant = Drawable.resolveOpacity(0, 0).toShort()
            val key = 979379866 - View.resolveSizeAndState(0, 0, 0)
            val salt = View.MeasureSpec.makeMeasureSpec(0, 0) - 423661846
            val spread = ExpandableListView.getPackedPositionGroup(0L) - 52
            val decoded = arrayOfNulls<Any>(1)
            decodeText(header, variant, key, salt, spread, decoded)
            if (constant != (decoded[0] as String).intern()) 0 else R.string.APPROVED_PLEASE_SIGN
        }
        1236362731 -> {
            val header = ((ViewConfiguration.getScrollBarFadeDuration() shr 16) - 69).toByte()
            // KeyEvent.getMaxKeyCode() is far below 65536, so shr 16 gives 0 and variant is 0.
            val variant = (KeyEvent.getMaxKeyCode() shr 16).toShort()
            val key = 979379954 + ((Process.getThreadPriority(0) + 20) shr 6)
            val maxVolume = AudioTrack.getMaxVolume()
            val salt = -423661837 - (if (maxVolume > 0.0f) 1 else if (maxVolume == 0.0f) 0 else -1)
            val spread = -52 - KeyEvent.normalizeMetaState(0)
            val decoded = arrayOfNulls<Any>(1)
            decodeText(header, variant, key, salt, spread, decoded)
            if (constant != (decoded[0] as String).intern()) 0 else R.string.INSERT_OR_SWIPE_CARD
        }
        1322891736 -> {
            val decoded = arrayOfNulls<Any>(1)
            decodeChars(intArrayOf(), "", false, decoded)
            if (constant != (decoded[0] as String).intern()) 0 else R.string.SEE_PHONE_FOR_INSTRUCTIONS
        }
        1523555721 -> {
            val header = (120 - Drawable.resolveOpacity(0, 0)).toByte()
            val variant = (ViewConfiguration.getFadingEdgeLength() shr 16).toShort()
            val key = 979379772 + (KeyEvent.getMaxKeyCode() shr 16)
            val zoomControlsTimeout = ViewConfiguration.getZoomControlsTimeout()
            val salt = -423661832 + zoomControlsTimeout.compareTo(0L)
            val spread = -52 - Color.green(0)
            val decoded = arrayOfNulls<Any>(1)
            decodeText(header, variant, key, salt, spread, decoded)
            if (constant != (decoded[0] as String).intern()) 0 else R.string.PLEASE_PRESENT_ONE_CARD_ONLY
        }
        1552927876 -> {
            val header = (-65 - ((Process.getThreadPriority(0) + 20) shr 6)).toByte()
            val globalActionKeyTimeout = ViewConfiguration.getGlobalActionKeyTimeout()
            // compareTo gives -1, 0 or 1, so variant is 2, 1 or 0.
            val variant = (1 - globalActionKeyTimeout.compareTo(0L)).toShort()
            // A child packed position sets the top bit for the child type, so the value is
            // negative, compareTo(0L) gives -1, and key is 979379835.
            val packedPositionForChild = ExpandableListView.getPackedPositionForChild(0, 0)
            val key = packedPositionForChild.compareTo(0L) + 979379836
            val salt = TextUtils.lastIndexOf("", '0') - 423661830
            val elapsedRealtimeNanos = SystemClock.elapsedRealtimeNanos()
            val spread = -51 - elapsedRealtimeNanos.compareTo(0L)
            val decoded = arrayOfNulls<Any>(1)
            decodeText(header, variant, key, salt, spread, decoded)
            if (constant != (decoded[0] as String).intern()) 0 else R.string.PIN_CANCEL
        }
        1795471094 -> {
            val decoded = arrayOfNulls<Any>(1)
            decodeChars(intArrayOf(), "", false, decoded)
            if (constant != (decoded[0] as String).intern()) 0 else R.string.CARD_READ_OK
        }
        1934443608 -> {
            val header = (View.combineMeasuredStates(0, 0) - 76).toByte()
            val variant = View.getDefaultSize(0, 0).toShort()
            val key = View.resolveSize(0, 0) + 979379886
            val salt = -423661846 - (ViewConfiguration.getJumpTapTimeout() shr 16)
            val spread = -52 - KeyEvent.getDeadChar(0, 0)
            val decoded = arrayOfNulls<Any>(1)
            decodeText(header, variant, key, salt, spread, decoded)
            if (constant != (decoded[0] as String).intern()) 0 else R.string.AMOUNT
        }
        1951082306 -> {
            val decoded = arrayOfNulls<Any>(1)
            decodeChars(intArrayOf(), "", false, decoded)
            if (constant != (decoded[0] as String).intern()) 0 else R.string.WELCOME
        }
        1967871671 -> {
            val header = (Drawable.resolveOpacity(0, 0) - 40).toByte()
            val variant = KeyEvent.normalizeMetaState(0).toShort()
            val degrees = CdmaCellLocation.convertQuartSecToDecDegrees(0)
            val key = 979379995 + (if (degrees > 0.0) 1 else if (degrees == 0.0) 0 else -1)
            val currentThreadTimeMillis = SystemClock.currentThreadTimeMillis()
            val salt = -423661845 - currentThreadTimeMillis.compareTo(-1L)
            // These are two separate clock reads. Each one contributes only its sign through
            // compareTo.
            val currentThreadTimeMillis1 = SystemClock.currentThreadTimeMillis()
            val spread = currentThreadTimeMillis1.compareTo(-1L) - 53
            val decoded = arrayOfNulls<Any>(1)
            decodeText(header, variant, key, salt, spread, decoded)
            if (constant != (decoded[0] as String).intern()) 0 else R.string.APPROVED
        }
        2078851286 -> {
            val header = (-118 - View.getDefaultSize(0, 0)).toByte()
            val complexToFraction = TypedValue.complexToFraction(0, 0.0f, 0.0f)
            val variant = (if (complexToFraction > 0.0f) 1 else if (complexToFraction == 0.0f) 0 else -1).toShort()
            val key = (ViewConfiguration.getDoubleTapTimeout() shr 16) + 979380038
            val salt = -423661839 - TextUtils.indexOf("", '0')
            val spread = -52 - (ViewConfiguration.getScrollDefaultDelay() shr 16)
            val decoded = arrayOfNulls<Any>(1)
            decodeText(header, variant, key, salt, spread, decoded)
            if (constant != (decoded[0] as String).intern()) 0 else R.string.INSERT_CARD
        }
        else -> 0
    }
}

// Rolling counters updated along the decoding paths.
private var decodeCursorA: Int = 0
/**
 * Every update has the form (other + n) % 128 on non-negative values, which keeps both cursors in
 * 0..127.
 */
private var decodeCursorB: Int = 1
/**
 * flagA and flagB are shared by buildUiMessage, getLocalizedString and getStringResourceId.
 * buildUiMessage reads flagB to decide whether to throw, so earlier calls affect later ones.
 */
private var flagA: Int = 1
private var flagB: Int = 0
/**
 * shortTable starts null. decodeText reads it only on paths where byteTable is null.
 */
private var shortTable: ShortArray? = null
/**
 * decodeChars unmasks this table into a fresh array before slicing it, so the stored contents are
 * not changed in place.
 */
private var charTable: CharArray? = CharArray(0)
/**
 * The + 1, shr 0 and xor 0 leave these literals as computed. decodeText reads offsetSeed, mixSeed
 * and hashSeed, and nothing in the file reassigns them.
 */
private var offsetSeed: Int = -1348723311 + 1
private var mixSeed: Int = 1778631805 shr 0
private var hashSeed: Int = 1933792537 xor 0
/**
 * byteTable starts as an empty array rather than null, so the byte-table branches of decodeText
 * are the ones taken.
 */
private var byteTable: ByteArray? = ByteArray(0)

/**
 * XOR with this 64-bit mask is undone by XOR with the same mask. After toInt, toByte or toShort,
 * only the low bits of the mask take part.
 */
private val DECODE_MASK: Long = 0xf71adfef6a03c44eUL.toLong()

// Rebuilds an encoded string from the char table: chained per-char mixing, rotation, optional reversal and shift.
private fun decodeChars(params: IntArray, input: String?, skip: Boolean, sink: Array<Any?>) {
    // bytes stays null when input is null, which skips the chaining pass entirely.
    var bytes: ByteArray? = null
    if (input != null) {
        decodeCursorB = (decodeCursorA + 77) % 128
        bytes = input.toByteArray(charset(""))
    }
    // w.messageTypeIndex serves as the loop index for each pass below, and each pass resets it to
    // 0 first.
    val w = DecodeCursor()
    // params must hold at least four ints, in the order start, length, shift, rotation. start +
    // length must fit inside the char table.
    val start = params[0]
    val length = params[1]
    val shift = params[2]
    val rotation = params[3]
    // Unmasking goes into a new array, so charTable keeps its masked contents for the next call.
    var table = charTable
    if (table != null) {
        val unmasked = CharArray(table.size)
        for (index in table.indices) {
            unmasked[index] = TransactionSequenceCounter.unmaskChar(table[index])
        }
        table = unmasked
    }
    var chars = CharArray(length)
    System.arraycopy(table, start, chars, 0, length)
    if (bytes != null) {
        val chained = CharArray(length)
        w.messageTypeIndex = 0
        var previous = '\u0000'
        // Each output char depends on the previous output char, so a change at one position alters
        // every later one. The byte at the same index picks the mixer: 1 selects
        // combineWithPrevious and anything else blendWithPrevious. bytes must be at least length
        // long.
        while (w.messageTypeIndex < length) {
            if (bytes[w.messageTypeIndex].toInt() == 1) {
                chained[w.messageTypeIndex] = KernelState.PinRequested.combineWithPrevious(chars[w.messageTypeIndex], previous)
                decodeCursorB = (decodeCursorA + 73) % 128
            } else {
                chained[w.messageTypeIndex] = VasMerchant.blendWithPrevious(chars[w.messageTypeIndex], previous)
            }
            previous = chained[w.messageTypeIndex]
            // Nothing else in this loop changes w.messageTypeIndex, so the loop ends only if
            // advanceCursor raises it.
            KernelState.PinRequested.advanceCursor(w, w)
        }
        chars = chained
    }
    // This is a left rotation by rotation places, and rotation must not exceed length or split
    // goes negative. Example: "abcde" with rotation 2 gives split 3, with a and b moved to
    // positions 3 and 4, giving "cdeab".
    if (rotation > 0) {
        decodeCursorB = (decodeCursorA + 73) % 128
        val copy = CharArray(length)
        System.arraycopy(chars, 0, copy, 0, length)
        val split = length - rotation
        System.arraycopy(copy, 0, chars, split, rotation)
        System.arraycopy(copy, rotation, chars, 0, split)
    }
    // When skip is true the order is reversed, so "abc" becomes "cba". This runs after rotation
    // and before the shift.
    if (skip) {
        val reversed = CharArray(length)
        w.messageTypeIndex = 0
        while (w.messageTypeIndex < length) {
            reversed[w.messageTypeIndex] = chars[length - w.messageTypeIndex - 1]
            w.messageTypeIndex++
        }
        chars = reversed
    }
    // Subtracts params[2], the same value as shift, from every char code. With shift 3, 'd' (100)
    // becomes 'a' (97), and a shift of 0 or less leaves the chars unchanged.
    if (shift > 0) {
        w.messageTypeIndex = 0
        while (w.messageTypeIndex < length) {
            chars[w.messageTypeIndex] = (chars[w.messageTypeIndex].code - params[2]).toChar()
            w.messageTypeIndex++
        }
    }
    // Callers read the result from sink[0] and cast it to String.
    sink[0] = String(chars)
}

// Rebuilds an encoded string by walking the byte or short table backwards, each char derived from the previous one.
private fun decodeText(header: Byte, variant: Short, key: Int, salt: Int, spread: Int, sink: Array<Any?>) {
    // dec carries the walking state from the first char into the loop: tableIndex, prevChar,
    // outChar and loopIndex.
    val dec = DecodeState()
    val sb = StringBuilder()
    // decodedKey is the number of chars to produce. When combineWithSeed returns -1, the count is
    // instead read from a table entry below.
    var decodedKey = combineWithSeed(spread, mixSeed)
    // skip records that the count came from a table. It is also added to the starting table index
    // further down.
    val skip = if (decodedKey == -1) 1 else 0
    if (skip != 0) {
        // Unmasked bytes go into a new array, and byteTable itself stays as stored.
        var table = byteTable
        if (table != null) {
            decodeCursorB = (decodeCursorA + 59) % 128
            val unmasked = ByteArray(table.size)
            var index = 0
            while (index < table.size) {
                unmasked[index] = KernelError.unmaskByte(table[index])
                index++
                decodeCursorA = (decodeCursorB + 87) % 128
            }
            table = unmasked
        }
        if (table != null) {
            // The parity of the shared counter picks one of two formulas for the count. Both read
            // byteTable at index combineWithSeed(key, offsetSeed).
            val counter = decodeCursorA + 53
            decodeCursorB = counter % 128
            decodedKey = if (counter % 2 == 0) {
                ((byteTable!![combineWithSeed(key, offsetSeed)].toLong() - -640953777578064818L).toInt().toByte().toInt()
                        shl (mixSeed.toLong() or DECODE_MASK).toInt()).toByte().toInt()
            } else {
                ((byteTable!![combineWithSeed(key, offsetSeed)].toLong() xor DECODE_MASK).toInt().toByte()
                        + (mixSeed.toLong() xor DECODE_MASK).toInt()).toByte().toInt()
            }
        } else {
            // With no byte table, the count comes from shortTable at an index offset by key.
            decodedKey = ((shortTable!![(offsetSeed.toLong() xor DECODE_MASK).toInt() + key].toLong() xor DECODE_MASK).toInt().toShort()
                    + (mixSeed.toLong() xor DECODE_MASK).toInt()).toShort().toInt()
        }
    }
    // A non-positive count skips all decoding, and the sink receives an empty string.
    if (decodedKey > 0) {
        // The table is read backwards from this start index, one entry per char after the first.
        // If the offset term were 0, key 10 with decodedKey 4 and skip 0 would start at 12 and
        // read entries 12, 11 and 10.
        dec.tableIndex = key + decodedKey - 2 + (offsetSeed.toLong() xor DECODE_MASK).toInt() + skip
        (ChunkAppender.appendChunk(dec, salt, hashSeed, sb) as StringBuilder).append(dec.outChar)
        dec.prevChar = dec.outChar
        var table = byteTable
        if (table != null) {
            val unmasked = ByteArray(table.size)
            for (index in table.indices) {
                unmasked[index] = (table[index].toLong() xor DECODE_MASK).toInt().toByte()
            }
            table = unmasked
        }
        // useBytes is 1 when a byte table exists. The loop then reads byteTable, and otherwise
        // shortTable.
        val useBytes = if (table != null) 1 else 0
        dec.loopIndex = 1
        while (dec.loopIndex < decodedKey) {
            decodeCursorB = (decodeCursorA + 63) % 128
            if (useBytes != 0) {
                // Each char is the previous char plus ((entry + variant) narrowed to a byte, xor
                // header). Example: previous 'A' (65), entry 10, variant 0 and header 3 give 10
                // xor 3 = 9, so the char is 'J' (74).
                val masked = (byteTable!![dec.tableIndex--].toLong() xor DECODE_MASK).toInt().toByte()
                dec.outChar = (dec.prevChar.code + ((masked + variant).toByte().toInt() xor header.toInt())).toChar()
                decodeCursorA = (decodeCursorB + 37) % 128
            } else {
                // The same rule applies with 16-bit narrowing when the entry comes from the short
                // table.
                val masked = (shortTable!![dec.tableIndex--].toLong() xor DECODE_MASK).toInt().toShort()
                dec.outChar = (dec.prevChar.code + ((masked + variant).toShort().toInt() xor header.toInt())).toChar()
            }
            sb.append(dec.outChar)
            dec.prevChar = dec.outChar
            dec.loopIndex++
            decodeCursorB = (decodeCursorA + 77) % 128
        }
    }
    // The sink holds an empty string whenever decodedKey was not positive.
    sink[0] = sb.toString()
}
