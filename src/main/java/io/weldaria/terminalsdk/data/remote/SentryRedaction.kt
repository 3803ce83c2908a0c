package io.weldaria.terminalsdk.data.remote

import kotlin.text.Regex
import kotlin.text.RegexOption

/**
 * Redacts variable data (URL query strings, header-like `key=value` pairs) out of
 * free-text before it is sent to Sentry, and truncates long messages.
 */
object SentryRedaction {

    private const val MAX_LEN = 300

    // Matches URL query strings: "https://host/path?query" → "https://host/path?<redacted>"
    private val URL_QUERY = Regex("""(https?://[^\s?]+)\?\S*""", RegexOption.IGNORE_CASE)

    // Matches obvious `key=value` secrets in headers / request lines / log fragments
    // that include sensitive key names. Value continues until whitespace or end.
    // Note: no word-boundary on the key match so snake_case names like
    //       terminal_api_access_token still match.
    private val SENSITIVE_KV = Regex(
        """(?i)((?:access_token|refresh_token|authorization|token|auth|jwt|api[_-]?key|password|pan|card)\s*[=:]\s*(?:bearer\s+|basic\s+)?)(\S+)""",
    )

    fun redact(message: String?): String {
        // Null and empty input both give "".
        if (message.isNullOrEmpty()) return ""
        var out = message
        // Query strings go first, so the key=value pass sees URLs already stripped of parameters.
        out = URL_QUERY.replace(out) { m -> "${m.groupValues[1]}?<redacted>" }
        out = SENSITIVE_KV.replace(out) { m -> "${m.groupValues[1]}<redacted>" }
        // Truncation runs after redaction, so 350 redacted characters become the first 300 plus
        // "…".
        if (out.length > MAX_LEN) out = out.substring(0, MAX_LEN) + "…"
        return out
    }
}
