/*
 * Drives the device's built-in thermal printer through a bound printer service. available binds
 * once, then caches the connection and the paper width. print and printText both go through run,
 * which returns -6 until available has connected. run checks the printer state, runs the caller's
 * print work, then feeds paper and waits for the service's callback before cutting. message turns
 * the codes returned by run into user-facing text.
 */
package com.cyravik.erp

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.os.Build
import com.sunmi.peripheral.printer.InnerPrinterCallback
import com.sunmi.peripheral.printer.InnerPrinterManager
import com.sunmi.peripheral.printer.InnerResultCallback
import com.sunmi.peripheral.printer.SunmiPrinterService
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit

/**
 * Sunmi built-in thermal printer through the SUNMI InnerPrinter AIDL
 * service. On non-Sunmi hardware [available] returns false.
 */
object SunmiPrinter {
    private const val SERVICE = "woyou.aidlservice.jiuiv5"

    /**
     * Set only when a bind connects, and cleared by onDisconnected, so the next available call
     * binds again.
     */
    private var service: SunmiPrinterService? = null

    /** Printable width in dots (384 or 576). */
    var dots: Int? = null
        private set

    var lastError: String? = null
        private set

    @Synchronized
    fun available(context: Context): Boolean {
        if (service != null) return true
        val installed = try {
            @Suppress("DEPRECATION")
            context.packageManager.getPackageInfo(SERVICE, 0)
            true
        } catch (_: Throwable) {
            false
        }
        // Device-level gate: a non-Sunmi device must never reach the SDK
        if (!installed && !Build.MANUFACTURER.equals("SUNMI", ignoreCase = true)) return false
        // bindService reports the connection asynchronously. The latch lets this synchronous call
        // wait up to 5 seconds for onConnected.
        val latch = CountDownLatch(1)
        // A one-element array lets the callback hand the connected service back to this method.
        val connected = arrayOfNulls<SunmiPrinterService>(1)
        val callback = object : InnerPrinterCallback() {
            override fun onConnected(s: SunmiPrinterService) {
                connected[0] = s
                latch.countDown()
            }

            override fun onDisconnected() {
                service = null
            }
        }
        val bound = try {
            InnerPrinterManager.getInstance().bindService(context.applicationContext, callback)
        } catch (t: Throwable) {
            lastError = "bind ${t.cause ?: t}"
            false
        }
        // A failed bind skips the wait entirely. A latch release without a service also counts as
        // failure.
        if (bound && latch.await(5, TimeUnit.SECONDS) && connected[0] != null) {
            service = connected[0]
            dots = width(service!!)
            return true
        }
        // Only a bind that succeeded but never connected is recorded as a timeout. A throwing bind
        // has already set lastError.
        if (bound) lastError = "bind timeout"
        return false
    }

    private fun width(s: SunmiPrinterService): Int =
        try {
            // A printerPaper value of 2 selects 576 dots. Any other value, or a failing call,
            // gives 384.
            if (s.printerPaper == 2) 576 else 384
        } catch (_: Throwable) {
            384
        }

    /** 0 = ready; otherwise the printer state code. */
    private fun state(s: SunmiPrinterService): Int =
        try {
            val v = s.updatePrinterState()
            // States 1 and 2 are treated as ready and mapped to 0. A failing state query also
            // reports ready, so printing is still attempted.
            if (v == 1 || v == 2) 0 else v
        } catch (_: Throwable) {
            0
        }

    /** Runs the print work, waits for the lineWrap result, then cuts the
     *  paper. 0 = done, -1 = error, otherwise the service/state code. */
    private fun run(block: (SunmiPrinterService) -> Unit): Int {
        // -6 means available has not connected; message maps it to its own text.
        val s = service ?: return -6
        val st = state(s)
        if (st != 0) return st
        block(s)
        val latch = CountDownLatch(1)
        var ok = true
        // The four-line feed is queued after the print work, so its run result marks the end of
        // the whole job.
        s.lineWrap(4, object : InnerResultCallback() {
            override fun onPrintResult(code: Int, msg: String?) {}

            override fun onRunResult(isSuccess: Boolean) {
                ok = isSuccess
                latch.countDown()
            }

            override fun onReturnString(result: String?) {}

            override fun onRaiseException(code: Int, msg: String?) {
                lastError = "$code $msg"
                ok = false
                latch.countDown()
            }
        })
        // The wait is bounded at 60 seconds. A timeout is reported as -1 with lastError set.
        if (!latch.await(60, TimeUnit.SECONDS)) {
            lastError = "print timeout"
            ok = false
        }
        try {
            s.cutPaper(null)
        } catch (_: Throwable) {
            // cutting is best-effort
        }
        return if (ok) 0 else -1
    }

    fun print(pages: List<ByteArray>): Int = run { s ->
        val width = width(s)
        s.setAlignment(1, null)
        for (data in pages) {
            // Pages that fail to decode are skipped without affecting the result.
            val raw = BitmapFactory.decodeByteArray(data, 0, data.size) ?: continue
            val src = fitToHead(raw, width)
            var y = 0
            while (y < src.height) {
                // Each page is sent in strips of at most 600 rows. For example, a height of 1500
                // prints strips of 600, 600 and 300.
                val h = minOf(600, src.height - y)
                s.printBitmap(Bitmap.createBitmap(src, 0, y, width, h), null)
                y += h
            }
        }
    }

    /** Prints plain text, centred, with the built-in font. */
    fun printText(text: String): Int = run { s ->
        s.setAlignment(1, null)
        s.printTextWithFont("$text\n", null, 26f, null)
    }

    /**
     * Unlisted codes show the error's cause message if there is one, otherwise lastError.
     */
    fun message(code: Int, error: Throwable?): String = when (code) {
        -6 -> "طابعة الجهاز غير متاحة."
        505 -> "لا توجد طابعة في هذا الجهاز."
        3, 6 -> "غطاء الطابعة مفتوح أو هناك خلل في الطابعة."
        4 -> "نفد الورق من الطابعة."
        5 -> "الطابعة ساخنة، انتظر قليلًا."
        7 -> "خلل في قاطع الورق."
        else -> "تعذرت الطباعة على طابعة الجهاز (${code}${
            error?.let { ": ${(it.cause ?: it).message}" } ?: lastError?.let { ": $it" }.orEmpty()
        })."
    }
}
