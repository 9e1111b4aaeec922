package top.draravik.app.ui.components

import androidx.compose.animation.AnimatedVisibility
import androidx.compose.animation.core.tween
import androidx.compose.animation.expandVertically
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.animation.shrinkVertically
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Check
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.ModalBottomSheet
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.rememberModalBottomSheetState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.Composer
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import top.draravik.app.ui.theme.Gold
import top.draravik.app.ui.theme.MotionTokens

/**
 * 底部抽屉表单：顶栏 关闭 · 标题（可带 hint）· 确认图标；其下可关闭的 banner（toast / 错误），再下是可滚动的表单内容。
 * label 给了时底部多一个按钮：有 onAction 时是次要操作（如删除），没有时就是确认按钮（顶栏不再放确认图标）。
 * banner 的关闭图标只在本地收起它，并调用 onClose 让调用方清掉这条消息。
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun BottomSheetForm(
    title: String,
    onDismiss: () -> Unit,
    onConfirm: (() -> Unit)? = null,
    enabled: Boolean = true,
    banner: String? = null,
    icon: ImageVector? = null,
    loading: Boolean = false,
    hint: String? = null,
    onClose: (() -> Unit)? = null,
    label: String? = null,
    onAction: (() -> Unit)? = null,
    content: @Composable ColumnScope.() -> Unit,
) {
    val colors = Gold.current
    val sheetState = rememberModalBottomSheetState(skipPartiallyExpanded = true)
    // A new banner text starts shown again; closing it clears only this copy.
    val bannerState = remember(banner) { mutableStateOf(banner) }
    LaunchedEffect(bannerState.value) {
        if (banner != null && bannerState.value == null) onClose?.invoke()
    }
    val footerConfirms = label != null && onAction == null
    val canConfirm = onConfirm != null && enabled && !loading

    ModalBottomSheet(
        onDismissRequest = onDismiss,
        sheetState = sheetState,
        containerColor = colors.card,
        contentColor = colors.textPrimary,
    ) {
        Row(
            modifier = Modifier.fillMaxWidth().padding(horizontal = 4.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            IconButton(onClick = onDismiss) { BottomSheetFormCloseIcon(colors).invoke() }
            Column(Modifier.weight(1f)) {
                Text(
                    title,
                    color = colors.textPrimary,
                    style = MaterialTheme.typography.titleMedium,
                    fontWeight = FontWeight.SemiBold,
                )
                if (hint != null) {
                    Text(hint, color = colors.textSecondary, style = MaterialTheme.typography.bodySmall)
                }
            }
            if (onConfirm != null && !footerConfirms) {
                Box(Modifier.size(48.dp), contentAlignment = Alignment.Center) {
                    if (loading) {
                        CircularProgressIndicator(Modifier.size(22.dp), color = colors.gold, strokeWidth = 2.dp)
                    } else {
                        IconButton(onClick = onConfirm, enabled = enabled) {
                            Icon(
                                icon ?: Icons.Filled.Check,
                                contentDescription = "保存",
                                tint = if (enabled) colors.gold else colors.textSecondary,
                            )
                        }
                    }
                }
            }
        }
        Spacer(Modifier.height(8.dp))
        AnimatedVisibility(
            visible = bannerState.value != null,
            enter = fadeIn(tween(MotionTokens.BannerInMs)) + expandVertically(tween(MotionTokens.BannerInMs)),
            exit = fadeOut(tween(MotionTokens.BannerOutMs)) + shrinkVertically(tween(MotionTokens.BannerOutMs)),
        ) {
            BottomSheetFormBanner(bannerState, colors).invoke(this)
        }
        Column(
            modifier = Modifier
                .fillMaxWidth()
                .weight(1f, fill = false)
                .verticalScroll(rememberScrollState())
                .padding(horizontal = 16.dp),
            content = content,
        )
        if (label != null) {
            Spacer(Modifier.height(12.dp))
            if (onAction != null) {
                TextButton(
                    onClick = onAction,
                    enabled = !loading,
                    modifier = Modifier.fillMaxWidth().padding(horizontal = 16.dp),
                ) {
                    Text(label, color = MaterialTheme.colorScheme.error, fontWeight = FontWeight.Medium)
                }
            } else {
                GoldButtonBox(
                    modifier = Modifier
                        .padding(horizontal = 16.dp)
                        .fillMaxWidth()
                        .height(48.dp)
                        .pressScale(enabled = canConfirm) { onConfirm?.invoke() },
                    enabled = canConfirm,
                ) {
                    if (loading) {
                        CircularProgressIndicator(Modifier.size(20.dp), color = colors.gold, strokeWidth = 2.dp)
                    } else {
                        Text(
                            label,
                            color = if (canConfirm) colors.onGold else colors.textSecondary,
                            fontSize = 16.sp,
                            fontWeight = FontWeight.SemiBold,
                        )
                    }
                }
            }
        }
        Spacer(Modifier.height(16.dp))
    }
}

/** Runs BottomSheetForm on a given composer, as BottomSheetFormCall replays it. */
internal fun runBottomSheetForm(
    title: String,
    onDismiss: () -> Unit,
    onConfirm: (() -> Unit)?,
    enabled: Boolean,
    banner: String?,
    icon: ImageVector?,
    loading: Boolean,
    hint: String?,
    onClose: (() -> Unit)?,
    label: String?,
    onAction: (() -> Unit)?,
    content: @Composable ColumnScope.() -> Unit,
    changed: Int,
    changed1: Int,
    default: Int,
    composer: Composer,
    force: Int,
) {
    val form: @Composable () -> Unit = {
        BottomSheetForm(title, onDismiss, onConfirm, enabled, banner, icon, loading, hint, onClose, label, onAction, content)
    }
    // A composable lambda is compiled to a (Composer, Int) function.
    @Suppress("UNCHECKED_CAST")
    (form as (Composer, Int) -> Unit)(composer, force)
}
