package top.draravik.app.ui.components

import androidx.compose.animation.animateColorAsState
import androidx.compose.animation.core.tween
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.selection.selectable
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.TextUnit
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import top.draravik.app.ui.theme.Gold
import top.draravik.app.ui.theme.MotionTokens

/** 分段选择条：等宽分段，选中段金色底 + 金色字；icons 与 tabs 按下标对应。 */
@Composable
fun SegmentTabs(
    tabs: List<String>,
    selectedIndex: Int,
    onSelect: (Int) -> Unit,
    modifier: Modifier = Modifier,
    icons: List<ImageVector?>? = null,
    tabHeight: Dp = 36.dp,
    textSize: TextUnit = 13.sp,
    testTag: String? = null,
) {
    val colors = Gold.current
    Row(
        modifier = modifier
            .then(if (testTag != null) Modifier.testTag(testTag) else Modifier)
            .height(tabHeight)
            .clip(RoundedCornerShape(10.dp))
            .background(colors.cardAlt)
            .padding(3.dp),
        horizontalArrangement = Arrangement.spacedBy(3.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        tabs.forEachIndexed { index, title ->
            val selected = index == selectedIndex
            val background by animateColorAsState(
                if (selected) colors.gold.copy(alpha = 0.18f) else Color.Transparent,
                tween(MotionTokens.TabCrossfadeMs, easing = MotionTokens.easeOut),
                label = "segmentBg",
            )
            val content = if (selected) colors.gold else colors.textSecondary
            Box(
                modifier = Modifier
                    .weight(1f)
                    .fillMaxHeight()
                    .clip(RoundedCornerShape(8.dp))
                    .background(background)
                    .selectable(
                        selected = selected,
                        interactionSource = null,
                        indication = null,
                        role = Role.Tab,
                        onClick = { onSelect(index) },
                    ),
                contentAlignment = Alignment.Center,
            ) {
                Row(verticalAlignment = Alignment.CenterVertically) {
                    icons?.getOrNull(index)?.let { icon ->
                        Icon(icon, contentDescription = null, Modifier.size(14.dp), tint = content)
                        Spacer(Modifier.width(4.dp))
                    }
                    Text(
                        title,
                        color = content,
                        fontSize = textSize,
                        fontWeight = if (selected) FontWeight.SemiBold else FontWeight.Medium,
                        maxLines = 1,
                    )
                }
            }
        }
    }
}

/** The same tabs under the names AlertsTabContent uses. */
@Composable
fun SegmentTabs(
    titles: List<String>,
    selectedIndex: Int,
    onSelected: (Int) -> Unit,
    modifier: Modifier = Modifier,
    icons: List<ImageVector?>? = null,
    fontSize: TextUnit = 13.sp,
) {
    SegmentTabs(
        tabs = titles,
        selectedIndex = selectedIndex,
        onSelect = onSelected,
        modifier = modifier,
        icons = icons,
        textSize = fontSize,
    )
}
