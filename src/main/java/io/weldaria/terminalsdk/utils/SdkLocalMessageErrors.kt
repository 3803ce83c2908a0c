/*
 * Turns error situations into bilingual MessageError values, each with Arabic and English error
 * and solution text, a severity level and a source. Every error has its own code text and a code
 * from 7001 to 7014. All of them go through the private build helper, so each call returns a new
 * MessageError. fromMessage maps raw exception messages to these errors by the first keyword that
 * matches, and falls back to shared NiceErrors entries for network, terminal-readiness and
 * unexpected cases. The private errors can only be reached through that keyword match, while the
 * public ones can also be called directly.
 */
package io.weldaria.terminalsdk.utils

import io.weldaria.terminalsdk.data.dto.LocalizationField
import io.weldaria.terminalsdk.data.dto.MessageError
import io.weldaria.terminalsdk.data.dto.MessageErrorLevel
import io.weldaria.terminalsdk.data.dto.MessageErrorSource
import io.weldaria.terminalsdk.data.dto.NiceErrors
import java.util.Locale

internal object SdkLocalMessageErrors {
    private const val SDK_LOCAL_ERROR_CODE = 7000

    /**
     * Every error gets the same source colour "#000000". The source defaults to "WeldaRia" unless
     * the caller names the user or the device.
     */
    private fun build(
        codeText: String,
        code: Int,
        errorArabic: String,
        errorEnglish: String,
        solutionArabic: String,
        solutionEnglish: String,
        level: MessageErrorLevel,
        sourceArabic: String = "WeldaRia",
        sourceEnglish: String = "WeldaRia",
    ) = MessageError(
        code_text = codeText,
        code = code,
        error = LocalizationField(errorArabic, errorEnglish),
        solution = LocalizationField(solutionArabic, solutionEnglish),
        level = level,
        source = MessageErrorSource(sourceArabic, sourceEnglish, "#000000"),
    )

    /**
     * Public, so callers can report a denied permission directly. fromMessage also picks it for
     * any message that mentions location permission or location services.
     */
    fun locationPermissionDenied() = build(
        codeText = "location_permission_denied",
        code = 7001,
        errorArabic = "تم رفض إذن الموقع",
        errorEnglish = "Location permission denied",
        solutionArabic = "الرجاء السماح بإذن الموقع من إعدادات النظام",
        solutionEnglish = "Please enable location permission from system settings",
        level = MessageErrorLevel.LOW,
        sourceArabic = "المستخدم",
        sourceEnglish = "User",
    )

    /**
     * Takes the raw, untrimmed message, and a null message counts as empty and gives 7002. Any
     * mention of "network", in any letter case, returns the shared network error instead. For
     * example, "Provision failed: Network timeout" contains neither network phrase checked first
     * in fromMessage, so it reaches this method and returns NiceErrors.NETWORK_ERROR.
     */
    fun provisioningFailed(message: String?): MessageError {
        val normalized = message.orEmpty()
        if (normalized.contains("network", ignoreCase = true)) {
            return NiceErrors.NETWORK_ERROR.messageError
        }
        return build(
            codeText = "provisioning_failed",
            code = 7002,
            errorArabic = "فشل تجهيز الجهاز",
            errorEnglish = "Device provisioning failed",
            solutionArabic = "الرجاء المحاولة مرة أخرى أو التواصل مع مزود الخدمة",
            solutionEnglish = "Please try again or contact your technical provider",
            level = MessageErrorLevel.HIGH,
        )
    }

    /**
     * fromMessage never returns 7014, so only direct callers produce it, such as the default
     * argument of SimOnlyNetworkUnavailableException.
     */
    fun simOnlyNetworkUnavailable() = build(
        codeText = "sim_only_network_unavailable",
        code = 7014,
        errorArabic = "تم اختيار شبكة الشريحة فقط ولكن لا توجد شبكة خلوية متاحة",
        errorEnglish = "SIM_ONLY is selected but no cellular network is available",
        solutionArabic = "تأكد من توفر اتصال بيانات عبر الشريحة أو غيّر الإعداد إلى DEFAULT أو SIM_PREFERRED",
        solutionEnglish = "Make sure SIM data is available or switch to DEFAULT or SIM_PREFERRED",
        level = MessageErrorLevel.LOW,
        sourceArabic = "الجهاز",
        sourceEnglish = "Device",
    )

    /**
     * Private, like 7004 to 7009 and 7012, so these errors come only from keyword matches in
     * fromMessage.
     */
    private fun invalidUuid() = build(
        codeText = "invalid_uuid",
        code = 7003,
        errorArabic = "معرف العملية غير صالح",
        errorEnglish = "Invalid UUID format",
        solutionArabic = "الرجاء التأكد من المعرف المرسل ثم المحاولة مرة أخرى",
        solutionEnglish = "Please verify the UUID value and try again",
        level = MessageErrorLevel.LOW,
        sourceArabic = "المستخدم",
        sourceEnglish = "User",
    )

    private fun transactionAlreadyInProgress() = build(
        codeText = "transaction_already_in_progress",
        code = 7004,
        errorArabic = "هناك عملية جارية بالفعل",
        errorEnglish = "Transaction already in progress",
        solutionArabic = "انتظر انتهاء العملية الحالية قبل بدء عملية جديدة",
        solutionEnglish = "Wait for the current transaction to finish before starting another one",
        level = MessageErrorLevel.LOW,
        sourceArabic = "المستخدم",
        sourceEnglish = "User",
    )

    /**
     * fromMessage never returns 7013 either, so it appears only when code calls this directly.
     */
    fun duplicateInFlightIntent() = build(
        codeText = "duplicate_in_flight_intent",
        code = 7013,
        errorArabic = "تم استلام طلب مكرر لنفس العملية الجارية",
        errorEnglish = "Duplicate request for an in-flight transaction",
        solutionArabic = "تم تجاهل الطلب المكرر؛ انتظر نتيجة العملية الجارية لنفس المعرّف",
        solutionEnglish = "The duplicate request was ignored; wait for the in-flight transaction with the same intent_id to finish",
        level = MessageErrorLevel.LOW,
        sourceArabic = "المستخدم",
        sourceEnglish = "User",
    )

    private fun pinRetryExceeded() = build(
        codeText = "pin_retry_exceeded",
        code = 7005,
        errorArabic = "تم تجاوز عدد محاولات إدخال الرقم السري",
        errorEnglish = "PIN retry count exceeded",
        solutionArabic = "الرجاء المحاولة مرة أخرى لاحقًا",
        solutionEnglish = "Please try again later",
        level = MessageErrorLevel.LOW,
        sourceArabic = "المستخدم",
        sourceEnglish = "User",
    )

    private fun invalidInstallmentsCount() = build(
        codeText = "invalid_installments_count",
        code = 7006,
        errorArabic = "عدد الأقساط غير صالح",
        errorEnglish = "Invalid installments count",
        solutionArabic = "يجب أن يكون عدد الأقساط أكبر من صفر",
        solutionEnglish = "number_of_installments must be greater than 0",
        level = MessageErrorLevel.LOW,
        sourceArabic = "المستخدم",
        sourceEnglish = "User",
    )

    private fun invalidTipAmount() = build(
        codeText = "invalid_tip_amount",
        code = 7007,
        errorArabic = "قيمة الإكرامية غير صالحة",
        errorEnglish = "Tip amount cannot be negative",
        solutionArabic = "أرسل قيمة إكرامية تساوي صفر أو أكبر",
        solutionEnglish = "Tip amount must be zero or greater",
        level = MessageErrorLevel.LOW,
        sourceArabic = "المستخدم",
        sourceEnglish = "User",
    )

    /**
     * Leaves the source at the build default, as 7002, 7009 and 7012 also do. 7008, 7009 and 7012
     * are the only MEDIUM errors.
     */
    private fun userNotFound() = build(
        codeText = "user_not_found",
        code = 7008,
        errorArabic = "المستخدم غير موجود",
        errorEnglish = "User not found",
        solutionArabic = "سجل الدخول مرة أخرى أو استخدم معرف مستخدم صحيح",
        solutionEnglish = "Log in again or use a valid user UUID",
        level = MessageErrorLevel.MEDIUM,
    )

    private fun terminalSessionNotFound() = build(
        codeText = "terminal_session_not_found",
        code = 7009,
        errorArabic = "جلسة نقطة البيع غير موجودة",
        errorEnglish = "Terminal session not found",
        solutionArabic = "قم بربط نقطة البيع مرة أخرى ثم أعد المحاولة",
        solutionEnglish = "Reconnect the terminal and try again",
        level = MessageErrorLevel.MEDIUM,
    )

    fun routingSessionExpired() = build(
        codeText = "routing_session_expired",
        code = 7010,
        errorArabic = "انتهت صلاحية جلسة التوجيه",
        errorEnglish = "Routing session expired",
        solutionArabic = "يرجى تمرير البطاقة مرة أخرى ثم إعادة تنفيذ التوجيه",
        solutionEnglish = "Please tap the card again and restart the routing flow",
        level = MessageErrorLevel.LOW,
        sourceArabic = "المستخدم",
        sourceEnglish = "User",
    )

    fun routingUnsupportedPlatform() = build(
        codeText = "routing_unsupported_platform",
        code = 7011,
        errorArabic = "التوجيه مدعوم على أندرويد فقط",
        errorEnglish = "Routing is supported on Android only",
        solutionArabic = "استخدم مسار أندرويد الحالي ولا ترسل ios_data لهذا التدفق",
        solutionEnglish = "Use the Android reader flow and do not send ios_data for routing",
        level = MessageErrorLevel.LOW,
        sourceArabic = "المستخدم",
        sourceEnglish = "User",
    )

    private fun routingProfileTerminalsNotFound() = build(
        codeText = "routing_profile_terminals_not_found",
        code = 7012,
        errorArabic = "لا توجد نقاط بيع متاحة في ملف التوجيه",
        errorEnglish = "No routing profile terminals found",
        solutionArabic = "تأكد من إعداد نقاط البيع للتوجيه ثم حاول مرة أخرى",
        solutionEnglish = "Configure routing profile terminals and try again",
        level = MessageErrorLevel.MEDIUM,
    )

    // Maps a raw error message to a localized error by keyword, in priority order.
    fun fromMessage(message: String?): MessageError {
        // Trimming and lowercasing with Locale.ROOT lets the lowercase keywords below match in any
        // letter case and avoids locale-specific case rules. A null message becomes empty, matches
        // no keyword and ends in UNEXPECTED_ERROR.
        val normalized = message?.trim()?.lowercase(Locale.ROOT).orEmpty()
        // Branches are tested top to bottom and the first match wins, so reordering them changes
        // the results. For example, "Invalid UUID while already in progress" gives 7003, not 7004.
        return when {
            // Only these two exact phrases are checked here. A message that just says "network" is
            // left to the provision branch, where provisioningFailed applies the looser test.
            normalized.contains("no network") || normalized.contains("network connection") -> NiceErrors.NETWORK_ERROR.messageError
            normalized.contains("terminal not ready") -> NiceErrors.TERMINAL_NOT_READY.messageError
            normalized.contains("invalid uuid") -> invalidUuid()
            normalized.contains("already in progress") -> transactionAlreadyInProgress()
            normalized.contains("location permission") || normalized.contains("location services") -> locationPermissionDenied()
            normalized.contains("pin retry count exceeded") -> pinRetryExceeded()
            // Any mention of the field name gives 7006, e.g. "number_of_installments is required".
            normalized.contains("number_of_installments") -> invalidInstallmentsCount()
            normalized.contains("tip amount cannot be negative") -> invalidTipAmount()
            normalized.contains("user not found") -> userNotFound()
            // The second phrase must appear whole, so a message that contains only "tid not found"
            // falls through to the later rules.
            normalized.contains("no cached terminal session") || normalized.contains("tid not found for cached terminal session") -> terminalSessionNotFound()
            normalized.contains("routing session expired") -> routingSessionExpired()
            // Any message containing ios_data is treated as this error, even if it says nothing
            // about routing.
            normalized.contains("routing is supported on android only") || normalized.contains("ios_data") -> routingUnsupportedPlatform()
            normalized.contains("no routing profile terminals found") -> routingProfileTerminalsNotFound()
            // This is the broadest keyword and is kept last so the more specific rules win; it
            // also matches "provisioning". The raw message, not the normalized one, is passed on.
            normalized.contains("provision") -> provisioningFailed(message)
            else -> NiceErrors.UNEXPECTED_ERROR.messageError
        }
    }
}
