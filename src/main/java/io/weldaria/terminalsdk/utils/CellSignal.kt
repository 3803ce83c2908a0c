package io.weldaria.terminalsdk.utils

import kotlinx.serialization.Serializable

/**
 * Contains cell tower signal metrics information 
 */
@Serializable
data class CellSignal(
    /** LTE rsrp */
    val rsrp: Int? = null,

    /** LTE rsrq */
    val rsrq: Int? = null,

    /** LTE rssi */
    val rssi: Int? = null,

    /** 5G rsrp */
    val ssRsrp: Int? = null,

    /** 5G rsrq */
    val ssRsrq: Int? = null,

    /** 5G sinr */
    val ssSinr: Int? = null,

    /** GSM signal strength */
    val dbm: Int? = null,

    /** 3G 'ecno' */
    val ecno: Int? = null,

    /** 3G 'rscp' */
    val rscp: Int? = null,

    /** Signal level */
    val level: Int? = null,

    /** Signal ASU level */
    val asuLevel: Int? = null,
    
    /** Bit Error Rate */
    val ber: Int? = null
)
