/*
 * Forwards both calls to the inherited resolver, whose cache of found members is kept per object.
 */
package io.weldaria.softpos.reader.obf.lookup

import io.weldaria.softpos.trustsdk.obf.HiddenMemberResolver

/** Resolver of the reader config's hidden helpers (see [HiddenMemberResolver]). */
object MethodRegistry : HiddenMemberResolver() {
    fun cachedMethod(id: Int): Any? = cached(id)

    /**
     * A null params yields a Field, a null name a Constructor, otherwise a Method, each returned
     * as Any.
     */
    fun findMethod(
        seed: Char, offset: Int, count: Int, id: Int, isStatic: Boolean, name: String?, params: Array<out Class<*>?>?,
    ): Any = resolve(seed, offset, count, id, isStatic, name, params)
}
