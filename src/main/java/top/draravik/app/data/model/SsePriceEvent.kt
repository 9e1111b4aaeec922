/*
 * Carries one event of BankPrice values keyed by string, plus a time that defaults to zero.
 */
package top.draravik.app.data.model

import kotlinx.serialization.Serializable

@Serializable
data class SsePriceEvent(
    val prices: Map<String, BankPrice> = emptyMap(),
    val time: Long = 0L
)
