/*
 * Forwards both calls to the inherited resolver; its id-keyed member cache belongs to this object
 * alone.
 */
package io.weldaria.softpos.reader.obf.lookup

import io.weldaria.softpos.trustsdk.obf.HiddenMemberResolver

/** Resolver of the reader flows' hidden members (see [HiddenMemberResolver]). */
object MethodLookup : HiddenMemberResolver() {
    fun getCachedMethod(id: Int): Any? = cached(id)

    /**
     * Returns a Field, Constructor or Method typed as Any; callers cast it by the arguments they
     * passed.
     */
    fun resolveMethod(
        seed: Char, offset: Int, count: Int, id: Int, isStatic: Boolean, name: String?, params: Array<out Class<*>?>?,
    ): Any = resolve(seed, offset, count, id, isStatic, name, params)
}
