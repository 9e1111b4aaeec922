package top.draravik.app.data.repo

import top.draravik.app.data.api.GoldApi
import top.draravik.app.data.model.AdminFeedbackListResp
import top.draravik.app.data.model.ApiResult
import top.draravik.app.data.model.FeedbackCreateReq
import top.draravik.app.data.model.FeedbackCreateResp
import top.draravik.app.data.model.FeedbackMessagesResp
import top.draravik.app.data.model.FeedbackSendReq
import top.draravik.app.data.model.FeedbackSendResp
import top.draravik.app.data.model.UnreadCountResp
import top.draravik.app.data.model.UserFeedbackListResp

/**
 * 客服会话与会话消息（用户端与管理端）。
 */
class SupportRepo(private val api: GoldApi) : BaseRepository() {

    /**
     * Each call goes through safeApi with a fixed failure text, and the user and admin variants
     * share the same texts.
     */
    suspend fun mySessions(): ApiResult<UserFeedbackListResp> = safeApi("获取会话失败") { api.myFeedbackIssues() }

    suspend fun createSession(content: String): ApiResult<FeedbackCreateResp> =
        safeApi("发起会话失败") { api.createFeedbackIssue(FeedbackCreateReq(content)) }

    suspend fun myUnread(): ApiResult<UnreadCountResp> = safeApi("获取未读失败") { api.myFeedbackUnread() }

    /**
     * When afterId is omitted, 0 is passed to myFeedbackMessages. adminMessages uses the same
     * default.
     */
    suspend fun myMessages(issueId: Long, afterId: Long = 0): ApiResult<FeedbackMessagesResp> =
        safeApi("获取消息失败") { api.myFeedbackMessages(issueId, afterId) }

    /**
     * The user and admin send paths wrap content in the same FeedbackSendReq and differ only in
     * the endpoint called.
     */
    suspend fun mySend(issueId: Long, content: String): ApiResult<FeedbackSendResp> =
        safeApi("发送失败") { api.myFeedbackSendMessage(issueId, FeedbackSendReq(content)) }

    /**
     * Only the admin session list is paged. The limit defaults to 20 per page, while mySessions
     * takes no paging arguments.
     */
    suspend fun adminSessions(page: Int, limit: Int = 20): ApiResult<AdminFeedbackListResp> =
        safeApi("获取会话失败") { api.adminFeedbackIssues(page, limit) }

    suspend fun adminUnread(): ApiResult<UnreadCountResp> = safeApi("获取未读失败") { api.adminFeedbackUnread() }

    suspend fun adminMessages(issueId: Long, afterId: Long = 0): ApiResult<FeedbackMessagesResp> =
        safeApi("获取消息失败") { api.adminFeedbackMessages(issueId, afterId) }

    suspend fun adminSend(issueId: Long, content: String): ApiResult<FeedbackSendResp> =
        safeApi("发送失败") { api.adminFeedbackSendMessage(issueId, FeedbackSendReq(content)) }
}
