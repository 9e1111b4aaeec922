package top.draravik.app.ui.market

import top.draravik.app.data.model.AlertRule

// Original file: MarketViewModel.kt
private fun buildAlertLines(rules: List<AlertRule>, bank: String): List<AlertPriceLine> =
    rules.asSequence()
        .filter { it.is_active && it.bank_code == bank }
        .filter {
            // A blank kind counts as price; only price and window rules produce lines.
            val kind = it.rule_kind.ifBlank { "price" }
            kind == "price" || kind == "window"
        }
        .mapNotNull { rule ->
            val threshold = rule.effective_threshold_price ?: rule.threshold_price
            // The effective threshold wins when it is non-null; NaN, infinite, zero and negative
            // values draw no line.
            if (threshold.isNaN() || threshold.isInfinite() || threshold <= 0.0) {
                null
            } else {
                val kind = rule.rule_kind.ifBlank { "price" }
                val windowHours = rule.window_hours
                val baseLabel = when {
                    // Window labels need positive hours, otherwise the plain high/low label is
                    // used.
                    kind == "window" && windowHours != null && windowHours > 0 -> {
                        val side = if (rule.alert_type == "high") "高" else "低"
                        "${windowHours}小时$side"
                    }
                    rule.alert_type == "high" -> "高价"
                    else -> "低价"
                }
                // Lines are later deduplicated by alert type plus the price rounded to two
                // decimals, so high 10.001 and 10.004 keep only the first.
                AlertPriceLine(
                    threshold,
                    rule.alert_type,
                    "$baseLabel ¥${"%.2f".format(threshold)}",
                )
            }
        }
        .distinctBy { "${it.alertType}:${"%.2f".format(it.price)}" }
        .toList()
