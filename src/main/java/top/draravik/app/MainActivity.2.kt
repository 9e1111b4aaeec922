package top.draravik.app

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Fingerprint
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.fragment.app.FragmentActivity
import top.draravik.app.ui.theme.Gold
import top.draravik.app.util.BiometricHelper

/** 应用级生物识别锁：指纹验证通过后才进入 App。 */
@Composable
private fun AppUnlockGate(onUnlocked: () -> Unit) {
    val colors = Gold.current
    // The hosting activity must be a FragmentActivity, or this cast throws as soon as the gate is
    // composed.
    val activity = LocalContext.current as FragmentActivity
    var error by remember { mutableStateOf<String?>(null) }
    var prompting by remember { mutableStateOf(false) }

    fun prompt() {
        // Blocks a second prompt while one is open, such as the automatic one plus a button tap.
        if (prompting) return
        // When biometrics are unavailable, only the status text is shown. The prompting flag stays
        // false, so the button stays usable for a retry.
        if (!BiometricHelper.canAuthenticate(activity)) {
            error = BiometricHelper.statusLabel(activity)
            return
        }
        // Set before the prompt opens so the button below is disabled. Every callback resets it; a
        // path that skipped the reset would leave the button disabled for good.
        prompting = true
        // Clears the last message so an old error doesn't stay visible during a new attempt.
        error = null
        BiometricHelper.authenticate(
            activity = activity,
            title = "解锁 Gold Alert",
            subtitle = "请验证指纹以进入应用",
            negativeText = "取消",
            onSuccess = { prompting = false; onUnlocked() },
            onError = { msg -> prompting = false; error = msg },
            onFailed = { prompting = false; error = "已取消，点击下方按钮重试" },
        )
    }

    // 进入时自动弹一次生物识别
    LaunchedEffect(Unit) { prompt() }

    Column(
        modifier = Modifier
            .fillMaxSize()
            .background(colors.bg)
            .padding(32.dp),
        verticalArrangement = Arrangement.Center,
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        Icon(
            Icons.Filled.Fingerprint,
            contentDescription = null,
            tint = colors.gold,
            modifier = Modifier.size(56.dp),
        )
        Spacer(Modifier.height(20.dp))
        Text("App 已锁定", color = colors.textPrimary, fontSize = 20.sp, fontWeight = FontWeight.SemiBold)
        Spacer(Modifier.height(8.dp))
        Text("请使用指纹验证以继续使用", color = colors.textSecondary, fontSize = 14.sp)
        error?.let {
            Spacer(Modifier.height(12.dp))
            Text(it, color = colors.up, fontSize = 13.sp)
        }
        Spacer(Modifier.height(24.dp))
        TextButton(onClick = { prompt() }, enabled = !prompting) {
            Text("验证指纹", color = colors.gold, fontWeight = FontWeight.SemiBold)
        }
    }
}
