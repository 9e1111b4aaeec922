package top.draravik.app.ui.market

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.AccessTime
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.SnackbarHostState
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import top.draravik.app.di.AppContainer
import top.draravik.app.ui.theme.Gold

private fun getBooleanState(state: MutableState<Boolean>): Boolean = state.value

private fun setBooleanState(state: MutableState<Boolean>, value: Boolean) { state.value = value }

private fun getDoubleState(state: MutableState<Double>): Double = state.value

// Without a subscription only a hint is shown; otherwise the saved alert-line preference is toggled.
private fun onAlertLineClick(
    hasSubscription: Boolean,
    scope: CoroutineScope,
    snackbarHostState: SnackbarHostState,
    container: AppContainer,
    showAlertLines: State<Boolean>
) {
    if (!hasSubscription) {
        // showSnackbar suspends until the snackbar is dismissed or replaced, so it runs in its own
        // coroutine instead of inside the click handler.
        scope.launch { snackbarHostState.showSnackbar("还没有订阅，需要订阅才能查看提醒线") }
    } else {
        scope.launch {
            // Saves the negation of the value read at click time. No local state is flipped here,
            // so the toggle only becomes visible once showAlertLines reflects the stored value.
            container.tokenStore.saveShowAlertLines(!showAlertLines.value)
        }
    }
}

/**
 * The icon has a null content description, so accessibility services read only the text.
 */
@Composable private fun MarketClosedHint(modifier: Modifier = Modifier) { val colors = Gold.current; Box(modifier, contentAlignment = Alignment.Center) { Column(verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.CenterHorizontally) { Icon(Icons.Filled.AccessTime, null, tint = colors.textSecondary, modifier = Modifier.size(40.dp)); Spacer(Modifier.height(10.dp)); Text("未开市", style = MaterialTheme.typography.titleLarge, color = colors.textSecondary, fontWeight = FontWeight.Medium) } } }
