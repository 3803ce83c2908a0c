// Stand-in of the payment backend for the tests and the examples: the reader service (link, jwt,
// test-translate) and the trust service (nonce, provision, provision/refresh, keys, keys/import).
// Their bodies are JSON strings; the stand-in reads the fields named below.
package io.weldaria.stub.backend

import java.security.SecureRandom
import java.time.Instant
import java.util.Base64
import java.util.UUID
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.put

internal class ReaderTrust(private val store: Store, private val tokens: Tokens) {
    private val nonces = HashMap<String, Instant>()
    private val devices = HashMap<String, MutableSet<String>>()
    private val links = HashMap<String, String>()
    private val random = SecureRandom()

    private fun ok(json: JsonObject) = Reply(200, json.toString())

    /** A body that is a JSON object, a JSON string literal or a bare token. */
    private fun fields(raw: String): JsonObject {
        val text = raw.trim()
        if (text.startsWith("{")) return Body.parse(text)
        val value = if (text.startsWith("\"")) (Body.json.parseToJsonElement(text) as? JsonPrimitive)?.contentOrNull else text
        return buildJsonObject { put("jwt", value) }
    }

    fun route(m: String, p: String, raw: String, authorization: String?): Reply = when {
        m == "GET" && p.isEmpty() -> ok(buildJsonObject { put("status", "ok") })
        // Links this reader to the terminal whose transaction token it presents.
        m == "POST" && p == "link" -> {
            val jwt = fields(raw).str("jwt") ?: authorization
            val tid = tokens.subjectOf(jwt, Tokens.TXN) ?: throw Errors.unauthorized("The terminal token is missing or invalid.")
            val terminal = store.terminalByTid(tid)
            val profileId = links.getOrPut(tid) { UUID.randomUUID().toString() }
            ok(buildJsonObject {
                put("terminal_id", tid)
                put("profile_id", profileId)
                put("merchant_id", terminal.merchantId)
            })
        }
        // The reader token of a linked terminal.
        m == "POST" && p == "jwt" -> {
            val tid = tokens.subjectOf(fields(raw).str("jwt") ?: authorization, Tokens.TXN)
                ?: throw Errors.unauthorized("The terminal token is missing or invalid.")
            if (tid !in links) throw Errors.conflict("READER_NOT_LINKED", 2419, "Terminal $tid has no linked reader.")
            ok(buildJsonObject { put("token", tokens.readerToken(tid, store.terminalByTid(tid).merchantId)) })
        }
        // Opens a reader envelope and answers what it holds (masked).
        m == "POST" && p == "test-translate" -> {
            val (card, pin) = store.readCard(Body.parse(raw))
            ok(buildJsonObject {
                put("pan", card.masked)
                put("expiry", card.expiry)
                put("scheme", card.scheme)
                put("amount", Money.format(card.amount))
                put("pin_present", pin != null)
            })
        }
        else -> throw Errors.message(404, "ROUTE_NOT_FOUND", 1405, "No reader endpoint $m /$p.", "Check the reader URL.")
    }

    fun trust(m: String, p: String, raw: String, authorization: String?): Reply = when {
        m == "GET" && p.isEmpty() -> ok(buildJsonObject { put("status", "ok") })
        // A single-use nonce, valid five minutes, that the next provisioning must carry.
        m == "GET" && p == "nonce" -> {
            val nonce = Base64.getUrlEncoder().withoutPadding().encodeToString(ByteArray(24).also { random.nextBytes(it) })
            nonces[nonce] = Instant.now().plusSeconds(300)
            Reply(200, nonce)
        }
        m == "POST" && p == "provision" -> {
            val body = Body.parse(raw)
            val nonce = body.need("nonce")
            val until = nonces.remove(nonce)
            if (until == null || until.isBefore(Instant.now())) {
                throw Errors.message(401, "INVALID_NONCE", 3401, "The nonce is unknown, used or expired.", "Ask for a new nonce.", "HIGH")
            }
            if (raw.contains("\"certificateChain\":[]") || !raw.contains("\"certificateChain\"")) {
                throw Errors.message(422, "NO_CERTIFICATE_CHAIN", 3422, "The key attestation chain is missing.", "Send the attested key's chain.", "HIGH")
            }
            val deviceId = body.str("device_id") ?: UUID.randomUUID().toString()
            devices.getOrPut(deviceId) { mutableSetOf() }
            Reply(200, tokens.device(deviceId))
        }
        m == "POST" && p == "provision/refresh" -> {
            val deviceId = device(raw, authorization)
            tokens.revoke(Tokens.DEVICE, deviceId)
            Reply(200, tokens.device(deviceId))
        }
        // A new reader key for the device; card envelopes under it are then accepted.
        m == "POST" && p == "keys" -> {
            val deviceId = device(raw, authorization)
            ok(buildJsonObject { put("key_id", addKey(deviceId, "key-" + UUID.randomUUID())) })
        }
        m == "POST" && p == "keys/import" -> {
            val deviceId = device(raw, authorization)
            val keyId = Body.parse(raw).need("key_id")
            if (store.readerKeys.contains(keyId)) throw Errors.conflict("KEY_EXISTS", 2420, "Key $keyId already exists.")
            ok(buildJsonObject { put("key_id", addKey(deviceId, keyId)) })
        }
        else -> throw Errors.message(404, "ROUTE_NOT_FOUND", 1405, "No trust endpoint $m /$p.", "Check the trust URL.")
    }

    private fun device(raw: String, authorization: String?): String {
        val token = (if (raw.isNotBlank()) Body.parse(raw).str("deviceToken") else null) ?: authorization
        return tokens.subjectOf(token, Tokens.DEVICE)?.takeIf { it in devices }
            ?: throw Errors.unauthorized("The device token is missing or invalid.")
    }

    private fun addKey(deviceId: String, keyId: String): String {
        devices.getValue(deviceId) += keyId
        store.readerKeys += keyId
        return keyId
    }
}
