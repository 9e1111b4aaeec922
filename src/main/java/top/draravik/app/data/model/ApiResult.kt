package top.draravik.app.data.model

// ---------- 泛型响应 ----------

sealed interface ApiResult<out T> {
    data class Success<T>(val data: T) : ApiResult<T>
    data class Error(val code: Int = -1, val message: String) : ApiResult<Nothing>
    data object Loading : ApiResult<Nothing>

    val isSuccess: Boolean get() = this is Success
    val isError: Boolean get() = this is Error
    /**
     * Error and Loading carry no data, so both give null here.
     */
    fun getOrNull(): T? = (this as? Success)?.data
}
