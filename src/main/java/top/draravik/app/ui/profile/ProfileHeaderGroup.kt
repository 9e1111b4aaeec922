/*
 * Draws the profile header row: an avatar letter, the signed-in email with a membership pill and
 * expiry text, and a trailing arrow described as user settings. The composable reads the current
 * values of the passed State objects, so Compose redraws the row when the user response or the
 * membership flag changes.
 */
package top.draravik.app.ui.profile

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.KeyboardArrowRight
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import top.draravik.app.data.model.MeResp
import top.draravik.app.ui.theme.GoldColors

@Composable
fun ColumnScope.ProfileHeaderGroup(colors: GoldColors, meState:State<MeResp?>, model:ProfileViewModel, memberActiveState:State<Boolean>) {
    // The avatar shows the email's first character in upper case, so "alice@mail" gives "A". It
    // falls back to "G" when the user or email is null or the email is empty, while the text shows
    // 未登录 only for a null email. The weighted column takes all width left after the avatar and
    // arrow, so a long email ends in an ellipsis on one line and the arrow stays at the right
    // edge.
    Row(Modifier.fillMaxWidth(), horizontalArrangement=Arrangement.Start, verticalAlignment=Alignment.CenterVertically) { ProfileAvatar(meState.value?.user?.email?.firstOrNull()?.uppercaseChar()?.toString() ?: "G", 58.dp, 22.sp); Spacer(Modifier.width(14.dp)); Column(Modifier.weight(1f), Arrangement.Top, Alignment.Start) { Text(meState.value?.user?.email ?: "未登录", color=colors.textPrimary, fontSize=16.sp, fontWeight=FontWeight.SemiBold, letterSpacing=(-0.2).sp, overflow=TextOverflow.Ellipsis, maxLines=1); Spacer(Modifier.height(8.dp)); MemberStatusPill(memberActiveState.value); Spacer(Modifier.height(5.dp)); Text(model.expiryText(), color=colors.textSecondary, fontSize=12.sp) }; Icon(Icons.AutoMirrored.Filled.KeyboardArrowRight, "用户设置", Modifier.size(22.dp), colors.textSecondary.copy(.65f)) }
}
