/*
 * Draws the update card on the profile screen: a status row, release notes, a download progress
 * bar and two action buttons. The caller owns all state and passes it in as MutableState holders.
 * This code reads those holders to choose what to show, and hands the same holders to checkUpdate,
 * startDownload and applyInstall. The second button's action follows the current state: install
 * when a downloaded file exists, download when an update is known, and otherwise check again.
 */
package top.draravik.app.ui.profile

import android.content.Context
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.SystemUpdate
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.SnackbarHostState
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableFloatState
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import java.io.File
import kotlinx.coroutines.CoroutineScope
import top.draravik.app.data.model.AppVersionInfo
import top.draravik.app.data.repo.AppUpdateRepo
import top.draravik.app.ui.theme.GoldColors

/**
 * The checking, downloading, hasUpdate and downloadedFile flags drive both the labels and the
 * click guards, so every button reads them at the moment it is tapped.
 */
@Composable
internal fun ColumnScope.AboutUpdateContent(
    colors: GoldColors,
    statusText: MutableState<String>,
    hasUpdate: MutableState<Boolean>,
    remote: MutableState<AppVersionInfo?>,
    downloading: MutableState<Boolean>,
    progress: MutableFloatState,
    scope: CoroutineScope,
    repo: AppUpdateRepo,
    context: Context,
    checking: MutableState<Boolean>,
    snackbar: SnackbarHostState,
    downloadedFile: MutableState<File?>,
) {
    Column(Modifier.padding(14.dp)) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            IconWell(Icons.Filled.SystemUpdate, size = 36.dp, iconSize = 18.dp)
            Spacer(Modifier.width(12.dp))
            Column(Modifier.weight(1f)) {
                Text("检查更新", color = colors.textPrimary, fontSize = 15.sp, fontWeight = FontWeight.Medium)
                // The status line turns gold only while hasUpdate is true and uses the secondary
                // colour otherwise.
                Text(
                    statusText.value, color = if (hasUpdate.value) colors.gold else colors.textSecondary,
                    fontSize = 12.sp
                )
            }
        }
        // Release notes are shown only when an update is available
        val notes = remote.value?.notes?.takeIf { it.isNotBlank() && hasUpdate.value }
        // notes is null when remote is null, when its notes are null or blank, or when hasUpdate
        // is false.
        if (notes != null) {
            Spacer(Modifier.height(10.dp))
            Text(
                notes, color = colors.textSecondary, fontSize = 12.sp,
                lineHeight = 17.sp
            )
        }
        if (downloading.value) {
            Spacer(Modifier.height(12.dp))
            // Progress is passed as a lambda, so the bar reads the current floatValue each time it
            // draws.
            LinearProgressIndicator(
                progress = { progress.floatValue },
                modifier = Modifier.fillMaxWidth(),
                color = colors.gold, trackColor = colors.cardAlt
            )
            Spacer(Modifier.height(4.dp))
            // The percentage is truncated, not rounded, so a progress of 0.456 shows 45%.
            Text(
                "${(progress.floatValue * 100).toInt()}%",
                color = colors.textSecondary, fontSize = 11.sp
            )
        }
        Spacer(Modifier.height(14.dp))
        Row(
            horizontalArrangement = Arrangement.spacedBy(8.dp),
            verticalAlignment = Alignment.Top,
            modifier = Modifier.fillMaxWidth()
        ) {
            ProfileSegmentOption(
                if (checking.value) "检查中…" else "重新检查",
                false, Modifier.weight(1f)
            ) {
                // The tap does nothing while a check or a download is running, so the two
                // operations never overlap.
                if (!checking.value && !downloading.value) {
                    checkUpdate(scope, checking, downloading, statusText, repo, snackbar, remote, hasUpdate, true)
                }
            }
            // downloading is tested first, so its label wins even when a file already exists. The
            // flag passed after the label is true only when an update exists and no download is
            // running.
            ProfileSegmentOption(
                when {
                    downloading.value -> "下载中…"
                    hasUpdate.value && downloadedFile.value != null -> "立即安装"
                    hasUpdate.value -> "下载更新"
                    else -> "已是最新"
                },
                hasUpdate.value && !downloading.value,
                Modifier.weight(1f)
            ) {
                // This click is also blocked during a check, unlike the label logic, which ignores
                // checking.
                if (downloading.value || checking.value) return@ProfileSegmentOption
                when {
                    hasUpdate.value && downloadedFile.value != null -> {
                        // The branch condition has just confirmed that downloadedFile.value is
                        // non-null, and the `!!` relies on that check.
                        applyInstall(repo, context, statusText, downloadedFile.value!!)
                    }
                    // This branch is reached only when an update is known and nothing has been
                    // downloaded yet.
                    hasUpdate.value -> {
                        startDownload(scope, remote, hasUpdate, downloading, progress, statusText, repo, snackbar, downloadedFile, context)
                    }
                    else -> checkUpdate(scope, checking, downloading, statusText, repo, snackbar, remote, hasUpdate, true)
                }
            }
        }
    }
}
