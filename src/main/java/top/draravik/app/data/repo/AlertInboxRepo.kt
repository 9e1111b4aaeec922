/*
 * Fetches pending in-app alerts and acknowledges them through GoldApi; each call runs inside
 * safeApi with its own failure message.
 */
package top.draravik.app.data.repo

import top.draravik.app.data.api.GoldApi
import top.draravik.app.data.model.ApiResult
import top.draravik.app.data.model.AppAlertAckReq
import top.draravik.app.data.model.AppAlertsResp
import top.draravik.app.data.model.SimpleResp

class AlertInboxRepo(private val api: GoldApi) : BaseRepository() {

    suspend fun pending(): ApiResult<AppAlertsResp> =
        safeApi("获取 App 提醒失败") { api.appAlerts() }

    /**
     * All given ids go in one AppAlertAckReq, and the list is passed through without any
     * filtering.
     */
    suspend fun ack(ids: List<Long>): ApiResult<SimpleResp> =
        safeApi("回执失败") { api.ackAppAlerts(AppAlertAckReq(ids)) }
}
