/*
 * Renders the sign-in and sign-up screen as one scrollable column on a black box, sending every
 * input to a LoginViewModel and reading its state flows back as Compose state. The user types an
 * email and the four captcha characters, asks for an email code through SendCodePill, then submits
 * through LoginButton once the code is six characters long. Leaving the screen happens only
 * through onLoggedIn, which is called by a collector on the token store's flow rather than by the
 * login action itself. A busy flag derived from the view model's step disables the fields and both
 * buttons and draws a dimming overlay with a spinner. LoginField, SendCodePill and LoginButton are
 * private drawing helpers that share the colour constants declared below.
 */
package top.draravik.app.ui.login

import androidx.compose.animation.animateColorAsState
import androidx.compose.animation.core.tween
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.CardGiftcard
import androidx.compose.material.icons.filled.Email
import androidx.compose.material.icons.filled.Pin
import androidx.compose.material.icons.filled.Shield
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.drawBehind
import androidx.compose.ui.draw.rotate
import androidx.compose.ui.focus.onFocusChanged
import androidx.compose.ui.geometry.CornerRadius
import androidx.compose.ui.geometry.Rect
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.layout.onSizeChanged
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.lifecycle.viewmodel.compose.viewModel
import androidx.lifecycle.viewmodel.initializer
import androidx.lifecycle.viewmodel.viewModelFactory
import top.draravik.app.R
import top.draravik.app.ui.appContainer
import top.draravik.app.ui.components.pressScale

/**
 * Palette shared by every composable here; the Ink values are text tones from bright to faint, and
 * LayerField and LineSoft are the field fill and the resting border.
 */
private val InkPrimary = Color(0xFFF2F2F2)
private val InkSecondary = Color(0xFF8E8E93)
private val InkFaint = Color(0xFF5A5A5E)
private val LayerField = Color(0x0FFFFFFF)
private val LineSoft = Color(0x14FFFFFF)
private val ErrorRed = Color(0xFFE5484D)
/**
 * GoldLight and GoldMain are used together as the brand-text gradient and the enabled login button
 * gradient, and separately as focus and active accents.
 */
private val GoldLight = Color(0xFFF7D774)
private val GoldMain = Color(0xFFE3A93C)

/**
 * 登录页：填邮箱 → 图形验证码 → 邮箱验证码(otp) → 登录 / 注册。
 *
 * 登录成功：监听 TokenStore.tokenFlow，非空时回调 onLoggedIn 进主界面。
 */
@Composable
fun LoginScreen(onLoggedIn: () -> Unit) {
    // The container is captured by the factory, and viewModel() runs that factory only when no
    // LoginViewModel exists yet for the current owner, so recompositions reuse the same instance
    // and its state.
    val container = appContainer()
    val vm: LoginViewModel = viewModel(
        factory = viewModelFactory {
            initializer { LoginViewModel(container.authRepo) }
        },
    )

    // 登录成功：token 写入后 flow 出现非空 token → 进主界面
    LaunchedEffect(Unit) {
        // Keyed on Unit, so recomposition does not restart it and it keeps collecting while the
        // screen is composed. Null or blank tokens are ignored; every non-blank emission calls
        // onLoggedIn, so it can run more than once if the flow emits several non-blank tokens
        // while the screen is still shown.
        container.tokenStore.tokenFlow.collect { t ->
            if (!t.isNullOrBlank()) onLoggedIn()
        }
    }
    // 会话失效 → 提示重新登录；读到一次后清回 false，避免重复提示。
    var expiredHint by remember { mutableStateOf(false) }
    // Runs once per entry into composition: the shared flag is copied into local state and then
    // reset. expiredHint uses remember, so it lasts only for this composition; if the screen is
    // recreated, the effect runs again but finds the flag already false.
    LaunchedEffect(Unit) {
        if (container.sessionExpired.value) {
            expiredHint = true
            container.sessionExpired.value = false
        }
    }

    // Each flow becomes Compose state, so any emission recomposes the screen; everything below
    // reads these snapshots rather than the flows.
    val email by vm.email.collectAsState()
    val otp by vm.otp.collectAsState()
    val inviteCode by vm.inviteCode.collectAsState()
    val captchaSvg by vm.captchaSvg.collectAsState()
    val captchaLoading by vm.captchaLoading.collectAsState()
    val captchaCode by vm.captchaCode.collectAsState()
    val step by vm.step.collectAsState()
    val error by vm.error.collectAsState()
    val notice by vm.notice.collectAsState()
    val otpCountdown by vm.otpCountdown.collectAsState()

    // 邀请码折叠：默认收起成一个轻提示；用户点击或 invite_code 非空后才展开。
    var inviteExpanded by rememberSaveable { mutableStateOf(false) }

    // Only these three steps count as busy; any other step value leaves the form editable and
    // hides the overlay.
    val busy = step == LoginViewModel.Step.SendingOtp ||
        step == LoginViewModel.Step.LoggingIn ||
        step == LoginViewModel.Step.CaptchaVerifying
    // 图形验证中单独给"发送中…"语义
    val sending = step == LoginViewModel.Step.SendingOtp ||
        step == LoginViewModel.Step.CaptchaVerifying
    // The send pill is enabled only when nothing is in flight, no resend countdown is running, the
    // email is non-blank and the captcha is exactly four characters. For example, captcha "ab3" or
    // a countdown of 42 keeps it disabled. The email is only checked for being non-blank here.
    val canSendCode = !busy && otpCountdown == 0 && email.isNotBlank() && captchaCode.length == 4

    // The outer Box stacks the scrolling form and, when busy, the overlay, which is composed after
    // the form and so drawn on top of it.
    Box(
        modifier = Modifier
            .fillMaxSize()
            .background(Color.Black),
    ) {
        // imePadding：软键盘弹出时内容上移，验证码/登录按钮不被键盘盖住。
        Column(
            modifier = Modifier
                .fillMaxSize()
                .verticalScroll(rememberScrollState())
                .statusBarsPadding()
                .navigationBarsPadding()
                .imePadding()
                .padding(horizontal = 24.dp),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.CenterHorizontally,
        ) {
            Spacer(Modifier.height(28.dp))

            // logo + 标语
            Image(
                painter = painterResource(R.drawable.ic_launcher_foreground),
                contentDescription = "Gold Alert",
                modifier = Modifier.size(92.dp),
            )
            Spacer(Modifier.height(12.dp))
            // 品牌标 GOLD ALERT：浅金渐变 + 加粗
            Text(
                text = "GOLD ALERT",
                modifier = Modifier.padding(start = 4.dp),
                style = TextStyle(
                    brush = Brush.horizontalGradient(listOf(GoldLight, GoldMain)),
                    fontSize = 22.sp,
                    fontWeight = FontWeight.Bold,
                ),
                letterSpacing = 4.sp,
            )
            Spacer(Modifier.height(4.dp))
            Text(
                text = "实时金价 · 监控预警",
                modifier = Modifier.padding(start = 1.5.dp),
                color = InkSecondary,
                fontSize = 11.sp,
                letterSpacing = 1.5.sp,
            )
            Spacer(Modifier.height(12.dp))
            // 装饰线：logo 下方居中一枚细金菱形 + 短渐变线
            Row(
                verticalAlignment = Alignment.CenterVertically,
                horizontalArrangement = Arrangement.Start,
            ) {
                Box(
                    Modifier
                        .width(30.dp)
                        .height(1.dp)
                        .background(
                            Brush.horizontalGradient(
                                listOf(Color.Transparent, Color.White.copy(alpha = 0.25f)),
                            ),
                        ),
                )
                Spacer(Modifier.width(7.dp))
                // A 5dp square rotated by 45 degrees draws as a diamond; the two 30dp by 1dp bars
                // on either side fade out toward their outer ends.
                Box(
                    Modifier
                        .size(5.dp)
                        .rotate(45f)
                        .background(GoldMain.copy(alpha = 0.9f)),
                )
                Spacer(Modifier.width(7.dp))
                Box(
                    Modifier
                        .width(30.dp)
                        .height(1.dp)
                        .background(
                            Brush.horizontalGradient(
                                listOf(Color.White.copy(alpha = 0.25f), Color.Transparent),
                            ),
                        ),
                )
            }

            // 会话过期提示
            if (expiredHint) {
                Spacer(Modifier.height(16.dp))
                Box(
                    modifier = Modifier
                        .fillMaxWidth()
                        .clip(RoundedCornerShape(12.dp))
                        .background(ErrorRed.copy(alpha = 0.10f))
                        .border(1.dp, ErrorRed.copy(alpha = 0.35f), RoundedCornerShape(12.dp))
                        .padding(vertical = 9.dp),
                    contentAlignment = Alignment.Center,
                ) {
                    Text(text = "登录已过期，请重新登录", color = ErrorRed, fontSize = 12.sp)
                }
            }

            Spacer(Modifier.height(22.dp))

            // The field is controlled: it shows the view model's email value, so typed text
            // appears only after onEmailChange leads to a new emission.
            LoginField(
                label = "邮箱",
                value = email,
                onValueChange = vm::onEmailChange,
                placeholder = "请输入邮箱",
                leading = Icons.Filled.Email,
                enabled = !busy,
                options = KeyboardOptions(keyboardType = KeyboardType.Email),
            )

            Spacer(Modifier.height(26.dp))

            // 图形验证码：输入框(weight) + Spacer + 验证码图
            Row(
                verticalAlignment = Alignment.CenterVertically,
                horizontalArrangement = Arrangement.Start,
            ) {
                // weight(1f) gives the field whatever width is left after the fixed 112dp image
                // and the 10dp gap. The field itself sets no length limit; the four-character
                // check happens only in canSendCode.
                LoginField(
                    label = "图形验证码",
                    value = captchaCode,
                    onValueChange = vm::onCaptchaCodeChange,
                    placeholder = "右图字符",
                    leading = Icons.Filled.Shield,
                    enabled = !busy,
                    modifier = Modifier.weight(1f),
                    options = KeyboardOptions(keyboardType = KeyboardType.Text),
                )
                Spacer(Modifier.width(10.dp))
                // Receives the captcha svg and loading flag from the view model and calls
                // refreshCaptcha on request; no busy flag is passed to it.
                CaptchaImage(
                    svg = captchaSvg,
                    loading = captchaLoading,
                    onRefresh = vm::refreshCaptcha,
                    modifier = Modifier.size(width = 112.dp, height = 48.dp),
                )
            }

            Spacer(Modifier.height(26.dp))

            // NumberPassword only requests a numeric keyboard; the login button unlocks at exactly
            // six characters. The trailing pill receives the precomputed canSendCode and sending
            // values, so all of its enable logic stays in this function.
            LoginField(
                label = "邮箱验证码",
                value = otp,
                onValueChange = vm::onOtpChange,
                placeholder = "6 位验证码",
                leading = Icons.Filled.Pin,
                enabled = !busy,
                options = KeyboardOptions(keyboardType = KeyboardType.NumberPassword),
                trailing = {
                    SendCodePill(
                        countdown = otpCountdown,
                        sending = sending,
                        canSend = canSendCode,
                        onClick = vm::sendOtp,
                    )
                },
            )

            // 邀请码：默认折叠成一个轻提示；点击展开 / invite_code 非空时直接展开输入框。
            if (inviteExpanded || inviteCode.isNotEmpty()) {
                Spacer(Modifier.height(26.dp))
                // inviteExpanded is saveable, so once the field is opened it stays open across
                // recomposition and configuration changes. A non-empty inviteCode keeps the field
                // shown even when the flag is false, for example when the view model already holds
                // a code.
                LoginField(
                    label = "邀请码（可选）",
                    value = inviteCode,
                    onValueChange = vm::onInviteCodeChange,
                    placeholder = "填写可获奖励天数",
                    leading = Icons.Filled.CardGiftcard,
                    enabled = !busy,
                )
            } else {
                Spacer(Modifier.height(14.dp))
                // A tap only flips the local inviteExpanded flag and tells the view model nothing;
                // pressScale ignores taps while busy.
                Row(
                    modifier = Modifier
                        .clip(RoundedCornerShape(8.dp))
                        .pressScale(enabled = !busy) { inviteExpanded = true }
                        .padding(horizontal = 4.dp, vertical = 4.dp),
                    verticalAlignment = Alignment.CenterVertically,
                    horizontalArrangement = Arrangement.Start,
                ) {
                    Icon(
                        imageVector = Icons.Filled.CardGiftcard,
                        contentDescription = null,
                        modifier = Modifier.size(13.dp),
                        tint = GoldMain.copy(alpha = 0.75f),
                    )
                    Spacer(Modifier.width(5.dp))
                    Text(
                        text = "填写邀请码（可获奖励天数）",
                        color = InkSecondary,
                        fontSize = 11.sp,
                    )
                }
            }

            // 错误 / 提示消息
            if (error != null || notice != null) {
                Spacer(Modifier.height(14.dp))
                // error wins when both are set. The !! is reached only when error is null, and in
                // that case the enclosing check guarantees that notice is non-null.
                val msg = error ?: notice!!
                Text(
                    text = msg,
                    modifier = Modifier.fillMaxWidth(),
                    color = if (error != null) ErrorRed else InkPrimary,
                    fontSize = 12.sp,
                    textAlign = TextAlign.Center,
                )
            }

            Spacer(Modifier.height(20.dp))

            // Login needs six OTP characters and a non-blank email but does not check the captcha.
            // For example, with an email entered and not busy, otp "12345" gives false and
            // "123456" gives true.
            val canLogin = !busy && otp.length == 6 && email.isNotBlank()
            // Only the LoggingIn step changes the label; the other busy steps keep the default
            // text while the button is disabled.
            val loginLabel = if (step == LoginViewModel.Step.LoggingIn) "登录中…" else "登录 / 注册"
            LoginButton(enabled = canLogin, text = loginLabel, onClick = vm::login)

            Spacer(Modifier.height(12.dp))
            Text(
                text = "未注册邮箱验证后将自动创建账号",
                color = InkFaint,
                fontSize = 10.sp,
                letterSpacing = 0.5.sp,
            )

            Spacer(Modifier.height(12.dp))
        }

        // 加载遮罩：发送验证码 / 图形验证 / 登录中显示
        if (busy) {
            // The overlay fills the whole Box, and the spinner is centred in it; it appears and
            // disappears with busy and nothing else.
            Box(
                modifier = Modifier
                    .fillMaxSize()
                    .background(Color.Black.copy(alpha = 0.5f)),
                contentAlignment = Alignment.Center,
            ) {
                CircularProgressIndicator(
                    modifier = Modifier.size(28.dp),
                    color = InkPrimary,
                    strokeWidth = 2.dp,
                )
            }
        }
    }
}

/**
 * 单个输入框：圆角描边方框 + 浮在顶边的小标签（字段名）+ 左侧图标 + 可选尾部操作。
 * 边框/标签/图标配色随焦点切到金色强调；标签处边框断开（notch）。
 * notch：标签经 onSizeChanged 自测宽度写入 notchWidthPx（Int），drawBehind 从 `notchWidthPx + notchPadding`
 * 起顺时针描边一笔到标签左缘 `notchPadding`，笔画粗 1.dp；`notchWidthPx == 0` 时回落全圆角矩形。
 */
@Composable
private fun LoginField(
    label: String,
    value: String,
    onValueChange: (String) -> Unit,
    placeholder: String,
    leading: ImageVector,
    enabled: Boolean,
    modifier: Modifier = Modifier,
    options: KeyboardOptions = KeyboardOptions.Default,
    trailing: (@Composable () -> Unit)? = null,
) {
    // 焦点状态 / 标签自测宽度
    var focused by remember { mutableStateOf(false) }
    // Starts at 0, so the first frame draws the closed rounded rectangle until onSizeChanged
    // reports the label's measured width.
    var notchWidthPx by remember { mutableStateOf(0) }
    val shape = RoundedCornerShape(14.dp)
    // The border colour animates over 160 ms between the faint line and translucent gold whenever
    // focus changes, instead of switching in a single frame.
    val borderColor by animateColorAsState(
        targetValue = if (focused) GoldMain.copy(alpha = 0.75f) else LineSoft,
        animationSpec = tween(160),
        label = "fieldBorder",
    )
    // BasicTextField：自画 label（浮标签）+ placeholder + 容器描边
    val notchPadding = 12.dp
    // The label box is 16dp tall and offset 8dp upward, so its vertical centre sits exactly on the
    // top border line at y = 0.
    val notchHeight = 16.dp
    // Converted with toPx() inside the draw scope; it matches the 14dp clip shape.
    val cornerDp = 14.dp
    // Height is fixed at 48dp. onFocusChanged feeds focused, which drives the border, icon and
    // label colours together.
    BasicTextField(
        value = value,
        onValueChange = onValueChange,
        modifier = modifier
            .fillMaxWidth()
            .height(48.dp)
            .onFocusChanged { focused = it.isFocused },
        enabled = enabled,
        textStyle = TextStyle(color = InkPrimary, fontSize = 14.sp),
        keyboardOptions = options,
        singleLine = true,
        cursorBrush = SolidColor(InkPrimary),
        decorationBox = { inner ->
            Box(modifier = Modifier.fillMaxWidth(), contentAlignment = Alignment.TopStart) {
                // matchParentSize makes the Row, and therefore the fill and border drawn behind
                // it, cover the whole decoration Box without taking part in its measurement.
                Row(
                    modifier = Modifier
                        .matchParentSize()
                        .clip(shape)
                        .drawBehind {
                            // 内填背景（圆角矩形）
                            drawRoundRect(LayerField, cornerRadius = CornerRadius(cornerDp.toPx(), cornerDp.toPx()))
                            // 描边（开口）：顺时针描边一笔到底，弧角半径跟随 cornerDp。
                            val strokePx = 1.dp.toPx()
                            val boxWidth = size.width
                            val boxHeight = size.height
                            val stroke = Stroke(width = strokePx)
                            // The stroke starts just right of the label at mainX, runs clockwise
                            // around all four corners, and stops at notchPadding, leaving the span
                            // under the label unstroked. For example, at density 2, notchPadding
                            // is 24px; with a 60px label the line resumes at x = 84, so the gap
                            // spans 24 to 84.
                            if (notchWidthPx > 0) {
                                // The label box is offset by notchPadding and is notchWidthPx
                                // wide, so mainX is exactly its right edge, including the text's
                                // 4dp side padding.
                                val mainX = notchWidthPx + notchPadding.toPx()
                                val cx = cornerDp.toPx()
                                // Each corner arc is drawn inside a d by d square, so its radius
                                // equals cornerDp and follows the same curve as the 14dp clip
                                // shape.
                                val d = cornerDp.toPx() * 2
                                val path = Path()
                                path.moveTo(mainX, 0f)
                                path.lineTo(boxWidth - cx, 0f)
                                // With y pointing down, a positive sweep turns clockwise: -90 to 0
                                // covers the top-right corner, then 0, 90 and 180 start the next
                                // three corners. forceMoveTo is false, so each arc continues the
                                // current contour instead of starting a new one.
                                path.arcTo(
                                    Rect(boxWidth - d, 0f, boxWidth, d),
                                    -90f, 90f, false,
                                )
                                path.lineTo(boxWidth, boxHeight - cx)
                                path.arcTo(
                                    Rect(boxWidth - d, boxHeight - d, boxWidth, boxHeight),
                                    0f, 90f, false,
                                )
                                path.lineTo(cx, boxHeight)
                                path.arcTo(
                                    Rect(0f, boxHeight - d, d, boxHeight),
                                    90f, 90f, false,
                                )
                                path.lineTo(0f, cx)
                                path.arcTo(Rect(0f, 0f, d, d), 180f, 90f, false)
                                // The path ends on the top edge at the label's left side and is
                                // not closed, so no segment is drawn back across the notch.
                                path.lineTo(notchPadding.toPx(), 0f)
                                drawPath(path, borderColor, style = stroke)
                            } else {
                                // 回落全矩形（标签宽度尚未测得）
                                drawRoundRect(borderColor, cornerRadius = CornerRadius(cornerDp.toPx(), cornerDp.toPx()), style = stroke)
                            }
                        }
                        .padding(horizontal = 14.dp),
                    verticalAlignment = Alignment.CenterVertically,
                    horizontalArrangement = Arrangement.Start,
                ) {
                    // The icon tint switches instantly with focus, while the border colour is
                    // animated.
                    Icon(
                        imageVector = leading,
                        contentDescription = null,
                        modifier = Modifier.size(16.dp),
                        tint = if (focused) GoldLight else InkSecondary,
                    )
                    Spacer(Modifier.width(9.dp))
                    // The placeholder is drawn under inner() in the same Box and only while value
                    // is empty. inner(), the editable text, must be called exactly once inside
                    // decorationBox.
                    Box(modifier = Modifier.weight(1f), contentAlignment = Alignment.CenterStart) {
                        if (value.isEmpty()) {
                            Text(
                                text = placeholder,
                                color = InkFaint,
                                fontSize = 13.sp,
                            )
                        }
                        inner()
                    }
                    // The optional trailing content sits after the weighted text area, so it keeps
                    // its natural width and the text area shrinks to make room.
                    trailing?.invoke()
                }
                // 顶边小标签（字段名）：相对外层 Box 左上角偏移，宽度经 onSizeChanged 写入 notchWidthPx 供描边开口；
                // padding(horizontal = 4.dp) 给文字两侧留白。
                Box(
                    modifier = Modifier
                        .align(Alignment.TopStart)
                        .offset(x = notchPadding, y = -8.dp)
                        .height(notchHeight)
                        .onSizeChanged { notchWidthPx = it.width },
                    contentAlignment = Alignment.TopStart,
                ) {
                    // The 4dp horizontal padding is part of the measured width reported to
                    // notchWidthPx, so the border gap extends 4dp past the text on each side. A
                    // 12sp line height keeps the 10sp label inside the 16dp box.
                    Text(
                        text = label,
                        modifier = Modifier
                            .align(Alignment.Center)
                            .padding(horizontal = 4.dp),
                        color = if (focused) GoldLight else InkSecondary,
                        fontSize = 10.sp,
                        fontWeight = FontWeight.Medium,
                        letterSpacing = 0.5.sp,
                        lineHeight = 12.sp,
                    )
                }
            }
        },
    )
}

/** 「获取验证码」按钮 — 可发送时金色轮廓 + 金色字，倒计时期间或不可发送时变灰。 */
@Composable
private fun SendCodePill(
    countdown: Int,
    sending: Boolean,
    canSend: Boolean,
    onClick: () -> Unit,
) {
    // Shape used for both clipping and the border, so the fill and outline share the same 10dp
    // corners.
    val shape = RoundedCornerShape(10.dp)
    // Repeats the countdown check even though the caller's canSend already includes it, so the
    // pill also greys out when a caller passes only canSend.
    val active = canSend && countdown == 0
    Box(
        modifier = Modifier
            .height(34.dp)
            .clip(shape)
            .background(if (active) GoldMain.copy(alpha = 0.12f) else Color.Transparent)
            .border(1.dp, if (active) GoldMain.copy(alpha = 0.55f) else LineSoft, shape)
            .pressScale(enabled = active, onClick = onClick)
            .padding(horizontal = 10.dp),
        contentAlignment = Alignment.Center,
    ) {
        Text(
            text = when {
                // The countdown takes priority over sending, so "Ns 后重发" shows even while a send
                // is in flight; "发送中…" appears only when the countdown is 0.
                countdown > 0 -> "${countdown}s 后重发"
                sending -> "发送中…"
                else -> "获取验证码"
            },
            color = if (active) GoldLight else InkFaint,
            fontSize = 11.sp,
            fontWeight = FontWeight.Medium,
            letterSpacing = 0.3.sp,
        )
    }
}

/**
 * 登录按钮 — 可点态 = 金色渐变底 + 深色字；禁用态 = 淡白底 + 细描边 + 灰字。pressScale 点击。
 */
@Composable
private fun LoginButton(enabled: Boolean, text: String, onClick: () -> Unit) {
    // The 16dp shape is applied to the clip, the gradient and the disabled border, so all three
    // share the same outline.
    val shape = RoundedCornerShape(16.dp)
    Box(
        modifier = Modifier
            .fillMaxWidth()
            .height(50.dp)
            .clip(shape)
            .then(
                if (enabled) {
                    // Only the enabled state gets the gold gradient; the disabled branch swaps in
                    // a faint white fill with a LineSoft border. pressScale with the same enabled
                    // flag decides whether onClick can fire.
                    Modifier.background(
                        Brush.horizontalGradient(listOf(GoldLight, GoldMain)),
                        shape,
                    )
                } else {
                    // 禁用态：淡白底 + 细描边
                    Modifier
                        .background(Color.White.copy(alpha = 0.07f))
                        .border(1.dp, LineSoft, shape)
                },
            )
            .pressScale(enabled = enabled, onClick = onClick),
        contentAlignment = Alignment.Center,
    ) {
        // Dark text on the gold gradient when enabled, and InkFaint on the pale disabled fill.
        Text(
            text = text,
            color = if (enabled) Color(0xFF2B1E05) else InkFaint,
            fontSize = 15.sp,
            fontWeight = FontWeight.SemiBold,
            letterSpacing = 1.0.sp,
        )
    }
}
