/*
 * Exposes formatByte as a function value, so invoke simply delegates to it.
 */
package io.weldaria.softpos.trustsdk.obf.g

internal object ByteFormatter : Function1<Byte, CharSequence> {
    fun formatByte(b: Byte): CharSequence = "".format(b)

    override fun invoke(p1: Byte) = formatByte(p1)
}
