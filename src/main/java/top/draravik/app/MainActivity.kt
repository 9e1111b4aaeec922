package top.draravik.app

import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.SystemBarStyle
import androidx.activity.compose.setContent
import androidx.activity.enableEdgeToEdge
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.platform.LocalContext
import androidx.fragment.app.FragmentActivity
import kotlinx.coroutines.flow.first
import top.draravik.app.ui.theme.GoldTheme

class MainActivity : FragmentActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        // 边到边：状态栏与导航栏均使用透明色(0)
        enableEdgeToEdge(
            statusBarStyle = SystemBarStyle.dark(android.graphics.Color.TRANSPARENT),
            navigationBarStyle = SystemBarStyle.dark(android.graphics.Color.TRANSPARENT),
        )
        super.onCreate(savedInstanceState)

        setContent {
            val container = (application as GoldAlertApp).container
            // 主题模式：非 light 均按深色处理
            val themeMode by container.tokenStore.themeFlow
                .collectAsState(initial = "dark")
            // 涨跌配色：red_up=红涨绿跌 / green_up=绿涨红跌
            val priceColorMode by container.tokenStore.priceColorModeFlow
                .collectAsState(initial = "red_up")
            // 应用锁定开关
            val appLockEnabled by container.tokenStore.appUnlockFlow
                .collectAsState(initial = false)
            // Any value but "light", including the initial "dark" before the store emits, gives
            // dark theme.
            val darkTheme = themeMode != "light"
            // Only "green_up" turns this off; unknown values keep red-up colors.
            val priceRedUp = priceColorMode != "green_up"

            // 状态栏/导航栏图标颜色随亮暗变化
            val activity = LocalContext.current as ComponentActivity
            // Keyed on darkTheme, so system bars are restyled only when the theme flips.
            androidx.compose.runtime.LaunchedEffect(darkTheme) {
                // 重设边到边样式，保持透明
                val style = if (darkTheme) {
                    SystemBarStyle.dark(android.graphics.Color.TRANSPARENT)
                } else {
                    SystemBarStyle.light(android.graphics.Color.TRANSPARENT,
                        android.graphics.Color.TRANSPARENT)
                }
                activity.enableEdgeToEdge(statusBarStyle = style, navigationBarStyle = style)
            }
            GoldTheme(darkTheme, priceRedUp) {
                // Kept with remember, so it resets to false when the activity is recreated and the
                // lock check runs again.
                var unlocked by remember { mutableStateOf(false) }
                // 启动时若锁定开关未开则直接解锁；开则保持 unlocked=false 由用户验证
                LaunchedEffect(Unit) {
                    // Reads the stored lock flag once; later toggles don't change unlocked.
                    val locked = container.tokenStore.appUnlockFlow.first()
                    unlocked = !locked
                }
                // appLockEnabled starts false, so MainContent shows until the stored flag arrives;
                // turning the lock off also skips login.
                if (appLockEnabled && !unlocked) {
                    // 锁定开关开且未解锁时显示登录页，登录成功后置 unlocked=true 进入 App
                    LoginScreen(onUnlocked = { unlocked = true })
                } else {
                    // 锁未开 / 已认证：直接进入主框架
                    MainContent(container)
                }
            }
        }
    }
}
