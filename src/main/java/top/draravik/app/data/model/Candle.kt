/*
 * Carries one price point from JSON; missing keys decode to null.
 */
package top.draravik.app.data.model

import kotlinx.serialization.Serializable
import kotlinx.serialization.Transient
import kotlinx.serialization.json.JsonElement

/**
 * origTimeMs is transient: never serialized, it stays 0 unless set in code.
 */
@Serializable
data class Candle(
    val time: JsonElement? = null,
    val value: Double? = null,
    val open: Double? = null,
    val high: Double? = null,
    val low: Double? = null,
    @Transient val origTimeMs: Long = 0L,
)
