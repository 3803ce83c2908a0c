package io.weldaria.softpos.trustsdk.managers

import java.util.concurrent.atomic.AtomicBoolean

/** Flags shared by the trust layer's set-up and check steps. */
object SCM {
    @JvmField
    val setupFlag = AtomicBoolean()

    @JvmField
    val checkFlag = AtomicBoolean()

    @JvmField
    val flag = AtomicBoolean()
}
