/*
 * Prints image pages on the device's built-in printer through an SDK reached only by reflection,
 * and gathers diagnostics about it. open loads the SDK entry class, starts printer initialisation
 * and blocks until the init callback reports back. It caches the instance in api only on success,
 * and print and diagnose both go through open, so later calls reuse it. print returns an SDK
 * status code or one of its own codes, -5 or -6, and message turns such a code into operator text.
 */
package com.cyravik.erp

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.os.Build
import java.lang.reflect.Proxy
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit

/** Built-in printer of a Tianyu (whty) POS, reached through its SDK by reflection. */
internal object BuiltInPrinter {
  /**
   * Target width passed to fitToHead for every page before printing.
   */
  private const val WIDTH = 384
  /**
   * Set only after a successful init, so a failed or timed-out open is retried on the next call.
   */
  private var api: Any? = null

  fun open(context: Context): Any? {
    api?.let { return it }
    val clazz = Class.forName("com.cylalix.smartpos.tysmartposapi.ITYSmartPosApi")
    val instance = clazz.getMethod("get", Context::class.java).invoke(null, context) ?: return null
    val listenerType = Class.forName("com.cylalix.smartpos.tysmartposapi.modules.printer.PrinterInitListener")
    val latch = CountDownLatch(1)
    var ready = false
    // The dynamic proxy implements the SDK listener interface: onPrinterInit records whether its
    // first argument is true and releases the latch, and every call returns null.
    val listener = Proxy.newProxyInstance(listenerType.classLoader, arrayOf(listenerType)) { _, m, a ->
      if (m.name == "onPrinterInit") { ready = a?.getOrNull(0) == true; latch.countDown() }
      null
    }
    val ok = instance.javaClass.getMethod("initPrinter", listenerType).invoke(instance, listener) == true
    // Gives up, without caching, if initPrinter does not return true, no callback arrives within 5
    // seconds, or the callback reports failure.
    if (!ok || !latch.await(5, TimeUnit.SECONDS) || !ready) return null
    api = instance
    return instance
  }

  fun print(context: Context, pages: List<ByteArray>): Int {
    // -6 means the printer could not be opened, and message maps it to its own text.
    val instance = open(context) ?: return -6
    val printBitmap = instance.javaClass.getMethod("printBitmap", Bitmap::class.java)
    for (page in pages) {
      // -5 is returned when a page's bytes are not a decodable image, and pages already sent stay
      // printed.
      val bitmap = BitmapFactory.decodeByteArray(page, 0, page.size) ?: return -5
      val code = printBitmap.invoke(instance, fit(bitmap)) as Int
      // The first nonzero SDK status stops the loop, so later pages and the paper feed are
      // skipped.
      if (code != 0) return code
    }
    // Feed paper after the last page.
    instance.javaClass.getMethod("feedPaper", Int::class.java).invoke(instance, 96)
    return 0
  }

  private fun fit(source: Bitmap): Bitmap = fitToHead(source, WIDTH)

  /** Collects device and printer details for troubleshooting. */
  fun diagnose(context: Context): Map<String, Any?> {
    val info = mutableMapOf<String, Any?>(
      "manufacturer" to Build.MANUFACTURER,
      "model" to Build.MODEL,
      "brand" to Build.BRAND,
      "device" to Build.DEVICE,
      "android" to Build.VERSION.RELEASE,
    )
    // Checked separately from open so the report can tell a missing SDK from a failed
    // initialisation.
    val sdkPresent = runCatching { Class.forName("com.cylalix.smartpos.tysmartposapi.ITYSmartPosApi") }.isSuccess
    info["tianyu_library"] = sdkPresent

    val opened = runCatching { open(context) }
    val printer = opened.getOrNull()
    info["tianyu_printer"] = printer != null
    // Reflective calls wrap SDK exceptions in InvocationTargetException, so the cause is reported
    // when present.
    info["tianyu_error"] = opened.exceptionOrNull()?.let { (it.cause ?: it).toString() }

    // Print a short test line to check that the printer works.
    if (printer != null) {
      // Holds the printText status code, or the error text if the call throws.
      info["test_print"] = runCatching {
        val m = printer.javaClass.getMethod("printText", String::class.java)
          .invoke(printer, "Demo Shop - test\n") as Int
        printer.javaClass.getMethod("feedPaper", Int::class.java).invoke(printer, 64)
        m
      }.getOrElse { (it.cause ?: it).toString() }
    }

    // Installed packages whose names hint at a printer or POS service.
    val hints = listOf("print", "receipt", "pos", "whty", "sunmi", "woyou", "urovo",
      "pax", "dorvovan", "telpo", "imin", "senraise", "ciontek")
    // Any failure listing packages leaves an empty list rather than failing the whole report.
    info["printer_packages"] = runCatching {
      context.packageManager.getInstalledPackages(0).map { it.packageName }
        .filter { name -> hints.any { name.contains(it, ignoreCase = true) } }
        .filter { it.startsWith("com.android.").not() || it.contains("print") }
        .sorted()
    }.getOrDefault(emptyList())
    return info
  }

  /** SDK status codes mapped to messages for the operator. */
  fun message(code: Int): String = when (code) {
    -2 -> "نفد الورق من الطابعة."
    -3 -> "البطارية منخفضة للطباعة."
    -4 -> "الطابعة ساخنة، انتظر قليلًا."
    -6 -> "طابعة الجهاز غير متاحة."
    else -> "تعذرت الطباعة على طابعة الجهاز ($code)."
  }
}
