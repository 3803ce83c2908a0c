/*
 * Forwards both calls to the inherited resolver, whose cache of members by id belongs to this
 * object.
 */
package io.weldaria.softpos.trustsdk.obf.runtime

import io.weldaria.softpos.trustsdk.obf.HiddenMemberResolver

/** Resolver of the crash-reporting options' hidden accessor (see [HiddenMemberResolver]). */
object MethodResolver : HiddenMemberResolver() {
    fun cachedMethod(id: Int): Any? = cached(id)

    /**
     * Comes back as Any holding a Field, Constructor or Method, chosen by which of name and params
     * is null.
     */
    fun resolveMethod(
        seed: Char, offset: Int, count: Int, id: Int, isStatic: Boolean, name: String?, params: Array<out Class<*>?>?,
    ): Any = resolve(seed, offset, count, id, isStatic, name, params)
}
