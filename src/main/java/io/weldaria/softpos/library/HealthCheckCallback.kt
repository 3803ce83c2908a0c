/*
 * Stores a callback's byte result in a shared reference, with an empty array for null, then counts
 * the latch down once.
 */
package io.weldaria.softpos.library

import java.util.concurrent.CountDownLatch
import kotlin.jvm.internal.Ref

internal class HealthCheckCallback(
    private val data: Ref.ObjectRef<ByteArray>,
    private val countDownLatch: CountDownLatch
) : (ByteArray?) -> Unit {
    override fun invoke(it: ByteArray?) {
        data.element = it ?: ByteArray(0)
        countDownLatch.countDown()
    }
}
