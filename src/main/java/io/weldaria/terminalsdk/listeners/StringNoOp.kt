package io.weldaria.terminalsdk.listeners

/**
 * Default empty implementation for [String]. Accepts null without checking.
 */
internal object StringNoOp : (String?) -> Unit {
    /**
     * The nullable parameter lets callers pass a null string with no check first.
     */
    override fun invoke(value: String?) {
        // no action
    }
}
