package io.weldaria.softpos.kernelsdk

import android.graphics.Color
import android.view.KeyEvent
import android.view.ViewConfiguration
import decoder.text.state.DecodeCursor
import java.lang.reflect.Method

/** SdkSentry that drives the Sentry SDK entirely through reflection. */
internal class ReflectiveSentry(
    private val setTagMethod: Method,
    private val target: Any?,
    private val breadcrumbClass: Class<*>,
    private val setCategoryMethod: Method,
    private val setMessageMethod: Method,
    private val setLevelMethod: Method,
    private val levelLookup: (String) -> Any?,
    private val addBreadcrumbMethod: Method,
    private val captureExceptionMethod: Method,
    private val captureMessageMethod: Method,
    private val flushMethod: Method?,
) : KernelCrashReporting.SdkSentry {

    override fun setTags(tags: Map<String, String>) {
        tags.forEach { (k, v) ->
            // Reflective call; any failure is caught and the operation is dropped.
            runCatching { setTagMethod.invoke(target, k, v) }
        }
    }

    override fun addBreadcrumb(breadcrumb: KernelCrashReporting.Breadcrumb) {
        // Lookup and construction are outside runCatching, so a failure here propagates and no
        // breadcrumb is sent.
        val crumb = breadcrumbClass.getConstructor().newInstance()
        // Each reflective call is caught on its own; a failure drops only that step.
        runCatching { breadcrumb.category?.let { setCategoryMethod.invoke(crumb, it) } }
        // A null message is set as an empty string, not skipped.
        runCatching { setMessageMethod.invoke(crumb, breadcrumb.message ?: "") }
        runCatching {
            // Without an explicit level, a fixed built-in level name is used instead.
            val levelName = breadcrumb.level ?: decodeString(
                4 - Color.argb(0, 0, 0, 0),
                4 - (ViewConfiguration.getKeyRepeatDelay() shr 16),
                "\u0004\ufffb\u0003\ufffe",
                true,
                KeyEvent.getModifierMetaStateMask().toByte() + 78,
            ).intern()
            setLevelMethod.invoke(crumb, levelLookup(levelName))
        }
        // Runs even if earlier setters failed, so a crumb can lack its category, message or level.
        runCatching { addBreadcrumbMethod.invoke(target, crumb) }
    }

    override fun captureException(throwable: Throwable) {
        // Reflective call; any failure is caught and the operation is dropped.
        runCatching { captureExceptionMethod.invoke(target, throwable) }
    }

    override fun captureMessage(message: String, level: String) {
        // Reflective call; any failure is caught and the operation is dropped.
        runCatching { captureMessageMethod.invoke(target, message, levelLookup(level)) }
    }

    override fun flush() {
        // Reflective call; any failure is caught and the operation is dropped.
        runCatching { flushMethod?.invoke(target, 2000L) }
    }

    private companion object {
        const val DECODE_KEY = 1954096643

        /** Rebuilds a string kept in encoded form: shifts and transforms each char, rotates, and optionally reverses. */
        fun decodeString(rotation: Int, length: Int, encoded: String, reverse: Boolean, offset: Int): String {
            val source = encoded.toCharArray()
            val cursor = DecodeCursor()
            // length must not exceed the length of encoded, or reading source throws.
            var chars = CharArray(length)
            cursor.index = 0
            while (cursor.index < length) {
                cursor.current = source[cursor.index]
                chars[cursor.index] = cursor.current + offset
                chars[cursor.index] = `InternalReader$spinEmvListener$1`.mixChar(chars[cursor.index], DECODE_KEY)
                SetConfigSteps.advance(cursor, cursor)
            }
            // Left rotation: with rotation 1, "abcd" becomes "bcda". Rotation must not exceed
            // length.
            if (rotation > 0) {
                cursor.rotation = rotation
                val copy = chars.copyOf()
                System.arraycopy(copy, 0, chars, length - cursor.rotation, cursor.rotation)
                System.arraycopy(copy, cursor.rotation, chars, 0, length - cursor.rotation)
            }
            // Reversal runs after rotation, so swapping the two steps changes the result.
            if (reverse) {
                val reversed = CharArray(length)
                cursor.index = 0
                while (cursor.index < length) {
                    reversed[cursor.index] = chars[length - cursor.index - 1]
                    SetConfigSteps.advance(cursor, cursor)
                }
                chars = reversed
            }
            return String(chars)
        }
    }
}
