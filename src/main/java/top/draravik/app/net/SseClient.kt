/*
 * Keeps one shared server-sent-events price stream open and reconnects with exponential backoff.
 * start and stop adjust a reference count under the object lock. The first start launches
 * reconnectLoop in the given scope; the stop that brings the count to zero cancels the loop and
 * the open EventSource and reports disconnected. Each connectOnce opens one EventSource and blocks
 * until it closes or fails, feeding decoded events and connection state to the two flows. A 401 or
 * 403 ends the loop, and a later start launches a fresh one.
 */
package top.draravik.app.net

import android.util.Log
import java.util.concurrent.CountDownLatch
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.channels.BufferOverflow
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.serialization.json.Json
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.Response
import okhttp3.sse.EventSource
import okhttp3.sse.EventSourceListener
import okhttp3.sse.EventSources
import top.draravik.app.data.model.SsePriceEvent

/**
 * SSE 连接，基于 okhttp sse 库，自动重连，封装 close/error 重试。
 * 背压：缓冲 32 条事件，DROP_OLDEST 丢旧。
 */
class SseClient(
    private val client: OkHttpClient,
    /** 延迟读取 baseUrl */
    private val baseUrlProvider: () -> String,
    private val tokenProvider: () -> String?,
    private val json: Json,
    private val scope: CoroutineScope,
) {

    /**
     * With no collector, events are dropped rather than kept.
     */
    private val _events = MutableSharedFlow<SsePriceEvent>(
        extraBufferCapacity = 32,
        onBufferOverflow = BufferOverflow.DROP_OLDEST,
    )
    val events: SharedFlow<SsePriceEvent> = _events

    /**
     * replay = 1 lets a new collector see the latest connection state at once.
     */
    private val _connected = MutableSharedFlow<Boolean>(
        replay = 1,
        extraBufferCapacity = 1,
        onBufferOverflow = BufferOverflow.DROP_OLDEST,
    )
    val connected: SharedFlow<Boolean> = _connected

    /**
     * reconnectLoop checks this before and after each connection; it stays true until the first
     * start.
     */
    @Volatile private var stopped: Boolean = true
    @Volatile private var refCount: Int = 0
    private var loopJob: Job? = null
    /**
     * Held in a field so stop, running on another thread, can cancel the stream that connectOnce
     * is waiting on.
     */
    @Volatile private var currentEs: EventSource? = null

    /** 启动（需要时调用）；带引用计数，多个订阅方可重复调用。 */
    @Synchronized
    fun start() {
        // Every call is counted, even when a loop is already running, so each start needs a
        // matching stop.
        refCount++
        if (loopJob != null && loopJob!!.isActive) return
        stopped = false
        loopJob = scope.launch { reconnectLoop() }
    }

    /** 停止，引用计数归零后才真正断开。 */
    @Synchronized
    fun stop() {
        if (refCount > 0) refCount--
        if (refCount > 0) return
        stopped = true
        loopJob?.cancel()
        loopJob = null
        // Cancelling the job alone would not end a live stream, because connectOnce waits on a
        // latch rather than suspending.
        currentEs?.cancel()
        currentEs = null
        _connected.tryEmit(false)
    }

    /** 指数退避重连；401/403 视为认证失效，停止重连。 */
    private suspend fun reconnectLoop() {
        var attempt = 0
        while (scope.isActive && !stopped) {
            val authOk = connectOnce()
            // 认证失败则不再重连
            if (!authOk || stopped) break
            attempt = minOf(attempt + 1, 5)
            // Delays run 1 s, 2 s, 4 s, 8 s, then 16 s for every later try, since attempt stops at
            // 5.
            val backoff = minOf((1000L shl (attempt - 1)), 30_000L)
            delay(backoff)
        }
    }

    /** 建立一次 SSE 连接，阻塞直到断开。 @return 本次连接是否可继续重连（认证失败返回 false） */
    private suspend fun connectOnce(): Boolean {
        val token = tokenProvider()
        // 没有 token：只标记未连接，稍后重试
        if (token == null) {
            _connected.tryEmit(false)
            return true
        }
        val base = baseUrlProvider().trimEnd('/')
        val url = "$base/api/auth/prices/stream"
        val reqBuilder = Request.Builder()
            .url(url)
            .header("Accept", "text/event-stream")
            .header("Cache-Control", "no-cache")
        if (token.isNotBlank()) {
            reqBuilder.header("Authorization", "Bearer $token")
        }
        val request = reqBuilder.build()

        // The latch hands the listener's close or failure back to this coroutine. await blocks the
        // thread, and countDown also makes authFailed visible here.
        val latch = CountDownLatch(1)
        var authFailed = false

        val factory = EventSources.createFactory(client)
        val es = factory.newEventSource(request, object : EventSourceListener() {
            override fun onOpen(eventSource: EventSource, response: Response) {
                _connected.tryEmit(true)
            }

            override fun onEvent(
                eventSource: EventSource,
                id: String?,
                type: String?,
                data: String,
            ) {
                if (data.isBlank()) return
                try {
                    // Undecodable payloads are dropped silently and the stream continues.
                    val evt = json.decodeFromString(SsePriceEvent.serializer(), data)
                    _events.tryEmit(evt)
                } catch (_: Throwable) { /* 忽略异常 */ }
            }

            override fun onClosed(eventSource: EventSource) {
                _connected.tryEmit(false)
                latch.countDown()
            }

            override fun onFailure(eventSource: EventSource, t: Throwable?, response: Response?) {
                _connected.tryEmit(false)
                // A failure without a response, such as a network error, gives 0 and counts as
                // retryable.
                val code = response?.code ?: 0
                if (code != 0 && code !in 200..299) Log.w("GoldAlert", "${code}")
                if (code == 401 || code == 403) authFailed = true
                latch.countDown()
            }
        })

        currentEs = es
        try {
            latch.await()
        } catch (_: InterruptedException) {
            es.cancel()
        } finally {
            currentEs = null
        }
        return !authFailed
    }
}
