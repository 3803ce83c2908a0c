/*
 * Holds the settings for one EMV transaction as a plain mutable object. It covers the amount,
 * cashback, currency, entry mode, date, time, trace number and transaction type. It also carries
 * merchant and terminal identity, per-scheme data objects, an external-reader configuration, and
 * the contact and contactless flags. Every getter returns the stored field as is, and every setter
 * only assigns, so no value is checked, converted or derived from another field. Setters can
 * therefore be called in any order and any field can be left unset: object fields then read back
 * as null, and the flags, config byte and first-GAC decision keep their declared defaults.
 */
package com.dorvovan.oaf.apiv3.emv;

import com.dorvovan.oaf.apiv3.hsm.p2pe.P2PEConfiguration;

public class EmvTransConfigurationEntity {
    //amount
    private String transAmount;
    //cashback amount
    private String cashbackAmount;
    //currency code
    private String currencyCode;
    //pos entry mode
    private EmvEntryModeEnum emvEntryModeEnum;
    //日期
    private String transDate;
    //时间
    private String transTime;
    //pos流程
    EmvProcessFlowEnum emvProcessFlowEnum;
    //pos交易流水号
    private String traceNo;
    //EMV transaction type
    private byte emvTransType;

    /**
     * Optional: stays null unless setExternalReaderCfgEntity is called, and the getter hands back
     * the same reference that was stored.
     */
    private EmvExternalReaderCfgEntity externalReaderCfgEntity;
    // ====== Configuration ======
    private String merId;
    /**
     * Kept as raw bytes rather than a String, so no character encoding is applied here; getMerName
     * returns the very array passed to setMerName, so later writes to that array by the caller
     * show through.
     */
    private byte[] merName;
    private String termId;
    /**
     * Like merId and termId, held exactly as given with no length or format check.
     */
    private String countryCode;

    /**
     * Both contactless flags start false and change only through their setters.
     */
    private boolean isContactlessSupportSelectApp = false;
    private boolean isContactlessTransitFlag = false;

    /**
     * These scheme entities, the process flow and securityConfiguration are package-private.
     * Classes in com.dorvovan.oaf.apiv3.emv can read or replace them directly, bypassing the
     * accessors.
     */
    VisaTransDataEntity visaTransDataEntity;
    MasterCardTransDataEntity masterCardTransDataEntity;
    AmexTransDataEntity amexTransDataEntity;
    DPASTransDataEntity dpasTransDataEntity;
    UnionPayTransDataEntity unionPayTransDataEntity;

    /**
     * Has no getter or setter in this class, so only code in the same package can set or read it;
     * it stays null otherwise.
     */
    P2PEConfiguration securityConfiguration;
    /**
     * Has no initializer, unlike the flags around it, so it starts false as every boolean field
     * does.
     */
    private boolean isContactForceOnline;
    private boolean isContactSupportDataStorage = false;
    /**
     * 接触式EMV流程的配置位，默认0。
     */
    private byte EmvContactSetConfig = (byte) 0;
    /**
     * 终端对IC卡的第一次GAC的决策方式，默认由内核决定。
     */
    private EmvContactTerminalDecisionForFirstGAC terminalDecisionForFirstGAC = EmvContactTerminalDecisionForFirstGAC.DECISION_KERNEL;
    /**
     * 是否支持快速EMV，默认false
     */
    private boolean isSupportFasterEMV = false;

    /**
     * Leaves every field at its declared or Java default; nothing has to be set before the setters
     * are used.
     */
    public EmvTransConfigurationEntity() {
    }

    public AmexTransDataEntity getAmexTransDataEntity() {
        return amexTransDataEntity;
    }

        public String getCashbackAmount() {
        return cashbackAmount;
    }

        public String getCountryCode() {
        return countryCode;
    }

    public String getCurrencyCode() {
        return currencyCode;
    }

    public DPASTransDataEntity getDpasTransDataEntity() {
        return dpasTransDataEntity;
    }

        public byte getEmvContactSetConfig() {
        return EmvContactSetConfig;
    }

        public EmvEntryModeEnum getEmvEntryModeEnum() {
        return emvEntryModeEnum;
    }

        public EmvProcessFlowEnum getEmvProcessFlowEnum() {
        return emvProcessFlowEnum;
    }

        public byte getEmvTransType() {
        return emvTransType;
    }

        public EmvExternalReaderCfgEntity getExternalReaderCfgEntity() {
        return externalReaderCfgEntity;
    }

        public MasterCardTransDataEntity getMasterCardTransDataEntity() {
        return masterCardTransDataEntity;
    }

        public String getMerId() {
        return merId;
    }

        public byte[] getMerName() {
        return this.merName;
    }

        public String getTermId() {
        return termId;
    }

        /**
         * Returns DECISION_KERNEL until a setter call replaces it; a null passed to the setter is
         * stored and returned as is.
         */
        public EmvContactTerminalDecisionForFirstGAC getTerminalDecisionForFirstGAC() {
        return terminalDecisionForFirstGAC;
    }

        public String getTraceNo() {
        return traceNo;
    }

        /**
         * Returns the same string the caller set; this class does no parsing, padding or
         * validation of amounts.
         */
        public String getTransAmount() {
        return transAmount;
    }

        public String getTransDate() {
        return transDate;
    }

        public String getTransTime() {
        return transTime;
    }

    public UnionPayTransDataEntity getUnionPayTransDataEntity() {
        return unionPayTransDataEntity;
    }

    public VisaTransDataEntity getVisaTransDataEntity() {
        return visaTransDataEntity;
    }

    public boolean isContactForceOnline() {
        return isContactForceOnline;
    }

    public boolean isContactSupportDataStorage() {
        return isContactSupportDataStorage;
    }

    public boolean isContactlessSupportSelectApp() {
        return isContactlessSupportSelectApp;
    }

    public boolean isContactlessTransitFlag() {
        return isContactlessTransitFlag;
    }

    public boolean isSupportFasterEMV() {
        return isSupportFasterEMV;
    }

    public void setAmexTransDataEntity(AmexTransDataEntity amexTransDataEntity) {
        this.amexTransDataEntity = amexTransDataEntity;
    }

    public void setCashbackAmount(String cashbackAmount) {
        this.cashbackAmount = cashbackAmount;
    }

    public void setContactForceOnline(boolean contactForceOnline) {
        isContactForceOnline = contactForceOnline;
    }

    public void setContactSupportDataStorage(boolean contactSupportDataStorage) {
        isContactSupportDataStorage = contactSupportDataStorage;
    }

    public void setContactlessSupportSelectApp(boolean contactlessSupportSelectApp) {
        isContactlessSupportSelectApp = contactlessSupportSelectApp;
    }

    public void setContactlessTransitFlag(boolean contactlessTransitFlag) {
        isContactlessTransitFlag = contactlessTransitFlag;
    }

    public void setCountryCode(String countryCode) {
        this.countryCode = countryCode;
    }

    public void setCurrencyCode(String currencyCode) {
        this.currencyCode = currencyCode;
    }

    public void setDpasTransDataEntity(DPASTransDataEntity dpasTransDataEntity) {
        this.dpasTransDataEntity = dpasTransDataEntity;
    }

    /**
     * Stores the whole byte, so it overwrites every bit of the default 0 rather than combining
     * with an earlier value.
     */
    public void setEmvContactSetConfig(byte emvContactSetConfig) {
        EmvContactSetConfig = emvContactSetConfig;
    }

    public void setEmvEntryModeEnum(EmvEntryModeEnum emvEntryModeEnum) {
        this.emvEntryModeEnum = emvEntryModeEnum;
    }

    public void setEmvProcessFlowEnum(EmvProcessFlowEnum emvProcessFlowEnum) {
        this.emvProcessFlowEnum = emvProcessFlowEnum;
    }

        public void setEmvTransType( byte emvTransType) {
        this.emvTransType = emvTransType;
    }

        public void setExternalReaderCfgEntity( EmvExternalReaderCfgEntity externalReaderCfgEntity) {
        this.externalReaderCfgEntity = externalReaderCfgEntity;
    }

        public void setMasterCardTransDataEntity( MasterCardTransDataEntity masterCardTransDataEntity) {
        this.masterCardTransDataEntity = masterCardTransDataEntity;
    }

        public void setMerId( String merId) {
        this.merId = merId;
    }

        /**
         * No copy is taken; the reference is stored, so the caller and this object share one
         * array.
         */
        public void setMerName( byte[] merName) {
        this.merName = merName;
    }

        public void setSupportFasterEMV(boolean supportFasterEMV) {
        isSupportFasterEMV = supportFasterEMV;
    }

        public void setTermId( String termId) {
        this.termId = termId;
    }

        public void setTerminalDecisionForFirstGAC(
            EmvContactTerminalDecisionForFirstGAC terminalDecisionForFirstGAC) {
        // Replaces the default kernel decision for all later reads of this object.
        this.terminalDecisionForFirstGAC = terminalDecisionForFirstGAC;
    }

        public void setTraceNo( String traceNo) {
        this.traceNo = traceNo;
    }

        public void setTransAmount( String transAmount) {
        this.transAmount = transAmount;
    }

        public void setTransDate( String transDate) {
        this.transDate = transDate;
    }

        public void setTransTime( String transTime) {
        this.transTime = transTime;
    }

    public void setUnionPayTransDataEntity( UnionPayTransDataEntity unionPayTransDataEntity) {
        this.unionPayTransDataEntity = unionPayTransDataEntity;
    }

    /**
     * Replaces any earlier Visa entity; passing null clears it, and getVisaTransDataEntity then
     * returns null.
     */
    public void setVisaTransDataEntity( VisaTransDataEntity visaTransDataEntity) {
        this.visaTransDataEntity = visaTransDataEntity;
    }
}
