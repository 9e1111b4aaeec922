// Server stand-in for tests and runs: admin stats, this machine's metrics, users, push logs, compensation and the key stock.
package top.draravik.stub

import java.io.File

private val COMPENSATION_SCOPES = setOf("single", "active", "paid_expired", "trial_expired", "never", "all")

fun adminUserJson(u: User, alertCount: Int) = obj(
    "id" to u.id, "email" to u.email, "role" to u.role, "created_at" to iso(u.createdAt),
    "last_login_at" to iso(u.lastLoginAt), "is_active" to u.isActive, "expires_at" to iso(u.expiresAt),
    "alert_count" to alertCount,
)

private fun <T> Call.page(all: List<T>, defaultLimit: Int): Triple<List<T>, Int, Int> {
    val page = query["page"]?.toIntOrNull()?.coerceAtLeast(1) ?: 1
    val limit = query["limit"]?.toIntOrNull()?.coerceIn(1, 100) ?: defaultLimit
    return Triple(all.drop((page - 1) * limit).take(limit), page, limit)
}

/** CPU use over a 200 ms sample of /proc/stat. */
private fun cpuPercent(): Double = runCatching {
    fun sample() = File("/proc/stat").readLines().first().split(Regex("\\s+")).drop(1).filter { it.isNotEmpty() }.map { it.toLong() }
    val before = sample()
    Thread.sleep(200)
    val after = sample()
    val total = after.sum() - before.sum()
    val idle = (after[3] + after.getOrElse(4) { 0L }) - (before[3] + before.getOrElse(4) { 0L })
    if (total > 0) round2((total - idle) * 100.0 / total) else 0.0
}.getOrDefault(0.0)

private fun StubServer.tierJson(p: Plan) = obj("id" to p.id, "tier_name" to p.tierName, "duration_days" to p.days, "price" to p.price, "label" to "${p.tierName}（${p.name}）")

private fun StubServer.targetUser(call: Call): User = users[call.path["id"].orEmpty()] ?: fail(404, "用户不存在")

internal fun StubServer.adminRoutes() {
    route("GET", "api/admin/stats", Access.ADMIN) {
        val at = now()
        val today = shDate(at)
        val paid = orders.values.filter { it.status == "paid" && it.payTime != null }
        fun sum(f: (Order) -> Boolean) = round2(paid.filter(f).sumOf { it.plan.price })
        val todayRevenue = sum { shDate(it.payTime!!) == today }
        obj(
            "total_users" to users.size,
            "active_subscriptions" to users.values.count { it.isActive },
            "today_alerts" to pushLogs.count { shDate(it.sentAt) == today },
            "today_revenue" to todayRevenue,
            "revenue" to obj(
                "total" to sum { true }, "today" to todayRevenue,
                "week" to sum { it.payTime!! >= at - 7 * DAY }, "month" to sum { shDate(it.payTime!!).take(7) == today.take(7) },
            ),
        )
    }

    route("GET", "api/admin/system-metrics", Access.ADMIN) {
        val mem = runCatching {
            File("/proc/meminfo").readLines().associate { line -> line.substringBefore(':') to line.substringAfter(':').trim().substringBefore(' ').toLong() * 1024 }
        }.getOrDefault(emptyMap())
        val memTotal = mem["MemTotal"] ?: 0L
        val memUsed = memTotal - (mem["MemAvailable"] ?: memTotal)
        val root = File("/")
        val diskTotal = root.totalSpace.takeIf { it > 0 }
        val diskUsed = diskTotal?.let { it - root.freeSpace }
        obj(
            "cpu_percent" to cpuPercent(),
            "memory_percent" to if (memTotal > 0) round2(memUsed * 100.0 / memTotal) else 0.0,
            "memory_used_bytes" to memUsed, "memory_total_bytes" to memTotal,
            "disk_percent" to diskTotal?.let { round2(diskUsed!! * 100.0 / it) },
            "disk_used_bytes" to diskUsed, "disk_total_bytes" to diskTotal, "disk_mount" to "/",
            "cert_domain" to "127.0.0.1", "queried_at" to iso(now()),
        )
    }

    route("GET", "api/admin/users", Access.ADMIN) {
        val q = query["q"]?.trim()?.lowercase()?.ifEmpty { null }
        val all = users.values.filter { q == null || it.email.contains(q) || it.id == q }.sortedByDescending { it.createdAt }
        val (rows, page, limit) = page(all, 20)
        obj(
            "users" to rows.map { u -> adminUserJson(u, rules.values.count { it.userId == u.id }) },
            "pagination" to obj("page" to page, "limit" to limit, "total" to all.size),
        )
    }

    route("PUT", "api/admin/users/{id}/extend", Access.ADMIN) {
        val target = targetUser(this)
        val days = int("days")?.takeIf { it != 0 } ?: fail(400, "天数无效")
        target.addMemberDays(days)
        obj("success" to true, "message" to "已为 ${target.email} 延长 $days 天", "expires_at" to iso(target.expiresAt))
    }

    route("POST", "api/admin/users/{id}/send-trial", Access.ADMIN) {
        val target = targetUser(this)
        val days = (int("days") ?: 15).takeIf { it > 0 } ?: fail(400, "天数无效")
        target.addMemberDays(days)
        println("[stub] trial mail to ${target.email}: $days days")
        obj("success" to true, "message" to "已向 ${target.email} 发送 $days 天体验", "expires_at" to iso(target.expiresAt))
    }

    route("DELETE", "api/admin/users/{id}", Access.ADMIN) {
        val target = targetUser(this)
        if (target.id == user.id) fail(400, "不能删除自己")
        users.remove(target.id)
        tokens.values.removeIf { it == target.id }
        rules.values.removeIf { it.userId == target.id }
        appAlerts.values.removeIf { it.userId == target.id }
        val gone = holdings.values.filter { it.userId == target.id }.map { it.id }.toSet()
        holdings.keys.removeAll(gone)
        trades.removeIf { it.holdingId in gone }
        obj("success" to true, "message" to "已删除 ${target.email}")
    }

    route("GET", "api/admin/logs", Access.ADMIN) {
        val q = query["q"]?.trim()?.lowercase()?.ifEmpty { null }
        val all = pushLogs.filter { q == null || it.email.contains(q) || it.bankName.contains(q) }.sortedByDescending { it.id }
        val (rows, page, limit) = page(all, 10)
        obj("logs" to rows.map { it.json() }, "pagination" to obj("page" to page, "limit" to limit, "total" to all.size))
    }

    route("POST", "api/admin/compensation", Access.ADMIN) {
        val scope = str("scope")?.takeIf { it in COMPENSATION_SCOPES } ?: fail(400, "范围无效")
        val days = int("days")?.takeIf { it > 0 } ?: fail(400, "天数须大于 0")
        val note = str("note")
        val email = str("email")?.trim()?.lowercase()
        val targets = users.values.filter { u ->
            when (scope) {
                "single" -> u.email == email
                "active" -> u.isActive
                "paid_expired" -> u.paidEver && !u.isActive
                "trial_expired" -> !u.paidEver && u.expiresAt != null && !u.isActive
                "never" -> u.expiresAt == null
                else -> true
            }
        }.sortedBy { it.email }
        if (scope == "single" && targets.isEmpty()) fail(404, "用户不存在")
        val preview = targets.map { obj("email" to it.email) }
        if (bool("dry_run") == true) {
            return@route obj("message" to "预览：将为 ${targets.size} 位用户补偿 $days 天", "count" to targets.size, "scope" to scope, "days" to days, "preview" to preview)
        }
        if (targets.isEmpty()) fail(400, "没有符合条件的用户")
        targets.forEach {
            it.addMemberDays(days)
            println("[stub] compensation mail to ${it.email}: $days days. $note")
        }
        compensationLogs += CompensationLog(compensationLogs.size + 1, scope, days, note, targets.size, targets.size, 0, user.email, now())
        obj("message" to "已为 ${targets.size} 位用户补偿 $days 天", "count" to targets.size, "scope" to scope, "days" to days, "preview" to preview)
    }

    route("GET", "api/admin/compensation/logs", Access.ADMIN) {
        obj("success" to true, "logs" to compensationLogs.sortedByDescending { it.id }.map { it.json() })
    }

    route("GET", "api/admin/xianyu/stock", Access.ADMIN) {
        val recent = now() - DAY
        val stock = plans.map { p ->
            obj(
                "tier_name" to p.tierName, "duration_days" to p.days,
                "available" to keyStock.count { it.tierId == p.id && it.grabbedAt == null },
                "just_grabbed" to keyStock.count { it.tierId == p.id && (it.grabbedAt ?: 0L) >= recent },
            )
        }
        obj("success" to true, "stock" to stock, "tiers" to plans.map { tierJson(it) })
    }

    route("POST", "api/admin/xianyu/gen", Access.ADMIN) {
        val plan = plans.firstOrNull { it.id == str("tier_id") } ?: fail(400, "档位不存在")
        val count = (int("count") ?: 10).takeIf { it in 1..500 } ?: fail(400, "数量须在 1~500")
        repeat(count) { keyStock += KeyCode("GA-" + newToken().take(16).uppercase().chunked(4).joinToString("-"), plan.id) }
        obj("success" to true, "count" to count, "tier_id" to plan.id, "label" to "${plan.tierName}（${plan.name}）")
    }

    route("POST", "api/admin/xianyu/grab", Access.ADMIN) {
        val plan = plans.firstOrNull { it.id == str("tier_id") } ?: fail(400, "档位不存在")
        val key = keyStock.firstOrNull { it.tierId == plan.id && it.grabbedAt == null } ?: fail(400, "库存不足")
        key.grabbedAt = now()
        obj(
            "success" to true, "key_code" to key.code, "tier_name" to plan.tierName, "duration_days" to plan.days,
            "message" to "您的 ${plan.tierName}（${plan.days}天）卡密：${key.code}\n" +
                "使用方法：打开 Gold Alert，进入 我的 › 激活订阅，输入卡密即可开通 ${plan.days} 天会员。",
            "grabbed_at" to iso(key.grabbedAt),
        )
    }
}
