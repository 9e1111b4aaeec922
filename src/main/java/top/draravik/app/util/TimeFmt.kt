/*
 * Renders epoch milliseconds as Asia/Shanghai clock and date strings, plus a relative "ago" label.
 * Every pattern goes through fmt, which reuses one SimpleDateFormat per pattern per thread from a
 * ThreadLocal map. hms, mdhms and ymd print "--" for non-positive input.
 */
package top.draravik.app.util

import java.text.SimpleDateFormat
import java.util.Date
import java.util.HashMap
import java.util.Locale
import java.util.TimeZone

/** 时间格式化。固定 Asia/Shanghai。 */
object TimeFmt {
    private val SHANGHAI: TimeZone = TimeZone.getTimeZone("Asia/Shanghai")

    // SimpleDateFormat 非线程安全且每次 new 开销大；这里按格式 + 线程缓存实例复用。
    // 多线程共用同一个 SDF 会乱码或抛异常；
    // ThreadLocal 让每个线程各用各的实例，免同步、免锁。
    private val sdfCache = ThreadLocal.withInitial { HashMap<String, SimpleDateFormat>() }
    private fun fmt(pattern: String, epochMs: Long): String {
        // The per-thread map is created lazily, and a formatter is built on the first use of each
        // pattern; later calls with that pattern skip construction.
        val sdf = sdfCache.get().getOrPut(pattern) {
            SimpleDateFormat(pattern, Locale.US).apply { timeZone = SHANGHAI }
        }
        return sdf.format(Date(epochMs))
    }

    /** HH:mm:ss */
    fun hms(epochMs: Long): String = if (epochMs <= 0) "--" else fmt("HH:mm:ss", epochMs)

    /** MM-dd HH:mm */
    fun mdhm(epochMs: Long): String = fmt("MM-dd HH:mm", epochMs)

    /** MM-dd HH:mm:ss（精确到秒） */
    fun mdhms(epochMs: Long): String = if (epochMs <= 0) "--" else fmt("MM-dd HH:mm:ss", epochMs)

    /** yyyy-MM-dd */
    fun ymd(epochMs: Long): String = if (epochMs <= 0) "--" else fmt("yyyy-MM-dd", epochMs)

    /** HH:mm（仅时分） */
    fun hm(epochMs: Long): String = fmt("HH:mm", epochMs)

    /**
     * 相对时间文案。
     * 差值为负或 <60s => "刚刚"；<1h => "N分钟前"；<24h => "N小时前"；否则 "N天前"。
     */
    fun ago(epochMs: Long, now: Long = System.currentTimeMillis()): String {
        // Integer division truncates: a 150-second gap is reported as 2分钟前, and 7200 seconds as
        // 2小时前.
        val diffSec = (now - epochMs) / 1000
        return when {
            diffSec < 0 -> "刚刚"
            diffSec < 60 -> "刚刚"
            diffSec < 3600 -> "${diffSec / 60}分钟前"
            diffSec < 86400 -> "${diffSec / 3600}小时前"
            else -> "${diffSec / 86400}天前"
        }
    }
}
