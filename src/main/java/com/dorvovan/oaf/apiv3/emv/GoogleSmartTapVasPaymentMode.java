package com.dorvovan.oaf.apiv3.emv;

/**
 * GoogleSmartTapVasCfg starts with PAYMENT_MODE_VAS_ONLY unless it is changed.
 */
public enum  GoogleSmartTapVasPaymentMode {
    /**
     * VAS only mode，default.
     */
    PAYMENT_MODE_VAS_ONLY,
    /**
     * VAS and payment mode.
     */
    PAYMENT_MODE_VAS_AND_PAYMENT,
    /**
     * VAS over payment mode.
     */
    PAYMENT_MODE_VAS_OVER_PAYMENT
}
