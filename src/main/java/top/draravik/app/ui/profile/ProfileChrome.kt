/*
 * Provides the shared building blocks of the profile screens: a top bar, a bordered card
 * container, a section title, setting rows, buttons, an avatar, a membership pill and a selectable
 * option. Every composable reads its palette from Gold.current, so light and dark variants come
 * from the isDark flag rather than from parameters. ProfileItem forwards to ProfileSettingRow,
 * which lays out an IconWell and ends with a ProfileHairline, and such rows are meant to be
 * stacked inside ProfileGroup. Taps go through the pressScale modifier, and a row whose onClick is
 * null does not get that modifier.
 */
package top.draravik.app.ui.profile

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material.icons.automirrored.filled.KeyboardArrowRight
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.Text
import androidx.compose.material3.TopAppBar
import androidx.compose.material3.TopAppBarDefaults
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.shadow
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.unit.TextUnit
import top.draravik.app.ui.components.pressScale
import top.draravik.app.ui.theme.Gold

/**
 * Top bar whose container uses the theme background for both the resting and the scrolled state,
 * so its color does not change when content scrolls under it. The back arrow is shown only when
 * onBack is non-null; otherwise the navigation slot is left empty. The arrow has no content
 * description.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun ProfileTopBar(
    title: String,
    onBack: (() -> Unit)? = null,
    actions: @Composable RowScope.() -> Unit = {},
) {
    val colors = Gold.current
    TopAppBar(
        title = {
            Text(
                text = title,
                color = colors.textPrimary,
                fontSize = 17.sp,
                fontWeight = FontWeight.SemiBold,
                letterSpacing = (-0.2).sp,
            )
        },
        navigationIcon = {
            if (onBack != null) {
                IconButton(onClick = onBack) {
                    Icon(Icons.AutoMirrored.Filled.ArrowBack, null, tint = colors.textPrimary)
                }
            }
        },
        actions = actions,
        colors = TopAppBarDefaults.topAppBarColors(
            containerColor = colors.bg,
            scrolledContainerColor = colors.bg,
        ),
    )
}

/** Inset grouped card with a soft shadow and a thin border. */
@Composable
fun ProfileGroup(
    modifier: Modifier = Modifier,
    contentPadding: PaddingValues = PaddingValues(0.dp),
    content: @Composable ColumnScope.() -> Unit,
) {
    val colors = Gold.current
    val shape = RoundedCornerShape(14.dp)
    // Modifier order matters here. The shadow is drawn before clipping and with clip = false, so
    // it can spread beyond the rounded shape. Clip, background and border then share the same 14dp
    // shape, and contentPadding is applied last so content sits inside the border. Dark themes get
    // zero elevation and rely on the border alone, whose alpha is 0.9 in dark and 0.7 in light.
    Column(
        modifier = modifier
            .fillMaxWidth()
            .shadow(
                elevation = if (colors.isDark) 0.dp else 1.5.dp,
                shape = shape,
                clip = false,
                ambientColor = colors.shadow,
                spotColor = colors.shadow,
            )
            .clip(shape)
            .background(colors.card)
            .border(1.dp, colors.border.copy(alpha = if (colors.isDark) 0.9f else 0.7f), shape)
            .padding(contentPadding),
        content = content,
    )
}

@Composable
fun ProfileSectionTitle(text: String, modifier: Modifier = Modifier) {
    val colors = Gold.current
    // Muted caption with 4dp start and top padding and 8dp bottom padding.
    Text(
        text = text,
        modifier = modifier.padding(start = 4.dp, top = 4.dp, bottom = 8.dp),
        color = colors.textSecondary,
        fontSize = 13.sp,
        fontWeight = FontWeight.Medium,
        letterSpacing = 0.2.sp,
    )
}

/** Tinted rounded-square well used as a leading icon. */
@Composable
fun IconWell(
    icon: ImageVector,
    modifier: Modifier = Modifier,
    size: Dp = 44.dp,
    iconSize: Dp = 22.dp,
    tint: Color = Gold.current.gold,
    background: Color? = null,
) {
    val colors = Gold.current
    // An explicit background wins. Otherwise the well uses the gold tint at 14% alpha in dark
    // themes and 10% in light ones. The default tint parameter is also read from Gold.current at
    // the call site, so it follows the theme as well.
    val bg = background ?: if (colors.isDark) colors.gold.copy(alpha = 0.14f) else colors.gold.copy(alpha = 0.10f)
    Box(
        modifier = modifier
            .size(size)
            .clip(RoundedCornerShape(12.dp))
            .background(bg),
        contentAlignment = Alignment.Center,
    ) {
        Icon(icon, null, tint = tint, modifier = Modifier.size(iconSize))
    }
}

/**
 * Settings row: optional icon well on the left, a title with an optional
 * subtitle, an optional trailing slot and chevron, followed by an inset
 * hairline unless [showDivider] is false.
 */
@Composable
fun ProfileSettingRow(
    title: String,
    modifier: Modifier = Modifier,
    subtitle: String? = null,
    icon: ImageVector? = null,
    tint: Color = Gold.current.gold,
    showDivider: Boolean = true,
    showChevron: Boolean = false,
    onClick: (() -> Unit)? = null,
    trailing: @Composable (() -> Unit)? = null,
) {
    val colors = Gold.current
    // Slightly tighter vertical padding when a subtitle is shown.
    val rowPadV = if (subtitle != null) 12.dp else 13.dp
    // With an icon, the divider starts at 14 + 36 + 12 = 62dp, which is the left edge of the title
    // text, so the line runs under the text but not under the icon. Without an icon it starts at
    // 14dp, matching the row's horizontal padding.
    val dividerIndent = (14 + 36 + 12).dp // horizontal pad + leading icon + gap
    // Local extension that adds the tap wrapper only when there is a handler. When onClick is null
    // it returns the receiver unchanged, and the row has no press handling.
    fun Modifier.rowClick() = if (onClick != null) pressScale(onClick) else this
    // The click modifier sits on the outer Column, so the tappable area covers the hairline below
    // the row as well as the row itself.
    Column(modifier = modifier.fillMaxWidth().rowClick()) {
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .padding(horizontal = 14.dp, vertical = rowPadV),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            if (icon != null) {
                // The 36dp well size must stay in step with the 36 in dividerIndent; otherwise the
                // hairline no longer lines up with the title.
                IconWell(icon, size = 36.dp, iconSize = 18.dp, tint = tint)
                Spacer(Modifier.width(12.dp))
            }
            // Weight 1f gives the text column all leftover width. This pushes the trailing slot
            // and chevron to the end edge and makes long titles wrap rather than crowding them
            // out.
            Column(Modifier.weight(1f)) {
                Text(
                    title,
                    color = colors.textPrimary,
                    fontSize = 15.sp,
                    fontWeight = FontWeight.Medium,
                )
                if (subtitle != null) {
                    Spacer(Modifier.height(2.dp))
                    Text(subtitle, color = colors.textSecondary, fontSize = 12.sp, lineHeight = 16.sp)
                }
            }
            // Trailing content is placed before the chevron, so a row that has both shows its
            // trailing content followed by the arrow.
            trailing?.invoke()
            if (showChevron) {
                Spacer(Modifier.width(4.dp))
                Icon(
                    Icons.AutoMirrored.Filled.KeyboardArrowRight, null,
                    tint = colors.textSecondary.copy(alpha = 0.7f),
                    modifier = Modifier.size(20.dp),
                )
            }
        }
        if (showDivider) {
            ProfileHairline(indent = if (icon != null) dividerIndent else 14.dp)
        }
    }
}

/** Row with an icon well in [tint]; a disabled row is dimmed and ignores taps. */
@Composable
fun ProfileItem(
    icon: ImageVector,
    title: String,
    subtitle: String? = null,
    tint: Color = Gold.current.gold,
    onClick: (() -> Unit)? = null,
    enabled: Boolean = true,
    trailing: @Composable (() -> Unit)? = null,
) {
    // Disabling works in two parts: the whole row is drawn at 50% alpha, and onClick becomes null
    // so ProfileSettingRow skips the tap modifier. For example, enabled = false with a handler
    // gives a dimmed row that ignores taps. showDivider and showChevron keep their defaults, so
    // every item gets a hairline and no arrow.
    ProfileSettingRow(
        title = title,
        modifier = Modifier.alpha(if (enabled) 1f else 0.5f),
        subtitle = subtitle,
        icon = icon,
        tint = tint,
        onClick = onClick?.takeIf { enabled },
        trailing = trailing,
    )
}

/** Thin inset divider drawn between rows inside a [ProfileGroup]. */
@Composable
fun ProfileHairline(modifier: Modifier = Modifier, indent: Dp = 14.dp) {
    val colors = Gold.current
    // Start padding is applied before height and background, so the space before the indent stays
    // unpainted and the 0.5dp line begins at the indent. With the default 14dp, it lines up with
    // rows that have no icon.
    Box(
        modifier
            .fillMaxWidth()
            .padding(start = indent)
            .height(0.5.dp)
            .background(colors.border.copy(alpha = if (colors.isDark) 0.85f else 0.9f))
    )
}

@Composable
fun ProfilePrimaryButton(
    text: String,
    modifier: Modifier = Modifier,
    icon: ImageVector? = null,
    primary: Boolean = true,
    onClick: () -> Unit,
) {
    val colors = Gold.current
    // The primary style fills the button with a gold-to-goldDeep horizontal gradient. The other
    // style uses a gradient whose two stops are both cardAlt, which paints a flat fill through the
    // same brush parameter.
    val brush = if (primary) Brush.horizontalGradient(listOf(colors.gold, colors.goldDeep))
    else Brush.horizontalGradient(listOf(colors.cardAlt, colors.cardAlt))
    // The button adds only vertical padding and centers its content, so its width comes from the
    // caller's modifier. A caller that wants a wide button must pass fillMaxWidth or a weight.
    Row(
        modifier = modifier
            .clip(RoundedCornerShape(12.dp))
            .background(brush)
            .then(if (primary) Modifier.pressScale(onClick) else Modifier)
            .padding(vertical = 13.dp),
        horizontalArrangement = Arrangement.Center,
        verticalAlignment = Alignment.CenterVertically,
    ) {
        if (icon != null) {
            Icon(icon, null, tint = colors.onGold, modifier = Modifier.size(16.dp))
            Spacer(Modifier.width(6.dp))
        }
        Text(
            text,
            color = if (primary) colors.onGold else colors.textSecondary,
            fontSize = 14.sp,
            fontWeight = FontWeight.SemiBold,
        )
    }
}

@Composable
fun ProfileSecondaryButton(
    text: String,
    modifier: Modifier = Modifier,
    icon: ImageVector? = null,
    onClick: () -> Unit,
) {
    val colors = Gold.current
    // Background, border and press handling all sit inside the same 12dp rounded clip. Padding
    // comes after pressScale, so the whole button, and not only its text, responds to taps.
    Row(
        modifier = modifier
            .clip(RoundedCornerShape(12.dp))
            .background(colors.cardAlt)
            .border(1.dp, colors.border, RoundedCornerShape(12.dp))
            .pressScale(onClick)
            .padding(vertical = 13.dp),
        horizontalArrangement = Arrangement.Center,
        verticalAlignment = Alignment.CenterVertically,
    ) {
        if (icon != null) {
            Icon(icon, null, tint = colors.textPrimary, modifier = Modifier.size(16.dp))
            Spacer(Modifier.width(6.dp))
        }
        Text(text, color = colors.textPrimary, fontSize = 14.sp, fontWeight = FontWeight.Medium)
    }
}

/** Large circular gold avatar showing the upper-cased first letter of [initial]. */
@Composable
fun ProfileAvatar(initial: String, size: Dp = 64.dp, fontSize: TextUnit = 24.sp) {
    val colors = Gold.current
    // The ring's brush fades from semi-transparent white to transparent along the default linear
    // gradient, which runs from top-left to bottom-right, so the highlight sits at the top-left.
    // The white is 18% opaque in dark themes and 45% in light ones.
    Box(
        modifier = Modifier
            .size(size)
            .clip(CircleShape)
            .background(Brush.linearGradient(listOf(colors.gold, colors.goldDeep)))
            .border(
                width = 1.5.dp,
                brush = Brush.linearGradient(listOf(Color.White.copy(alpha = if (colors.isDark) 0.18f else 0.45f), Color.Transparent)),
                shape = CircleShape,
            ),
        contentAlignment = Alignment.Center,
    ) {
        // Only the first character is shown, upper-cased: "alice" displays "A". An empty string
        // shows no letter, leaving just the gradient circle.
        Text(
            initial.take(1).uppercase(),
            color = colors.onGold,
            fontSize = fontSize,
            fontWeight = FontWeight.Bold,
            letterSpacing = (-0.5).sp,
        )
    }
}

/** Compact membership badge: status dot + "会员生效中" / "未开通会员". */
@Composable
fun MemberStatusPill(active: Boolean) {
    val colors = Gold.current
    // A 999dp corner radius is far larger than the pill's height, so both ends render fully
    // rounded whatever the text length. The active state uses a 15% gold fill, a 35% gold border
    // and a gold dot. The inactive state uses cardAlt, the plain border and a half-transparent
    // secondary-colored dot.
    Row(
        modifier = Modifier
            .clip(RoundedCornerShape(999.dp))
            .background(if (active) colors.gold.copy(alpha = 0.15f) else colors.cardAlt)
            .border(
                0.5.dp,
                if (active) colors.gold.copy(alpha = 0.35f) else colors.border,
                RoundedCornerShape(999.dp),
            )
            .padding(horizontal = 9.dp, vertical = 3.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Box(
            Modifier.size(6.dp).clip(CircleShape)
                .background(if (active) colors.gold else colors.textSecondary.copy(alpha = 0.5f))
        )
        Spacer(Modifier.width(5.dp))
        Text(
            if (active) "会员生效中" else "未开通会员",
            color = if (active) colors.gold else colors.textSecondary,
            fontSize = 11.sp,
            fontWeight = FontWeight.Medium,
        )
    }
}

/** A selectable bordered option, highlighted in gold when selected. */
@Composable
fun ProfileSegmentOption(
    label: String,
    selected: Boolean,
    modifier: Modifier = Modifier,
    onClick: () -> Unit,
) {
    val colors = Gold.current
    // Selection changes four things together: a gold fill (18% in dark, 12% in light) instead of
    // transparent, a 45% gold border, gold text and SemiBold weight. The option has no width of
    // its own, so its size comes from the caller's modifier, such as a weight inside a Row of
    // options. Padding comes after pressScale, so the whole padded box takes taps.
    Box(
        modifier = modifier
            .clip(RoundedCornerShape(10.dp))
            .background(if (selected) colors.gold.copy(alpha = if (colors.isDark) 0.18f else 0.12f) else Color.Transparent)
            .border(
                1.dp,
                if (selected) colors.gold.copy(alpha = 0.45f) else colors.border,
                RoundedCornerShape(10.dp),
            )
            .pressScale(onClick)
            .padding(vertical = 12.dp),
        contentAlignment = Alignment.Center,
    ) {
        Text(
            label,
            color = if (selected) colors.gold else colors.textPrimary,
            fontSize = 14.sp,
            fontWeight = if (selected) FontWeight.SemiBold else FontWeight.Medium,
        )
    }
}
