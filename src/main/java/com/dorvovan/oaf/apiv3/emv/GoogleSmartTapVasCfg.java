/*
 * Collects the settings for a Google Smart Tap value-added-service read: service type and POS
 * capability bytes, terminal and store IDs, merchant name and category, a live-auth flag and the
 * payment mode. It is a plain mutable holder: each setter stores its argument and each getter
 * returns it, with no checks or copies. Live auth starts true and the payment mode starts at
 * PAYMENT_MODE_VAS_ONLY; all other fields are null until set.
 */
package com.dorvovan.oaf.apiv3.emv;

public class GoogleSmartTapVasCfg {
    /**
     * Byte arrays are stored by reference, so changing an array after passing it in also changes
     * what the getters return.
     */
    private byte[] vasServiceType;
    private String terminalID;
    private String storeID;
    private String merchantName;
    private byte[] merchantCategory;
    private byte[] vasPosCapability;
    private boolean isVasSupportLiveAuth = true;
    private GoogleSmartTapVasPaymentMode vasPaymentMode = GoogleSmartTapVasPaymentMode.PAYMENT_MODE_VAS_ONLY;

    public byte[] getMerchantCategory() {
        return merchantCategory;
    }

    public String getMerchantName() {
        return merchantName;
    }

    public String getStoreID() {
        return storeID;
    }

    public String getTerminalID() {
        return terminalID;
    }

    public GoogleSmartTapVasPaymentMode getVasPaymentMode() {
        return vasPaymentMode;
    }

    public byte[] getVasPosCapability() {
        return vasPosCapability;
    }

    public byte[] getVasServiceType() {
        return vasServiceType;
    }

    public boolean isVasSupportLiveAuth() {
        return isVasSupportLiveAuth;
    }

    public void setMerchantCategory(byte[] merchantCategory) {
        this.merchantCategory = merchantCategory;
    }

    public void setMerchantName(String merchantName) {
        this.merchantName = merchantName;
    }

    public void setStoreID(String storeID) {
        this.storeID = storeID;
    }

    public void setTerminalID(String terminalID) {
        this.terminalID = terminalID;
    }

    public void setVasPaymentMode(GoogleSmartTapVasPaymentMode vasPaymentMode) {
        this.vasPaymentMode = vasPaymentMode;
    }

    public void setVasPosCapability(byte[] vasPosCapability) {
        this.vasPosCapability = vasPosCapability;
    }

    public void setVasServiceType(byte[] vasServiceType) {
        this.vasServiceType = vasServiceType;
    }

    public void setVasSupportLiveAuth(boolean vasSupportLiveAuth) {
        isVasSupportLiveAuth = vasSupportLiveAuth;
    }
}
