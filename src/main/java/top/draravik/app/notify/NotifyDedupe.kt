/*
 * Allows one notification per key per 180-second window, storing each key's last allowed time in
 * SharedPreferences.
 */
package top.draravik.app.notify

import android.content.Context

/** 按 key 在时间窗内去重。 */
object NotifyDedupe {
    private const val PREFS = "notify_dedupe"
    private const val WINDOW_MS = 180_000L

    fun take(context: Context, key: String): Boolean {
        if (key.isBlank()) return true
        val prefs = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
        val now = System.currentTimeMillis()
        val last = prefs.getLong(key, 0L)
        // If the last allowed time was 10,000, a call at 189,999 returns false, and a call at
        // 190,000 returns true and stores the new time.
        if (last > 0L && now - last < WINDOW_MS) return false
        prefs.edit().putLong(key, now).apply()
        return true
    }
}
