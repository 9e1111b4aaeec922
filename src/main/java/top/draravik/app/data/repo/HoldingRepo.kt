package top.draravik.app.data.repo

import top.draravik.app.data.api.GoldApi
import top.draravik.app.data.model.ApiResult
import top.draravik.app.data.model.DailyPnlResp
import top.draravik.app.data.model.HoldingTradeReq
import top.draravik.app.data.model.HoldingTradeResp
import top.draravik.app.data.model.HoldingTradesResp
import top.draravik.app.data.model.HoldingUpsertReq
import top.draravik.app.data.model.HoldingUpsertResp
import top.draravik.app.data.model.HoldingsResp
import top.draravik.app.data.model.SimpleResp

/** 持仓数据仓库 */
class HoldingRepo(private val api: GoldApi) : BaseRepository() {

    /** 获取所有持仓 */
    suspend fun list(): ApiResult<HoldingsResp> =
        safeApi("获取持仓失败") { api.holdings() }

    /** 保存（创建/编辑）持仓 */
    suspend fun upsert(req: HoldingUpsertReq): ApiResult<HoldingUpsertResp> =
        safeApi("保存持仓失败") { api.upsertHolding(req) }

    /** 删除持仓 */
    suspend fun delete(id: Long): ApiResult<SimpleResp> =
        safeApi("删除失败") { api.deleteHolding(id) }

    /** 获取交易记录 */
    suspend fun trades(holdingId: Long): ApiResult<HoldingTradesResp> =
        safeApi("获取交易记录失败") { api.holdingTrades(holdingId) }

    /** 记录交易 */
    suspend fun addTrade(holdingId: Long, req: HoldingTradeReq): ApiResult<HoldingTradeResp> =
        safeApi("记录交易失败") { api.addHoldingTrade(holdingId, req) }

    /** 获取每日收益 */
    suspend fun dailyPnl(year: Int, month: Int): ApiResult<DailyPnlResp> =
        safeApi("获取每日收益失败") { api.dailyPnl(year, month) }
}
