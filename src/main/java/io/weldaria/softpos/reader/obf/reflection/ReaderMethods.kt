/*
 * Forwards both calls to the inherited resolver; the ids it caches are separate from other
 * resolvers' ids.
 */
package io.weldaria.softpos.reader.obf.reflection

import io.weldaria.softpos.trustsdk.obf.HiddenMemberResolver

/** Resolver of the reader's hidden suspend methods (see [HiddenMemberResolver]). */
object ReaderMethods : HiddenMemberResolver() {
    fun cachedMethod(id: Int): Any? = cached(id)

    /**
     * Yields a Field for null params, a Constructor for null name, else a Method, all typed as
     * Any.
     */
    fun lookupMethod(
        seed: Char, offset: Int, count: Int, id: Int, isStatic: Boolean, name: String?, params: Array<out Class<*>?>?,
    ): Any = resolve(seed, offset, count, id, isStatic, name, params)
}
