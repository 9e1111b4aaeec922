/*
 * Serializable request holding a trial length in days, which defaults to 15.
 */
package top.draravik.app.data.model

import kotlinx.serialization.Serializable

@Serializable
data class AdminTrialReq(val days: Int = 15)
