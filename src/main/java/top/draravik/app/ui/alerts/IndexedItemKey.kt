/*
 * Adapts an (index, rule) key function to the index-only form that lazy lists expect.
 */
package top.draravik.app.ui.alerts

import top.draravik.app.data.model.AlertRule

internal class IndexedItemKey(
    private val key: (Int, AlertRule) -> Any,
    private val items: List<AlertRule>,
) : (Int) -> Any {
    override fun invoke(i: Int): Any = key(i, items[i])
}
