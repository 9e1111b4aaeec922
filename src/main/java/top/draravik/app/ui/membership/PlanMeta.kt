package top.draravik.app.ui.membership

/** Display metadata for a membership plan. */
internal data class PlanMeta(val desc: String, val features: List<String>, val recommended: Boolean = false)
