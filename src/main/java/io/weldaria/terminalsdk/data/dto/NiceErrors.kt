/*
 * Defines the SDK's own errors as enum constants, each built once by the private error helper into
 * a MessageError with an Arabic and English error text and solution text. Each constant has its
 * own code, from 6001 to 6008 in declaration order, plus a snake_case code text and a severity
 * level. Every entry carries the same MessageErrorSource.
 */
package io.weldaria.terminalsdk.data.dto

/** The fixed errors the SDK reports for failures that carry no backend error body. */
enum class NiceErrors(val messageError: MessageError) {
    /**
     * Network failure is MEDIUM; authentication, parsing and unexpected errors are HIGH;
     * cancellation and an invalid mobile are LOW.
     */
    NETWORK_ERROR(
        error(
            "network_error", 6001, MessageErrorLevel.MEDIUM,
            "تعذر الاتصال بالشبكة", "Network connection failed",
            "تحقق من اتصالك بالإنترنت ثم حاول مرة أخرى", "Check your internet connection and try again",
        )
    ),
    AUTHENTICATION_ERROR(
        error(
            "authentication_error", 6002, MessageErrorLevel.HIGH,
            "انتهت صلاحية الجلسة", "Authentication failed",
            "الرجاء تسجيل الدخول مرة أخرى", "Please log in again",
        )
    ),
    /**
     * Cancellation gets the lowest level of the set.
     */
    COROUTINE_CANCEL_ERROR(
        error(
            "operation_cancelled", 6003, MessageErrorLevel.LOW,
            "تم إلغاء العملية", "The operation was cancelled",
            "الرجاء المحاولة مرة أخرى", "Please try again",
        )
    ),
    INVALID_MOBILE(
        error(
            "invalid_mobile", 6004, MessageErrorLevel.LOW,
            "رقم الجوال غير صالح", "Invalid mobile number",
            "الرجاء إدخال رقم جوال صحيح", "Please enter a valid mobile number",
        )
    ),
    PARSING_RESPONSE_FAILED(
        error(
            "parsing_response_failed", 6005, MessageErrorLevel.HIGH,
            "تعذر قراءة رد الخادم", "Could not read the server response",
            "الرجاء المحاولة مرة أخرى أو التواصل مع مزود الخدمة", "Please try again or contact your technical provider",
        )
    ),
    TRANSACTION_INITIALIZATION_FAILED(
        error(
            "transaction_initialization_failed", 6006, MessageErrorLevel.MEDIUM,
            "تعذر بدء العملية", "The transaction could not be started",
            "الرجاء المحاولة مرة أخرى", "Please try again",
        )
    ),
    UNEXPECTED_ERROR(
        error(
            "unexpected_error", 6007, MessageErrorLevel.HIGH,
            "حدث خطأ غير متوقع", "Unexpected error",
            "الرجاء المحاولة مرة أخرى أو التواصل مع مزود الخدمة", "Please try again or contact your technical provider",
        )
    ),
    /**
     * Reports the same "Terminal not ready" English text that the tap-void not-ready action sends.
     */
    TERMINAL_NOT_READY(
        error(
            "terminal_not_ready", 6008, MessageErrorLevel.MEDIUM,
            "نقطة البيع غير جاهزة", "Terminal not ready",
            "قم بربط نقطة البيع ثم حاول مرة أخرى", "Connect the terminal and try again",
        )
    );
}

/**
 * With seven arguments, calls resolve to this private helper rather than to the standard library's
 * one-argument error(). Each text takes its Arabic part before its English one, matching
 * LocalizationField(arabic, english); swapping arguments here would swap the languages in every
 * entry.
 */
private fun error(
    codeText: String,
    code: Int,
    level: MessageErrorLevel,
    errorArabic: String,
    errorEnglish: String,
    solutionArabic: String,
    solutionEnglish: String,
) = MessageError(
    code_text = codeText,
    code = code,
    error = LocalizationField(errorArabic, errorEnglish),
    solution = LocalizationField(solutionArabic, solutionEnglish),
    level = level,
    source = MessageErrorSource("WeldaRia", "WeldaRia", "#000000"),
)
