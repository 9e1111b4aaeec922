/*
 * Draws one push-log card for a lazy list slot by looking up the log at the given index.
 */
package top.draravik.app.ui.profile

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import top.draravik.app.data.model.AdminPushLog

/** AdminPushLogsScreen 列表项：按索引显示推送日志卡片 */
@Suppress("unused")
internal class AdminPushLogItem(
    private val items: List<AdminPushLog>,
) {
    @Composable
    operator fun LazyItemScope.invoke(index: Int) = PushLogCard(items[index])
}
