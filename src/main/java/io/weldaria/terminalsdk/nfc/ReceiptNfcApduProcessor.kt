/*
 * Answers ISO 7816 command APDUs so the device acts as an NFC Type 4 Tag whose NDEF file carries
 * the current session's receipt URL. process checks each command, resets per-session state when
 * the session id changes, then sends SELECT to select and selectFile and READ BINARY to
 * readBinary. A successful file SELECT sets state, and later READ BINARY commands return slices of
 * the CC file or of an NDEF file rebuilt from the URL. Failures, including thrown exceptions,
 * become status-word responses, and onShared fires at most once per session after an NDEF read
 * past offset 0.
 */
package io.weldaria.terminalsdk.nfc

import io.weldaria.terminalsdk.utils.LoggerEnabler
import timber.log.Timber

class ReceiptNfcApduProcessor(
    private val currentSession: () -> ReceiptNfcShareSession?,
    private val onShared: () -> Unit = {}
) {
    // Which file READ BINARY serves; it stays NONE until a file SELECT succeeds and is reset by an
    // AID SELECT or a session change.
    private var state: State = State.NONE
    // Limits onShared to one call per session; resetForSessionIfNeeded clears it.
    private var sharedNotified = false
    // Id of the session the current state belongs to; it is null before the first accepted
    // command.
    private var currentSessionId: Long? = null

    // Entry point for each incoming command; the result is response data followed by a status
    // word, or a status word alone.
    fun process(commandApdu: ByteArray?): ByteArray {
        val session = currentSession()
        val url = session?.url
        // Without a non-blank URL there is nothing to serve, and arrays under five bytes lack the
        // header and Lc byte that every branch reads.
        if (url.isNullOrBlank() || commandApdu == null || commandApdu.size < C_APDU_MIN_SIZE) {
            log("process rejected urlPresent=${!url.isNullOrBlank()}${commandApdu?.size ?: 0}")
            return SW_FUNCTION_NOT_SUPPORTED
        }

        // session cannot be null here because url was read from it and is non-blank.
        resetForSessionIfNeeded(session!!)
        return try {
            log("process INS=${hex(commandApdu[C_APDU_INS])}${hex(commandApdu[C_APDU_P1])}${hex(commandApdu[C_APDU_P2])}${unsigned(commandApdu[C_APDU_LC])} state=$state")
            when (commandApdu[C_APDU_INS]) {
                ISO7816_SELECT_FILE -> select(commandApdu)
                ISO7816_READ_BINARY -> readBinary(commandApdu, url)
                else -> {
                    log("unsupported INS=${hex(commandApdu[C_APDU_INS])}")
                    SW_FUNCTION_NOT_SUPPORTED
                }
            }
        } catch (t: Throwable) {
            log("process exception=${t.message}")
            SW_FUNCTION_NOT_SUPPORTED
        }
    }

    private fun select(commandApdu: ByteArray): ByteArray {
        // P1 chooses between SELECT by name (AID) and SELECT by file identifier; any other P1 is
        // rejected.
        val selectByName = commandApdu[C_APDU_P1] == C_APDU_P1_SELECT_BY_NAME
        if (selectByName) {
            return if (isSelectType4TagAid(commandApdu)) {
                // Selecting the application clears any earlier file selection, so READ BINARY
                // needs a new file SELECT first.
                state = State.NONE
                log("SELECT Type 4 Tag AID accepted")
                SW_OK
            } else {
                log("SELECT by name rejected; AID did not match Type 4 Tag")
                SW_FUNCTION_NOT_SUPPORTED
            }
        }

        val selectById = commandApdu[C_APDU_P1] == C_APDU_P1_SELECT_BY_ID
        if (!selectById) {
            log("SELECT rejected unsupported P1=${hex(commandApdu[C_APDU_P1])}")
            return SW_FUNCTION_NOT_SUPPORTED
        }

        return selectFile(commandApdu)
    }

    private fun selectFile(commandApdu: ByteArray): ByteArray {
        if (commandApdu[C_APDU_P2] != C_APDU_P2_SELECT_FIRST_OR_ONLY) {
            log("SELECT file rejected unsupported P2=${hex(commandApdu[C_APDU_P2])}")
            return SW_FUNCTION_NOT_SUPPORTED
        }

        // Lc must be exactly two and the array must hold both id bytes, otherwise copyOfRange
        // would read past the end.
        if (commandApdu.size < C_APDU_DATA + FILE_ID_LENGTH ||
            commandApdu[C_APDU_LC] != FILE_ID_LENGTH.toByte()
        ) {
            log("SELECT file rejected malformed APDU size=${commandApdu.size}${unsigned(commandApdu[C_APDU_LC])}")
            return SW_TAG_NOT_FOUND
        }

        val fileId = commandApdu.copyOfRange(C_APDU_DATA, C_APDU_DATA + FILE_ID_LENGTH)
        state = when {
            fileId.contentEquals(CC_FILE_ID) -> {
                log("SELECT CC file accepted fileId=${fileId.toHexLog()}")
                State.READING_CC_FILE
            }

            fileId.contentEquals(NDEF_FILE_ID) -> {
                log("SELECT NDEF file accepted fileId=${fileId.toHexLog()}")
                State.READING_NDEF_FILE
            }

            else -> {
                log("SELECT file rejected unknown fileId=${fileId.toHexLog()}")
                return SW_TAG_NOT_FOUND
            }
        }
        return SW_OK
    }

    private fun readBinary(commandApdu: ByteArray, url: String): ByteArray {
        if (commandApdu.size < C_APDU_MIN_SIZE) return SW_FUNCTION_NOT_SUPPORTED

        // P1 and P2 form a big-endian offset: P1 0x01 and P2 0x02 give 258.
        val offset = (unsigned(commandApdu[C_APDU_P1]) shl 8) + unsigned(commandApdu[C_APDU_P2])
        // An Le byte of zero asks for 256 bytes, as in short APDUs.
        val requestedLength = unsigned(commandApdu[C_APDU_LC]).let { if (it == 0) 256 else it }
        val sourceFile = when (state) {
            State.READING_CC_FILE -> CC_FILE
            // The NDEF file is rebuilt from the URL on every read, so it matches the URL the
            // session holds at that moment.
            State.READING_NDEF_FILE -> ReceiptNfcPayload.buildNdefFile(url)
            State.NONE -> {
                log("READ_BINARY rejected; no selected file")
                return SW_TAG_NOT_FOUND
            }
        }

        val response = readBytes(sourceFile, offset, requestedLength)
        // Clamped at zero so a status-only response does not log a negative count.
        val bytesReturned = (response.size - SW_OK.size).coerceAtLeast(0)
        log(
            "READ_BINARY state=$state offset=$offset length=$requestedLength " +
                "sourceSize=${sourceFile.size} bytesReturned=$bytesReturned" +
                response.takeLast(2).toByteArray().toHexLog()
        )
        // A read of the NDEF file at a non-zero offset that ends with the OK status counts as the
        // receipt being read; a read at offset 0 alone does not.
        if (state == State.READING_NDEF_FILE &&
            response.endsWith(SW_OK) &&
            offset > 0 &&
            !sharedNotified
        ) {
            sharedNotified = true
            log("NDEF read observed; notifying shared")
            onShared()
        }
        return response
    }

    // Returns the bytes from offset up to offset + length, cut at the file end, followed by SW_OK;
    // a 10-byte source with offset 8 and length 5 yields two bytes. An offset equal to the size
    // gives SW_OK alone, and a larger one gives the end-of-file status.
    private fun readBytes(source: ByteArray, offset: Int, length: Int): ByteArray {
        if (offset < 0 || length < 0 || offset > source.size) {
            return SW_END_OF_FILE_BEFORE_REACHED_LE_BYTES
        }
        val end = (offset + length).coerceAtMost(source.size)
        return source.copyOfRange(offset, end) + SW_OK
    }

    private fun isSelectType4TagAid(commandApdu: ByteArray): Boolean {
        // The length checks run before copyOfRange, so a short or mismatched command returns false
        // instead of throwing.
        if (commandApdu.size < C_APDU_DATA) return false
        if (unsigned(commandApdu[C_APDU_LC]) != TYPE4_TAG_AID.size) return false
        if (commandApdu.size < C_APDU_DATA + TYPE4_TAG_AID.size) return false
        return commandApdu.copyOfRange(C_APDU_DATA, C_APDU_DATA + TYPE4_TAG_AID.size)
            .contentEquals(TYPE4_TAG_AID)
    }

    private fun resetForSessionIfNeeded(session: ReceiptNfcShareSession) {
        // A new session id clears the selection and the shared flag, so onShared can fire again
        // for the new session.
        if (currentSessionId == session.id) return
        log("session changed previous=$currentSessionId current=${session.id}; resetting APDU state")
        currentSessionId = session.id
        state = State.NONE
        sharedNotified = false
    }

    private fun log(message: String) {
        if (!LoggerEnabler.enableLogs) return
        Timber.tag("ReceiptNfcTrace").d("" + message)
    }

    companion object {
        private const val C_APDU_INS = 1
        private const val C_APDU_P1 = 2
        private const val C_APDU_P2 = 3
        private const val C_APDU_LC = 4
        private const val C_APDU_DATA = 5
        private const val C_APDU_MIN_SIZE = 5
        private const val C_APDU_P1_SELECT_BY_NAME: Byte = 0x04
        private const val C_APDU_P1_SELECT_BY_ID: Byte = 0x00
        private const val C_APDU_P2_SELECT_FIRST_OR_ONLY: Byte = 0x0C
        private const val ISO7816_SELECT_FILE: Byte = 0xA4.toByte()
        private const val ISO7816_READ_BINARY: Byte = 0xB0.toByte()
        private const val FILE_ID_LENGTH = 2

        private val TYPE4_TAG_AID =
            "".hexToBytes()
        private val CC_FILE_ID =
            "E103".hexToBytes()
        private val NDEF_FILE_ID =
            "E104".hexToBytes()

        internal val SW_OK =
            "".hexToBytes()
        internal val SW_TAG_NOT_FOUND =
            "".hexToBytes()
        internal val SW_FUNCTION_NOT_SUPPORTED =
            "".hexToBytes()

        internal val SW_END_OF_FILE_BEFORE_REACHED_LE_BYTES =
            "".hexToBytes()

        private val CC_FILE =
            "".hexToBytes()
    }

    private enum class State {
        READING_CC_FILE,
        READING_NDEF_FILE,
        NONE
    }
}
