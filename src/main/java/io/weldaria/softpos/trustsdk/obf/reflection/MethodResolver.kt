package io.weldaria.softpos.trustsdk.obf.reflection

import io.weldaria.softpos.trustsdk.obf.HiddenMemberResolver

/** Resolver of the network provider's hidden singleton (see [HiddenMemberResolver]). */
object MethodResolver : HiddenMemberResolver()
