/*
 * Forwards both calls to the inherited resolver; ids are looked up only in this object's own
 * cache.
 */
package io.weldaria.softpos.reader.obf.reflect

import io.weldaria.softpos.trustsdk.obf.HiddenMemberResolver

/** Resolver of the key-request decoder's hidden helpers (see [HiddenMemberResolver]). */
object MethodTable : HiddenMemberResolver() {
    fun cachedMethod(id: Int): Any? = cached(id)

    /**
     * The Field, Constructor or Method comes back as Any, so the caller casts by the arguments
     * given.
     */
    fun resolveMethod(
        seed: Char, offset: Int, count: Int, id: Int, isStatic: Boolean, name: String?, params: Array<out Class<*>?>?,
    ): Any = resolve(seed, offset, count, id, isStatic, name, params)
}
