/*
 * Shows the About screen and runs the whole app-update flow: check the latest version, show it,
 * download the package and launch installation. The composable owns every piece of update state in
 * remembered holders. It passes those holders to the top-level checkUpdate, startDownload and
 * applyInstall, which change them from coroutines in the screen's scope, so each change triggers a
 * recomposition. On entry a silent check runs. A tap on the current-version row repeats it with
 * Snackbar feedback. Once a newer version is found, a tap on the download row calls startDownload,
 * which hands the finished file to applyInstall.
 */
package top.draravik.app.ui.profile

import android.content.Context
import androidx.compose.animation.AnimatedVisibility
import androidx.compose.animation.expandVertically
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.animation.shrinkVertically
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.Scaffold
import androidx.compose.material3.SnackbarHostState
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableFloatState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import java.io.File
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import top.draravik.app.BuildConfig
import top.draravik.app.data.model.ApiResult
import top.draravik.app.data.model.AppVersionInfo
import top.draravik.app.data.repo.AppUpdateRepo
import top.draravik.app.ui.appContainer
import top.draravik.app.ui.components.TopSnackbarHost
import top.draravik.app.ui.components.enterSlideFade
import top.draravik.app.ui.theme.Gold

/** 「关于」页：Logo + 自动/手动版本更新 + 更新日志入口 + 应用信息。 */
@Composable
fun AboutScreen(
    onBack: () -> Unit,
    onOpenChangelog: () -> Unit = {},
) {
    val c = Gold.current
    val appUpdateRepo = appContainer().appUpdateRepo
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    // The Snackbar host is remembered once and shared with the helpers, so their messages appear
    // in the same top Snackbar slot as the Scaffold's host.
    val snackbarHostState = remember { SnackbarHostState() }

    // The checking and downloading flags act as mutual locks: checkUpdate returns early while
    // either is true, and startDownload returns early while downloading is true.
    val checking = remember { mutableStateOf(false) }
    val downloading = remember { mutableStateOf(false) }
    // Holds the download fraction, expected to run from 0 to 1, written by the repository's
    // progress callback and read by both the percentage text and the progress ring.
    val progress = remember { mutableFloatStateOf(0f) }
    // The initial text equals the one checkUpdate sets before it launches, so the first frame
    // already reads as checking.
    val statusText = remember { mutableStateOf("正在检查更新…") }
    // Holds the last successfully fetched version info, even when it is not newer. An error resets
    // it to null, which removes the whole remote-version block.
    val remote = remember { mutableStateOf<AppVersionInfo?>(null) }
    val hasUpdate = remember { mutableStateOf(false) }
    // The downloaded file lives only in remembered state, so leaving the screen forgets it and
    // only the on-disk file remains.
    val downloadedFile = remember { mutableStateOf<File?>(null) }

    // 进入详情页自动检查（不弹 Toast）
    LaunchedEffect(Unit) {
        // The effect key is Unit, so this runs once each time the screen enters composition.
        // checkUpdate launches its work in the remembered scope, so the effect block itself
        // finishes at once. showToast keeps its default of false, so the automatic check stays
        // silent.
        checkUpdate(
            scope = scope,
            checking = checking,
            downloading = downloading,
            statusText = statusText,
            appUpdateRepo = appUpdateRepo,
            snackbarHostState = snackbarHostState,
            remote = remote,
            hasUpdate = hasUpdate,
        )
    }

    // The Scaffold's inner padding is applied before the scroll modifier, so the content scrolls
    // below the top bar and does not slide under it.
    Scaffold(
        topBar = { ProfileTopBar("关于", onBack) },
        snackbarHost = { TopSnackbarHost(snackbarHostState) },
        containerColor = c.bg,
    ) { inner ->
        Column(
            Modifier
                .fillMaxSize()
                .background(c.bg)
                .padding(inner)
                .verticalScroll(rememberScrollState())
                .padding(horizontal = 16.dp, vertical = 12.dp),
            verticalArrangement = Arrangement.spacedBy(16.dp),
        ) {
            // 居中 Logo 区块（G 头像）
            Column(
                Modifier
                    .fillMaxWidth()
                    .enterSlideFade(index = 0)
                    .padding(vertical = 20.dp),
                horizontalAlignment = Alignment.CenterHorizontally,
            ) {
                ProfileAvatar(
                    initial = "G",
                    size = 72.dp,
                    fontSize = 28.sp,
                )
                Spacer(Modifier.height(14.dp))
                Text(
                    "Gold Alert",
                    color = c.textPrimary,
                    fontSize = 22.sp,
                    fontWeight = FontWeight.SemiBold,
                    letterSpacing = (-0.4).sp,
                )
                Spacer(Modifier.height(4.dp))
                Text(
                    "实时金价监控预警",
                    color = c.textSecondary,
                    fontSize = 13.sp,
                )
            }

            // 编组 1：自动/手动更新
            Column(Modifier.enterSlideFade(index = 50)) {
                // The update section holds the current-version row, which doubles as the manual
                // check button, the status row and, when available, the remote-version rows.
                ProfileSectionTitle("更新")
                ProfileGroup {
                    // 当前版本 + 检查按钮
                    ProfileItem(
                        icon = ProfileIcons.System,
                        title = "当前版本",
                        subtitle = "${BuildConfig.VERSION_NAME}（build ${BuildConfig.VERSION_CODE}）",
                        tint = c.accent,
                        onClick = {
                            checkUpdate(
                                scope = scope,
                                checking = checking,
                                downloading = downloading,
                                statusText = statusText,
                                appUpdateRepo = appUpdateRepo,
                                snackbarHostState = snackbarHostState,
                                remote = remote,
                                hasUpdate = hasUpdate,
                                // 手动点「检查更新」才弹 Toast 反馈（自动检查不打扰）
                                showToast = true,
                            )
                        },
                        trailing = {
                            Row(
                                verticalAlignment = Alignment.CenterVertically,
                                horizontalArrangement = Arrangement.spacedBy(4.dp),
                            ) {
                                Text(
                                    "检查更新",
                                    color = c.accent,
                                    fontSize = 13.sp,
                                    fontWeight = FontWeight.SemiBold,
                                )
                                Icon(
                                    imageVector = ProfileIcons.ChevronRight,
                                    contentDescription = null,
                                    tint = c.accent,
                                    modifier = Modifier.size(18.dp),
                                )
                            }
                        },
                    )
                    // 状态
                    ProfileItem(
                        icon = ProfileIcons.Info,
                        title = "更新状态",
                        subtitle = statusText.value,
                        tint = if (hasUpdate.value) c.accent else c.textTertiary,
                    )
                    // 远端版本（有更新时才显示）
                    remote.value?.let { info ->
                        AnimatedVisibility(
                            visible = hasUpdate.value,
                            enter = expandVertically() +
                                fadeIn(),
                            exit = shrinkVertically() +
                                fadeOut(),
                        ) {
                            // This block exists only while remote holds info. When a successful
                            // check finds no newer version, remote stays set and the rows collapse
                            // with the exit animation. When an error clears remote, the block
                            // leaves composition at once with no animation.
                            Column {
                                ProfileItem(
                                    icon = ProfileIcons.NotifNew,
                                    title = "可更新版本",
                                    subtitle = "${info.versionName}（build ${info.versionCode}）",
                                    tint = c.accent,
                                )
                                // The release notes are shown as the row subtitle exactly as the
                                // repository returned them.
                                ProfileItem(
                                    icon = ProfileIcons.ChartUp,
                                    title = "新版本特性",
                                    subtitle = info.notes,
                                    tint = c.textTertiary,
                                )
                                // The row is enabled only when no download is running and the info
                                // carries a non-blank package path. startDownload still checks
                                // hasUpdate and downloading itself.
                                ProfileItem(
                                    icon = ProfileIcons.Download,
                                    title = if (downloading.value) "下载中…" else "自动下载并安装",
                                    subtitle = when {
                                        // The fraction becomes a truncated percentage: 0.456 times
                                        // 100 is 45.6, and toInt gives 45.
                                        downloading.value -> "${(progress.floatValue * 100).toInt()}%"
                                        // The subtitle shows the last path segment as the file
                                        // name, so "a/b/app.apk" shows "app.apk". A path ending in
                                        // '/' yields an empty segment and falls back to the tap
                                        // hint. The isNullOrBlank check just before it keeps the
                                        // !! from meeting null.
                                        !info.apkPath.isNullOrBlank() -> info.apkPath!!.substringAfterLast('/').ifBlank { "点击下载安装包" }
                                        else -> "暂无安装包下载地址"
                                    },
                                    tint = c.accent,
                                    onClick = {
                                        startDownload(
                                            scope = scope,
                                            remote = remote,
                                            hasUpdate = hasUpdate,
                                            downloading = downloading,
                                            progress = progress,
                                            statusText = statusText,
                                            appUpdateRepo = appUpdateRepo,
                                            snackbarHostState = snackbarHostState,
                                            downloadedFile = downloadedFile,
                                            context = context,
                                        )
                                    },
                                    enabled = !downloading.value && !info.apkPath.isNullOrBlank(),
                                    trailing = if (downloading.value) {
                                        {
                                            // The lambda form reads progress at draw time.
                                            // coerceIn keeps the ring between empty and full even
                                            // if the callback reports a value outside 0..1.
                                            CircularProgressIndicator(
                                                progress = { progress.floatValue.coerceIn(0f, 1f) },
                                                modifier = Modifier.size(22.dp),
                                                color = c.accent,
                                                strokeWidth = 2.5.dp,
                                                trackColor = c.divider,
                                            )
                                        }
                                    } else {
                                        {
                                            // The trailing slot checks isFile, so a download that
                                            // was deleted from disk falls back to the plain
                                            // chevron. Tapping the row with the "手动安装" label still
                                            // calls startDownload, which downloads the package
                                            // again before installing.
                                            val diskFile = downloadedFile.value
                                            if (diskFile != null && diskFile.isFile) {
                                                Row(
                                                    verticalAlignment = Alignment.CenterVertically,
                                                    horizontalArrangement = Arrangement.spacedBy(4.dp),
                                                ) {
                                                    Text(
                                                        "手动安装",
                                                        color = c.accent,
                                                        fontSize = 12.sp,
                                                        fontWeight = FontWeight.SemiBold,
                                                    )
                                                    Icon(
                                                        ProfileIcons.ChevronRight,
                                                        null,
                                                        tint = c.accent,
                                                        modifier = Modifier.size(16.dp),
                                                    )
                                                }
                                            } else {
                                                // The chevron is greyed when there is no package
                                                // path, which matches the disabled state set by
                                                // enabled above.
                                                Icon(
                                                    ProfileIcons.ChevronRight,
                                                    null,
                                                    tint = if (info.apkPath.isNullOrBlank()) c.textTertiary else c.accent,
                                                    modifier = Modifier.size(18.dp),
                                                )
                                            }
                                        }
                                    },
                                )
                            }
                        }
                    }
                }
            }

            // 编组 2：更新日志入口
            Column(Modifier.enterSlideFade(index = 70)) {
                // The changelog row only forwards onOpenChangelog. With the default empty lambda,
                // tapping it does nothing.
                ProfileGroup {
                    ProfileItem(
                        icon = ProfileIcons.NotifFilter,
                        title = "更新日志",
                        subtitle = "查看历次版本的改动记录",
                        tint = c.accent,
                        onClick = onOpenChangelog,
                    )
                }
            }

            // 编组 3：应用信息（项目名 / 版本号 / 构建时间）
            Column(Modifier.enterSlideFade(index = 90)) {
                // This section shows build-time values from BuildConfig and never changes after
                // composition.
                ProfileSectionTitle("应用信息")
                ProfileGroup {
                    ProfileItem(
                        icon = ProfileIcons.Info,
                        title = "项目名称",
                        subtitle = "Gold Alert",
                        tint = c.accent,
                    )
                    ProfileItem(
                        icon = ProfileIcons.NotifNew,
                        title = "版本号",
                        subtitle = BuildConfig.VERSION_NAME,
                        tint = c.accent,
                    )
                    // BUILD_TIME is a project-defined BuildConfig field and is shown exactly as
                    // the build wrote it.
                    ProfileItem(
                        icon = ProfileIcons.Host,
                        title = "构建时间",
                        subtitle = BuildConfig.BUILD_TIME,
                        tint = c.textTertiary,
                    )
                }
            }

            // The trailing spacer adds room below the last group, on top of the column's vertical
            // padding.
            Spacer(Modifier.height(8.dp))
        }
    }
}

/**
 * 检查更新：结果写入状态文本；[showToast] 为 true 时（「检查更新」按钮触发）
 * 另通过 Snackbar 提示结果或错误，自动检查不提示。
 */
internal fun checkUpdate(
    scope: CoroutineScope,
    checking: MutableState<Boolean>,
    downloading: MutableState<Boolean>,
    statusText: MutableState<String>,
    appUpdateRepo: AppUpdateRepo,
    snackbarHostState: SnackbarHostState,
    remote: MutableState<AppVersionInfo?>,
    hasUpdate: MutableState<Boolean>,
    showToast: Boolean = false,
) {
    // A tap during the automatic check, or during a download, is ignored without any Snackbar,
    // even when showToast is true.
    if (checking.value || downloading.value) return
    // The flag is set synchronously, before the coroutine starts, so two quick taps cannot both
    // pass the guard above.
    checking.value = true
    statusText.value = "正在检查更新…"
    scope.launch {
        // The when covers every ApiResult case. Loading does nothing but still falls through to
        // clearing checking below.
        when (val res = appUpdateRepo.fetchLatest()) {
            is ApiResult.Success -> {
                val info = res.data
                // remote is updated even when the version is not newer, so the info stays
                // available while hasUpdate hides its rows.
                remote.value = info
                // Whether the fetched version counts as newer is decided by the repository, not on
                // this screen.
                val newer = appUpdateRepo.hasUpdate(info)
                hasUpdate.value = newer
                statusText.value = if (newer) {
                    "发现新版本 ${info.versionName}"
                } else {
                    "已是最新版本（${BuildConfig.VERSION_NAME}）"
                }
                if (showToast) {
                    // showSnackbar suspends until the message is dismissed or times out. checking
                    // therefore stays true that long, and further check taps are ignored until
                    // then.
                    snackbarHostState.showSnackbar(statusText.value)
                }
            }
            is ApiResult.Error -> {
                // After an error both values are reset, so the download row disappears and
                // startDownload's guards reject any pending tap.
                hasUpdate.value = false
                remote.value = null
                // The repository's error message replaces the status text directly, so the status
                // row shows the failure whether or not a Snackbar is shown.
                statusText.value = res.message
                if (showToast) {
                    snackbarHostState.showSnackbar(res.message)
                }
            }
            ApiResult.Loading -> Unit
        }
        // Reached after every branch, including Loading, so the lock is released only once the
        // result has been shown.
        checking.value = false
    }
}

/** 手动下载并安装 APK：进度显示在条目副标题 / 右侧进度环，错误走 Snackbar。 */
internal fun startDownload(
    scope: CoroutineScope,
    remote: MutableState<AppVersionInfo?>,
    hasUpdate: MutableState<Boolean>,
    downloading: MutableState<Boolean>,
    progress: MutableFloatState,
    statusText: MutableState<String>,
    appUpdateRepo: AppUpdateRepo,
    snackbarHostState: SnackbarHostState,
    downloadedFile: MutableState<File?>,
    context: Context,
) {
    // Without fetched info there is nothing to download. This also covers a tap that arrives after
    // an error has cleared remote.
    val info = remote.value ?: return
    if (!hasUpdate.value || downloading.value) return
    downloading.value = true
    // Progress is reset so the ring and the percentage start from zero instead of the previous
    // download's last value.
    progress.floatValue = 0f
    statusText.value = "正在下载 ${info.versionName}…"
    scope.launch {
        // The progress callback writes straight into the float state, so the percentage and the
        // ring follow the download as it runs.
        when (val dl = appUpdateRepo.downloadApk(info, onProgress = { progress.floatValue = it })) {
            is ApiResult.Success -> {
                // The file is recorded before installation, so the "手动安装" label appears even if
                // the installer cannot be launched.
                downloadedFile.value = dl.data
                // downloading is cleared before applyInstall, so the download row is enabled again
                // by the time the install outcome is shown.
                downloading.value = false
                statusText.value = "下载完成，准备安装…"
                applyInstall(appUpdateRepo, context, statusText, dl.data)
            }
            is ApiResult.Error -> {
                downloading.value = false
                statusText.value = dl.message
                // Errors are shown both in the status row and in a Snackbar, no matter how the
                // download was triggered.
                snackbarHostState.showSnackbar(dl.message)
            }
            ApiResult.Loading -> Unit
        }
    }
}

/**
 * Starts installation of a downloaded package through the repository and turns each InstallLaunch
 * outcome into status text. When the permission to install unknown apps is missing, it opens the
 * settings screen the repository supplies. Any exception from starting that activity is swallowed,
 * so the status text is then the only feedback. It is not a suspend function and runs at once
 * inside startDownload's coroutine.
 */
internal fun applyInstall(
    appUpdateRepo: AppUpdateRepo,
    context: Context,
    statusText: MutableState<String>,
    file: File,
) {
    when (val install = appUpdateRepo.installApk(file)) {
        AppUpdateRepo.InstallLaunch.Started -> {
            // Started only means the system installer was opened. The result of the installation
            // itself is not observed here.
            statusText.value = "已打开安装界面，请按提示完成更新"
        }
        is AppUpdateRepo.InstallLaunch.NeedPermission -> {
            // After granting the permission the user has to tap the download row again. That calls
            // startDownload, which downloads the package again before calling this function once
            // more.
            statusText.value = "请允许「安装未知应用」后返回再点更新"
            try {
                context.startActivity(install.settingsIntent)
            } catch (_: Exception) {
            }
        }
        is AppUpdateRepo.InstallLaunch.Failed -> {
            // The repository's failure message is shown only in the status row. No Snackbar is
            // shown for install failures.
            statusText.value = install.message
        }
    }
}
