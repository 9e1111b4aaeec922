/*
 * Pieces of the compensation form: a note section with template buttons, the scope chips, the
 * email and days fields, a summary of an affected-user preview, and the recent log list. The
 * caller owns the MutableState holders and passes them in, so every write here updates the
 * caller's form directly. Changing any field that the preview depends on sets preview to null, and
 * the summary is drawn only from a response the caller supplies.
 */
package top.draravik.app.ui.profile

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import top.draravik.app.data.model.AdminCompensationLog
import top.draravik.app.data.model.AdminCompensationResp
import top.draravik.app.ui.theme.GoldColors

// Parts of the compensation form's card layout (AdminCompensationColumnContent).

@Composable
internal fun AdminCompensationHeaderContent(
    colors: GoldColors,
    daysText: MutableState<String>,
    note: MutableState<String>,
) {
    // Heading plus the note's template buttons and text field, spaced 8dp apart.
    Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
        Text("补偿说明", color = colors.textSecondary, style = MaterialTheme.typography.bodySmall)
        CompensationNoteFields(colors, daysText, note)
    }
}

/** The note's template buttons (filled in for the days typed) and the note field. */
@Composable
internal fun CompensationNoteFields(colors: GoldColors, days: MutableState<String>, note: MutableState<String>) {
    // Each button replaces the whole note with the template for its key. Typed text is lost, not
    // appended to.
    Row(horizontalArrangement = Arrangement.spacedBy(6.dp)) {
        // The days text is read at click time: "7" gives compTemplate(k, 7), while an empty string
        // or a number too large for Int falls back to 3.
        listOf("dup" to "重复发送", "delay" to "推送延迟", "miss" to "邮件漏发", "general" to "通用").forEach { (k, label) ->
            TextButton(onClick = { note.value = compTemplate(k, days.value.toIntOrNull() ?: 3) }) {
                Text(label, color = colors.gold, fontSize = 12.sp)
            }
        }
    }
    // After a template is applied the note stays editable, and any edit replaces note.value.
    OutlinedTextField(
        value = note.value,
        onValueChange = { note.value = it },
        label = { Text("补偿说明") },
        minLines = 3,
        modifier = Modifier.fillMaxWidth(),
    )
}

/** The scope chips; [onPick] runs after a pick changes the scope. */
@Composable
internal fun CompensationScopeChips(colors: GoldColors, scope: MutableState<String>, onPick: () -> Unit = {}) {
    // Six scopes split into two rows of three. Adding a scope adds to or starts another row.
    COMP_SCOPES.chunked(3).forEach { group ->
        Row(horizontalArrangement = Arrangement.spacedBy(6.dp)) {
            // A chip counts as selected when its key equals scope.value. It then gets gold text on
            // a 12% gold background.
            group.forEach { (key, label) ->
                val selected = scope.value == key
                // The clip comes before clickable, so the press ripple keeps the rounded corners.
                // The padding comes after it, so the padded area is also tappable.
                Text(
                    label,
                    color = if (selected) colors.gold else colors.textSecondary,
                    fontSize = 12.sp,
                    modifier = Modifier
                        .clip(RoundedCornerShape(6.dp))
                        .background(if (selected) colors.gold.copy(alpha = 0.12f) else colors.cardAlt)
                        .clickable { scope.value = key; onPick() }
                        .padding(horizontal = 10.dp, vertical = 6.dp),
                )
            }
        }
    }
}

// Any change to scope, email or days drops the old preview, since it no longer matches the form.
@Composable
internal fun AdminCompensationFieldsContent(
    colors: GoldColors,
    daysText: MutableState<String>,
    scope: MutableState<String>,
    preview: MutableState<AdminCompensationResp?>,
    email: MutableState<String>,
) {
    // Scope chips, an email field and a days field, stacked 8dp apart.
    Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
        Text("补偿范围", color = colors.textSecondary, style = MaterialTheme.typography.bodySmall)
        // The onPick passed here clears the preview after every chip tap, even a tap on the chip
        // that is already selected.
        CompensationScopeChips(colors, scope) { preview.value = null }
        // The email field appears only for the "single" scope. Switching to another scope hides it
        // but leaves email.value as it was.
        if (scope.value == "single") {
            OutlinedTextField(
                value = email.value,
                onValueChange = { email.value = it; preview.value = null },
                label = { Text("用户邮箱") },
                singleLine = true,
                modifier = Modifier.fillMaxWidth(),
            )
        }
        // Non-digits are dropped as the user types: pasting "30天" stores "30". The 1~3650 range is
        // only shown in the label and is not enforced here.
        OutlinedTextField(
            value = daysText.value,
            onValueChange = { v -> daysText.value = v.filter { it.isDigit() }; preview.value = null },
            label = { Text("补偿天数（1~3650）") },
            singleLine = true,
            modifier = Modifier.fillMaxWidth(),
        )
    }
}

@Composable
internal fun AdminCompensationResultContent(resp: AdminCompensationResp, colors: GoldColors) {
    // An unknown scope key is shown as the raw key instead of a label.
    val scopeLabel = COMP_SCOPES.firstOrNull { it.first == resp.scope }?.second ?: resp.scope
    Column(verticalArrangement = Arrangement.spacedBy(4.dp)) {
        Text("影响范围", color = colors.textSecondary, style = MaterialTheme.typography.bodySmall)
        Text(
            "$scopeLabel · ${resp.days} 天 · 共 ${resp.count} 人",
            color = colors.textPrimary,
            fontSize = 14.sp,
            fontWeight = FontWeight.SemiBold,
        )
        // The server message is shown only when it is present and not blank.
        resp.message?.takeIf { it.isNotBlank() }?.let { Text(it, color = colors.textSecondary, fontSize = 12.sp) }
        // Only the first 20 addresses are listed; the count above covers the rest.
        resp.preview.take(20).forEach { Text(it.email, color = colors.textSecondary, fontSize = 11.sp) }
        // The ellipsis appears only when there are more than 20 entries; exactly 20 shows all of
        // them with no ellipsis.
        if (resp.preview.size > 20) Text("…", color = colors.textSecondary, fontSize = 11.sp)
    }
}

@Composable
internal fun AdminCompensationLogsContent(colors: GoldColors, logs: List<AdminCompensationLog>) {
    Column(verticalArrangement = Arrangement.spacedBy(6.dp)) {
        Text("最近补偿记录", color = colors.textSecondary, style = MaterialTheme.typography.bodySmall)
        // An empty list shows the placeholder, and the forEach below then draws nothing.
        if (logs.isEmpty()) Text("暂无记录", color = colors.textSecondary, fontSize = 12.sp)
        logs.forEach { CompensationLogRow(it) }
    }
}
