/*
 * Hosts the whole Compose UI. It turns the tokenStore's theme, price-colour and app-lock flows
 * into state, restyles the system bars and GoldTheme from them, and puts a fingerprint gate in
 * front of the content while the lock is on. Past the gate, MainContent starts navigation on an
 * empty splash route. It then replaces the entire back stack with login or main, depending on
 * whether a token is stored, and the login and logout callbacks swap routes the same way.
 */
package top.draravik.app

import android.graphics.Color
import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.SystemBarStyle
import androidx.activity.compose.setContent
import androidx.activity.enableEdgeToEdge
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
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.fragment.app.FragmentActivity
import androidx.navigation.compose.NavHost
import androidx.navigation.compose.composable
import androidx.navigation.compose.rememberNavController
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.launch
import top.draravik.app.di.AppContainer
import top.draravik.app.ui.login.LoginScreen
import top.draravik.app.ui.navigation.MainScreen
import top.draravik.app.ui.navigation.Routes
import top.draravik.app.ui.theme.Gold
import top.draravik.app.ui.theme.GoldTheme
import top.draravik.app.util.BiometricHelper

class MainActivity : FragmentActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        // 边到边：状态栏与导航栏均使用透明色(0)
        enableEdgeToEdge(
            statusBarStyle = SystemBarStyle.dark(Color.TRANSPARENT),
            navigationBarStyle = SystemBarStyle.dark(Color.TRANSPARENT),
        )
        super.onCreate(savedInstanceState)

        setContent {
            // Reads the container set in GoldAlertApp.onCreate. The flows below report their fixed
            // initial values until the first stored value arrives.
            val container = (application as GoldAlertApp).container
            // 主题模式：非 light 均按深色处理
            val themeMode by container.tokenStore.themeFlow
                .collectAsState(initial = "dark")
            // 涨跌配色：red_up=红涨绿跌 / green_up=绿涨红跌
            val priceColorMode by container.tokenStore.priceColorModeFlow
                .collectAsState(initial = "red_up")
            // 应用锁定开关；读出前为 null
            val appLockEnabled by container.tokenStore.appUnlockFlow
                .collectAsState(initial = null as Boolean?)
            val darkTheme = themeMode != "light"
            val priceRedUp = priceColorMode != "green_up"

            // 状态栏/导航栏图标颜色随亮暗变化
            val activity = LocalContext.current as ComponentActivity
            // Keyed on the derived boolean, so the bars are restyled only when dark and light
            // actually flip. A recomposition, or a change between two stored strings that both
            // mean dark, does not rerun it.
            LaunchedEffect(darkTheme) {
                // 重设边到边样式，保持透明
                val style = if (darkTheme) {
                    SystemBarStyle.dark(Color.TRANSPARENT)
                } else {
                    SystemBarStyle.light(Color.TRANSPARENT,
                        Color.TRANSPARENT)
                }
                activity.enableEdgeToEdge(statusBarStyle = style, navigationBarStyle = style)
            }
            GoldTheme(darkTheme, priceRedUp) {
                // Held with remember rather than saved state, so a recreated activity starts
                // locked again and re-reads the flag below.
                var unlocked by remember { mutableStateOf(false) }
                // 启动时若锁定开关未开则直接解锁；开则保持 unlocked=false 由用户验证
                LaunchedEffect(Unit) {
                    // Takes only the first stored value. If the lock was off at launch, unlocked
                    // becomes true, so switching the lock on later shows no gate until the
                    // activity is recreated. Switching it off is seen at once through
                    // appLockEnabled.
                    val locked = container.tokenStore.appUnlockFlow.first()
                    unlocked = !locked
                }
                // Nothing shows until the stored flag arrives; turning the lock off also skips
                // login.
                if (appLockEnabled == null) {
                    // 锁定开关读出前不显示任何页面
                } else if (appLockEnabled == true && !unlocked) {
                    // 锁定开关开且未解锁时显示指纹锁，验证成功后置 unlocked=true 进入 App
                    AppUnlockGate(onUnlocked = { unlocked = true })
                } else {
                    // 锁未开 / 已认证：直接进入主框架
                    MainContent(container)
                }
            }
        }
    }
}

/** 应用级生物识别锁：指纹验证通过后才进入 App。 */
@Composable
private fun AppUnlockGate(onUnlocked: () -> Unit) {
    val colors = Gold.current
    val activity = LocalContext.current as FragmentActivity
    var error by remember { mutableStateOf<String?>(null) }
    var prompting by remember { mutableStateOf(false) }

    // Blocks a second system prompt while one is open; every callback clears prompting, and the
    // button below stays disabled meanwhile. If the device cannot authenticate, the helper's
    // status label is shown and no prompt starts, so prompting stays false and the button stays
    // usable.
    fun prompt() {
        if (prompting) return
        if (!BiometricHelper.canAuthenticate(activity)) {
            error = BiometricHelper.statusLabel(activity)
            return
        }
        prompting = true
        error = null
        BiometricHelper.authenticate(
            activity = activity,
            title = "解锁 Gold Alert",
            subtitle = "请验证指纹以进入应用",
            negativeButton = "取消",
            onSuccess = { prompting = false; onUnlocked() },
            onError = { msg -> prompting = false; error = msg },
            onCancel = { prompting = false; error = "已取消，点击下方按钮重试" },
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
        // Appears only after a failed check, a cancel, or an unavailable sensor; starting a new
        // prompt clears it first.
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

/** 启动路由：读到已存 token 前停在 SPLASH；无 token 去登录，有 token 进主框架，token 被清空时回到登录。 */
@Composable
private fun MainContent(container: AppContainer) {
    val nav = rememberNavController()
    val scope = rememberCoroutineScope()
    // Callers come from token flows; the navigator must be driven from the main thread.
    fun go(route: String) {
        // popUpTo(0) with inclusive removes every entry, so each route becomes the only one on the
        // stack and Back leaves the app instead of returning to splash or login.
        scope.launch(Dispatchers.Main.immediate) { nav.navigate(route) { popUpTo(0) { inclusive = true } } }
    }
    LaunchedEffect(Unit) {
        // Reads the token once. Null, empty and whitespace-only values all count as logged out and
        // go to LOGIN; any other value goes to MAIN with no further check.
        go(if (container.tokenStore.tokenFlow.first().isNullOrBlank()) Routes.LOGIN else Routes.MAIN)
    }
    NavHost(navController = nav, startDestination = Routes.SPLASH) {
        // Renders nothing, so the screen stays blank until the token read above finishes and
        // navigates away.
        composable(Routes.SPLASH) {}
        composable(Routes.LOGIN) { LoginScreen(onLoggedIn = { go(Routes.MAIN) }) }
        // Logout also goes through go, which removes MAIN from the stack.
        composable(Routes.MAIN) { MainScreen(onLogout = { go(Routes.LOGIN) }) }
    }
}
