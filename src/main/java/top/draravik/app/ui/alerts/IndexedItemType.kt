/*
 * Gives every rule row the same content type.
 */
package top.draravik.app.ui.alerts

import top.draravik.app.data.model.AlertRule

internal class IndexedItemType(private val items: List<AlertRule>) : (Int) -> Any {
    override fun invoke(i: Int): Any {
        // Indexing still throws for an out-of-range index.
        items[i]
        return "alert_rule"
    }
}
