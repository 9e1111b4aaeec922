/*
 * Serializable response holding BankPrice entries keyed by string.
 */
package top.draravik.app.data.model

import kotlinx.serialization.Serializable

/**
 * A missing prices field decodes to an empty map.
 */
@Serializable
data class PricesResp(
    val prices: Map<String, BankPrice> = emptyMap()
)
