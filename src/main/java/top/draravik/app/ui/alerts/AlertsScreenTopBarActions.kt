/*
 * Fills a top bar's action row with a composable lambda object whose layout depends on
 * memberActive. For members, it shows a tinted chip that sets showWindowWatch and an add button
 * that clears editingRule and then sets showDialog. For non-members, it shows one tinted capsule
 * that calls onGoRecharge. The class only writes to the MutableState holders it is given, so the
 * caller must pass the same instances it observes to open the matching view or dialog.
 */
package top.draravik.app.ui.alerts

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Add
import androidx.compose.material.icons.filled.Notifications
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import top.draravik.app.data.model.AlertRule
import top.draravik.app.ui.components.pressScale
import top.draravik.app.ui.theme.Gold

/** TopBar actions slot: members get the 近期涨跌 chip plus an add button,
 *  non-members a tinted 订阅 capsule that leads to recharge. */
private class AlertsScreenTopBarActions(
    private val memberActive: Boolean,
    private val onGoRecharge: () -> Unit,
    private val showWindowWatch: MutableState<Boolean>,
    private val editingRule: MutableState<AlertRule?>,
    private val showDialog: MutableState<Boolean>,
) : @Composable (RowScope) -> Unit {
    /**
     * memberActive is a plain constructor value rather than state, so a change in membership shows
     * only once the caller builds a new instance and recomposes.
     */
    @Composable
    override fun invoke(rowScope: RowScope) {
            // Both branches use the same 20dp rounded clip and 0.16 alpha gold fill, so the chip
            // and the capsule look alike and differ only in content and action.
            if (memberActive) {
                Row(
                    modifier = Modifier.padding(end = 2.dp),
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    // 近期涨跌 chip — opens the window-watch view.
                    Box(
                        modifier = Modifier
                            .clip(RoundedCornerShape(20.dp))
                            .background(Gold.current.gold.copy(alpha = 0.16f))
                            .pressScale {
                                // This only ever sets the flag to true; nothing here sets it back
                                // to false, so whoever owns showWindowWatch must reset it when the
                                // view closes. The padding comes after clip, background and
                                // pressScale, so the fill and the press area both cover the padded
                                // space around the label.
                                showWindowWatch.value = true
                            }
                            .padding(horizontal = 10.dp, vertical = 7.dp),
                        contentAlignment = Alignment.TopStart,
                    ) {
                        Text(
                            "近期涨跌",
                            color = Gold.current.gold,
                            fontSize = 13.sp,
                            fontWeight = FontWeight.SemiBold,
                        )
                    }
                    // Add button — opens the dialog in create mode (editingRule=null).
                    IconButton(
                        onClick = {
                            editingRule.value = null
                            showDialog.value = true
                        },
                    ) {
                        // The icon is the button's only content, so this description is what
                        // accessibility services read for it.
                        Icon(Icons.Filled.Add, "新建邮件订阅", tint = Gold.current.gold)
                    }
                }
            } else {
                // Pill "订阅" button that hands off to onGoRecharge.
                Row(
                    modifier = Modifier
                        .padding(end = 12.dp)
                        .clip(RoundedCornerShape(20.dp))
                        .background(Gold.current.gold.copy(alpha = 0.16f))
                        .clickable(onClick = onGoRecharge)
                        .padding(horizontal = 12.dp, vertical = 7.dp),
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    // No description is needed here because the text beside the icon already names
                    // the action.
                    Icon(
                        Icons.Filled.Notifications,
                        contentDescription = null,
                        modifier = Modifier.size(16.dp),
                        tint = Gold.current.gold,
                    )
                    // The 4dp gap keeps the 16dp bell icon from touching the label text.
                    Spacer(Modifier.width(4.dp))
                    // The end padding is applied before the clip, so the 12dp margin stays outside
                    // the capsule. The inner padding comes after clickable, so taps anywhere on
                    // the padded capsule call onGoRecharge.
                    Text(
                        "订阅",
                        color = Gold.current.gold,
                        fontSize = 13.sp,
                        fontWeight = FontWeight.SemiBold,
                    )
                }
            }
    }
}
