package com.cyravik.erp

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.os.Build
import android.text.Layout
import com.zcs.sdk.DriverManager
import com.zcs.sdk.Printer
import com.zcs.sdk.print.PrnStrFormat

/**
 * Built-in thermal printer on ZCS Smart POS devices through the ZCS Printer SDK.
 */
object ZcsPrinter {
    private const val WIDTH = 384

    // Models that keep the SDK's own head width; all others are forced to WIDTH
    private val wideModels = listOf("Z100", "Z108", "Z300")

    var lastError: String? = null
        private set

    /**
     * Only success is cached; after a failure the whole probe runs again on the next call.
     */
    private var ready: Boolean? = null

    @Synchronized
    fun available(context: Context): Boolean {
        if (ready == true) return true
        val pm = context.packageManager
        val present = listOf("com.szzcs.smartpos", "com.zcs.printer").any { pkg ->
            try {
                @Suppress("DEPRECATION")
                pm.getPackageInfo(pkg, 0)
                true
            } catch (_: Throwable) {
                false
            }
        }
        // Only touch the SDK when a ZCS service package is installed
        if (!present) return false
        // Up to three attempts, 400 ms apart
        repeat(3) {
            try {
                val driver = DriverManager.getInstance()
                try {
                    val rc = driver.baseSysDevice.sdkInit()
                    // A non-zero sdkInit is only recorded; whether a printer object exists decides
                    // success.
                    if (rc != 0) lastError = "sdkInit $rc"
                } catch (t: Throwable) {
                    lastError = "sdkInit ${t.cause ?: t}"
                }
                if (driver.printer != null) {
                    ready = true
                    return true
                }
            } catch (t: Throwable) {
                lastError = (t.cause ?: t).toString()
            }
            // There is no sleep after the last attempt, so the waiting adds at most 800 ms.
            if (it < 2) Thread.sleep(400)
        }
        return false
    }

    private fun printer(): Printer {
        val p = DriverManager.getInstance().printer
        // The model match is a case-insensitive substring, so "Z108 Pro" keeps the SDK width.
        if (wideModels.any { Build.MODEL.contains(it, ignoreCase = true) }) return p
        try {
            // SDK-internal fields, looked up by name: "d" holds the head width,
            // "a" is set alongside it
            val width = Printer::class.java.getDeclaredField("d")
            width.isAccessible = true
            // The fields are written only when the width differs, so repeated calls leave an
            // already patched printer alone.
            if (width.getInt(p) != WIDTH) {
                width.setInt(p, WIDTH)
                val align = Printer::class.java.getDeclaredField("a")
                align.isAccessible = true
                align.setInt(p, 0xC000)
            }
        } catch (t: Throwable) {
            // On failure the printer is still returned with the SDK's own width.
            lastError = "width ${t.cause ?: t}"
        }
        return p
    }

    /** The status when it is -1403 (out of paper), otherwise 0. */
    private fun checkPaper(): Int {
        val st = printer().printerStatus
        // Only out-of-paper stops printing here; any other status lets the job proceed.
        return if (st == -1403) st else 0
    }

    fun print(pages: List<ByteArray>): Int {
        checkPaper().let { if (it != 0) return it }
        val p = printer()
        val bmps = pages.map { data ->
            // One undecodable page returns -5 without calling setPrintStart.
            BitmapFactory.decodeByteArray(data, 0, data.size) ?: return -5
        }
        for (bmp in bmps) {
            p.setPrintAppendBitmap(fit(bmp), Layout.Alignment.ALIGN_CENTER)
        }
        // Returns the SDK result code unchanged; message() maps the known ones.
        return p.setPrintStart()
    }

    /** Prints plain text, centred, with the built-in font. */
    fun printText(text: String): Int {
        checkPaper().let { if (it != 0) return it }
        val p = printer()
        val fmt = PrnStrFormat()
        fmt.setTextSize(26)
        fmt.setAli(Layout.Alignment.ALIGN_CENTER)
        p.setPrintAppendString(text, fmt)
        // two trailing blank lines
        p.setPrintAppendString(" ", fmt)
        p.setPrintAppendString(" ", fmt)
        return p.setPrintStart()
    }

    private fun fit(input: Bitmap): Bitmap = fitToHead(input, WIDTH)

    fun message(code: Int, error: Throwable?): String = when (code) {
        -1406 -> "الطابعة مشغولة بطباعة أخرى."
        -1404 -> "الطابعة ساخنة، انتظر قليلًا."
        -1403 -> "نفد الورق من الطابعة."
        else -> "تعذرت الطباعة على طابعة الجهاز (${code}${
            error?.let { ": ${(it.cause ?: it).message}" }.orEmpty()
        })."
    }
}
