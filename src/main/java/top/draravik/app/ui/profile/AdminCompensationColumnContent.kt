/*
 * Renders the admin compensation screen as one scrolling column: a header card, an input card, two
 * action buttons, an optional result card and a log card. Form state lives in MutableState holders
 * owned by the caller, and the child composables read and write those same holders. The preview
 * button validates input through buildBody and sends a request through the view model, storing any
 * successful response in preview. The confirm button only validates and opens the confirmation
 * flag, so sending happens elsewhere.
 */
package top.draravik.app.ui.profile

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import top.draravik.app.data.model.AdminCompensationLog
import top.draravik.app.data.model.AdminCompensationResp
import top.draravik.app.data.model.ApiResult
import top.draravik.app.ui.components.GoldCard
import top.draravik.app.ui.theme.GoldColors

/**
 * The caller owns every MutableState passed in, so edits survive recomposition here; busy disables
 * both buttons.
 */
@Composable
internal fun ColumnScope.AdminCompensationColumnContent(
    colors: GoldColors,
    daysText: MutableState<String>,
    note: MutableState<String>,
    scope: MutableState<String>,
    preview: MutableState<AdminCompensationResp?>,
    email: MutableState<String>,
    busy: Boolean,
    model: AdminCompensationViewModel,
    confirmOpen: MutableState<Boolean>,
    logs: List<AdminCompensationLog>,
) {
    // Padding comes after verticalScroll, so it scrolls along with the content instead of staying
    // fixed at the viewport edges.
    Column(
        Modifier
            .fillMaxSize()
            .verticalScroll(rememberScrollState())
            .padding(16.dp),
        verticalArrangement = Arrangement.spacedBy(12.dp),
    ) {
        GoldCard {
            AdminCompensationHeaderContent(colors, daysText, note)
        }

        GoldCard {
            // The fields card edits the same days and scope state that buildBody later reads, as
            // well as the preview and email state.
            AdminCompensationFieldsContent(colors, daysText, scope, preview, email)
        }

        // ── 操作按钮 ──
        Row(
            Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.spacedBy(8.dp),
            verticalAlignment = Alignment.Top,
        ) {
            // This is the preview button, which is visually secondary and is disabled while busy.
            Box(
                Modifier
                    .weight(1f)
                    .clip(RoundedCornerShape(12.dp))
                    .background(colors.cardAlt)
                    .border(1.dp, colors.border, RoundedCornerShape(12.dp))
                    .clickable(enabled = !busy) {
                        // A null body stops here, before any request is made, so invalid input
                        // never reaches model.send.
                        val req = buildBody(daysText, note, model, scope, email, confirm = false) ?: return@clickable
                        // 发送请求，成功时展示返回的影响范围
                        model.send(req) { result ->
                            preview.value = (result as? ApiResult.Success)?.data
                        }
                    }
                    .padding(vertical = 12.dp),
                contentAlignment = Alignment.Center,
            ) {
                Text("预览影响范围", color = colors.textPrimary, fontSize = 13.sp,
                     fontWeight = FontWeight.Medium)
            }
            // The confirm button gets the gold background only when idle; while busy it falls back
            // to the secondary card colour.
            Box(
                Modifier
                    .weight(1f)
                    .clip(RoundedCornerShape(12.dp))
                    .background(if (busy) colors.cardAlt else colors.gold)
                    .clickable(enabled = !busy) {
                        // 点"确认发放"弹二次确认对话框；输入无效时不弹出
                        buildBody(daysText, note, model, scope, email, confirm = true) ?: return@clickable
                        // Clearing the preview hides the result card, so an older preview is not
                        // left on screen when confirmation opens.
                        preview.value = null
                        confirmOpen.value = true
                    }
                    .padding(vertical = 12.dp),
                contentAlignment = Alignment.Center,
            ) {
                // The label and colour both depend on busy, so a running request shows "处理中…" in
                // place of the action.
                Text(
                    text = if (busy) "处理中…" else "确认发放",
                    color = if (busy) colors.textSecondary else colors.onGold,
                    fontSize = 13.sp, fontWeight = FontWeight.SemiBold,
                )
            }
        }

        // ── 结果预览 ──
        val resp = preview.value
        // The result card appears only while preview holds data. A failed preview request stores
        // null, because the cast to Success fails, and the card then disappears.
        if (resp != null) {
            GoldCard {
                AdminCompensationResultContent(resp, colors)
            }
        }

        // ── 补偿操作日志 ──
        GoldCard {
            // The log card is always composed, whatever the size of logs, and it sits below any
            // result card.
            AdminCompensationLogsContent(colors, logs)
        }
    }

}
