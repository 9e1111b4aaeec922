// Server stand-in for tests and runs: sign-in (captcha, mail code), me, trial, invites, theme, subscription settings.
package top.draravik.stub

private const val CAPTCHA_CHARS = "ABCDEFGHJKMNPQRSTUVWXYZ23456789"
private val EMAIL = Regex("^[^@\\s]+@[^@\\s]+\\.[^@\\s]+$")

private fun StubServer.randomText(length: Int, chars: String = CAPTCHA_CHARS) =
    (1..length).map { chars[random.nextInt(chars.length)] }.joinToString("")

fun StubServer.newToken(): String = randomText(40, "0123456789abcdef")

/** A plain SVG showing the code, with noise lines; rendered by the app's AndroidSVG. */
private fun StubServer.captchaSvg(code: String): String = buildString {
    append("""<svg xmlns="http://www.w3.org/2000/svg" width="120" height="40" viewBox="0 0 120 40">""")
    append("""<rect width="120" height="40" fill="#f4efe2"/>""")
    repeat(4) {
        append("""<line x1="${random.nextInt(120)}" y1="${random.nextInt(40)}" x2="${random.nextInt(120)}" y2="${random.nextInt(40)}" stroke="#b9a36a" stroke-width="1"/>""")
    }
    code.forEachIndexed { i, c ->
        val x = 14 + i * 26
        val y = 28 + random.nextInt(-3, 4)
        append("""<text x="$x" y="$y" font-family="monospace" font-size="24" font-weight="bold" fill="#5a4a1c" transform="rotate(${random.nextInt(-15, 16)} $x $y)">$c</text>""")
    }
    append("</svg>")
}

internal fun StubServer.accountRoutes() {
    route("GET", "api/auth/captcha/image", Access.PUBLIC) {
        val id = randomText(16, "0123456789abcdef")
        val code = randomText(4)
        captchaCodes[id] = code
        obj("success" to true, "captchaId" to id, "svg" to captchaSvg(code))
    }

    route("POST", "api/auth/captcha/verify", Access.PUBLIC) {
        // One attempt per captcha: a wrong code needs a new image.
        val expected = captchaCodes.remove(str("captchaId").orEmpty()) ?: fail(400, "验证码已失效，请刷新")
        if (!expected.equals(str("code")?.trim(), ignoreCase = true)) fail(400, "图形验证码错误")
        val token = newToken()
        captchaTokens += token
        obj("success" to true, "token" to token)
    }

    route("POST", "api/auth/send-otp", Access.PUBLIC) {
        val email = str("email")?.trim()?.lowercase().orEmpty()
        if (!EMAIL.matches(email)) fail(400, "邮箱格式不正确")
        if (!captchaTokens.remove(str("captcha_token").orEmpty())) fail(400, "请先完成图形验证")
        val code = (1..6).map { random.nextInt(10) }.joinToString("")
        otpCodes[email] = code
        println("[stub] login code for $email: $code")
        obj("success" to true, "message" to "验证码已发送")
    }

    route("POST", "api/auth/login", Access.PUBLIC) {
        val email = str("email")?.trim()?.lowercase().orEmpty()
        val code = str("code")?.trim().orEmpty()
        if (code.isEmpty() || otpCodes[email] != code) fail(400, "验证码错误或已过期")
        otpCodes.remove(email)
        var user = users.values.firstOrNull { it.email == email }
        val isNew = user == null
        if (user == null) {
            var inviteCode = randomText(6)
            while (users.values.any { it.inviteCode == inviteCode }) inviteCode = randomText(6)
            user = User(nextId().toString(), email, "user", inviteCode)
            val inviter = str("invite_code")?.trim()?.uppercase()?.let { c -> users.values.firstOrNull { it.inviteCode == c } }
            if (inviter != null) {
                user.invitedBy = inviter.id
                inviter.addMemberDays(inviteRewardDays)
                inviter.invited += Invited(email, inviteRewardDays, now())
            }
            users[user.id] = user
        }
        if (email in admins) user.role = "admin"
        user.lastLoginAt = now()
        val token = newToken()
        tokens[token] = user.id
        obj("success" to true, "token" to token, "user" to user.brief(), "is_new_user" to isNew)
    }

    route("GET", "api/auth/me") {
        obj("user" to user.brief(), "subscription" to user.subscription(), "trial" to obj("eligible" to !user.trialClaimed, "days" to trialDays))
    }

    route("POST", "api/auth/claim-trial") {
        if (user.trialClaimed) fail(400, "体验已领取过")
        user.trialClaimed = true
        user.addMemberDays(trialDays)
        obj("success" to true, "message" to "已领取 $trialDays 天体验", "days" to trialDays, "expires_at" to iso(user.expiresAt))
    }

    route("GET", "api/auth/invite-config", Access.PUBLIC) { obj("reward_days" to inviteRewardDays) }

    route("GET", "api/subscription/invite-summary") {
        obj(
            "invite_code" to user.inviteCode,
            "invite_link" to "$baseUrl/?invite=${user.inviteCode}",
            "total_reward_days" to user.invited.sumOf { it.rewardDays },
            "reward_days_per_invite" to inviteRewardDays,
            "invited_users" to user.invited.map { obj("email" to it.email, "reward_days" to it.rewardDays, "awarded_at" to iso(it.awardedAt)) },
        )
    }

    route("GET", "api/subscription/theme") { obj("theme" to user.theme, "box_opacity" to user.boxOpacity) }

    route("PUT", "api/subscription/theme") {
        str("theme")?.let { user.theme = it }
        int("box_opacity")?.let { user.boxOpacity = it.coerceIn(0, 100) }
        obj("theme" to user.theme, "box_opacity" to user.boxOpacity)
    }

    route("GET", "api/subscription") { obj("subscription" to user.subscription()) }

    route("PUT", "api/subscription") {
        val banks = list("banks") ?: fail(400, "缺少银行")
        if (banks.any { it !in BANKS }) fail(400, "未知银行")
        val low = dbl("low_price")
        val high = dbl("high_price")
        if (low != null && high != null && low >= high) fail(400, "低价须小于高价")
        user.banks = banks
        user.lowPrice = low
        user.highPrice = high
        user.cooldownHours = int("cooldown_hours") ?: 6
        obj("subscription" to user.subscription())
    }

    route("GET", "api/subscription/window-watch") { obj("window_watch" to user.windowWatch.json()) }

    route("PUT", "api/subscription/window-watch") {
        val bank = str("bank") ?: fail(400, "缺少银行")
        if (bank !in BANKS) fail(400, "未知银行")
        val hours = list("hours")?.mapNotNull { it.toDoubleOrNull()?.toInt() } ?: fail(400, "缺少时段")
        if (hours.any { it !in WindowWatch.HOUR_PRESETS }) fail(400, "时段无效")
        val interval = int("interval_minutes") ?: fail(400, "缺少间隔")
        if (interval !in WindowWatch.INTERVAL_PRESETS) fail(400, "间隔无效")
        val enabled = bool("enabled") ?: false
        if (enabled && hours.isEmpty()) fail(400, "请至少选择一个时段")
        user.windowWatch = WindowWatch(enabled, bank, hours.distinct().sorted(), interval)
        obj("success" to true, "message" to "已保存")
    }
}
