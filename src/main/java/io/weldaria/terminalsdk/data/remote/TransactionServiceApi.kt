package io.weldaria.terminalsdk.data.remote

import io.weldaria.softpos.data.remote.HealthCheckServiceApi
import io.weldaria.terminalsdk.data.dto.AuthorizeResponse
import io.weldaria.terminalsdk.data.dto.BatchCaptureResponse
import io.weldaria.terminalsdk.data.dto.CaptureAuthorization
import io.weldaria.terminalsdk.data.dto.CaptureResponse
import io.weldaria.terminalsdk.data.dto.Confirmation
import io.weldaria.terminalsdk.data.dto.Confirmed
import io.weldaria.terminalsdk.data.dto.CreateInvoiceParams
import io.weldaria.terminalsdk.data.dto.CreateInvoiceResponse
import io.weldaria.terminalsdk.data.dto.CreateProductParams
import io.weldaria.terminalsdk.data.dto.GeneratedQRCode
import io.weldaria.terminalsdk.data.dto.GetAllProductsResponse
import io.weldaria.terminalsdk.data.dto.GetIntentDetails
import io.weldaria.terminalsdk.data.dto.GetInvoiceListResponse
import io.weldaria.terminalsdk.data.dto.GetInvoiceResponse
import io.weldaria.terminalsdk.data.dto.ID2
import io.weldaria.terminalsdk.data.dto.IncrementAuthorization
import io.weldaria.terminalsdk.data.dto.IncrementAuthorization2
import io.weldaria.terminalsdk.data.dto.IncrementResponse
import io.weldaria.terminalsdk.data.dto.InstallmentsIntent
import io.weldaria.terminalsdk.data.dto.IntentResponseTurkey
import io.weldaria.terminalsdk.data.dto.IntentsListResponse
import io.weldaria.terminalsdk.data.dto.PendingTransactionTotal
import io.weldaria.terminalsdk.data.dto.Product
import io.weldaria.terminalsdk.data.dto.ProxyRoomResponse
import io.weldaria.terminalsdk.data.dto.PurchaseResponse
import io.weldaria.terminalsdk.data.dto.PurchaseWithTokenization
import io.weldaria.terminalsdk.data.dto.QrRefundRequest
import io.weldaria.terminalsdk.data.dto.QrStatusEnvelope
import io.weldaria.terminalsdk.data.dto.QrStatusRequest
import io.weldaria.terminalsdk.data.dto.ReaderAuth
import io.weldaria.terminalsdk.data.dto.ReceiptsResponse
import io.weldaria.terminalsdk.data.dto.ReconciliationListResponse
import io.weldaria.terminalsdk.data.dto.ReconciliationReceiptsResponse
import io.weldaria.terminalsdk.data.dto.ReconciliationResponse
import io.weldaria.terminalsdk.data.dto.RefundResponse
import io.weldaria.terminalsdk.data.dto.RefundTransaction
import io.weldaria.terminalsdk.data.dto.RefundTransaction2
import io.weldaria.terminalsdk.data.dto.RefundWithoutTap
import io.weldaria.terminalsdk.data.dto.ReverseResponse
import io.weldaria.terminalsdk.data.dto.RoutingExecuteRequest
import io.weldaria.terminalsdk.data.dto.RoutingProfile
import io.weldaria.terminalsdk.data.dto.RoutingRequest
import io.weldaria.terminalsdk.data.dto.RoutingResponse
import io.weldaria.terminalsdk.data.dto.SendIntent
import io.weldaria.terminalsdk.data.dto.SendTransaction
import io.weldaria.terminalsdk.data.dto.SendTransactionVoid
import io.weldaria.terminalsdk.data.dto.SendTransactionVoid2
import io.weldaria.terminalsdk.data.dto.SendVoid2
import io.weldaria.terminalsdk.data.dto.ShareInvoiceParams
import io.weldaria.terminalsdk.data.dto.ShareReceiptParams
import io.weldaria.terminalsdk.data.dto.TerminalSDKQRCode
import io.weldaria.terminalsdk.data.dto.TerminalSDKQRCodeVoid
import io.weldaria.terminalsdk.data.dto.TipTransactionDto
import io.weldaria.terminalsdk.data.dto.TipTransactionDto2
import io.weldaria.terminalsdk.data.dto.TransactionResponse
import io.weldaria.terminalsdk.data.dto.TransactionResponseTurkey
import io.weldaria.terminalsdk.data.dto.TransactionResponseUSA
import io.weldaria.terminalsdk.data.dto.UUID
import io.weldaria.terminalsdk.data.dto.V2TerminalSDKVoid
import io.weldaria.terminalsdk.data.dto.VoidAuthorizationResponse

import retrofit2.http.Body
import retrofit2.http.DELETE
import retrofit2.http.GET
import retrofit2.http.POST
import retrofit2.http.Path
import retrofit2.http.Query

// Transaction Service API Interface
interface TransactionServiceApi : HealthCheckServiceApi{

    // Transaction API - POST /terminals/v1/transactions/
    @POST(SEND_TRANSACTION_ENDPOINT)
    @Authenticated
    suspend fun sendTransaction(@Body sendTransactionBody: SendTransaction): TransactionResponse


    // Transaction API - POST /terminals/v1/authorization
    @POST("terminals/v1/authorization")
    @Authenticated
    suspend fun authorize(@Body sendTransactionBody: SendTransaction): TransactionResponseUSA



    // Transaction API - POST /terminals/v1/increment
    @POST("terminals/v1/increment")
    @Authenticated
    suspend fun incrementAuthorization(@Body incrementAuth: IncrementAuthorization): TransactionResponseUSA


    // Transaction API - POST /terminals/v2/intents/capture
    @POST("terminals/v2/intents/capture")
    @Authenticated
    suspend fun captureAuthorization(@Body captureAuth: CaptureAuthorization): CaptureResponse


    // Transaction API - POST /terminals/v1/transactions/cencel
    @POST("terminals/v1/transactions/cencel")
    @Authenticated
    suspend fun cancelTransaction(@Body cancelTransactionBody: ID2): PurchaseResponse

    // Transaction API - POST /terminals/v1/transactions/cencel
    @POST("terminals/v1/transactions/cencel")
    @Authenticated
    suspend fun cancelTransactionRaw(@Body cancelTransactionBody: ID2): okhttp3.ResponseBody

    // Transaction API - POST /terminals/v1/transactions/refund
    @POST("terminals/v1/transactions/refund")
    @Authenticated
    suspend fun refundTransaction(@Body refundTransactionBody: RefundTransaction): TransactionResponse

    // Transaction API - POST /terminals/v2/transactions/reverse
    @POST("terminals/v2/transactions/reverse")
    @Authenticated
    suspend fun reverseTransaction(@Body reverseTransactionBody: ID2): ReverseResponse

    // Transaction API - GET /terminals/v1/transactions/lookup/{rrn}
    @GET("terminals/v1/transactions/lookup/{rrn}")
    @Authenticated
    suspend fun getTransactionLookup(@Path("rrn") transactionRRN: String): UUID

    // Transaction API - GET /terminals/v1/transactions/
    @GET("terminals/v1/transactions/")
    @Authenticated
    suspend fun getTransactions(
        @Query("page") page: String? = null,
        @Query("limit") limit: String? = null,
        @Query("is_reconciled") isReconciled: String? = null,
        @Query("date") date: String? = null,
        @Query("from") from: String? = null,
        @Query("to") to: String? = null,
        @Query("customer_reference_number") customerReferenceNumber: String? = null
    ): IntentsListResponse




    // Transaction API - GET /terminals/v1/transactions/:transactionUuid
    @GET("terminals/v1/transactions/{transactionUuid}")
    @Authenticated
    suspend fun getTransaction(@Path("transactionUuid") transactionUuid: String): ReceiptsResponse

    // Transaction API - POST /terminals/v1/transactions/:uuid/confirmation
    @POST("terminals/v1/transactions/{uuid}/confirmation")
    @Authenticated
    suspend fun sendConfirmation(
        @Path("uuid") uuid: String,
        @Body confirmation: Confirmation
    ): Confirmed


    // Transaction API - POST /terminals/v1/refresh
    @POST(TRANSACTION_REFRESH_ENDPOINT)
    @Authenticated
    suspend fun refreshToken(): ReaderAuth

    // Transaction API - POST /terminals/v1/refresh
    @POST(TRANSACTION_REFRESH_ENDPOINT)
    @Authenticated
    fun refreshTokenCall(): retrofit2.Call<ReaderAuth>

    // Transaction API - POST /terminals/v1/disconnect
    @POST("terminals/v1/disconnect")
    @Authenticated
    suspend fun disconnect()

    // V2 API - POST /terminals/v2/intents/purchase
    @POST("terminals/v2/intents/purchase")
    @Authenticated
    suspend fun sendTransaction2Raw(@Body sendTransactionBody: SendIntent): okhttp3.ResponseBody

    // V2 API - POST /terminals/v2/intents/purchase
    @POST("terminals/v2/intents/purchase")
    @Authenticated
    suspend fun sendTransaction2(@Body sendTransactionBody: SendIntent): PurchaseResponse

    // V2 API - POST /terminals/v2/intents/purchase-with-tokenization
    @POST("terminals/v2/intents/purchase-with-tokenization")
    @Authenticated
    suspend fun purchaseWithTokenizationRaw(@Body purchaseWithTokenizationBody: PurchaseWithTokenization): okhttp3.ResponseBody

    // V2 API - POST /terminals/v2/intents/installments
    @POST("terminals/v2/intents/installments")
    @Authenticated
    suspend fun sendInstallments(@Body sendTransactionBody: InstallmentsIntent): PurchaseResponse
    // V2 API - POST /terminals/v2/intents/installments
    @POST("terminals/v2/intents/installments")
    @Authenticated
    suspend fun sendInstallmentsRaw(@Body sendTransactionBody: InstallmentsIntent): okhttp3.ResponseBody

    // V2 API - POST /terminals/v2/intents/authorization
    @POST("terminals/v2/intents/authorization")
    @Authenticated
    suspend fun authorize2Raw(@Body sendTransactionBody: SendIntent): okhttp3.ResponseBody

    // V2 API - POST /terminals/v2/intents/authorization
    @POST("terminals/v2/intents/authorization")
    @Authenticated
    suspend fun authorize2(@Body sendTransactionBody: SendIntent): AuthorizeResponse

    // V2 API - POST /terminals/v2/intents/capture
    @POST("terminals/v2/intents/capture")
    @Authenticated
    suspend fun captureAuthorization2(@Body captureAuth: CaptureAuthorization): IncrementResponse

    // V2 API - POST /terminals/v2/intents/capture
    @POST("terminals/v2/intents/capture")
    @Authenticated
    suspend fun captureAuthorizationRaw(@Body captureAuth: CaptureAuthorization): okhttp3.ResponseBody

    // V2 API - POST /terminals/v2/intents/increment
    @POST("terminals/v2/intents/increment")
    @Authenticated
    suspend fun incrementAuthorization2(@Body incrementAuth: IncrementAuthorization2): IncrementResponse

    // V2 API - POST /terminals/v2/intents/increment
    @POST("terminals/v2/intents/increment")
    @Authenticated
    suspend fun incrementAuthorization2Raw(@Body incrementAuth: IncrementAuthorization2): okhttp3.ResponseBody

    // V2 API - POST /terminals/v2/intents/void/
    @POST("terminals/v2/intents/void/")
    @Authenticated
    suspend fun void2Raw(@Body sendVoidBody: V2TerminalSDKVoid): okhttp3.ResponseBody

    // V2 API - POST /terminals/v2/intents/void/
    @POST("terminals/v2/intents/void/")
    @Authenticated
    suspend fun void2(@Body sendVoidBody: V2TerminalSDKVoid): VoidAuthorizationResponse

    // Transaction API - POST /terminals/v1/void/
    @POST("terminals/v1/void/")
    @Authenticated
    suspend fun void(@Body sendVoidBody: SendVoid2): TransactionResponseUSA



    // V2 API - POST /terminals/v2/intents/refund-without-tap
    @POST("terminals/v2/intents/refund-without-tap")
    @Authenticated
    suspend fun refundWithoutTapRaw(@Body refundWithoutTapBody: RefundWithoutTap): okhttp3.ResponseBody

    // Transaction API - POST /terminals/v1/edit
    @POST("terminals/v1/edit")
    @Authenticated
    suspend fun tipTransaction(@Body tipTransactionDto: TipTransactionDto): TransactionResponse

    // V2 API - POST /terminals/v2/intents/edit
    @POST("terminals/v2/intents/edit")
    @Authenticated
    suspend fun tipTransaction2(@Body tipTransactionDto: TipTransactionDto2): PurchaseResponse

    // V2 API - POST /terminals/v2/intents/edit
    @POST("terminals/v2/intents/edit")
    @Authenticated
    suspend fun tipTransaction2Raw(@Body tipTransactionDto: TipTransactionDto2): okhttp3.ResponseBody

    // V2 API - GET /terminals/v2/intents/:externalId
    @GET("terminals/v2/intents/{externalId}")
    @Authenticated
    suspend fun getTransaction2(@Path("externalId") transactionUuid: String): GetIntentDetails

    // V2 API - GET /terminals/v2/intents/
    @GET("terminals/v2/intents/")
    @Authenticated
    suspend fun getTransactions2(
        @Query("page") page: String? = null,
        @Query("status") status: String? = null,
        @Query("limit") limit: String? = null,
        @Query("is_reconciled") isReconciled: String? = null,
        @Query("from") from: String? = null,
        @Query("to") to: String? = null,
        @Query("customer_reference_number") customerReferenceNumber: String? = null
    ): IntentsListResponse

    // V2 API - POST /terminals/v2/intents/reverse
    @POST("terminals/v2/intents/reverse")
    @Authenticated
    suspend fun reverseIntent(@Body reverseTransactionBody: ID2): ReverseResponse

    // V2 API - POST /terminals/v2/intents/void/
    @POST("terminals/v2/intents/void/")
    @Authenticated
    suspend fun transactionVoid2(@Body sendTransactionBody: SendTransactionVoid2): IntentResponseTurkey

    // Transaction API - POST /terminals/v1/void/
    @POST("terminals/v1/void/")
    @Authenticated
    suspend fun transactionVoid(@Body sendTransactionBody: SendTransactionVoid): TransactionResponseTurkey

    // Transaction API - POST /terminals/v1/void/
    @POST("terminals/v1/void/")
    @Authenticated
    suspend fun refundVoid(@Body sendTransactionBody: SendTransactionVoid): TransactionResponseTurkey

    // V2 API - POST /terminals/v2/intents/void/
    @POST("terminals/v2/intents/void/")
    @Authenticated
    suspend fun refundVoid2(@Body sendTransactionBody: SendTransactionVoid2): IntentResponseTurkey

    // Transaction API - POST /terminals/v1/reconciliations
    @POST("terminals/v1/reconciliations")
    @Authenticated
    suspend fun reconcile(): ReconciliationReceiptsResponse

    // V2 API - POST /terminals/v2/intents/fast_refund
    @POST("terminals/v2/intents/fast_refund")
    @Authenticated
    suspend fun openRefund(@Body refundTransactionBody: SendIntent): RefundResponse

    // V2 API - POST /terminals/v2/intents/fast_refund
    @POST("terminals/v2/intents/fast_refund")
    @Authenticated
    suspend fun openRefundRaw(@Body refundTransactionBody: SendIntent): okhttp3.ResponseBody


    // Transaction API - POST /terminals/v1/batch/capture
    @POST("terminals/v1/batch/capture")
    @Authenticated
    suspend fun batchCapture(): BatchCaptureResponse


    // V2 API - POST /terminals/v2/intents/refund
    @POST("terminals/v2/intents/refund")
    @Authenticated
    suspend fun refundTransaction2Raw(@Body refundTransactionBody: RefundTransaction2): okhttp3.ResponseBody

    // V2 API - POST /terminals/v2/intents/refund
    @POST("terminals/v2/intents/refund")
    @Authenticated
    suspend fun refundTransaction2(@Body refundTransactionBody: RefundTransaction2): RefundResponse


    // Transaction API - POST /terminals/v1/invoices
    @POST("terminals/v1/invoices")
    @Authenticated
    suspend fun createInvoice(@Body params: CreateInvoiceParams): CreateInvoiceResponse

    // Transaction API - POST /terminals/v1/proxy/room
    @POST("terminals/v1/proxy/room")
    @Authenticated
    suspend fun createProxyRoom(): ProxyRoomResponse

    // Transaction API - POST /terminals/v1/invoices/share-invoice
    @POST("terminals/v1/invoices/share-invoice")
    @Authenticated
    suspend fun shareInvoice(@Body params: ShareInvoiceParams)

    // Transaction API - POST /terminals/v1/share-receipt
    @POST("terminals/v1/share-receipt")
    @Authenticated
    suspend fun shareReceipt(@Body params: ShareReceiptParams)


    // Transaction API - GET /terminals/v1/invoices
    @GET("terminals/v1/invoices")
    @Authenticated
    suspend fun getInvoiceList(@Query("page") page: Int, @Query("limit") limit: Int): GetInvoiceListResponse


    // Transaction API - GET /terminals/v1/invoices/:invoice_id
    @GET("terminals/v1/invoices/{invoice_id}")
    @Authenticated
    suspend fun getInvoice(@Path("invoice_id") invoiceId: String): GetInvoiceResponse

    // Transaction API - POST /terminals/v1/products
    @POST("terminals/v1/products")
    @Authenticated
    suspend fun createProduct(@Body params: CreateProductParams): Product

    // Transaction API - GET /terminals/v1/products
    @GET("terminals/v1/products")
    @Authenticated
    suspend fun getAllProducts(@Query("page") page: Int, @Query("limit") limit: Int): GetAllProductsResponse

    // Transaction API - DELETE /terminals/v1/products/:product_id
    @DELETE("terminals/v1/products/{product_id}")
    @Authenticated
    suspend fun deleteProduct(@Path("product_id") productId: String)


    // Transaction API - GET /terminals/v1/reconciliations/:uuid
    @GET("terminals/v1/reconciliations/{uuid}")
    @Authenticated
    suspend fun getReconciliation(@Path("uuid") uuid: String): ReconciliationResponse



    // Transaction API - GET /terminals/v1/reconciliations
    @GET("terminals/v1/reconciliations")
    @Authenticated
    suspend fun getReconciliations(
        @Query("page") page: String,
        @Query("limit") limit: String,
        @Query("from") from: String? = null,
        @Query("to") to: String? = null
        ): ReconciliationListResponse

    // Transaction API - GET /terminals/v1/pendingTransactions/total
    @GET("terminals/v1/pendingTransactions/total")
    @Authenticated
    suspend fun getPendingTransactionsTotal(
    ): PendingTransactionTotal

    // Transaction API - POST /terminals/v2/intents/routing/execute
    @POST("terminals/v2/intents/routing/execute")
    @Authenticated
    suspend fun routingExecuteRaw(@Body routingExecuteRequest: RoutingExecuteRequest): okhttp3.ResponseBody

    // Transaction API - POST /terminals/v2/intents/routing/execute
    @POST("terminals/v2/intents/routing/execute")
    @Authenticated
    suspend fun routingExecute(@Body routingExecuteRequest: RoutingExecuteRequest): PurchaseResponse

    // Transaction API - POST /terminals/v2/intents/routing/installments
    @POST("terminals/v2/intents/routing/installments")
    @Authenticated
    suspend fun routingInstallmentsRaw(@Body routingExecuteRequest: RoutingExecuteRequest): okhttp3.ResponseBody

    // Transaction API - POST /terminals/v2/intents/routing/installments
    @POST("terminals/v2/intents/routing/installments")
    @Authenticated
    suspend fun routingInstallments(@Body routingExecuteRequest: RoutingExecuteRequest): PurchaseResponse

    // Transaction API - GET /terminals/v2/profile
    @GET("terminals/v2/profile")
    @Authenticated
    suspend fun getRoutingProfile(): RoutingProfile

    // Transaction API - GET /terminals/v2/profile
    @GET("terminals/v2/profile")
    @Authenticated
    suspend fun getRoutingProfileRaw(): okhttp3.ResponseBody

    // Payment Routing - POST /terminals/v2/intents/routing
    @POST("terminals/v2/intents/routing")
    @Authenticated
    suspend fun routingLookup(@Body routingRequest: RoutingRequest): RoutingResponse

    // V2 QR Payments - POST /terminals/v2/generate-qrcode
    @POST("terminals/v2/generate-qrcode")
    @Authenticated
    suspend fun generateQrCode(@Body qrCodeRequest: TerminalSDKQRCode): GeneratedQRCode

    // V2 QR Payments - POST /terminals/v2/qr-status
    @POST("terminals/v2/qr-status")
    @Authenticated
    suspend fun qrStatus(@Body qrStatusRequest: QrStatusRequest): QrStatusEnvelope

    // V2 QR Payments - POST /terminals/v2/qr-void
    @POST("terminals/v2/qr-void")
    @Authenticated
    suspend fun qrVoid(@Body qrVoidRequest: TerminalSDKQRCodeVoid): kotlinx.serialization.json.JsonElement

    // V2 QR Payments - POST /terminals/v2/qr-refund
    @POST("terminals/v2/qr-refund")
    @Authenticated
    suspend fun qrRefund(@Body qrRefundRequest: QrRefundRequest): QrStatusEnvelope
}
