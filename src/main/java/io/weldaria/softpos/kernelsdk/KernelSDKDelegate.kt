/*
 * Holds one EMV kernel and at most one card-reading session, and keeps them in the shared fields
 * emvKernel and activeReader. setConfig must succeed before readCard can work. It first tears down
 * any earlier kernel and reader, then builds a kernel from the JSON terminal config and attaches a
 * listener to it. readCard checks the kernel and the transaction type, builds the kernel's
 * transaction data, and replaces any earlier reader with a new InternalReader. Device checks
 * create a WeldariaDeviceManager from the application context.
 */
package io.weldaria.softpos.kernelsdk

import android.app.Activity
import android.content.Context

import io.weldaria.softpos.kernelsdk.nfc.WeldariaDeviceManager
import io.weldaria.softpos.kernelsdk.utils.KernelBuildConfig
import io.weldaria.softpos.kernelsdk.utils.KernelError
import io.weldaria.softpos.kernelsdk.utils.KernelLogger
import io.weldaria.spin.ISpinEMV
import io.weldaria.spin.SpinEMVMessageListener
import io.weldaria.spin.SpinEMVTransactionData
import io.weldaria.spin.msg.SpinEMVMessage
import io.weldaria.spin.msg.SpinEMVUIAction
import io.weldaria.spin.rand.RNGImpl

import org.json.JSONObject

internal class KernelSDKDelegate {

  private val appContext: Context

  private val buildConfig: KernelBuildConfig

  constructor(context: Context, country: KernelCountry, testMode: Boolean) {
    // The application context is kept instead of the passed context, so later device checks hold
    // no Activity.
    this.appContext = context.applicationContext
    this.buildConfig = KernelBuildConfig(context)
    this.country = country
    this.testMode = testMode
    KernelLogger.debug("")
    KernelLogger.configure(
      buildConfig,
    )
  }

  private val country: KernelCountry

  private val testMode: Boolean

  /**
   * Only a successful setConfig sets this; while it is null, readCard reports
   * SpinInitializingError.
   */
  private var emvKernel: ISpinEMV? = null

  /**
   * readCard replaces this, and releaseReader or teardownEmv clears it, so at most one session is
   * tracked.
   */
  private var activeReader: InternalReader? = null

  companion object {

    @JvmStatic
    fun startVasReader(
      merchant: VasMerchant,
      activity: Activity,
      callBack: VasCallBack,
    ) {
      KernelLogger.debug("")
      // No reference to this reader is kept, so the delegate can never close it.
      VasReader(
        merchant = merchant,
        activity = activity,
        callBack = callBack,
      )
    }

    @JvmStatic
    fun initDevice(context: Context) {
      WeldariaDeviceManager.create(context.applicationContext)
    }

  }

  /**
   * The reader is closed before the kernel it uses; each kernel call sits in runCatching, so a
   * failing unset or close still lets the field be cleared.
   */
  private fun teardownEmv() {
    activeReader?.close()
    activeReader = null
    emvKernel?.let { kernel ->
      runCatching { kernel.unsetMessageListener() }
      runCatching { kernel.close() }
    }
    emvKernel = null
  }

  fun setConfig(config: JSONObject): KernelConfigResult {
    KernelLogger.debug("")
    // Teardown happens before the build, so a failed setConfig leaves no kernel at all.
    teardownEmv()
    val spin : ISpinEMV
    try {
      spin = createSpinEmv(
        terminalJsonConfigObject = config,
      )
    } catch (e: SpinInitializingException) {
      KernelLogger.error("")
      emvKernel = null
      return KernelConfigResult.Failure(
        KernelError.SpinInitializingError,
      )
    }
    spin.setMessageListener(
      object : SpinEMVMessageListener {
        override fun onMessage(message: SpinEMVMessage) {
          KernelLogger.debug("" + message)
        }

        override fun onUserAction(
          message: SpinEMVUIAction,
        ): ByteArray {

          // Every user action is answered with an empty array.
          return byteArrayOf()
        }
      },
    )
    emvKernel = spin
    return KernelConfigResult.Success
  }

  fun readCard(
    transactionData: KernelTransactionData,
    activity: Activity,
    callBack: KernelCallBack,
    merchant: VasMerchant?,
  ) {
    KernelLogger.debug("")

    val kernel = emvKernel
    if (kernel == null) {
      KernelLogger.error("")
      callBack.updateReaderState(
        KernelState.Error(KernelError.SpinInitializingError),
      )
      return
    }

    val transactionTypeByte: Byte
    try {
      transactionTypeByte =
        TransactionTypeByteRegistry.getByteCode(
          transactionData.transactionType, country,
        )
    } catch (e: Exception) {
      KernelLogger.error("")
      callBack.updateReaderState(
        KernelState.Error(KernelError.UnSupportedTransactionTypeError(e.message)),
      )
      return
    }

    val spinData =
      SpinEMVTransactionData(
        Math.addExact(transactionData.amount, transactionData.otherAmount),
        transactionData.otherAmount,
        transactionData.currencyNumericCode?.toInt() ?: kernel.defaultCurrencyCode,
        transactionData.currencyDefaultFractionDigits,
        transactionTypeByte,
        transactionData.transactionTimeStamp,
        transactionData.transactionTimestampOffsetSeconds,
        false,
        RNGImpl.createUPN(),
        0L,
      )

    // Cashback is detected by byte code, so any type that maps to the same byte for this country
    // counts as cashback.
    val isCashBack =
      TransactionTypeByteRegistry.getByteCode(
        KernelTransactionType.PURCHASE_WITH_CASHBACK, country,
      ) == transactionTypeByte
    // The earlier session is closed before Waiting is reported and the new reader is stored.
    activeReader?.close()
    callBack.updateReaderState(KernelState.Waiting)

    // Forwards everything to the caller and closes the reader once a final state is reached.
    val wrappedCallback =
      object : KernelCallBack {
        override fun updateReaderState(kernelState: KernelState) {
          callBack.updateReaderState(kernelState)
          // activeReader is read when the final state arrives, so the reader closed is whichever
          // one is current at that moment.
          if (kernelState.isFinalState) {
            activeReader?.close()
          }
        }

        override fun updateUiMessage(uiMessage: KernelUiMessage) {
          callBack.updateUiMessage(uiMessage)
        }

        override fun updatePaymentNetwork(paymentNetwork: String) {
          callBack.updatePaymentNetwork(paymentNetwork)
        }

        override fun collectOfflinePin(): ByteArray {
          return callBack.collectOfflinePin()
        }
      }

    activeReader =
      InternalReader(
        emvKernel = kernel,
        emvData = spinData,
        activity = activity,
        callBack = wrappedCallback,
        isCashBack = isCashBack,
        merchant = merchant,
      )
  }

  fun continueContactTransaction(onlineResponse: ByteArray): Boolean =
    emvKernel?.handleOnlineResponse(onlineResponse) != null

  fun releaseReader() {
    KernelLogger.debug(
      "" + activeReader,
    )
    // The reader reports its state before it is closed and dropped.
    activeReader?.updateCallbackState()
    activeReader?.close()
    activeReader = null
  }

  fun isDeviceReady(): Boolean =
    WeldariaDeviceManager.create(appContext)?.isAvailable() == true

  fun isDeviceAvailable(): Boolean =
    WeldariaDeviceManager.create(appContext)?.let { true } ?: false

}
