/*
 * Renders one StaggerMenuItem per price color mode option, marking and highlighting the entry
 * whose key equals the current colorMode value. A click closes the menu through dismiss and, in
 * the given scope, writes the new key to tokenStore.
 */
package top.draravik.app.ui.profile

import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.sp
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import top.draravik.app.di.AppContainer
import top.draravik.app.ui.theme.GoldColors

// Menu entries for choosing the price color mode; the choice is saved only when it changes.
internal class ColorModeMenu(
    private val colorMode: State<String?>,
    private val scope: CoroutineScope,
    private val container: AppContainer,
    private val colors: GoldColors,
) {
    /**
     * If colorMode is null, no key matches, so no entry is selected and a click on either one
     * saves.
     */
    @Composable
    operator fun invoke(staggerStep: Boolean, dismiss: () -> Unit) {
        val options = listOf(
            "red_up" to "红涨绿跌",
            "green_up" to "绿涨红跌",
        )
        options.forEachIndexed { index, (mode, label) ->
            val isSelected = colorMode.value == mode
            // The list position is passed as index, and selected is true for at most one entry
            // because the two keys differ.
            StaggerMenuItem(
                index = index,
                selected = isSelected,
                onClick = {
                    dismiss()
                    if (colorMode.value != mode) {
                        // Picking the mode that is already active still closes the menu through
                        // dismiss above, but nothing is written.
                        scope.launch { container.tokenStore.savePriceColorMode(mode) }
                    }
                },
            ) {
                Text(
                    text = label,
                    color = if (colorMode.value == mode) colors.gold else colors.textPrimary,
                    fontSize = 14.sp,
                    fontWeight = if (colorMode.value == mode) FontWeight.SemiBold else FontWeight.Normal,
                    modifier = Modifier.weight(1f),
                )
            }
        }
    }
}
