// Stand-in of the payment backend for the tests and the examples: the tokens it issues (signed
// JWTs with an exp claim), which ones are still valid, refresh with rotation, and revocation.
package io.weldaria.stub.backend

import java.time.Instant
import java.util.UUID
import java.util.concurrent.ConcurrentHashMap
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put

internal class Tokens {
    class Pair(val access: String, val refresh: String)

    /** Who a valid token belongs to: a user (POS tokens) or a terminal id (transaction tokens). */
    class Holder(val kind: String, val subject: String)

    private class Issued(val kind: String, val subject: String, val refresh: Boolean, var expiresAt: Instant) {
        var revoked = false
    }

    private val signer = TokenSigner()
    private val issued = ConcurrentHashMap<String, Issued>()
    var accessSeconds = 3600L
    private val refreshSeconds = 30L * 24 * 3600

    fun issue(kind: String, subject: String): Pair = Pair(sign(kind, subject, false, accessSeconds), sign(kind, subject, true, refreshSeconds))

    private fun sign(kind: String, subject: String, refresh: Boolean, seconds: Long, extra: JsonObject? = null): String {
        val jti = UUID.randomUUID().toString()
        val now = Instant.now()
        val exp = now.plusSeconds(seconds)
        issued[jti] = Issued(kind, subject, refresh, exp)
        return signer.sign(buildJsonObject {
            put("jti", jti)
            put("sub", subject)
            put("kind", kind)
            put("typ", if (refresh) "refresh" else "access")
            put("iat", now.epochSecond)
            put("exp", exp.epochSecond)
            extra?.forEach { (k, v) -> put(k, v) }
        })
    }

    private fun lookup(token: String?): Issued? {
        val claims = token?.let { signer.verify(it) } ?: return null
        return claims.str("jti")?.let { issued[it] }
    }

    /** The holder of a valid access token of [kind], or a 401 error body. */
    fun check(authorization: String?, kind: String): Holder {
        val token = authorization?.removePrefix("Bearer ")?.trim()
        val t = lookup(token) ?: throw Errors.unauthorized("The access token is missing or invalid.")
        if (t.revoked) throw Errors.unauthorized("The access token was revoked.")
        if (t.refresh || t.kind != kind) throw Errors.unauthorized("This token can't be used for this call.")
        if (!t.expiresAt.isAfter(Instant.now())) {
            throw Errors.message(401, "TOKEN_EXPIRED", 1402, "The access token has expired.", "Refresh the token and repeat the call.", "HIGH")
        }
        return Holder(t.kind, t.subject)
    }

    /**
     * Refresh: takes a valid refresh token, or an access token that only expired (not revoked),
     * revokes the old pair and issues a new one.
     */
    fun refresh(authorization: String?): kotlin.Pair<Holder, Pair> {
        val token = authorization?.removePrefix("Bearer ")?.trim()
        val t = lookup(token) ?: throw Errors.unauthorized("The refresh token is missing or invalid.")
        if (t.revoked || (t.refresh && !t.expiresAt.isAfter(Instant.now()))) {
            throw Errors.unauthorized("The refresh token is no longer valid.")
        }
        revoke(t.kind, t.subject)
        return Holder(t.kind, t.subject) to issue(t.kind, t.subject)
    }

    /** Revokes every token of [subject]: a disconnect or a new log-in ends the old session. */
    fun revoke(kind: String, subject: String) {
        issued.values.filter { it.kind == kind && it.subject == subject }.forEach { it.revoked = true }
    }

    fun expireAll() {
        val past = Instant.now().minusSeconds(1)
        issued.values.filter { !it.refresh }.forEach { it.expiresAt = past }
    }

    /** A log-in JWT for a terminal, valid five minutes and usable once. */
    fun loginJwt(tid: String): String = sign(LOGIN, tid, false, 300)

    fun useLoginJwt(jwt: String): String {
        val t = lookup(jwt)
        if (t == null || t.kind != LOGIN || t.revoked || !t.expiresAt.isAfter(Instant.now())) {
            throw Errors.unauthorized("The log-in JWT is invalid, expired or already used.")
        }
        t.revoked = true
        return t.subject
    }

    /** A device token of the trust service, valid 30 days. */
    fun device(deviceId: String): String = sign(DEVICE, deviceId, false, refreshSeconds)

    /** The subject of a valid token of [kind] given raw or as "Bearer …", or null. */
    fun subjectOf(token: String?, kind: String): String? {
        val t = lookup(token?.removePrefix("Bearer ")?.trim()) ?: return null
        return t.subject.takeIf { t.kind == kind && !t.refresh && !t.revoked && t.expiresAt.isAfter(Instant.now()) }
    }

    /** The reader token: a JWT carrying the terminal's VAS merchant claims. */
    fun readerToken(tid: String, merchantId: String): String {
        val hash = java.security.MessageDigest.getInstance("SHA-256").digest(merchantId.toByteArray()).joinToString("") { "%02x".format(it) }
        return sign(READER, tid, false, accessSeconds, buildJsonObject {
            put("tid", tid)
            put("vas_merchant", buildJsonObject {
                put("merchant_hash", hash)
                put("merchant_id", merchantId)
            })
        })
    }

    companion object {
        const val POS = "pos"
        const val TXN = "txn"
        const val LOGIN = "login"
        const val READER = "reader"
        const val DEVICE = "device"
    }
}
