/*
 * Renders a transaction receipt into a bitmap using a short-lived activity. A caller invokes
 * linkToBitmap, which stores the receipt, width, font size and listener in a static map under a
 * random id and starts the activity with only that id. onCreate takes the request out of the map,
 * fills the receipt layout from the receipt data, measures and draws it at the requested width,
 * hands the bitmap to the listener and finishes. An AtomicBoolean on each request ensures the
 * listener is called once: with the bitmap, or with null from onDestroy if no bitmap was
 * delivered.
 */
package io.weldaria.terminalsdk.utils

import android.annotation.SuppressLint
import android.app.Activity
import android.content.Context
import android.content.Intent
import android.content.pm.ActivityInfo
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Paint
import android.os.Bundle
import android.view.View
import android.widget.LinearLayout
import androidx.appcompat.app.AppCompatActivity
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.constraintlayout.widget.ConstraintSet
import io.weldaria.weldaria.testing.databinding.ActivityTransactionReceiptBinding
import io.weldaria.weldaria.testing.databinding.LayoutReceiptContentBinding
import io.weldaria.terminalsdk.data.dto.TransactionResponse
import java.util.UUID
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.atomic.AtomicBoolean

class TransactionReceiptActivity : AppCompatActivity() {

    /**
     * Pixel width the receipt is measured at. onCreate replaces it with the request's width, which
     * linkToBitmap already defaulted to 384 when the caller passed null.
     */
    private var receiptWidthPx = DEFAULT_RECEIPT_WIDTH
    /**
     * Kept so onDestroy can report null if onCreate did not deliver a bitmap. It stays null when
     * no matching request was found, so nothing is reported then.
     */
    private var pendingRequest: PendingReceiptRequest? = null

    @SuppressLint("SetTextI18n", "ResourceType")
    override fun onCreate(savedInstanceState: Bundle?) {
        // Set before super.onCreate so the orientation is fixed from the start of this activity.
        requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_LOCKED

        super.onCreate(savedInstanceState)

        val requestId = intent.getStringExtra(EXTRA_REQUEST_ID)
        // remove rather than get, so each request is consumed by one launch. A relaunch with the
        // same id, or an intent with no id, finds nothing and the activity only finishes.
        val request = requestId?.let { pendingRequests.remove(it) }
        if (request == null) {
            finish()
            return
        }
        pendingRequest = request
        receiptWidthPx = request.receiptWidth

        val receiptActivityBinding = ActivityTransactionReceiptBinding.inflate(layoutInflater)
        val root: LinearLayout = receiptActivityBinding.root
        root.setFont(request.fontSize)

        setReceiptData(request.receipt, receiptActivityBinding.receiptsContent)

        with(receiptActivityBinding.merchantInfo) {
            merchantNameAr.text = request.receipt.merchant.name.arabic
            merchantNameEn.text = request.receipt.merchant.name.english

            merchantAddressAr.text = request.receipt.merchant.address.arabic
            merchantAddressEn.text = request.receipt.merchant.address.english
        }

        // The inflated view is never set as content, so getBitmapFromView measures and lays it out
        // itself before drawing.
        var bitmap = getBitmapFromView(receiptActivityBinding.root)

        // compareAndSet turns false into true only once, so only the first of this call and the
        // one in onDestroy reaches the listener.
        if (request.callbackDelivered.compareAndSet(false, true)) {
            request.listener.result(bitmap)
        }
        finish()
    }

    override fun onDestroy() {
        pendingRequest?.let { request ->
            if (request.callbackDelivered.compareAndSet(false, true)) {
                request.listener.result(null)
            }
        }
        pendingRequest = null
        super.onDestroy()
    }

    /**
     * Measures and lays out the view by hand at receiptWidthPx, then draws it into a new ARGB_8888
     * bitmap of the measured size.
     */
    private fun getBitmapFromView(view: View): Bitmap {
        // Width is forced to receiptWidthPx while height is UNSPECIFIED. For example, 384 gives a
        // 384-pixel-wide bitmap that is as tall as the receipt content needs.
        view.measure(
            View.MeasureSpec.makeMeasureSpec(receiptWidthPx, View.MeasureSpec.EXACTLY),
            View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED)
        )

         // Assigns bounds from the measured size; draw relies on these positions.
         view.layout(0, 0, view.measuredWidth, view.measuredHeight)

        val bitmap = Bitmap.createBitmap(
            view.measuredWidth,
            view.measuredHeight,
            Bitmap.Config.ARGB_8888
        )

        val canvas = Canvas(bitmap)
        val bgPaint = Paint()
        canvas.drawBitmap(bitmap, 0F, bitmap.height.toFloat(), bgPaint)
        view.draw(canvas)
        return bitmap
    }

    /**
     * Copies receipt fields into the header, body and message sections, with Arabic and English in
     * separate views. It then fills the amount rows and the contactless lines.
     */
    private fun setReceiptData(
        receipt: TransactionResponse.Event.ReceiptData,
        receiptContent: LayoutReceiptContentBinding
    ) {

        with(receiptContent.receiptTransactionHeader) {
            startDate.text = receipt.startDate
            startTime.text = receipt.startTime

            bankId.text = receipt.cardSchemeSponsor
            merchantId.text = receipt.merchant.id
            terminalId.text = receipt.terminalId
            merchantCategoryCode.text = receipt.merchant.categoryCode
            systemTraceAuditNumber.text = receipt.systemTraceAuditNumber
            posSoftwareVersionNumber.text = receipt.posSoftwareVersion
            retrievalReferenceNumber.text = receipt.retrievalReferenceNumber
        }

        with(receiptContent.receiptTransactionBody) {

            cardSchemeAr.text = receipt.cardScheme.name.arabic
            cardSchemeEn.text = receipt.cardScheme.name.english

            paymentTypeAr.text = receipt.transactionType.name.arabic
            paymentTypeEn.text = receipt.transactionType.name.english

            pan.text = receipt.pan
            cardExpireDate.text = receipt.cardExpiration

            statusMessageAr.text = receipt.statusMessage.arabic
            statusMessageEn.text = receipt.statusMessage.english

            verificationMethodAr.text = receipt.verificationMethod.arabic
            verificationMethodEn.text = receipt.verificationMethod.english


            // The approval code is optional. When it or its parts are null, the views get empty
            // text rather than being hidden.
            approveCodeLabelAr.text = receipt.approvalCode?.label?.arabic ?: ""
            approveCodeLabelEn.text = receipt.approvalCode?.label?.english ?: ""
            // Only the Arabic value goes through formatNumberToArabic; the English value is shown
            // as received.
            approveCodeValueAr.text = receipt.approvalCode?.value?.let { it.formatNumberToArabic() } ?: ""
            approveCodeValueEn.text = receipt.approvalCode?.value ?: ""

            endDate.text = receipt.endDate
            endTime.text = receipt.endTime
        }

        with(receiptContent.receiptTransactionMessage) {
            thanksForUsingMadaAr.text = receipt.thanksMessage.arabic
            thanksForUsingMadaEn.text = receipt.thanksMessage.english

            pleaseRetainReceiptAr.text = receipt.saveReceiptMessage.arabic
            pleaseRetainReceiptEn.text = receipt.saveReceiptMessage.english

            firstMerchantMessageAr.setTextOrHide(receipt.receiptLineOne.arabic)
            firstMerchantMessageEn.setTextOrHide(receipt.receiptLineOne.english)

            secondMerchantMessageAr.setTextOrHide(receipt.receiptLineTwo.arabic)
            secondMerchantMessageEn.setTextOrHide(receipt.receiptLineTwo.english)

            // Hide the separator when neither merchant line is shown
            if (receipt.receiptLineOne.arabic.isNullOrEmpty() && receipt.receiptLineTwo.arabic.isNullOrEmpty())
                // Only the Arabic variants are checked, so merchant lines that exist only in
                // English still leave the separator hidden.
                textviewStarsTwo.visibility = View.GONE
        }

        setPurchaseAmountRows(receipt, receiptContent)
        setContactlessData(receipt, receiptContent)
    }

    private fun setPurchaseAmountRows(
        receipt: TransactionResponse.Event.ReceiptData,
        receiptContent: LayoutReceiptContentBinding
    ) {

        with(receiptContent.receiptTransactionBody) {
            purchaseAmountLabelAr.text = receipt.amountAuthorized.label.arabic
            purchaseAmountValueAr.text = receipt.amountAuthorized.value.formatNumberToArabic()

            purchaseAmountLabelEn.text = receipt.amountAuthorized.label.english
            purchaseAmountValueEn.text = receipt.amountAuthorized.value
        }
    }

    private fun setContactlessData(
        receipt: TransactionResponse.Event.ReceiptData,
        receiptContent: LayoutReceiptContentBinding
    ) {
        // Each contactless line joins its fields with three spaces.
        val contactlessData1 = receipt.entryMode
            .plus("   ")
            .plus(receipt.actionCode)
            .plus("   ")
            .plus(receipt.applicationIdentifier)
            .plus("   ")
            .plus(receipt.terminalVerificationResult)

        val contactlessData2 = receipt.transactionStateInformation
            .plus("   ")
            .plus(receipt.cardholderVerificationResult)
            .plus("   ")
            .plus(receipt.cryptogramInformationData)
            .plus("   ")
            .plus(receipt.applicationCryptogram)
            .plus("   ")
            .plus(receipt.kernelId)

        // Either field may be null and is then replaced by an empty string. With neither present,
        // the line is three spaces, not an empty string.
        val contactlessData3 = ""
            .plus(receipt.paymentAccountReference ?: "")
            .plus("   ")
            .plus(receipt.panSuffix ?: "")

        with(receiptContent.receiptTransactionMessage.contactless) {
            data1.text = contactlessData1
            data2.text = contactlessData2
            data3.setTextOrHide(contactlessData3)
        }
    }

    /**
     * Rounds receiptWidthPx up to a constraint width of 256 or 384, and any width above 384 gets
     * 512. For example, 300 picks the 384 set.
     */
    private fun applyWidthLayout(layout: ConstraintLayout) {
        // Each set clones the layout's current constraints and changes only the width.
        val constraintSet256 = ConstraintSet().apply {
            clone(layout)
            constrainWidth(layout.id, 256)
        }

        val constraintSet384 = ConstraintSet().apply {
            clone(layout)
            constrainWidth(layout.id, 384)
        }

        val constraintSet512 = ConstraintSet().apply {
            clone(layout)
            constrainWidth(layout.id, 512)
        }

        when {
            receiptWidthPx <= 256 -> constraintSet256.applyTo(layout)
            receiptWidthPx <= 384 -> constraintSet384.applyTo(layout)
            else -> constraintSet512.applyTo(layout)
        }
    }

    companion object {
        private const val EXTRA_REQUEST_ID = "request_id"
        private const val DEFAULT_FONT_SIZE = 1
        private const val DEFAULT_RECEIPT_WIDTH = 384
        /**
         * Holds each request from linkToBitmap until the launched activity removes it. Being a
         * concurrent map, puts and removes from different threads need no extra locking.
         */
        private val pendingRequests = ConcurrentHashMap<String, PendingReceiptRequest>()

        /**
         * The bitmap, or null, arrives later through the listener rather than as a return value. A
         * null width falls back to 384 and a null font size to 1.
         */
        fun linkToBitmap(
            context: Context,
            receipt: TransactionResponse.Event.ReceiptData,
            receiptWidth: Int?,
            listener: BitmapListener,
            fontSize: Int?
        ) {
            // Only this random id goes into the Intent while the objects stay in the map, so the
            // receipt and listener need not be parcelable.
            val requestId = UUID.randomUUID().toString()
            pendingRequests[requestId] = PendingReceiptRequest(
                receipt = receipt,
                receiptWidth = receiptWidth ?: DEFAULT_RECEIPT_WIDTH,
                fontSize = fontSize ?: DEFAULT_FONT_SIZE,
                listener = listener
            )

            val intent = Intent(context, TransactionReceiptActivity::class.java).apply {
                putExtra(EXTRA_REQUEST_ID, requestId)

                // Starting an activity from a non-Activity context requires
                // FLAG_ACTIVITY_NEW_TASK.
                if (context !is Activity) {
                    addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                }
            }

            context.startActivity(intent)
        }

        /**
         * callbackDelivered defaults to a fresh AtomicBoolean for each request, and both onCreate
         * and onDestroy check it.
         */
        private data class PendingReceiptRequest(
            val receipt: TransactionResponse.Event.ReceiptData,
            val receiptWidth: Int,
            val fontSize: Int,
            val listener: BitmapListener,
            val callbackDelivered: AtomicBoolean = AtomicBoolean(false)
        )
    }

}
