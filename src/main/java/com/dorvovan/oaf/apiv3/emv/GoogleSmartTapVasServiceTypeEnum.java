package com.dorvovan.oaf.apiv3.emv;

/**
 * The order of declaration fixes each constant's ordinal(). Reordering or inserting constants
 * changes any value derived from that order. GoogleSmartTapVasCfg keeps its service type as raw
 * bytes, not as this enum.
 */
public enum GoogleSmartTapVasServiceTypeEnum {


    /**
     * Type all service.
     */
    TYPE_ALL_SERVICE,
    /**
     * Type all service except ppse.
     */
    TYPE_ALL_SERVICE_EXCEPT_PPSE,
    /**
     * Type ppse.
     */
    TYPE_PPSE,
    /**
     * Type loyalty.
     */
    TYPE_LOYALTY,
    /**
     * Type offer.
     */
    TYPE_OFFER,
    /**
     * Type gift card.
     */
    TYPE_GIFT_CARD,
    /**
     * Type private label card.
     */
    TYPE_PRIVATE_LABEL_CARD,
    /**
     * Type event ticket.
     */
    TYPE_EVENT_TICKET,
    /**
     * Type flight.
     */
    TYPE_FLIGHT,
    /**
     * Type transit.
     */
    TYPE_TRANSIT,
    /**
     * Type rfu tw 1.
     */
    TYPE_RFU_TW1,
    /**
     * Type cloud based wallet.
     */
    TYPE_CLOUD_BASED_WALLET,
    /**
     * Type mobile marketing platform.
     */
    TYPE_MOBILE_MARKETING_PLATFORM,
    /**
     * Type generic.
     */
    TYPE_GENERIC,
    /**
     * Type generic private pass.
     */
    TYPE_GENERIC_PRIVATE_PASS,
    /**
     * Type wallet customer.
     */
    TYPE_WALLET_CUSTOMER,
    /**
     * Type rfu wallet specific.
     */
    TYPE_RFU_WALLET_SPECIFIC,
    /**
     * Type rfu merchant specific.
     */
    TYPE_RFU_MERCHANT_SPECIFIC
}
