package io.weldaria.terminalsdk.listeners

import io.weldaria.terminalsdk.data.dto.AuthorizeResponse

/**
 * Default empty implementation for [AuthorizeResponse].
 */
internal object AuthorizeResponseNoOp : (AuthorizeResponse) -> Unit {
    /**
     * The authorize response is ignored; nothing is stored, so later calls see nothing.
     */
    override fun invoke(it: AuthorizeResponse) {
        // no action
    }
}
