/*
 * Reports crashes, errors, messages and breadcrumbs from the terminal SDK to Sentry, reaching the
 * Sentry library only through reflection so that missing classes or changed signatures do not
 * break the SDK. init builds Sentry options and then creates either a client (when
 * io.sentry.Scopes exists) or a Hub. If neither can be built, it creates FallbackSdkSentry, which
 * posts hand-built envelopes over HttpURLConnection. Each capture rebuilds a shared tag map from
 * init tags, saved preferences, Build fields and transaction tags, then sends through the hub,
 * else the client, else the fallback. init must run first: before it, captures do nothing and
 * breadcrumbs are only buffered; init also installs the global crash handler.
 */
package io.weldaria.terminalsdk.utils

import android.content.Context
import android.os.Build
import android.os.Process
import android.os.SystemClock
import android.util.Log
import io.weldaria.terminalsdk.data.local.TerminalSharedPreferences
import io.weldaria.terminalsdk.data.remote.SentryRedaction
import java.io.File
import java.io.OutputStreamWriter
import java.lang.reflect.Method
import java.lang.reflect.Proxy
import java.net.HttpURLConnection
import java.net.URL
import java.util.UUID
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.ThreadPoolExecutor
import java.util.concurrent.TimeUnit
import org.json.JSONArray
import org.json.JSONObject
import timber.log.Timber

internal object CrashReportingHelper {
    /**
     * Set only by initV7, so non-null means a Hub was built; every capture path tries it before
     * sentryClient.
     */
    @Volatile private var sentryHub: Any? = null
    /**
     * Set only by initV8, which runs when io.sentry.Scopes is present; capture paths use it only
     * while sentryHub is null.
     */
    @Volatile private var sentryClient: Any? = null
    /**
     * Created in init only when neither hub nor client exists; while it is set, the crash handler
     * uses captureCrashAndFlush instead of captureException.
     */
    private var fallback: FallbackSdkSentry? = null

    /**
     * Holds the application context rather than the caller's context, so no Activity is kept alive
     * by this object.
     */
    private var appContext: Context? = null
    private var prefs: TerminalSharedPreferences? = null

    /**
     * Trimmed "environment" tag from init, reused as the server name, as the Sentry environment
     * and as the "env" tag.
     */
    private var environment: String? = null
    private var serverNameOverride: String? = null
    private var releaseName: String? = null
    /**
     * Copy of the init tags; refreshDynamicTags re-adds them on every refresh, skipping empty
     * values.
     */
    private var staticTags: Map<String, String> = emptyMap()

    /**
     * Cleared and rebuilt by refreshDynamicTags, and also used as the lock for that rebuild and
     * for tagsSnapshot; a later put for the same key replaces the earlier value.
     */
    private val volatileTagMap = LinkedHashMap<String, String>()
    /**
     * Copied into volatileTagMap last on each refresh, so a transaction tag wins over any other
     * source that uses the same key.
     */
    private val transactionTagMap = LinkedHashMap<String, String>()

    /**
     * Caches reflected methods under keys such as
     * io.sentry.Hub#captureException(java.lang.Throwable), so repeated captures skip the lookup.
     */
    private val methodCache = ConcurrentHashMap<String, Method>()

    /**
     * Per-thread reentrancy flag for the global crash handler: while it is true on a thread, a
     * second crash on that thread goes straight to the previous handler without being reported.
     */
    private val handlingCrash = ThreadLocal<Boolean>()

    /** Cap on the in-memory fallback crumb buffer. */
    private const val MAX_FALLBACK_CRUMBS = 100

    /**
     * Breadcrumbs kept when no hub or client can take them (or building one failed).
     * The last [MAX_FALLBACK_CRUMBS] entries are sent with fallback events.
     */
    internal val crumbBufferFallback = mutableListOf<JSONObject>()

    /**
     * Call once, before any capture; the order of steps matters because beforeSend has to be on
     * the options before the hub or client is built from them, and integrations need the hub to
     * exist.
     */
    internal fun init(context: Context, prefs: TerminalSharedPreferences, tagsForLog: Map<String, String>) {
        this.appContext = context.applicationContext
        this.prefs = prefs

        // The "environment" tag becomes both environment and server name; a missing key leaves
        // both null, so neither setting is applied.
        val env = tagsForLog["environment"]?.trim()
        environment = env
        serverNameOverride = environment

        // toMap makes a copy, so later changes to the caller's map do not reach the tags.
        staticTags = tagsForLog.toMap()

        // A "terminal_version" value V becomes release "ANDROID-TERMINAL-SDK@V"; a blank or
        // missing value leaves releaseName null, and no release is set.
        releaseName = tagsForLog["terminal_version"]?.trim()
            ?.takeIf { it.isNotEmpty() }
            ?.let { "ANDROID-TERMINAL-SDK@$it" }

        // Fills the tag map before the first event can be built.
        refreshDynamicTags()

        // Read before any Sentry setup, so the handler installed at the end chains to whatever
        // handler was active beforehand.
        val previousUncaughtHandler = Thread.getDefaultUncaughtExceptionHandler()

        try {
            val options = createSentryOptions()
            if (options != null) {
                // setDsn receives the secret as is; if it is null, the reflective setter is still
                // invoked with null.
                callSetterString(options, "setDsn", SecretsProvider.getSecret(12))
                // Sentry's own debug logging follows the SDK's log switch.
                callSetterBoolean(options, "setDebug", LoggerEnabler.enableLogs)
                // Sentry's own crash handler stays off because the handler installed below does
                // the reporting.
                callSetterBoolean(options, "setEnableUncaughtExceptionHandler", false)
                options.trySetBooleanOpt("setSendDefaultPii", false)
                options.trySetBooleanOpt("setEnableUserInteractionTracing", true)

                // These setters run after createSentryOptions has loaded defaults, so they
                // override any value loaded there.
                releaseName?.let { callSetterString(options, "setRelease", it) }
                environment?.takeIf { it.isNotEmpty() }?.let { callSetterString(options, "setEnvironment", it) }
                serverNameOverride?.takeIf { it.isNotEmpty() }?.let { callSetterString(options, "setServerName", it) }

                // Points the Sentry cache at a dedicated directory inside the app cache.
                isolateCacheDir(options)

                // Turn on ANR and NDK crash capture.
                options.trySetBooleanOpt("setAnrEnabled", true)
                options.trySetBooleanOpt("setEnableNdk", true)

                // The callback runs for each event the hub or client sends and fills in user, tags
                // and redaction.
                setBeforeSend(options)

                // The presence of io.sentry.Scopes picks the branch: initV8 builds a SentryClient
                // and leaves sentryHub null; initV7 builds a Hub.
                if (classExists("io.sentry.Scopes")) {
                    initV8(options)
                } else {
                    initV7(options)
                }

                // Wire ANR, NDK and outbox sender integrations (no-op without a hub).
                installAndroidCrashIntegrations(options)

            }
        } catch (t: Throwable) {
            // Any failure in the Sentry setup clears both fields, so the fallback sender below is
            // created instead.
            if (LoggerEnabler.enableLogs) Timber.w(t, "CrashReportingHelper init failed; using fallback sender")
            sentryHub = null
            sentryClient = null
        }

        // Also reached when createSentryOptions returned null, because neither field was ever set.
        if (sentryHub == null && sentryClient == null) {
            runCatching {
                // A null secret becomes an empty DSN; parseDsn and doSend then fail inside
                // runCatching, so nothing is posted.
                val dsn = SecretsProvider.getSecret(12) ?: ""
                // The providers are function references, so each fallback event reads the tags,
                // user and crumbs as they are when that event is built.
                fallback = FallbackSdkSentry(
                    dsn = dsn,
                    release = releaseName,
                    environment = environment,
                    serverName = serverNameOverride,
                    tagsProvider = ::tagsSnapshot,
                    userProvider = ::userSnapshot,
                    crumbsProvider = { synchronized(crumbBufferFallback) { crumbBufferFallback.toList() } }
                )
            }
        }

        // Planted once per process; plantTimberBreadcrumbTree checks the forest first, so a second
        // init does not add a duplicate tree.
        runCatching { plantTimberBreadcrumbTree() }

        // Replaces the global handler: only crashes whose stack or cause chain contains SDK frames
        // are reported, and every crash is then passed on to the previous handler.
        Thread.setDefaultUncaughtExceptionHandler { t, e ->
            if (handlingCrash.get() == true) {
                previousUncaughtHandler?.uncaughtException(t, e)
                return@setDefaultUncaughtExceptionHandler
            }
            try {
                handlingCrash.set(true)
                if (LoggerEnabler.enableLogs) Timber.d("Global UEH '${t.name}': ${e.message}")
                // Crashes from the host app are not reported here, only handed on in the finally
                // block.
                if(isExceptionFromSDK(e)) {
                    val fb = fallback
                    if (fb != null) {
                        // The fallback path skips captureException, so the tags are refreshed here
                        // instead.
                        refreshDynamicTags()
                        // Waits up to CRASH_FLUSH_MS (15,000 ms) for the crash envelope before the
                        // process is handed to the previous handler.
                        fb.captureCrashAndFlush(e, FallbackSdkSentry.CRASH_FLUSH_MS)
                    } else {
                        // handled = false wraps the throwable so Sentry records the event as an
                        // unhandled crash on thread t.
                        captureException(e, handled = false, crashedThread = t)
                        // Blocks for up to 15,000 ms per sender so the event leaves before the
                        // process dies.
                        flush(FallbackSdkSentry.CRASH_FLUSH_MS)
                    }
                }
            } catch (_: Throwable) {
            } finally {
                // Runs even if reporting threw, so the previous handler's usual crash handling is
                // always reached.
                previousUncaughtHandler?.uncaughtException(t, e)
            }
        }
    }

    /**
     * A transient tag merged into all subsequent Sentry events.
     * Call [clearTransactionTags] to remove when the transaction is done.
     */
    internal fun setTransactionTag(key: String, value: String?) {
        // Null or empty values delete the key, so an empty value removes a tag rather than storing
        // it.
        synchronized(transactionTagMap) {
            if (!value.isNullOrEmpty()) transactionTagMap[key] = value
            else transactionTagMap.remove(key)
        }
    }

    /** Removes transient transaction tags (pass nothing to clear all). */
    internal fun clearTransactionTags(vararg keys: String) {
        // With no keys every transaction tag is dropped; otherwise only the named keys are
        // removed. The change is picked up at the next refreshDynamicTags.
        synchronized(transactionTagMap) {
            if (keys.isEmpty()) transactionTagMap.clear()
            else keys.forEach { transactionTagMap.remove(it) }
        }
    }

    /**
     * Send order is hub, then client, then fallback; the fallback receives the raw throwable
     * together with the handled flag instead of the wrapped one.
     */
    internal fun captureException(t: Throwable, handled: Boolean = true, crashedThread: Thread? = null) {
        refreshDynamicTags()

        // Only unhandled captures (from the crash handler) are wrapped with the
        // UncaughtExceptionHandler mechanism.
        val parcel: Throwable = if (handled) t else wrapWithMechanism(t, crashedThread)
        // With a hub the call returns after one attempt, whatever invokeMaybe produced.
        sentryHub?.let {
            invokeMaybe(it, "captureException", arrayOf(parcel), arrayOf("java.lang.Throwable"))
            return
        }

        val client = sentryClient
        if (client != null) {
            // A null result means the method was missing, it threw, or it returned null; in each
            // case a SentryEvent is built and sent through captureEvent instead.
            val evId = invokeMaybe(client, "captureException", arrayOf(parcel), arrayOf("java.lang.Throwable"))
            if (evId != null) return
            newEventWithThrowable(parcel)?.let { ev ->
                invokeMaybe(client, "captureEvent", arrayOf(ev), arrayOf("io.sentry.SentryEvent"))
            }
        } else {
            fallback?.captureException(t, handled)
        }
    }

    /**
     * Wraps [t] in an ExceptionMechanismException marked as unhandled.
     * Falls back to the raw [t] if reflection fails.
     */
    private fun wrapWithMechanism(t: Throwable, crashedThread: Thread?): Throwable = try {
        // Every step is reflective; any missing class or constructor lands in the catch and the
        // plain throwable is returned.
        val mechanismClass = Class.forName("io.sentry.protocol.Mechanism")
        val mechanism = mechanismClass.getDeclaredConstructor().newInstance().apply {
            // The setters are optional: if one is absent the mechanism is still used, but without
            // that field.
            runCatching { mechanismClass.getMethod("setType", String::class.java).invoke(this, "UncaughtExceptionHandler") }
            runCatching { mechanismClass.getMethod("setHandled", java.lang.Boolean::class.java).invoke(this, false) }
        }
        val emeClass = Class.forName("io.sentry.exception.ExceptionMechanismException")
        // The constructor takes the mechanism, the original throwable and the thread; with no
        // crashed thread given, the current thread is used.
        emeClass.getConstructor(
            mechanismClass,
            Throwable::class.java,
            Thread::class.java
        ).newInstance(
            mechanism,
            t,
            crashedThread ?: Thread.currentThread()
        ) as Throwable
    } catch (_: Throwable) {
        t
    }

    /**
     * levelName must match a SentryLevel constant name such as "ERROR" or "WARNING"; an unknown
     * name skips the level-aware captureMessage and sends a level-less event built by
     * newEventWithMessage.
     */
    internal fun captureMessage(msg: String, levelName: String = "ERROR") {
        refreshDynamicTags()
        sentryHub?.let { hub ->
            enumConstOrNull("io.sentry.SentryLevel", levelName)?.let { level ->
                val out = invokeMaybe(hub, "captureMessage", arrayOf(msg, level), arrayOf("java.lang.String","io.sentry.SentryLevel"))
                // Only a non-null result counts as sent; otherwise the code drops to captureEvent
                // with a hand-built event.
                if (out != null) return
            }
            newEventWithMessage(msg, levelName)?.let { ev ->
                invokeMaybe(hub, "captureEvent", arrayOf(ev), arrayOf("io.sentry.SentryEvent"))
            }
            // The hub path ends here even when no event could be built, so the client and fallback
            // are not tried.
            return
        }
        val client = sentryClient
        if (client != null) {
            enumConstOrNull("io.sentry.SentryLevel", levelName)?.let { level ->
                val out = invokeMaybe(client, "captureMessage", arrayOf(msg, level), arrayOf("java.lang.String","io.sentry.SentryLevel"))
                if (out != null) return
            }
            newEventWithMessage(msg, levelName)?.let { ev ->
                invokeMaybe(client, "captureEvent", arrayOf(ev), arrayOf("io.sentry.SentryEvent"))
            }
        } else {
            // Reached only when no client exists; with neither hub nor client, the message goes to
            // the fallback if there is one.
            fallback?.captureMessage(msg, levelName)
        }
    }

    /**
     * Same as [captureMessage] but attaches arbitrary key/value diagnostics to the event's `extra`
     * map.
     */
    internal fun captureMessage(
        msg: String,
        levelName: String,
        extras: Map<String, String>?
    ) {
        // Without extras this overload behaves exactly like the two-argument captureMessage.
        if (extras.isNullOrEmpty()) {
            captureMessage(msg, levelName)
            return
        }
        refreshDynamicTags()
        // If no SentryEvent can be built, the message is still sent through the plain path,
        // without its extras.
        val ev = newEventWithMessage(msg, levelName) ?: run {
            captureMessage(msg, levelName)
            return
        }
        setExtrasOnEvent(ev, extras)
        val hub = sentryHub
        val client = sentryClient
        when {
            // A null result from captureEvent falls through to the fallback below, which sends the
            // message without the extras.
            hub != null -> if (invokeMaybe(hub, "captureEvent", arrayOf(ev), arrayOf("io.sentry.SentryEvent")) != null) return
            client != null -> if (invokeMaybe(client, "captureEvent", arrayOf(ev), arrayOf("io.sentry.SentryEvent")) != null) return
            else -> {}
        }
        fallback?.captureMessage(msg, levelName)
    }

    private fun setExtrasOnEvent(event: Any, extras: Map<String, String>) {
        // Sentry's setExtra takes (String, Object); if the method is missing, no extras are added
        // and the event is sent as is.
        val setExtra = runCatching {
            event.javaClass.getMethod("setExtra", String::class.java, Any::class.java)
        }.getOrNull() ?: return
        // Each extra is set on its own, so one failing entry does not stop the rest.
        for ((k, v) in extras) runCatching { setExtra.invoke(event, k, v) }
    }

    /**
     * The crumb goes to the hub, else the client, and the function returns after that one attempt
     * even if the call failed.
     */
    internal fun addBreadcrumb(category: String?, message: String, levelName: String = "INFO") {
        newBreadcrumb(category, message, levelName)?.let { b ->
            sentryHub?.let { hub ->
                invokeMaybe(hub, "addBreadcrumb", arrayOf(b), arrayOf("io.sentry.Breadcrumb"))
                return
            }
            sentryClient?.let { client ->
                invokeMaybe(client, "addBreadcrumb", arrayOf(b), arrayOf("io.sentry.Breadcrumb"))
                return
            }
        }
        // No hub or client took the crumb (or building it failed): keep it for the fallback sender.
        bufferFallbackCrumb(category, message, levelName)
    }

    /**
     * Maps Android priorities to Sentry level names: VERBOSE (2) and DEBUG (3) become "DEBUG",
     * INFO (4) "INFO", WARN (5) "WARNING", and ERROR (6) and ASSERT (7) "ERROR".
     */
    internal fun log(message: String, priority: Int, tag: String? = null) {
        val level = when {
            priority <= Log.DEBUG -> "DEBUG"
            priority == Log.INFO -> "INFO"
            priority == Log.WARN -> "WARNING"
            else -> "ERROR"
        }
        addBreadcrumb(tag, message, level)
        // Error-level logs become both a breadcrumb and a message event, so a priority of 6 or 7
        // sends an event at once.
        if (priority >= Log.ERROR) {
            captureMessage(message, level)
        }
    }

    /**
     * Each sender waits in turn, so the worst case is the sum of the timeouts of all the senders
     * that are present.
     */
    private fun flush(timeoutMillis: Long) {
        sentryHub?.let { hub ->
            runCatching {
                // flush takes a primitive long, hence Long.TYPE; failures are ignored.
                val m = hub.javaClass.getMethod("flush", java.lang.Long.TYPE)
                m.invoke(hub, timeoutMillis)
            }
        }
        sentryClient?.let { client ->
            runCatching {
                val m = client.javaClass.getMethod("flush", java.lang.Long.TYPE)
                m.invoke(client, timeoutMillis)
            }
        }
        fallback?.flush(timeoutMillis)
    }

    /**
     * The Hub is built from the options, so settings such as beforeSend must already be on them.
     */
    private fun initV7(options: Any) {
        try {
            val hubClass = Class.forName("io.sentry.Hub")
            val hubCtor = hubClass.getConstructor(Class.forName("io.sentry.SentryOptions"))
            val hub = hubCtor.newInstance(options)
            sentryHub = hub

            runCatching {
                val scopeCbClass = Class.forName("io.sentry.ScopeCallback")
                // The ScopeCallback proxy applies the user and tags current at init; later changes
                // reach events through beforeSend instead. It returns null for every method it is
                // asked to run.
                val proxy = Proxy.newProxyInstance(
                    scopeCbClass.classLoader,
                    arrayOf(scopeCbClass)
                ) { _, _, args ->
                    val scope = args?.firstOrNull()
                    if (scope != null) {
                        runCatching { applyUserAndTagsToScope(scope) }
                    }
                    null
                }
                val m = hubClass.getMethod("configureScope", scopeCbClass)
                m.invoke(hub, proxy)
            }
        } catch (t: Throwable) {
            if (LoggerEnabler.enableLogs) Timber.w(t, "initV7 failed")
            // A failed Hub build leaves sentryHub null, so init falls through to the fallback
            // sender.
            sentryHub = null
        }
    }

    /**
     * Only a client is built here; no scope is configured and integrations are skipped, so user
     * and tags come from beforeSend alone.
     */
    private fun initV8(options: Any) {
        try {
            val clientClass = Class.forName("io.sentry.SentryClient")
            val clientCtor = clientClass.getConstructor(Class.forName("io.sentry.SentryOptions"))
            sentryClient = clientCtor.newInstance(options)
        } catch (t: Throwable) {
            if (LoggerEnabler.enableLogs) Timber.w(t, "initV8 failed")
            sentryClient = null
        }
    }

    /**
     * Prefers SentryAndroidOptions filled by AndroidOptionsInitializer's static loader, made
     * accessible and called with a null receiver; if any step fails, or there is no context, plain
     * SentryOptions are created, and null is returned if even that fails.
     */
    private fun createSentryOptions(): Any? {
        val ctx = appContext
        if (ctx != null) {
            val androidFirst = runCatching {
                val optionsClass = Class.forName("io.sentry.android.core.SentryAndroidOptions")
                val opts = optionsClass.getConstructor().newInstance()
                val initializerClass = Class.forName("io.sentry.android.core.AndroidOptionsInitializer")
                val load = initializerClass.getDeclaredMethod(
                    "loadDefaultAndMetadataOptions",
                    optionsClass,
                    Context::class.java
                ).apply { isAccessible = true }
                load.invoke(null, opts, ctx)
                opts
            }.getOrNull()
            if (androidFirst != null) return androidFirst
        }
        return runCatching {
            val optionsClass = Class.forName("io.sentry.SentryOptions")
            optionsClass.getConstructor().newInstance()
        }.getOrNull()
    }

    /**
     * Without a context the cache path is left as the options already have it.
     */
    private fun isolateCacheDir(options: Any) {
        val ctx = appContext ?: return
        runCatching {
            // The result of mkdirs is ignored, so the path is set even if the directory could not
            // be created.
            val dir = File(ctx.cacheDir, "sentry-acme-terminal").apply { mkdirs() }
            callSetterString(options, "setCacheDirPath", dir.absolutePath)
        }
    }

    /**
     * Registers the ANR, NDK and outbox integrations on the hub, since the options here are built
     * manually. Reflection keeps compilation safe if an artifact/classpath differs.
     */
    private fun installAndroidCrashIntegrations(options: Any) {
        // Runs only on the Hub path with a context and Android options; on the client path this is
        // a no-op.
        val hub = sentryHub ?: return
        val ctx = appContext ?: return
        if (!isInstanceOf(options, "io.sentry.android.core.SentryAndroidOptions")) return

        val iHubClass = runCatching { Class.forName("io.sentry.IHub") }.getOrNull() ?: return
        val optionsClass = runCatching { Class.forName("io.sentry.SentryOptions") }.getOrNull() ?: return

        runCatching {
            // API 30 (R) and above registers AnrV2Integration; older devices use AnrIntegration. A
            // null from reflectNew is skipped by registerIntegration.
            val anr: Any? = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                reflectNew("io.sentry.android.core.AnrV2Integration", arrayOf(Context::class.java), arrayOf(ctx))
            } else {
                reflectNew("io.sentry.android.core.AnrIntegration", arrayOf(Context::class.java), arrayOf(ctx))
            }
            registerIntegration(iHubClass, optionsClass, hub, options, anr)
        }

        runCatching {
            // Without the SentryNdk class the whole block returns, so the outbox observer and
            // sender below are not registered either.
            val sentryNdkClass = runCatching { Class.forName("io.sentry.android.ndk.SentryNdk") }.getOrNull() ?: return@runCatching
            val ndk = reflectNew("io.sentry.android.core.NdkIntegration", arrayOf(Class::class.java), arrayOf(sentryNdkClass))
            registerIntegration(iHubClass, optionsClass, hub, options, ndk)

            // getOutboxFileObserver is called as a static factory; if it throws, the remaining
            // registration in this block is skipped.
            val efoi = Class.forName("io.sentry.android.core.EnvelopeFileObserverIntegration")
            val outboxObserver = efoi.getMethod("getOutboxFileObserver").invoke(null)
            registerIntegration(iHubClass, optionsClass, hub, options, outboxObserver)

            registerIntegration(
                iHubClass,
                optionsClass,
                hub,
                options,
                buildOutboxSenderIntegration(options)
            )
        }
    }

    /**
     * Calls register(IHub, SentryOptions) on the integration; a failure is only logged when logs
     * are on.
     */
    private fun registerIntegration(iHubClass: Class<*>, optionsClass: Class<*>, hub: Any, options: Any, integration: Any?) {
        if (integration == null) return
        runCatching {
            val m = integration.javaClass.getMethod("register", iHubClass, optionsClass)
            m.invoke(integration, hub, options)
        }.onFailure {
            if (LoggerEnabler.enableLogs) Timber.w(it, "android integration register failed: ${integration.javaClass.name}")
        }
    }

    /**
     * Returns null on any failure (missing class, constructor or exception), so callers need not
     * catch.
     */
    private fun reflectNew(fqcn: String, types: Array<out Class<*>>, args: Array<out Any?>): Any? {
        return try {
            val clazz = Class.forName(fqcn)
            clazz.getConstructor(*types).newInstance(*args)
        } catch (_: Throwable) {
            null
        }
    }

    private fun isInstanceOf(obj: Any, fqcn: String): Boolean {
        return runCatching { Class.forName(fqcn).isInstance(obj) }.getOrDefault(false)
    }

    /**
     * Builds SendCachedEnvelopeIntegration from a fire-and-forget outbox sender and a
     * LazyEvaluator whose evaluate always returns false; any failure yields null, which
     * registerIntegration skips.
     */
    private fun buildOutboxSenderIntegration(options: Any): Any? {
        return try {
            val factoryIface = Class.forName(
                "io.sentry.SendCachedEnvelopeFireAndForgetIntegration\$SendFireAndForgetDirPath"
            )
            // The proxy answers getDirPath with the options' outbox path, read at call time, and
            // implements toString, equals and hashCode by identity so it can be compared and
            // hashed; other methods return null.
            val dirPath = Proxy.newProxyInstance(factoryIface.classLoader, arrayOf(factoryIface)) { proxy, method, args ->
                when (method.name) {
                    "toString" -> "AcmeSendFireAndForgetDirPath"
                    "getDirPath" -> runCatching { options.javaClass.getMethod("getOutboxPath").invoke(options) as? String }.getOrNull()
                    "equals" -> proxy === args?.getOrNull(0)
                    "hashCode" -> System.identityHashCode(proxy)
                    else -> null
                }
            }

            val sender = Class.forName("io.sentry.SendFireAndForgetOutboxSender")
                .getConstructor(factoryIface)
                .newInstance(dirPath)

            val evaluatorIface = Class.forName("io.sentry.util.LazyEvaluator\$Evaluator")
            // This evaluator's evaluate answers false on every call; it is wrapped in a
            // LazyEvaluator for the constructor below.
            val disabledEvaluator = Proxy.newProxyInstance(evaluatorIface.classLoader, arrayOf(evaluatorIface)) { proxy, method, args ->
                when (method.name) {
                    "toString" -> "AcmeLazyEvaluatorFalse"
                    "equals" -> proxy === args?.getOrNull(0)
                    "hashCode" -> System.identityHashCode(proxy)
                    "evaluate" -> false
                    else -> null
                }
            }
            val lazyEval = Class.forName("io.sentry.util.LazyEvaluator").getConstructor(evaluatorIface).newInstance(disabledEvaluator)

            val ctor = Class.forName("io.sentry.android.core.SendCachedEnvelopeIntegration")
                .getConstructor(Class.forName("io.sentry.SendCachedEnvelopeFireAndForgetIntegration\$SendFireAndForgetFactory"), Class.forName("io.sentry.util.LazyEvaluator"))
            ctor.newInstance(sender, lazyEval)
        } catch (t: Throwable) {
            null
        }
    }

    /**
     * Username, email and id come from userSnapshot and may be null, in which case the setter
     * receives null.
     */
    private fun applyUserAndTagsToScope(scope: Any) {
        val user = userSnapshot()
        runCatching {
            val userClass = Class.forName("io.sentry.protocol.User")
            val u = userClass.getConstructor().newInstance()
            callSetterString(u, "setUsername", user["username"])
            callSetterString(u, "setEmail", user["email"])
            callSetterString(u, "setId", user["id"])
            val m = scope.javaClass.getMethod("setUser", userClass)
            m.invoke(scope, u)
        }

        val tags = tagsSnapshot()
        // A missing setTag method drops every tag; a failure on one tag skips only that tag.
        scope.javaClass.runCatching {
            val setTag = getMethod("setTag", String::class.java, String::class.java)
            for ((k, v) in tags) {
                runCatching { setTag.invoke(scope, k, v) }
            }
        }
    }

    /**
     * Runs inside beforeSend for every event, so the user, tags, server name and environment are
     * those current at send time.
     */
    private fun applyUserAndTagsToEvent(event: Any) {
        val user = userSnapshot()
        runCatching {
            // User is loaded through the event's own class loader, so the class matches the one
            // setUser expects.
            val cl = event.javaClass.classLoader!!
            val userClass = cl.loadClass("io.sentry.protocol.User")
            val u = userClass.getConstructor().newInstance()
            runCatching { u.javaClass.getMethod("setUsername", String::class.java).invoke(u, user["username"]) }
            runCatching { u.javaClass.getMethod("setEmail", String::class.java).invoke(u, user["email"]) }
            runCatching { u.javaClass.getMethod("setId", String::class.java).invoke(u, user["id"]) }
            event.javaClass.getMethod("setUser", userClass).invoke(event, u)
        }

        val tags = tagsSnapshot()
        runCatching {
            val setTag = event.javaClass.getMethod("setTag", String::class.java, String::class.java)
            for ((k, v) in tags) runCatching { setTag.invoke(event, k, v) }
        }

        // Server name and environment are set on each event as well as on the options; an empty
        // environment is skipped.
        serverNameOverride?.let { name ->
            runCatching { event.javaClass.getMethod("setServerName", String::class.java).invoke(event, name) }
        }
        environment?.takeIf { it.isNotEmpty() }?.let { envVal ->
            runCatching { event.javaClass.getMethod("setEnvironment", String::class.java).invoke(event, envVal) }
        }
    }

    /**
     * Each exception value is passed through SentryRedaction.redact and replaced only when the
     * result differs.
     */
    private fun redactExceptionMessages(event: Any) {
        runCatching {
            val getExc = event.javaClass.getMethod("getExceptions")
            val list = getExc.invoke(event) as? List<*> ?: return@runCatching
            for (e in list) {
                if (e == null) continue
                runCatching {
                    val valueM = e.javaClass.getMethod("getValue")
                    val value = valueM.invoke(e) as? String ?: return@runCatching
                    val red = SentryRedaction.redact(value)
                    if (red != value) {
                        e.javaClass.getMethod("setValue", String::class.java).invoke(e, red)
                    }
                }
            }
        }
    }

    /**
     * A missing BeforeSendCallback interface or setter leaves events without these additions.
     */
    private fun setBeforeSend(options: Any) {
        runCatching {
            val cbClass = Class.forName("io.sentry.SentryOptions\$BeforeSendCallback")
            val proxy = Proxy.newProxyInstance(
                cbClass.classLoader,
                arrayOf(cbClass)
            ) { _, _, args ->
                val event = args?.getOrNull(0) ?: return@newProxyInstance null
                // Enrichment and redaction run in separate runCatching blocks, so a failure in one
                // does not stop the other.
                runCatching { applyUserAndTagsToEvent(event) }
                runCatching { redactExceptionMessages(event) }
                if (LoggerEnabler.enableLogs) {
                    runCatching {
                        val level = runCatching { event.javaClass.getMethod("getLevel").invoke(event)?.toString() }.getOrNull()
                        val throwable = runCatching { event.javaClass.getMethod("getThrowable").invoke(event) as? Throwable }.getOrNull()
                        Timber.d("SDK beforeSend: level=$level, exception=${throwable?.message}")
                    }
                }
                event
            }
            // Registered on the options before the hub or client is built, which is when it takes
            // effect.
            options.javaClass.getMethod("setBeforeSend", cbClass).invoke(options, proxy)
        }
    }

    /**
     * Rebuilt in full on every capture, under the map's lock. Order matters because a later put
     * replaces an earlier one: for example, a static tag "component" = "X" replaces "TerminalSDK".
     */
    private fun refreshDynamicTags() {
        val ctx = appContext
        synchronized(volatileTagMap) {
            volatileTagMap.clear()
            volatileTagMap["component"] = "TerminalSDK"
            environment?.takeIf { it.isNotEmpty() }?.let { volatileTagMap["env"] = it }
            for ((k, v) in staticTags) {
                if (v.isNotEmpty()) volatileTagMap[k] = v
            }

            prefs?.let { p ->
                p.countryCode?.takeIf { it.isNotBlank() }?.let { volatileTagMap["Saved_Country"] = it }
                p.environment?.takeIf { it.isNotBlank() }?.let { volatileTagMap["Saved_Environment"] = it }
                // Saved_Location is always written when prefs exist, as coarseGeo(lat) + " , " +
                // coarseGeo(long).
                volatileTagMap["Saved_Location"] = coarseGeo(p.lat) + " , " + coarseGeo(p.long)
                // User fields pass through preview and maskEmail before they become tags.
                p.activeUserName?.takeIf { it.isNotBlank() }?.let { volatileTagMap["Saved_UserName"] = it.preview() }
                p.activeUserEmail?.takeIf { it.isNotBlank() }?.let { volatileTagMap["Saved_UserEmail"] = it.maskEmail() }
                p.activeUserMobile?.takeIf { it.isNotBlank() }?.let { volatileTagMap["Saved_UserMobile"] = it.preview() }
            }

            // Build fields can be null on some devices, hence orEmpty.
            volatileTagMap["Saved_DeviceManufacturer"] = Build.MANUFACTURER.orEmpty()
            volatileTagMap["Saved_DeviceModel"] = Build.MODEL.orEmpty()
            volatileTagMap["Saved_DeviceID"] = Build.ID.orEmpty()
            volatileTagMap["Saved_DeviceBrand"] = Build.BRAND.orEmpty()
            volatileTagMap["Saved_DeviceBuildType"] = Build.TYPE.orEmpty()
            volatileTagMap["Saved_DeviceUser"] = Build.USER.orEmpty()
            volatileTagMap["Saved_DeviceIncremental"] = Build.VERSION.INCREMENTAL.orEmpty()
            volatileTagMap["Saved_DeviceAndroidSDK"] = Build.VERSION.SDK_INT.toString()
            volatileTagMap["Saved_DeviceMotherboard"] = Build.BOARD.orEmpty()
            volatileTagMap["Saved_DeviceHost"] = Build.HOST.orEmpty()
            volatileTagMap["Saved_DeviceFingerprint"] = Build.FINGERPRINT.orEmpty()
            volatileTagMap["Saved_DeviceHardware"] = Build.HARDWARE.orEmpty()
            volatileTagMap["Saved_DeviceProductName"] = Build.PRODUCT.orEmpty()
            volatileTagMap["Saved_DeviceOSBuildTime"] = Build.TIME.toString()

            // Milliseconds since process start on the uptime clock: at uptime 120,000 ms with a
            // start of 20,000 ms the tag is "100000".
            volatileTagMap["Saved_ApplicationUptime"] =
                (SystemClock.uptimeMillis() - Process.getStartUptimeMillis()).toString()

            if (ctx != null) {
                // Host-app and device-info tags are optional; if either call throws, its tags are
                // simply skipped.
                runCatching { ctx.getHostAppInfo() }.getOrNull()?.forEach { (k, v) ->
                    volatileTagMap[k] = v
                }
                runCatching { DeviceInfoHelpers.getDeviceInfo(ctx).asTags() }.getOrNull()?.forEach { (k, v) ->
                    volatileTagMap[k] = v
                }
            }

            // Nested lock order is volatileTagMap, then transactionTagMap; setTransactionTag takes
            // only the inner one.
            synchronized(transactionTagMap) {
                transactionTagMap.forEach { (k, v) -> if (v.isNotEmpty()) volatileTagMap[k] = v }
            }
        }
    }

    /**
     * Returns a copy, so callers can iterate without holding the lock while a refresh runs.
     */
    internal fun tagsSnapshot(): Map<String, String> = synchronized(volatileTagMap) { volatileTagMap.toMap() }
    /**
     * The three keys are always present; a blank preference becomes a null value, which the event
     * builders skip.
     */
    internal fun userSnapshot(): Map<String, String?> {
        val p = prefs
        val name = p?.activeUserName?.takeIf { it.isNotBlank() }?.let { it.preview() }
        val email = p?.activeUserEmail?.takeIf { it.isNotBlank() }?.let { it.maskEmail() }
        val uid = p?.activeUserMobile?.takeIf { it.isNotBlank() }?.let { it.preview() }
        return mapOf("username" to name, "email" to email, "id" to uid)
    }

    private fun plantTimberBreadcrumbTree() {
        runCatching {
            // The instance check keeps repeated init calls from planting a second tree.
            if (Timber.forest().none { it is SentryBreadcrumbTree }) {
                Timber.plant(SentryBreadcrumbTree())
            }
        }
    }

    /**
     * Keeps the same fields as a Sentry breadcrumb JSON, with the level lowercased, e.g. "WARNING"
     * becomes "warning".
     */
    private fun bufferFallbackCrumb(category: String?, message: String, levelName: String) {
        runCatching {
            val o = JSONObject()
                .put("timestamp", isoNow())
                .apply { category?.let { put("category", it) } }
                .put("message", message)
                .put("level", levelName.lowercase())
                .put("type", "default")
            synchronized(crumbBufferFallback) {
                crumbBufferFallback.add(o)
                // Drops the oldest entries once the size exceeds 100: adding a 101st crumb removes
                // index 0.
                while (crumbBufferFallback.size > MAX_FALLBACK_CRUMBS) crumbBufferFallback.removeAt(0)
            }
        }
    }

    /**
     * Returns null when Breadcrumb cannot be created, which sends addBreadcrumb to the fallback
     * buffer.
     */
    private fun newBreadcrumb(category: String?, message: String, levelName: String): Any? = runCatching {
        val bcClass = Class.forName("io.sentry.Breadcrumb")
        val b = bcClass.getDeclaredConstructor().newInstance()
        if (category != null) invokeMaybe(b, "setCategory", arrayOf(category), arrayOf("java.lang.String"))
        invokeMaybe(b, "setMessage", arrayOf(message), arrayOf("java.lang.String"))
        // The level is set only when levelName names a SentryLevel constant.
        enumConstOrNull("io.sentry.SentryLevel", levelName)?.let {
            invokeMaybe(b, "setLevel", arrayOf(it), arrayOf("io.sentry.SentryLevel"))
        }
        b
    }.getOrNull()

    private fun newEventWithThrowable(t: Throwable): Any? = runCatching {
        val eventClass = Class.forName("io.sentry.SentryEvent")
        // Tries the SentryEvent(Throwable) constructor first, then a no-argument event plus
        // setThrowable.
        val ev = runCatching {
            val ctor = eventClass.getDeclaredConstructor(Throwable::class.java)
            ctor.newInstance(t)
        }.getOrElse {
            val fresh = eventClass.getDeclaredConstructor().newInstance()
            invokeMaybe(fresh, "setThrowable", arrayOf(t), arrayOf("java.lang.Throwable"))
            fresh
        }
        ev
    }.getOrNull()

    /**
     * A level name that is not a SentryLevel constant leaves the event's level unset.
     */
    private fun newEventWithMessage(msg: String, levelName: String): Any? = runCatching {
        val eventClass = Class.forName("io.sentry.SentryEvent")
        val ev = eventClass.getDeclaredConstructor().newInstance()
        enumConstOrNull("io.sentry.SentryLevel", levelName)?.let { level ->
            invokeMaybe(ev, "setLevel", arrayOf(level), arrayOf("io.sentry.SentryLevel"))
        }
        // Prefers setMessage(String); if it is absent, builds a Message object and sets it on the
        // event.
        val ok = runCatching {
            val m = eventClass.getMethod("setMessage", String::class.java)
            m.invoke(ev, msg)
            true
        }.isSuccess
        if (!ok) {
            val messageClass = runCatching { Class.forName("io.sentry.protocol.Message") }.getOrNull()
                ?: Class.forName("io.sentry.Message")
            val message = messageClass.getDeclaredConstructor().newInstance()
            // The Message text goes through setMessage, or through setFormatted when setMessage is
            // absent.
            val setter = runCatching { messageClass.getMethod("setMessage", String::class.java) }.getOrNull()
                ?: messageClass.getMethod("setFormatted", String::class.java)
            setter.invoke(message, msg)
            eventClass.getMethod("setMessage", messageClass).invoke(ev, message)
        }
        ev
    }.getOrNull()

    /**
     * Walks the throwable and each of its causes, and returns true at the first stack frame whose
     * class lies in the SDK's package.
     */
    private fun isExceptionFromSDK(throwable: Throwable): Boolean {
        var e: Throwable? = throwable
        while (e != null) {
            val trace = e.stackTrace
            for (el in trace) {
                if (el.className.startsWith("io.weldaria.terminalsdk")) return true
            }
            e = e.cause
        }
        return false
    }

    private fun <T> safe(body: () -> T): T? = try {
        body()
    } catch (_: Throwable) {
        null
    }

    /** Turns Timber logs (INFO and above) from terminal SDK code into breadcrumbs; errors with a throwable are also captured. */
    private class SentryBreadcrumbTree : Timber.Tree() {
        /**
         * Only INFO and above are kept, and only when the call came from SDK code.
         */
        override fun isLoggable(tag: String?, priority: Int): Boolean =
            priority >= Log.INFO && isFromTerminalSdk()

        override fun log(priority: Int, tag: String?, message: String, t: Throwable?) {
            // Long messages are cut to 600 characters plus "…", so a 601-character message becomes
            // 601 characters ending in the ellipsis.
            val cleanMsg = if (message.length > 600) message.substring(0, 600) + "…" else message
            CrashReportingHelper.log(cleanMsg, priority, tag)
            // An error with a throwable produces a message event from log and also an exception
            // event here.
            if (t != null && priority >= Log.ERROR) {
                CrashReportingHelper.captureException(t)
            }
        }

        private fun isFromTerminalSdk(): Boolean {
            // A fresh Throwable's stack gives the call chain of the logging call.
            val frames = Throwable().stackTrace
            for (frame in frames) {
                val cls = frame.className
                // Skip this helper's and Timber's own frames; the first other frame decides.
                if (cls.startsWith("io.weldaria.terminalsdk.utils.CrashReportingHelper") || cls.startsWith("timber.log.")) continue
                return cls.startsWith("io.weldaria.terminalsdk")
            }
            return false
        }
    }

    /**
     * Used only when no hub or client exists; it builds Sentry event JSON itself and posts each
     * event from one background thread.
     */
    private class FallbackSdkSentry(
        private val dsn: String,
        private val release: String?,
        private val environment: String?,
        private val serverName: String?,
        private val tagsProvider: () -> Map<String, String>,
        private val userProvider: () -> Map<String, String?>,
        private val crumbsProvider: () -> List<JSONObject>
    ) {
        companion object {
            /**
             * Used by both crash paths in init as the upper bound, in ms, on waiting for the crash
             * to be sent.
             */
            const val CRASH_FLUSH_MS = 15_000L
            private const val SEND_QUEUE_CAPACITY = 32
            private const val CONNECT_TIMEOUT_MS = 3000
            private const val READ_TIMEOUT_MS = 4000
        }

        /**
         * One worker thread and a queue of 32; when the queue is full, DiscardOldestPolicy drops
         * the oldest waiting event. The thread is a daemon and times out after 30 s idle.
         */
        private val sendExecutor = ThreadPoolExecutor(
            1,
            1,
            30L,
            TimeUnit.SECONDS,
            LinkedBlockingQueue(SEND_QUEUE_CAPACITY),
            { r -> Thread(r, "acme-sentry-fallback").apply { isDaemon = true } },
            ThreadPoolExecutor.DiscardOldestPolicy()
        ).apply { allowCoreThreadTimeOut(true) }

        /**
         * Guards crashPending together with the queue, so no event can be queued after the crash
         * has claimed it.
         */
        private val queueLock = Any()

        @Volatile
        private var crashPending = false

        fun flush(timeoutMillis: Long) {
            // Queues an empty task and waits for it; since the single thread runs tasks in order,
            // it completes once earlier sends finish, or after the timeout.
            runCatching { sendExecutor.submit { }.get(timeoutMillis, TimeUnit.MILLISECONDS) }
        }

        fun captureException(t: Throwable, handled: Boolean = true) {
            runCatching { send(exceptionEvent(t, handled)) }
        }

        /**
         * Clears queued events, runs the crash first and waits up to timeoutMillis; a send already
         * in progress still finishes first.
         */
        fun captureCrashAndFlush(t: Throwable, timeoutMillis: Long) {
            runCatching {
                val ev = exceptionEvent(t, handled = false)
                val future = synchronized(queueLock) {
                    crashPending = true
                    sendExecutor.queue.clear()
                    sendExecutor.submit { doSend(ev) }
                }
                future.get(timeoutMillis, TimeUnit.MILLISECONDS)
            }
        }

        /**
         * Handled captures get mechanism type "generic"; unhandled ones get
         * "UncaughtExceptionHandler" with handled = false.
         */
        private fun exceptionEvent(t: Throwable, handled: Boolean): JSONObject =
            baseEvent().apply {
                put("level", "error")
                val mechanism = JSONObject()
                    .put("type", if (handled) "generic" else "UncaughtExceptionHandler")
                    .put("handled", handled)
                // The message is redacted; a null message falls back to the throwable's toString.
                put("exception", JSONObject().put("values", JSONArray().put(
                    JSONObject()
                        .put("type", t.javaClass.name)
                        .put("value", SentryRedaction.redact(t.message ?: t.toString()))
                        .put("stacktrace", stacktrace(t))
                        .put("mechanism", mechanism)
                )))
            }

        fun captureMessage(msg: String, levelName: String) {
            runCatching {
                // send is a no-op once a crash is pending.
                send(baseEvent().apply {
                    put("message", JSONObject().put("formatted", msg))
                    put("level", levelName.lowercase())
                })
            }
        }

        /**
         * Every event gets a fresh UUID with the dashes removed, which leaves 32 hex characters.
         */
        private fun baseEvent(): JSONObject {
            val ev = JSONObject()
            ev.put("event_id", UUID.randomUUID().toString().replace("-", ""))
            ev.put("timestamp", isoNow())
            release?.let { ev.put("release", it) }
            environment?.takeIf { it.isNotEmpty() }?.let { ev.put("environment", it) }
            serverName?.takeIf { it.isNotEmpty() }?.let { ev.put("server_name", it) }

            val u = userProvider()
            // The user object is added only if at least one field is non-empty; inside it only
            // non-null fields are written.
            if (u.values.any { !it.isNullOrEmpty() }) {
                val user = JSONObject()
                u["username"]?.let { user.put("username", it) }
                u["email"]?.let { user.put("email", it) }
                u["id"]?.let { user.put("id", it) }
                ev.put("user", user)
            }

            val tags = tagsProvider()
            if (tags.isNotEmpty()) {
                val tagObj = JSONObject()
                for ((k, v) in tags) runCatching { tagObj.put(k, v) }
                ev.put("tags", tagObj)
            }

            // All buffered crumbs (up to 100) are included in every event.
            val crumbs = crumbsProvider()
            if (crumbs.isNotEmpty()) {
                ev.put("breadcrumbs", JSONObject().put("values", JSONArray().also { arr ->
                    crumbs.forEach(arr::put)
                }))
            }
            return ev
        }

        private fun stacktrace(t: Throwable): JSONObject {
            val frames = JSONArray()
            val st = t.stackTrace
            // Java orders frames innermost first; reversing puts the throwing frame last, as
            // Sentry's frame order expects.
            for (i in st.indices.reversed()) {
                val f = st[i]
                // A missing file name falls back to the simple class name; a negative line number
                // (unknown or native) becomes 0.
                frames.put(
                    JSONObject()
                        .put("filename", f.fileName ?: f.className.substringAfterLast('.'))
                        .put("function", f.methodName)
                        .put("lineno", if (f.lineNumber >= 0) f.lineNumber else 0)
                        .put("module", f.className)
                )
            }
            return JSONObject().put("frames", frames)
        }

        private fun send(ev: JSONObject) {
            runCatching {
                synchronized(queueLock) {
                    // Returning inside synchronized releases the lock; the event is dropped.
                    if (crashPending) return
                    sendExecutor.execute { doSend(ev) }
                }
            }
        }

        private fun doSend(ev: JSONObject) {
            runCatching {
                // An unparsable DSN ends the send without a request.
                val (base, key, projectId) = parseDsn(dsn) ?: return
                val url = URL("$base/api/$projectId/envelope/")
                val conn = (url.openConnection() as HttpURLConnection).apply {
                    requestMethod = "POST"
                    doOutput = true
                    // Authentication is given by the key in the X-Sentry-Auth header, with
                    // protocol version 7.
                    setRequestProperty(
                        "X-Sentry-Auth",
                        "Sentry sentry_key=$key, sentry_version=7, sentry_client=acme-terminal-fallback/1.0"
                    )
                    setRequestProperty("Content-Type", "application/x-sentry-envelope")
                    connectTimeout = CONNECT_TIMEOUT_MS
                    readTimeout = READ_TIMEOUT_MS
                }
                // The envelope body is three newline-terminated JSON lines: envelope header, item
                // header of type event, then the event.
                val header = JSONObject()
                    .put("event_id", ev.getString("event_id"))
                    .put("dsn", dsn)
                    .put("sent_at", isoNow())
                val item = JSONObject()
                    .put("type", "event")
                OutputStreamWriter(conn.outputStream, Charsets.UTF_8).use { w ->
                    w.append(header.toString()).append('\n')
                    w.append(item.toString()).append('\n')
                    w.append(ev.toString()).append('\n')
                }
                // The response body is read so the request completes; on failure the error stream
                // is closed instead.
                runCatching { conn.inputStream.reader().buffered().use { it.readText() } }
                    .onFailure { runCatching { conn.errorStream?.close() } }
                conn.disconnect()
            }
        }

        private fun parseDsn(dsn: String): Triple<String, String, String>? = runCatching {
            val after = dsn.substringAfter("://")
            val key = after.substringBefore('@')
            val hostPath = after.substringAfter('@')
            val host = hostPath.substringBefore('/')
            val projectId = hostPath.substringAfterLast('/')
            Triple("https://$host", key, projectId)
        }.getOrNull()
    }

    private fun classExists(name: String): Boolean = runCatching { Class.forName(name) }.isSuccess

    /**
     * valueOf throws for an unknown name; runCatching turns that into null.
     */
    private fun enumConstOrNull(enumFqcn: String, name: String): Any? =
        runCatching {
            val enumClass = Class.forName(enumFqcn)
            val valueOf = enumClass.getMethod("valueOf", String::class.java)
            valueOf.invoke(null, name)
        }.getOrNull()

    private fun callSetterString(target: Any, method: String, value: String?) {
        // A missing setter or a failing call is ignored.
        runCatching { target.javaClass.getMethod(method, String::class.java).invoke(target, value) }
    }

    /**
     * Tries the primitive boolean signature first, then the boxed Boolean one.
     */
    private fun callSetterBoolean(target: Any, method: String, value: Boolean) {
        runCatching {
            target.javaClass.getMethod(method, java.lang.Boolean.TYPE).invoke(target, value)
        }.onFailure {
            runCatching { target.javaClass.getMethod(method, java.lang.Boolean::class.java).invoke(target, value) }
        }
    }

    private fun Any.trySetBooleanOpt(method: String, value: Boolean) {
        callSetterBoolean(this, method, value)
    }

    /**
     * Returns null when the method is missing, when it throws, or when it returns null or void, so
     * callers cannot tell these apart.
     */
    private fun invokeMaybe(target: Any, name: String, args: Array<out Any?>, types: Array<String>): Any? =
        runCatching {
            val m = findMethod(target.javaClass, name, types) ?: return null
            m.invoke(target, *args)
        }.getOrNull()

    /**
     * Type names "double", "long" and "boolean" map to primitive classes; any other name is loaded
     * with Class.forName, and an unknown name throws to invokeMaybe.
     */
    private fun findMethod(clazz: Class<*>, name: String, types: Array<String>): Method? {
        val key = clazz.name + "#" + name + "(" + types.joinToString(",") + ")"
        methodCache[key]?.let { return it }
        val paramTypes = types.map { t ->
            when (t) {
                "double" -> java.lang.Double.TYPE
                "long" -> java.lang.Long.TYPE
                "boolean" -> java.lang.Boolean.TYPE
                else -> Class.forName(t)
            }
        }.toTypedArray()
        // getMethod covers public methods, including inherited ones; getDeclaredMethod then
        // reaches non-public ones on the class itself, made accessible.
        val m = runCatching { clazz.getMethod(name, *paramTypes) }
            .recoverCatching { clazz.getDeclaredMethod(name, *paramTypes) }
            .getOrNull()
            ?.apply { isAccessible = true }
        // Only successful lookups are cached, so a missing method is looked up again on each call.
        if (m != null) methodCache[key] = m
        return m
    }
}
