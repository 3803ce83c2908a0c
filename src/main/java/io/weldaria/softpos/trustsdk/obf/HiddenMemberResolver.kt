package io.weldaria.softpos.trustsdk.obf

import java.lang.reflect.AccessibleObject
import java.util.concurrent.ConcurrentHashMap

/**
 * What the reflective resolvers of the trust and reader layers share: a cache of resolved members by id, and the
 * lookup of a member on the class that a (seed, offset, count) triple points to.
 *
 * The triple points into the hidden class-name table, which is not in the tree; [resolveClass] therefore stops
 * with ClassNotFoundException, and every call site that has no cached member stops there.
 */
open class HiddenMemberResolver {
    private val members = ConcurrentHashMap<Int, Any>()

    /** The member resolved earlier under [id], or null. */
    fun cached(id: Int): Any? = members[id]

    /** The class the triple points to in the hidden class-name table. */
    fun resolveClass(seed: Char, offset: Int, count: Int): Class<*> =
        throw ClassNotFoundException("hidden class table entry (${seed.code}, $offset, $count)")

    /**
     * Finds a declared member of the class the triple points to and caches it under [id]: the field [name] when
     * [params] is null, the constructor when [name] is null, else the method [name] taking [params].
     */
    fun resolve(
        seed: Char, offset: Int, count: Int, id: Int, isStatic: Boolean, name: String?, params: Array<out Class<*>?>?,
    ): Any {
        val owner = resolveClass(seed, offset, count)
        val member: AccessibleObject = when {
            params == null -> owner.getDeclaredField(name!!)
            name == null -> owner.getDeclaredConstructor(*params)
            else -> owner.getDeclaredMethod(name, *params)
        }
        member.isAccessible = true
        members[id] = member
        return member
    }
}
