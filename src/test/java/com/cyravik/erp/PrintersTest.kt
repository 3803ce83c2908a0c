/*
 * Checks the scaling helper and three device printers under Robolectric, where the vendor printer
 * objects record what reached them. Each printer test prints a PNG page narrower than the head and
 * reads back the recorded bitmaps, feeds and cuts. It then sets a device fault. The print call
 * must return that fault's code, and no further bitmap may be recorded.
 */
package com.cyravik.erp

import android.content.Context
import android.content.pm.PackageInfo
import android.graphics.Bitmap
import com.cylalix.smartpos.tysmartposapi.ITYSmartPosApi
import com.sunmi.peripheral.printer.InnerPrinterManager
import com.zcs.sdk.DriverManager
import java.awt.image.BufferedImage
import java.io.ByteArrayOutputStream
import javax.imageio.ImageIO
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class PrintersTest {
    private val context: Context = RuntimeEnvironment.getApplication()

    /** A receipt page as the host hands it over: PNG bytes, narrower than the head. */
    private fun receiptPage(width: Int, height: Int): ByteArray {
        val out = ByteArrayOutputStream()
        // A blank image encoded to PNG through ImageIO, so the printers get encoded bytes as the
        // host gives them, not a Bitmap.
        ImageIO.write(BufferedImage(width, height, BufferedImage.TYPE_INT_RGB), "png", out)
        return out.toByteArray()
    }

    @Test
    fun fitToHeadScalesToTheHeadWidthKeepingProportions() {
        // 768x200 into 384 dots: a scale of 0.5 gives 384x100.
        val wide = fitToHead(Bitmap.createBitmap(768, 200, Bitmap.Config.ARGB_8888), 384)
        assertEquals(listOf(384, 100), listOf(wide.width, wide.height))
        // 3x10 into 4: 10*4/3 is 13.33, returned as 13.
        val narrow = fitToHead(Bitmap.createBitmap(3, 10, Bitmap.Config.ARGB_8888), 4)
        assertEquals(listOf(4, 13), listOf(narrow.width, narrow.height))
        // 1000x1 would scale to 0.384 rows; the height is kept at a minimum of 1.
        val thin = fitToHead(Bitmap.createBitmap(1000, 1, Bitmap.Config.ARGB_8888), 384)
        assertEquals(1, thin.height)
        val exact = Bitmap.createBitmap(384, 50, Bitmap.Config.ARGB_8888)
        // A bitmap already at the head width comes back as the same object, not a copy.
        assertSame(exact, fitToHead(exact, 384))
    }

    @Test
    fun builtInPrinterPrintsEachPageThenFeeds() {
        val device = ITYSmartPosApi.get(context)
        assertEquals(0, BuiltInPrinter.print(context, listOf(receiptPage(192, 300))))
        // The 192x300 page, doubled to the 384-dot head, prints as 384x600; the return value 0
        // means success.
        assertEquals(listOf(384 to 600), device.printedBitmaps.map { it.width to it.height })
        assertEquals(96, device.dotsFed)
        device.paperOut = true
        // With paper out, the call returns PAPER_OUT and nothing is printed, so the list still
        // holds one bitmap.
        assertEquals(ITYSmartPosApi.PAPER_OUT, BuiltInPrinter.print(context, listOf(receiptPage(192, 300))))
        assertEquals(1, device.printedBitmaps.size)
    }

    @Test
    fun sunmiPrinterPrintsSlicesOfAtMost600RowsThenFeedsAndCuts() {
        // Availability depends on the vendor service package being installed, so it is false until
        // the shadow package manager lists it.
        assertFalse(SunmiPrinter.available(context))
        shadowOf(context.packageManager).installPackage(PackageInfo().apply { packageName = "woyou.aidlservice.jiuiv5" })
        assertTrue(SunmiPrinter.available(context))
        assertEquals(384, SunmiPrinter.dots)
        val device = InnerPrinterManager.getInstance().service()
        assertEquals(0, SunmiPrinter.print(listOf(receiptPage(192, 700))))
        // 192x700 doubles to 384x1400, sent as slices of 600, 600 and 200 rows.
        assertEquals(listOf(600, 600, 200), device.printedBitmaps.map { it.height })
        assertTrue(device.printedBitmaps.all { it.width == 384 })
        assertEquals(listOf(4, 1), listOf(device.linesFed, device.cuts))
        // Device state 4 makes print return 4 and print nothing, leaving the 3 slices of the first
        // call.
        device.state = 4
        assertEquals(4, SunmiPrinter.print(listOf(receiptPage(192, 700))))
        assertEquals(3, device.printedBitmaps.size)
    }

    @Test
    fun zcsPrinterForcesTheHeadWidthAndStopsWithoutPaper() {
        val device = DriverManager.getInstance().printer
        assertEquals(0, ZcsPrinter.print(listOf(receiptPage(192, 300))))
        assertEquals(listOf(384 to 600), device.printedBitmaps.map { it.width to it.height })
        // After printing, the device's head width reads 384.
        assertEquals(384, device.headWidth())
        device.paperOut = true
        // With paper out, print returns -1403 and the printed list stays at one bitmap.
        assertEquals(-1403, ZcsPrinter.print(listOf(receiptPage(192, 300))))
        assertEquals(1, device.printedBitmaps.size)
    }
}
