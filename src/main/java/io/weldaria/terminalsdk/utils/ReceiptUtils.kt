package io.weldaria.terminalsdk.utils

import android.content.Context
import io.weldaria.terminalsdk.data.dto.TransactionResponse

/**
 * Renders this [TransactionResponse.Event.ReceiptData] payload into a bitmap,
 * delivered to [listener].
 *
 * @param receiptWidth Receipt width; defaults to 384.
 * @param fontSize     Text size; defaults to 1.
 */
fun TransactionResponse.Event.ReceiptData.toImage(
    context: Context,
    receiptWidth: Int? = 384,
    fontSize: Int? = 1,
    listener: BitmapListener,
) {
    // linkToBitmap takes listener before fontSize. Null widths or sizes are passed through
    // unchanged.
    TransactionReceiptActivity.linkToBitmap(
        context,
        this,
        receiptWidth,
        listener,
        fontSize,
    )
}
