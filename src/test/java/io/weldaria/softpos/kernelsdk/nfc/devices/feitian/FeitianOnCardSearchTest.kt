/*
 * Runs the Feitian card search under Robolectric, where no POS service is bound, and checks that
 * it reports exactly one error code through onError and no success.
 */
package io.weldaria.softpos.kernelsdk.nfc.devices.feitian

import com.ftpos.library.smartpos.emv.OnSearchCardCallback
import com.ftpos.library.smartpos.emv.TrackData
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class FeitianOnCardSearchTest {

    @Test
    fun searchWithoutTheBoundPosServiceReportsAnError() {
        val errors = mutableListOf<Int>()
        FeitianOnCardSearch.searchCard2(RuntimeEnvironment.getApplication(), object : OnSearchCardCallback {
            override fun onSuccess(cardType: Int, trackData: TrackData?) = Unit
            override fun onError(code: Int) { errors += code }
        })
        // Comparing the whole list also proves onError fired only once.
        assertEquals(listOf(-536674303), errors)
    }
}
