package io.weldaria.softpos.reader.obf.loader

import io.weldaria.softpos.trustsdk.obf.HiddenMemberResolver

/** Resolver of the PIN parameters' hidden helpers (see [HiddenMemberResolver]). */
object MethodLoader : HiddenMemberResolver() {
    fun findCached(id: Int): Any? = cached(id)

    fun load(
        seed: Char, offset: Int, count: Int, id: Int, isStatic: Boolean, name: String?, params: Array<out Class<*>?>?,
    ): Any = resolve(seed, offset, count, id, isStatic, name, params)
}
