package io.weldaria.softpos.library

internal object RandomHexFormatter : (Byte) -> CharSequence {
    override operator fun invoke(b: Byte): CharSequence {
        // A negative byte prints as two unsigned hex digits: -1 gives "ff" and 10 gives "0a".
        val format: String = String.format("%02x", b)
        return format
    }
}
