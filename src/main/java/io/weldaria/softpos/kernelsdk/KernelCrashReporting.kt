package io.weldaria.softpos.kernelsdk

import android.content.Context
import android.util.Log

/**
 * Crash reporting of the kernel. Sentry is reached by reflection only; without it on the class path
 * nothing is reported and the tags and logs stay local.
 */
object KernelCrashReporting {

    /** A Sentry client as the kernel drives it. */
    interface SdkSentry {
        fun setTags(tags: Map<String, String>)
        fun addBreadcrumb(breadcrumb: Breadcrumb)
        fun captureException(throwable: Throwable)
        fun captureMessage(message: String, level: String)
        fun flush()
    }

    class Breadcrumb(val category: String?, val message: String?, val level: String?)

    /** Tags added to every report; copies are taken under its lock. */
    @JvmField
    val globalTags: MutableMap<String, String> = LinkedHashMap()

    @Volatile
    private var sentry: SdkSentry? = null

    @JvmStatic
    fun getGlobalTags(): MutableMap<String, String> = globalTags

    @JvmStatic
    fun init(context: Context, environment: String, tags: Map<String, String>) {
        synchronized(globalTags) { globalTags.putAll(tags) }
        sentry = runCatching { createSentry(context.packageName, environment) }.getOrNull()
        sentry?.setTags(tags)
    }

    @JvmStatic
    fun addLog(message: String, level: Int) {
        val levelName = when (level) {
            Log.ERROR -> "ERROR"
            Log.WARN -> "WARNING"
            Log.INFO -> "INFO"
            else -> "DEBUG"
        }
        sentry?.addBreadcrumb(Breadcrumb("kernel", message, levelName))
    }

    /** Builds a client over the host app's Sentry SDK; throws when Sentry is not on the class path. */
    @JvmStatic
    fun createSentry(category: String, environment: String): SdkSentry {
        val sentryClass = Class.forName("io.sentry.Sentry")
        val breadcrumbClass = Class.forName("io.sentry.Breadcrumb")
        val levelClass = Class.forName("io.sentry.SentryLevel")
        val sentry = ReflectiveSentry(
            sentryClass.getMethod("setTag", String::class.java, String::class.java),
            null,
            breadcrumbClass,
            breadcrumbClass.getMethod("setCategory", String::class.java),
            breadcrumbClass.getMethod("setMessage", String::class.java),
            breadcrumbClass.getMethod("setLevel", levelClass),
            LevelLookup,
            sentryClass.getMethod("addBreadcrumb", breadcrumbClass),
            sentryClass.getMethod("captureException", Throwable::class.java),
            sentryClass.getMethod("captureMessage", String::class.java, levelClass),
            runCatching { sentryClass.getMethod("flush", Long::class.javaPrimitiveType) }.getOrNull(),
        )
        sentry.setTags(mapOf("category" to category, "environment" to environment))
        return sentry
    }
}
