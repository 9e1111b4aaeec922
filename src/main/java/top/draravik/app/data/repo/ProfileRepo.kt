/*
 * Wraps GoldApi calls for the signed-in user and for admin tools so that each call returns an
 * ApiResult. Every method hands one GoldApi request to safeApi from BaseRepository, as a block,
 * together with a fixed text label. The repository keeps no state of its own, so its methods can
 * be called in any order. A few methods first build request bodies from plain arguments or turn
 * blank filter strings into null.
 */
package top.draravik.app.data.repo

import top.draravik.app.data.api.GoldApi
import top.draravik.app.data.model.AdminActionResp
import top.draravik.app.data.model.AdminCompensationLogsResp
import top.draravik.app.data.model.AdminCompensationReq
import top.draravik.app.data.model.AdminCompensationResp
import top.draravik.app.data.model.AdminExtendReq
import top.draravik.app.data.model.AdminFeedbackDetailResp
import top.draravik.app.data.model.AdminFeedbackListResp
import top.draravik.app.data.model.AdminFeedbackStatusReq
import top.draravik.app.data.model.AdminLogsResp
import top.draravik.app.data.model.AdminStatsResp
import top.draravik.app.data.model.AdminSystemMetrics
import top.draravik.app.data.model.AdminTrialReq
import top.draravik.app.data.model.AdminUsersResp
import top.draravik.app.data.model.ApiResult
import top.draravik.app.data.model.InviteSummary
import top.draravik.app.data.model.MeResp
import top.draravik.app.data.model.ThemeReq
import top.draravik.app.data.model.ThemeResp
import top.draravik.app.data.model.XianyuGenReq
import top.draravik.app.data.model.XianyuGenResp
import top.draravik.app.data.model.XianyuGrabReq
import top.draravik.app.data.model.XianyuGrabResp
import top.draravik.app.data.model.XianyuStockResp

class ProfileRepo(private val api: GoldApi) : BaseRepository() {

    suspend fun me(): ApiResult<MeResp> = safeApi("获取用户信息失败") {
        api.me()
    }

    suspend fun inviteSummary(): ApiResult<InviteSummary> = safeApi("获取邀请信息失败") {
        api.inviteSummary()
    }

    suspend fun getTheme(): ApiResult<ThemeResp> = safeApi("获取主题失败") {
        api.getTheme()
    }

    /**
     * The theme string is wrapped in ThemeReq with no check here, so any value the caller gives is
     * sent as it is.
     */
    suspend fun updateTheme(theme: String): ApiResult<ThemeResp> = safeApi("设置主题失败") {
        api.updateTheme(ThemeReq(theme = theme))
    }

    // ── 管理后台 ──
    suspend fun adminStats(): ApiResult<AdminStatsResp> = safeApi("获取营收统计失败") {
        api.adminStats()
    }

    /**
     * A blank or whitespace-only q, such as "  ", becomes null, so an empty search box is sent the
     * same as no search at all. The page size defaults to 20.
     */
    suspend fun adminUsers(page: Int, limit: Int = 20, q: String? = null): ApiResult<AdminUsersResp> = safeApi("获取用户列表失败") {
        api.adminUsers(page, limit, q?.takeIf { it.isNotBlank() })
    }

    /**
     * days goes into AdminExtendReq unchanged. Zero or negative values are not rejected here.
     */
    suspend fun adminExtendUser(id: String, days: Int): ApiResult<AdminActionResp> = safeApi("延长订阅失败") {
        api.adminExtendUser(id, AdminExtendReq(days))
    }

    /**
     * When the caller leaves out days, the trial request carries 15.
     */
    suspend fun adminSendTrial(id: String, days: Int = 15): ApiResult<AdminActionResp> = safeApi("发送体验失败") {
        api.adminSendTrial(id, AdminTrialReq(days))
    }

    suspend fun adminDeleteUser(id: String): ApiResult<AdminActionResp> = safeApi("删除用户失败") {
        api.adminDeleteUser(id)
    }

    /**
     * A blank status becomes null, following the same rule as the search text in adminUsers.
     */
    suspend fun adminFeedbackIssues(page: Int, limit: Int = 20, status: String? = null): ApiResult<AdminFeedbackListResp> = safeApi("获取反馈列表失败") {
        api.adminFeedbackIssues(page, limit, status?.takeIf { it.isNotBlank() })
    }

    suspend fun adminFeedbackIssue(id: Long): ApiResult<AdminFeedbackDetailResp> = safeApi("获取反馈详情失败") {
        api.adminFeedbackIssue(id)
    }

    /**
     * adminNote stays null when the caller adds no note, and it is sent next to status in one
     * AdminFeedbackStatusReq.
     */
    suspend fun adminFeedbackUpdateStatus(id: Long, status: String, adminNote: String? = null): ApiResult<AdminActionResp> = safeApi("更新反馈状态失败") {
        api.adminFeedbackUpdateStatus(id, AdminFeedbackStatusReq(status, adminNote))
    }

    suspend fun adminKeyStock(): ApiResult<XianyuStockResp> = safeApi("查询卡密库存失败") {
        api.adminKeyStock()
    }

    suspend fun adminKeyGrab(tierId: String): ApiResult<XianyuGrabResp> = safeApi("取卡失败") {
        api.adminKeyGrab(XianyuGrabReq(tierId))
    }

    /**
     * count is not checked here before it is packed with tierId into XianyuGenReq.
     */
    suspend fun adminKeyGen(tierId: String, count: Int): ApiResult<XianyuGenResp> = safeApi("补货失败") {
        api.adminKeyGen(XianyuGenReq(tierId, count))
    }

    /**
     * The caller builds the whole AdminCompensationReq, and this method passes it through
     * untouched.
     */
    suspend fun adminCompensation(body: AdminCompensationReq): ApiResult<AdminCompensationResp> = safeApi("发放失败") {
        api.adminCompensation(body)
    }

    suspend fun adminCompensationLogs(): ApiResult<AdminCompensationLogsResp> = safeApi("获取发放记录失败") {
        api.adminCompensationLogs()
    }

    /**
     * The page size is fixed at 10 here, unlike the default of 20 for the user and feedback lists.
     * A blank keyword becomes null.
     */
    suspend fun adminPushLogs(page: Int, keyword: String? = null): ApiResult<AdminLogsResp> = safeApi("获取推送日志失败") {
        api.adminPushLogs(page, 10, keyword?.takeIf { it.isNotBlank() })
    }

    suspend fun adminSystemMetrics(): ApiResult<AdminSystemMetrics> = safeApi("获取服务器指标失败") {
        api.adminSystemMetrics()
    }
}
