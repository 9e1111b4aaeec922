/*
 * Wraps GoldApi's alert-rule endpoints for list, create, update, toggle and delete. Every call
 * runs inside safeApi with a distinct failure message and comes back as an ApiResult.
 */
package top.draravik.app.data.repo

import top.draravik.app.data.api.GoldApi
import top.draravik.app.data.model.AlertRuleReq
import top.draravik.app.data.model.AlertRulesResp
import top.draravik.app.data.model.ApiResult
import top.draravik.app.data.model.CreateRuleResp
import top.draravik.app.data.model.SimpleResp
import top.draravik.app.data.model.ToggleRuleResp

class AlertRepo(private val api: GoldApi) : BaseRepository() {

    suspend fun list(): ApiResult<AlertRulesResp> =
        safeApi("获取提醒规则失败") { api.alertRules() }

    suspend fun create(req: AlertRuleReq): ApiResult<CreateRuleResp> =
        safeApi("添加失败") { api.createAlertRule(req) }

    /**
     * Sends the whole AlertRuleReq for rule id and gets back only a SimpleResp, not the stored
     * rule.
     */
    suspend fun update(id: Long, req: AlertRuleReq): ApiResult<SimpleResp> =
        safeApi("更新失败") { api.updateAlertRule(id, req) }

    /**
     * Takes only the id and sends no desired state; the outcome arrives as ToggleRuleResp.
     */
    suspend fun toggle(id: Long): ApiResult<ToggleRuleResp> =
        safeApi("操作失败") { api.toggleAlertRule(id) }

    suspend fun delete(id: Long): ApiResult<SimpleResp> =
        safeApi("删除失败") { api.deleteAlertRule(id) }
}
