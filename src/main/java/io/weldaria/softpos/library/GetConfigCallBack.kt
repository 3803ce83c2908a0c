/*
 * Delivers either a ReaderConfig on success or a WeldaRiaError on failure.
 */
package io.weldaria.softpos.library

import io.weldaria.softpos.utils.WeldaRiaError

interface GetConfigCallBack {
    fun onSuccess(readerConfig: ReaderConfig)
    fun onError(error: WeldaRiaError)
}
