package top.draravik.app.data.update

import top.draravik.app.data.repo.AppUpdateRepo
import top.draravik.app.di.AppContainer

/** 更新弹窗的“立即更新”：下载该版本 APK 并拉起安装。 */
class UpdateInstaller(container: AppContainer) {
    private val repo = container.appUpdateRepo

    suspend fun start(versionCode: Int) {
        val info = repo.fetchLatest().getOrNull() ?: return
        if (info.versionCode != versionCode) return
        val file = repo.downloadApk(info) {}.getOrNull() ?: return
        val launch = repo.installApk(file)
        if (launch is AppUpdateRepo.InstallLaunch.NeedPermission) repo.context.startActivity(launch.settingsIntent)
    }
}
