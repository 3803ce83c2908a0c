package io.weldaria.softpos.trustsdk.obf.reflect

import io.weldaria.softpos.trustsdk.obf.HiddenMemberResolver

/** Resolver of the trust data classes' hidden members (see [HiddenMemberResolver]). */
object MethodResolver : HiddenMemberResolver() {
    fun findCached(id: Int): Any? = cached(id)

    fun lookup(id: Int): Any? = cached(id)
}
