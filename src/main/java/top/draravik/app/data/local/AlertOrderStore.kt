/*
 * Stores an ordered list of Long ids in private SharedPreferences as one comma-joined string and
 * reads it back.
 */
package top.draravik.app.data.local

import android.content.Context
import android.content.SharedPreferences

/**
 * 规则列表手动排序。
 */
class AlertOrderStore(context: Context) {
    private val prefs: SharedPreferences =
        context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)

    fun load(): List<Long> {
        val raw = prefs.getString(KEY_ORDER, null) ?: return emptyList()
        // Pieces that do not parse are dropped, so "3,x,7" loads as [3, 7], and a saved empty list
        // loads empty.
        return raw.split(',').mapNotNull { it.toLongOrNull() }
    }

    fun save(orderedIds: List<Long>) {
        prefs.edit().putString(KEY_ORDER, orderedIds.joinToString(",")).apply()
    }

    companion object {
        private const val PREFS = "alert_rule_order"
        private const val KEY_ORDER = "ids"
    }
}
