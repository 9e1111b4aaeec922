/*
 * Formats prices, gram weights, signed amounts and percentages as text, and turns null, NaN or
 * infinite input into a "--" placeholder. The signed variants format the absolute value and
 * prepend the sign themselves. The compact variants scale large values into 万 or 亿 units through
 * compactNumber and unitFmt.
 */
package top.draravik.app.util

import java.util.Locale
import kotlin.math.abs

/**
 * 金额/克重格式化（价格 2 位小数、克重 4 位小数）。
 * 全局强制 `Locale.US`：固定用 `.` 作小数点，不受系统语言（如 de/fr 用 `,`）影响。
 */
object MoneyFmt {
    private fun formatOrDash(v: Double?, pat: String): String =
        if (v == null || v.isInfinite() || v.isNaN()) "--" else String.format(Locale.US, pat, v)

    fun price(v: Double?): String = formatOrDash(v, "%.2f")
    fun yuan(v: Double?): String = "¥${formatOrDash(v, "%.2f")}"
    fun grams(v: Double?): String = formatOrDash(v, "%.4f")

    /** 带符号的金额/盈亏，非负值加 "+"，负值加 "-"。 */
    fun signedYuan(v: Double?): String {
        if (v == null || v.isInfinite() || v.isNaN()) return "¥--"
        val a = String.format(Locale.US, "%.2f", abs(v))
        // Zero counts as non-negative, so 0.0 gives +¥0.00, while -0.004 rounds to 0.00 but still
        // shows -¥0.00.
        return (if (v >= 0) "+¥" else "-¥") + a
    }

    /**
     * 带符号百分比。非负值加 "+"：`+12.35%`，负值 `-12.35%`。
     * 用绝对值再手动加号。
     */
    fun signedPct(v: Double?): String {
        if (v == null || v.isInfinite() || v.isNaN()) return "--"
        val a = String.format(Locale.US, "%.2f", abs(v))
        return (if (v >= 0) "+" else "-") + a + "%"
    }

    // ---- 紧凑显示：「¥」始终显示；10 万起用 万 / 亿 分级 ----
    // 例：1234567→¥123.46万；123456789→¥1.23亿。< 10 万保留两位小数；价格不缩写。

    /** 紧凑金额（无符号）：¥299257.00→¥29.93万；12345678→¥1234.6万。 */
    fun compactYuan(v: Double?): String {
        if (v == null || v.isInfinite() || v.isNaN()) return "¥--"
        return "¥" + compactNumber(abs(v))
    }

    /** 紧凑带符号金额（正 '+' 负 '-'）：+¥123456→+¥12.35万。 */
    fun compactSignedYuan(v: Double?): String {
        if (v == null || v.isInfinite() || v.isNaN()) return "¥--"
        val a = compactNumber(abs(v))
        return (if (v >= 0) "+¥" else "-¥") + a
    }

    /**
     * For example, 99999 stays 99999.00; 123456 becomes 12.35万 (123456/10000 = 12.3456); 123456789
     * becomes 1.23亿.
     */
    private fun compactNumber(absV: Double): String = when {
        absV >= 100_000_000.0 -> unitFmt(absV / 100_000_000.0, "亿")
        absV >= 100_000.0 -> unitFmt(absV / 10_000.0, "万")
        else -> String.format(Locale.US, "%.2f", absV)
    }

    /** 缩写保留：≥1000 用 1 位（1234.5万）；否则 2 位（9.99万）。 */
    private fun unitFmt(value: Double, unit: String): String {
        // Scaled values of four or more digits keep one decimal: 12345678/10000 = 1234.5678 gives
        // 1234.6万, while 9.99万 keeps two.
        val p = if (value >= 1000.0) 1 else 2
        return String.format(Locale.US, "%." + p + "f%s", value, unit)
    }
}
