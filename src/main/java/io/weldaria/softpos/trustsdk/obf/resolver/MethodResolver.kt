/*
 * Forwards both calls to the inherited resolver; the same id in another resolver names a different
 * cache entry.
 */
package io.weldaria.softpos.trustsdk.obf.resolver

import io.weldaria.softpos.trustsdk.obf.HiddenMemberResolver

/** Resolver of the trust layer's hidden helpers (see [HiddenMemberResolver]). */
object MethodResolver : HiddenMemberResolver() {
    fun getCachedMethod(id: Int): Any? = cached(id)

    /**
     * A null params gives a Field, a null name a Constructor, otherwise a Method, returned as Any.
     */
    fun resolveMethod(
        seed: Char, offset: Int, count: Int, id: Int, isStatic: Boolean, name: String?, params: Array<out Class<*>?>?,
    ): Any = resolve(seed, offset, count, id, isStatic, name, params)
}
