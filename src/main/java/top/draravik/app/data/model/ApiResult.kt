/*
 * Models a call outcome as Success, Error or Loading, and pulls an error string out of raw
 * JSON-like text by scanning indexes.
 */
package top.draravik.app.data.model

// ---------- 泛型响应 ----------

sealed interface ApiResult<out T> {
    data class Success<T>(val data: T) : ApiResult<T>
    data class Error(val code: Int = -1, val message: String) : ApiResult<Nothing>
    data object Loading : ApiResult<Nothing>

    val isSuccess: Boolean get() = this is Success
    val isError: Boolean get() = this is Error
    /**
     * Returns null for Error and Loading, and also for a Success whose data is null.
     */
    fun getOrNull(): T? = (this as? Success)?.data
}

/** 解析 {"error":"xxx"}，失败时返回兜底文案 */
fun extractErrorMessage(raw: String?, fallback: String): String {
    if (raw.isNullOrBlank()) return fallback
    val keyIdx = raw.indexOf("\"error\"")
    if (keyIdx < 0) return fallback
    val colon = raw.indexOf(':', keyIdx)
    if (colon < 0) return fallback
    val q1 = raw.indexOf('"', colon + 1)
    if (q1 < 0) return fallback
    val q2 = raw.indexOf('"', q1 + 1)
    if (q2 < 0) return fallback
    // For {"error":"timeout"} the two quotes after the colon bound timeout; a blank result returns
    // fallback.
    return raw.substring(q1 + 1, q2).ifBlank { fallback }
}
