/*
 * Sends each Flutter method-channel call, by name, to one of a fixed table of operation objects,
 * all built once around the same TerminalSdkProvider, so they share its activity, SDK, connected
 * terminal and routing sessions. The call's arguments reach the operation wrapped in an
 * ArgsFilter, and the reply goes back through the channel's Result from the operation's callback.
 */
package com.example.flutter_terminal_sdk.common

import com.example.flutter_terminal_sdk.common.filter.ArgsFilter
import com.example.flutter_terminal_sdk.common.operations.*
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel

/**
 * The bridge's start: the Flutter host sets it as its channel's method-call handler. Each method name
 * runs its operation with the call's arguments; the operation's response map is the answer. Events
 * of running operations go back through the provider's channel.
 */
class TerminalSdkPlugin(provider: TerminalSdkProvider) : MethodChannel.MethodCallHandler {
    /**
     * Every operation is built when the plugin is built, not per call, so one instance serves
     * every call of its name. A new Dart method needs an entry here. With a duplicate key, mapOf
     * keeps only the last entry.
     */
    private val operations: Map<String, BaseOperation> = mapOf(
        "initialize" to InitializeOperation(provider),
        "cancelReading" to CancelReadingOperation(provider),
        "cancelTransaction" to CancelTransactionOperation(provider),
        "createInvoice" to CreateInvoiceOperation(provider),
        "createProduct" to CreateProductOperation(provider),
        "deleteProduct" to DeleteProductOperation(provider),
        "createProxyRoom" to CreateProxyRoomOperation(provider),
        "disconnectTerminal" to DisconnectTerminalOperation(provider),
        "generateQrCode" to GenerateQrCodeOperation(provider),
        "getUsers" to GetUsersOperation(provider),
        "isNfcEnable" to IsNfcEnableOperation(provider),
        "isTerminalReady" to IsTerminalReadyOperation(provider),
        "isWifiEnable" to IsWifiEnableOperation(provider),
        "printMadaReceipt" to PrintMadaReceiptOperation(provider),
        "purchaseWithQR" to PurchaseWithQROperation(provider),
        "purchaseWithTokenization" to PurchaseWithTokenizationOperation(provider),
        "qrRefund" to QrRefundOperation(provider),
        "qrStatus" to QrStatusOperation(provider),
        "qrVoid" to QrVoidOperation(provider),
        "refundWithoutTap" to RefundWithoutTapOperation(provider),
        "requestPermissions" to RequestPermissionsOperation(provider),
        "routingExecute" to RoutingExecuteOperation(provider),
        "routingInstallments" to RoutingInstallmentsOperation(provider),
        "routingLookup" to RoutingLookupOperation(provider),
        "routingProfile" to RoutingProfileOperation(provider),
        "shareInvoice" to ShareInvoiceOperation(provider),
        "shareReceipt" to ShareReceiptOperation(provider),
        "shareReceiptViaNfc" to ShareReceiptViaNfcOperation(provider),
        "startShareUrlService" to StartShareUrlServiceOperation(provider),
        "stopReceiptViaNfcShare" to StopReceiptViaNfcShareOperation(provider),
        "voidAuthorizationWithTap" to VoidAuthorizationWithTapOperation(provider),
    )

    override fun onMethodCall(call: MethodCall, result: MethodChannel.Result) {
        // The Elvis returns from onMethodCall right after notImplemented(), so an unknown name,
        // such as a misspelled Dart method, never reaches an operation.
        val operation = operations[call.method] ?: return result.notImplemented()
        // Arguments that are not a map (null or a list, say) reach ArgsFilter as a null map
        // instead of failing the cast. The reply is sent from the callback, so it can arrive after
        // onMethodCall has returned.
        operation.run(ArgsFilter(call.arguments as? Map<*, *>)) { result.success(it) }
    }
}
