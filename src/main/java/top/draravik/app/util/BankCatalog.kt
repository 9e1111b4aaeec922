/*
 * Maps each supported bank code to a full display name and a short display name, and falls back to
 * the code itself when a lookup misses.
 */
package top.draravik.app.util

/** 支持的银行：编码 / 展示名。 */
object BankCatalog {
    /** 六家银行的编码。 */
    val CODES = listOf("CZB-JCJ", "ICBC-JCJ", "CMBC-JCJ", "CGB-JCJ0", "CIB-JCJ0", "CNCB-JCJ")

    private val NAMES = mapOf(
        "ICBC-JCJ" to "工商银行",
        "CMBC-JCJ" to "民生银行",
        "CZB-JCJ" to "浙商银行",
        "CGB-JCJ0" to "广发银行",
        "CIB-JCJ0" to "兴业银行",
        "CNCB-JCJ" to "中信银行",
    )

    private val SHORT_NAMES = mapOf(
        "ICBC-JCJ" to "工行",
        "CMBC-JCJ" to "民生",
        "CZB-JCJ" to "浙商",
        "CGB-JCJ0" to "广发",
        "CIB-JCJ0" to "兴业",
        "CNCB-JCJ" to "中信",
    )

    /**
     * An unknown code comes back unchanged, so callers always get a non-null label.
     */
    fun name(code: String): String = NAMES[code] ?: code
    /**
     * Falls back through name, so a code missing from both maps yields the raw code.
     */
    fun shortName(code: String): String = SHORT_NAMES[code] ?: name(code)

    /** 周末可挂单的银行。 */
    private val WEEKEND_TRADE = setOf("CMBC-JCJ", "CZB-JCJ", "ICBC-JCJ", "CGB-JCJ0", "CIB-JCJ0", "CNCB-JCJ")

    /** 平日买入下单时段（起止时、分）。 */
    data class Window(val startHour: Int, val startMinute: Int, val endHour: Int, val endMinute: Int)
    private val WEEKDAY_WINDOWS = mapOf(
        "ICBC-JCJ" to Window(9, 10, 22, 30),
    )
    private val ALL_DAY = Window(0, 0, 23, 59)
}
