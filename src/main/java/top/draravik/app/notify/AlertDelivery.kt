package top.draravik.app.notify

import android.content.Context
import android.util.Log
import top.draravik.app.data.model.ApiResult
import top.draravik.app.di.AppContainer

/**
 * 服务端投递箱：拉取待弹出的 App 提醒 → 通知（本地已弹过同一规则则跳过）→ 回执。
 */
object AlertDelivery {
    private const val TAG = "AlertDelivery"

    suspend fun pullAndNotify(container: AppContainer, ctx: Context) {
        val alerts = when (val r = container.alertInboxRepo.pending()) {
            is ApiResult.Success -> r.data.alerts
            is ApiResult.Error -> {
                Log.w(TAG, "投递箱拉取失败: ${r.message}")
                return
            }
            ApiResult.Loading -> return
        }
        if (alerts.isEmpty()) return
        for (item in alerts) {
            // The local watcher takes the same "rule:<id>" key, so one crossing pops up once.
            val key = item.rule_id?.let { "rule:$it" }.orEmpty()
            if (!NotifyDedupe.take(ctx, key)) {
                Log.i(TAG, "本地已弹出，跳过 alert=${item.id} rule=${item.rule_id}")
                continue
            }
            // Same id as the local watcher's notification for the rule, so one replaces the other.
            val ruleId = item.rule_id?.toLongOrNull() ?: item.id
            val notifId = (ruleId % Int.MAX_VALUE).toInt().let { if (it == 0) 1 else it }
            AlertNotificationHelper.showPriceAlert(ctx, notifId, item.title.ifBlank { "金价提醒" }, item.body)
        }
        // Everything pulled is acknowledged, skipped duplicates included, so none comes back.
        container.alertInboxRepo.ack(alerts.map { it.id })
    }
}
