package top.draravik.app.data.model

import kotlinx.serialization.Serializable

/** 试用资格：eligible 可领取，days 试用天数 */
@Serializable
data class TrialInfo(val eligible: Boolean = false, val days: Int? = null)
