package top.draravik.app.ui.membership

/** Display metadata for a membership plan. */
private data class PlanMeta(val desc: String, val features: List<String>, val recommended: Boolean = false)
