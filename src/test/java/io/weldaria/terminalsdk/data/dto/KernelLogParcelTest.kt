/*
 * Round-trips KernelLog through an Android Parcel under Robolectric and expects equality twice:
 * once with all fields set, and once with the list and three later fields null.
 */
package io.weldaria.terminalsdk.data.dto

import android.os.Parcel
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class KernelLogParcelTest {

    private fun roundTrip(log: KernelLog): KernelLog {
        val parcel = Parcel.obtain()
        log.writeToParcel(parcel, 0)
        // Writing leaves the position at the end, so without this rewind createFromParcel would
        // start reading after the written data.
        parcel.setDataPosition(0)
        return KernelLog.CREATOR.createFromParcel(parcel).also { parcel.recycle() }
    }

    @Test
    fun kernelLogReadsBackWhatItWrote() {
        val full = KernelLog(listOf(Apdu("9000", "00A4")), "T1", "h", 0, null, "tx")
        assertEquals(full, roundTrip(full))
        // Null list and null state are flagged, so the fields after them still line up.
        val bare = KernelLog(null, "T2", "h2", null, null, null)
        assertEquals(bare, roundTrip(bare))
    }
}
