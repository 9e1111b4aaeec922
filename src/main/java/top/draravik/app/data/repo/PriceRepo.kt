/*
 * Serves gold prices two ways: snapshot and history requests through GoldApi, each wrapped by
 * safeApi with its own error message, and a live stream whose event and connection flows come
 * straight from SseClient, which callers drive with startSse and stopSse.
 */
package top.draravik.app.data.repo

import kotlinx.coroutines.flow.SharedFlow
import top.draravik.app.data.api.GoldApi
import top.draravik.app.data.model.ApiResult
import top.draravik.app.data.model.HistoryResp
import top.draravik.app.data.model.PricesResp
import top.draravik.app.data.model.SsePriceEvent
import top.draravik.app.net.SseClient

/** 金价数据仓库 */
class PriceRepo(
    private val api: GoldApi,
    private val sse: SseClient
) : BaseRepository() {

    /** SSE 事件流（实时行情） */
    val sseEvents: SharedFlow<SsePriceEvent> = sse.events

    /** SSE 连接状态 */
    val sseConnected: SharedFlow<Boolean> = sse.connected

    /** 获取行情快照 */
    suspend fun snapshot(): ApiResult<PricesResp> =
        safeApi("金价数据获取失败") { api.prices() }

    /** 获取历史数据 */
    suspend fun history(bank: String, period: String): ApiResult<HistoryResp> =
        safeApi("获取历史数据失败") { api.pricesHistory(bank, period) }

    /** 启动 SSE 连接 */
    fun startSse() {
        // Starts the same client whose flows sseEvents and sseConnected expose.
        sse.start()
    }

    /** 停止 SSE 连接 */
    fun stopSse() {
        // Those flow references stay unchanged across stop and later start.
        sse.stop()
    }
}
