/*
 * Checks rules of the remote layer that need no server. These cover how the raw status string is
 * pulled out of a body, how statusAwareJson decodes purchase responses, how HTTP, IO and
 * serialization failures map to SDK exception types, and how amounts and UUIDs are checked. Each
 * test feeds literal JSON or exceptions straight into the functions and asserts on what comes
 * back, so the tests share no state.
 */
package io.weldaria.terminalsdk.data.remote

import io.weldaria.terminalsdk.data.dto.PurchaseResponse
import io.weldaria.terminalsdk.data.dto.TransactionResponse
import io.weldaria.terminalsdk.data.dto.TransactionResponseTurkey
import io.weldaria.terminalsdk.utils.AuthenticationException
import io.weldaria.terminalsdk.utils.InvalidNumberException
import io.weldaria.terminalsdk.utils.NetworkException
import io.weldaria.terminalsdk.utils.NotFoundException
import io.weldaria.terminalsdk.utils.ParsingException
import io.weldaria.terminalsdk.utils.SdkLocalMessageErrors
import io.weldaria.terminalsdk.utils.ServerException
import io.weldaria.terminalsdk.utils.SimOnlyNetworkUnavailableException
import io.weldaria.terminalsdk.utils.TerminalReconcilingException
import io.weldaria.terminalsdk.utils.UnexpectedHttpException
import io.weldaria.terminalsdk.utils.isValidPaymentAmount
import io.weldaria.terminalsdk.utils.validateUuid
import java.io.IOException
import kotlinx.serialization.SerializationException
import okhttp3.ResponseBody.Companion.toResponseBody
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import retrofit2.HttpException
import retrofit2.Response

class StatusAndErrorRulesTest {

    @Test
    fun rawStatusIsReadBeforeTheDecodeAndOnlyApprovedCounts() {
        // Only the top-level status is read. A details object that would not decode does not stop
        // it, while a non-string status, a top-level array or text that is not JSON each give
        // null.
        assertEquals("declined", extractRawStatus("""{"status":"declined","details":{"broken":1}}"""))
        assertNull(extractRawStatus("""{"status":{"code":1}}"""))
        assertNull(extractRawStatus("""["status"]"""))
        assertNull(extractRawStatus("not json"))
        // Both call forms are expected to work, as plain function and as extension. The approved
        // check ignores case and surrounding spaces and treats null as not approved.
        assertEquals("approved", """{"status":"approved"}""".extractRawStatus())
        assertTrue(isApprovedStatus(" APPROVED "))
        assertFalse(isApprovedStatus("declined"))
        assertFalse(null.isApprovedStatus())
    }

    @Test
    fun purchaseBodyDecodesPastUnknownKeysAndStatuses() {
        // The body has an unknown top-level key, pin_required true, and a second transaction with
        // status reversed and no events. Decoding with statusAwareJson is expected to get past all
        // three.
        val body = """{"status":"approved","extra":true,"details":{"intenet_id":"i1","reference_id":null,
            "type":"purchase","status":"approved","amount":"100","created_at":null,"completed_at":null,
            "group_receipts_url":null,"pin_required":true,"transactions":[
            {"id":"t1","status":"approved","events":[{"rrn":"r1","receipt":{"standard":"mada","id":"rc","data":"{}"}}]},
            {"id":"t2","status":"reversed"}]}}"""
        val response = statusAwareJson.decodeFromString(PurchaseResponse.serializer(), body)
        assertTrue(response.details.pinRequired)
        assertEquals(TransactionResponse.Status.APPROVED, response.details.transactions[0].status)
        // lastTransaction is expected to be the final entry, t2, and its status string reversed is
        // expected to come back as a null status rather than failing the whole decode.
        assertNull(response.lastTransaction?.status)
        assertEquals("t2", response.lastTransaction?.id)
    }

    @Test
    fun aLastTransactionWithoutEventsHasNoReceiptAndReceiptDataSkipsUnknownKeys() {
        val body = """{"status":"pending","details":{"intenet_id":"i1","reference_id":null,"type":"purchase",
            "status":"pending","amount":"100","created_at":null,"completed_at":null,"group_receipts_url":null,
            "transactions":[{"id":"t1","status":"pending","events":[]}]}}"""
        // With an empty events list the last transaction yields no receipt, and lastReceipt is
        // expected to be null rather than an error.
        assertNull(statusAwareJson.decodeFromString(PurchaseResponse.serializer(), body).lastReceipt)
        // getReceiptData parses the data string and is expected to read pan while skipping the
        // unknown issuer key.
        val receipt = TransactionResponseTurkey.Event.Receipt("mada", "rc", """{"pan":"4111","issuer":"x"}""")
        assertEquals("4111", receipt.getReceiptData()?.pan)
    }

    @Test
    fun errorBodiesBecomeTheirExceptionTypes() {
        // Builds the retrofit HttpException that a failed call with this status code and error
        // body would produce.
        fun http(code: Int, body: String) = HttpException(Response.error<Any>(code, body.toResponseBody()))
        // Error body in the message-error shape. Only code_text varies between the cases below,
        // and the English error and solution texts are the ones that reach displayMessage.
        fun messageError(codeText: String) = """{"code_text":"$codeText","code":4001,
            "error":{"arabic":"a","english":"Refused"},"solution":{"arabic":"b","english":"Retry"},
            "level":"LOW","source":{"arabic":"s","english":"s","color":"#000"}}"""

        // The test expects each pair of status code and body here to map to the named exception
        // type.
        assertTrue(resolveError(http(401, messageError("expired"))) is AuthenticationException)
        val notFound = resolveError(http(404, messageError("no_intent")))
        assertTrue(notFound is NotFoundException)
        // displayMessage joins the English error and solution with a comma and a space, so Refused
        // and Retry give Refused, Retry.
        assertEquals("Refused, Retry", notFound.displayMessage)
        assertTrue(resolveError(http(409, messageError("terminal_reconciling"))) is TerminalReconcilingException)
        assertTrue(resolveError(http(500, messageError("server"))) is ServerException)
        assertTrue(resolveError(http(422, """{"statusCode":422,"message":{"mobile":["bad"]}}""")) is InvalidNumberException)
        // An empty 401 body is still expected to give an authentication error, while a 502 with an
        // HTML body falls back to UnexpectedHttpException.
        assertTrue(http(401, "").resolveError() is AuthenticationException)
        assertTrue(resolveError(http(502, "<html>")) is UnexpectedHttpException)
        assertTrue(resolveError(IOException("reset")) is NetworkException)
        assertTrue(resolveError(SerializationException("x")) is ParsingException)
        // A local message looked up by its text must not share its code with the SIM-only network
        // error.
        assertNotEquals(SdkLocalMessageErrors.fromMessage("User not found").code, SimOnlyNetworkUnavailableException().messageError.code)
    }

    @Test
    fun amountsAndUuidsAreValidated() {
        // The valid range is inclusive at both ends, 1 and 999_999_999_999, so 0 and
        // 1_000_000_000_000 are rejected.
        assertFalse(isValidPaymentAmount(0))
        assertTrue(isValidPaymentAmount(1))
        assertTrue(isValidPaymentAmount(999_999_999_999))
        assertFalse(isValidPaymentAmount(1_000_000_000_000))
        // Expected to accept a hyphenated hex UUID and reject arbitrary text such as not-a-uuid.
        assertTrue(validateUuid("123e4567-e89b-12d3-a456-426614174000"))
        assertFalse(validateUuid("not-a-uuid"))
    }
}
