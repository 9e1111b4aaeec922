package top.draravik.app.data.update

import top.draravik.app.data.model.AppVersionInfo
import top.draravik.app.data.repo.AppUpdateRepo

/** 启动后的新版本检查：每次启动只提示一次。 */
class UpdateChecker(private val repo: AppUpdateRepo) {

    /**
     * Returns a version newer than the running one, stamped with the time it was fetched; null when
     * there is none, the check fails, or this start already prompted (lastPromptedAtEpochMillis > 0).
     */
    suspend fun checkIfAvailable(lastPromptedAtEpochMillis: Long): AppVersionInfo? {
        if (lastPromptedAtEpochMillis > 0) return null
        val info = repo.fetchLatest().getOrNull() ?: return null
        if (!repo.hasUpdate(info)) return null
        return info.copy(fetchedAtEpochMillis = System.currentTimeMillis())
    }
}
