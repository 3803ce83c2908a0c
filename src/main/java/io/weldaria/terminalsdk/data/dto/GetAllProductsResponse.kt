/*
 * Pairs a decoded list of products with its pagination data; both keys are required.
 */
package io.weldaria.terminalsdk.data.dto

import kotlinx.serialization.Serializable

@Serializable
data class GetAllProductsResponse(
    val pagination: Pagination,
    val data: List<Product>,
)
