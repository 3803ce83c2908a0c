/*
 * Supplies the transaction status serializer as a callable object; the file-level suppression lets
 * it reach the internal kotlinx.serialization enum factory.
 */
@file:Suppress("INVISIBLE_MEMBER", "INVISIBLE_REFERENCE")

package io.weldaria.terminalsdk.data.dto

import kotlinx.serialization.InternalSerializationApi
import kotlinx.serialization.KSerializer
import kotlinx.serialization.internal.createMarkedEnumSerializer

// Builds the enum serializer for TransactionResponse.Status with its serial names.
@OptIn(InternalSerializationApi::class)
internal object TransactionResponseStatusCachedSerializerDelegate : () -> KSerializer<TransactionResponse.Status> {
	/**
	 * Names match constants by position, so the first declared constant serializes as "approved"
	 * and the second as "declined"; the null arrays give neither constant extra annotations.
	 */
	override fun invoke(): KSerializer<TransactionResponse.Status> = createMarkedEnumSerializer("io.weldaria.terminalsdk.data.dto.TransactionResponse.Status", TransactionResponse.Status.values(), arrayOf<String?>("approved","declined"), arrayOf<Array<Annotation>?>(null, null))
}
