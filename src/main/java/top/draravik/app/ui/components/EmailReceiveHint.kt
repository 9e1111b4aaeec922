package top.draravik.app.ui.components

import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Info
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import top.draravik.app.ui.theme.Gold

/** 邮件提醒说明：收不到邮件时去垃圾箱找。 */
@Composable
fun EmailReceiveHint() {
    val colors = Gold.current
    Row(
        modifier = Modifier.padding(horizontal = 4.dp),
        verticalAlignment = Alignment.Top,
    ) {
        Icon(Icons.Outlined.Info, contentDescription = null, Modifier.padding(top = 1.dp).size(14.dp), tint = colors.textSecondary)
        Spacer(Modifier.width(6.dp))
        Text(
            "预警邮件发到登录邮箱。若收件箱里没有，请查看垃圾邮件箱，并把发件地址加入联系人或白名单。",
            color = colors.textSecondary,
            fontSize = 12.sp,
            lineHeight = 17.sp,
        )
    }
}
