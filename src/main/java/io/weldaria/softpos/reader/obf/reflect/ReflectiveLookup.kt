package io.weldaria.softpos.reader.obf.reflect

import io.weldaria.softpos.trustsdk.obf.HiddenMemberResolver

/** Resolver of the reader adapter's hidden binding members (see [HiddenMemberResolver]). */
object ReflectiveLookup : HiddenMemberResolver() {
    fun getCached(id: Int): Any? = cached(id)

    fun resolveMember(
        seed: Char, offset: Int, count: Int, id: Int, isStatic: Boolean, name: String?, params: Array<out Class<*>?>?,
    ): Any = resolve(seed, offset, count, id, isStatic, name, params)
}
