/*
 * Declares the app's HTTP endpoints as Retrofit suspend functions. Each annotation gives the HTTP
 * method and a path; @Path arguments are substituted into that path, @Query arguments become query
 * parameters, and @Body objects are serialized by the converter the Retrofit instance was built
 * with. The interface holds no state: Retrofit generates the implementation, and each call
 * suspends until the response body is decoded into the declared return type. Endpoints are grouped
 * by path prefix: auth and prices, subscription settings and alert rules, holdings, recharge
 * orders, app alerts and version files, admin tools, and feedback issues for both users and
 * admins.
 */
package top.draravik.app.data.api

import retrofit2.http.Body
import retrofit2.http.DELETE
import retrofit2.http.GET
import retrofit2.http.POST
import retrofit2.http.PUT
import retrofit2.http.Path
import retrofit2.http.Query

import top.draravik.app.data.model.ActivateReq
import top.draravik.app.data.model.ActivateResp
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
import top.draravik.app.data.model.AlertRuleReq
import top.draravik.app.data.model.AlertRulesResp
import top.draravik.app.data.model.AppAlertAckReq
import top.draravik.app.data.model.AppAlertsResp
import top.draravik.app.data.model.AppVersionInfo
import top.draravik.app.data.model.CaptchaImageResp
import top.draravik.app.data.model.CaptchaToken
import top.draravik.app.data.model.ChangelogEntry
import top.draravik.app.data.model.ClaimTrialResp
import top.draravik.app.data.model.CreateOrderReq
import top.draravik.app.data.model.CreateOrderResp
import top.draravik.app.data.model.CreateRuleResp
import top.draravik.app.data.model.DailyPnlResp
import top.draravik.app.data.model.FeedbackCreateReq
import top.draravik.app.data.model.FeedbackCreateResp
import top.draravik.app.data.model.FeedbackMessagesResp
import top.draravik.app.data.model.FeedbackSendReq
import top.draravik.app.data.model.FeedbackSendResp
import top.draravik.app.data.model.HistoryResp
import top.draravik.app.data.model.HoldingTradeReq
import top.draravik.app.data.model.HoldingTradeResp
import top.draravik.app.data.model.HoldingTradesResp
import top.draravik.app.data.model.HoldingUpsertReq
import top.draravik.app.data.model.HoldingUpsertResp
import top.draravik.app.data.model.HoldingsResp
import top.draravik.app.data.model.ImageCaptchaVerifyReq
import top.draravik.app.data.model.InviteConfig
import top.draravik.app.data.model.InviteSummary
import top.draravik.app.data.model.LoginReq
import top.draravik.app.data.model.LoginResp
import top.draravik.app.data.model.MeResp
import top.draravik.app.data.model.MyOrdersResp
import top.draravik.app.data.model.OrderStatusResp
import top.draravik.app.data.model.PricesResp
import top.draravik.app.data.model.RechargePlansResp
import top.draravik.app.data.model.SendOtpReq
import top.draravik.app.data.model.SendOtpResp
import top.draravik.app.data.model.SimpleResp
import top.draravik.app.data.model.SubscriptionResp
import top.draravik.app.data.model.ThemeReq
import top.draravik.app.data.model.ThemeResp
import top.draravik.app.data.model.ToggleRuleResp
import top.draravik.app.data.model.UnreadCountResp
import top.draravik.app.data.model.UpdateSubscriptionReq
import top.draravik.app.data.model.UserFeedbackListResp
import top.draravik.app.data.model.WindowWatchReq
import top.draravik.app.data.model.WindowWatchResp
import top.draravik.app.data.model.XianyuGenReq
import top.draravik.app.data.model.XianyuGenResp
import top.draravik.app.data.model.XianyuGrabReq
import top.draravik.app.data.model.XianyuGrabResp
import top.draravik.app.data.model.XianyuStockResp

/**
 * None of the paths has a leading slash, so Retrofit resolves them against the base URL's path
 * instead of its host root; adding a slash would drop any path prefix the base URL carries.
 */
interface GoldApi {
    @POST("api/auth/send-otp")
    suspend fun sendOtp(@Body body: SendOtpReq): SendOtpResp

    @POST("api/auth/captcha/verify")
    suspend fun captchaVerify(@Body body: ImageCaptchaVerifyReq): CaptchaToken

    /** 图片验证码 */
    @GET("api/auth/captcha/image")
    suspend fun captchaImage(): CaptchaImageResp

    @POST("api/auth/login")
    suspend fun login(@Body body: LoginReq): LoginResp

    /**
     * A POST with no parameters sends an empty request body, so nothing in this call itself
     * identifies which account claims the trial.
     */
    @POST("api/auth/claim-trial")
    suspend fun claimTrial(): ClaimTrialResp

    @GET("api/auth/prices")
    suspend fun prices(): PricesResp

    /**
     * Kotlin applies the period default at the call site, so Retrofit always sends it:
     * pricesHistory("b") requests api/auth/prices/history?bank=b&period=realtime.
     */
    @GET("api/auth/prices/history")
    suspend fun pricesHistory(
        @Query("bank") bank: String,
        @Query("period") period: String = "realtime",
    ): HistoryResp

    @GET("api/subscription")
    suspend fun getSubscription(): SubscriptionResp

    /**
     * The PUT returns the same SubscriptionResp type as the GET above, so the result has the same
     * shape as a fresh read.
     */
    @PUT("api/subscription")
    suspend fun updateSubscription(@Body body: UpdateSubscriptionReq): SubscriptionResp

    @GET("api/subscription/theme")
    suspend fun getTheme(): ThemeResp

    /**
     * Like updateSubscription, the reply has the same type as the matching GET.
     */
    @PUT("api/subscription/theme")
    suspend fun updateTheme(@Body body: ThemeReq): ThemeResp

    @GET("api/subscription/invite-summary")
    suspend fun inviteSummary(): InviteSummary

    /** 邀请配置 */
    @GET("api/auth/invite-config")
    suspend fun inviteConfig(): InviteConfig

    @GET("api/subscription/alert-rules")
    suspend fun alertRules(): AlertRulesResp

    /**
     * Create and update take the same AlertRuleReq body; only updateAlertRule names a rule id in
     * the path, and only creation returns CreateRuleResp instead of SimpleResp.
     */
    @POST("api/subscription/alert-rules")
    suspend fun createAlertRule(@Body body: AlertRuleReq): CreateRuleResp

    @PUT("api/subscription/alert-rules/{id}")
    suspend fun updateAlertRule(
        @Path("id") id: Long,
        @Body body: AlertRuleReq,
    ): SimpleResp

    /**
     * Only the id is sent, with no desired on/off value, so the resulting state can only be
     * learned from ToggleRuleResp.
     */
    @PUT("api/subscription/alert-rules/{id}/toggle")
    suspend fun toggleAlertRule(
        @Path("id") id: Long,
    ): ToggleRuleResp

    @DELETE("api/subscription/alert-rules/{id}")
    suspend fun deleteAlertRule(
        @Path("id") id: Long,
    ): SimpleResp

    // ─── 响窗守护 ────────────────────────────────────────────
    @GET("api/subscription/window-watch")
    suspend fun getWindowWatch(): WindowWatchResp

    /**
     * Unlike updateSubscription, the reply is SimpleResp rather than the settings type, so the
     * stored settings are read back through getWindowWatch.
     */
    @PUT("api/subscription/window-watch")
    suspend fun updateWindowWatch(@Body body: WindowWatchReq): SimpleResp

    // ─── 持仓 ──────────────────────────────────────────
    @GET("api/subscription/holdings")
    suspend fun holdings(): HoldingsResp

    /**
     * The path has no id, so which holding the PUT creates or replaces is decided by the request
     * body alone.
     */
    @PUT("api/subscription/holdings")
    suspend fun upsertHolding(@Body body: HoldingUpsertReq): HoldingUpsertResp

    @DELETE("api/subscription/holdings/{id}")
    suspend fun deleteHolding(@Path("id") id: Long): SimpleResp

    /**
     * Both numbers are sent unvalidated, so a month outside the calendar range reaches the server
     * unchanged.
     */
    @GET("api/subscription/holdings/daily-pnl")
    suspend fun dailyPnl(
        @Query("year") year: Int,
        @Query("month") month: Int,
    ): DailyPnlResp

    /**
     * The same holding id in the path is used both to read the trade list and, in addHoldingTrade
     * below, to append a trade.
     */
    @GET("api/subscription/holdings/{id}/trades")
    suspend fun holdingTrades(
        @Path("id") id: Long,
    ): HoldingTradesResp

    @POST("api/subscription/holdings/{id}/trades")
    suspend fun addHoldingTrade(
        @Path("id") id: Long,
        @Body body: HoldingTradeReq,
    ): HoldingTradeResp

    // ─── 充值 ─────────────────────────────────────────────
    @GET("api/recharge/plans")
    suspend fun rechargePlans(): RechargePlansResp

    /**
     * Order ids are Strings, unlike the Long ids used for alert rules, holdings and feedback
     * issues, so those id values can't be passed to the order calls without conversion.
     */
    @POST("api/recharge/orders")
    suspend fun createOrder(@Body body: CreateOrderReq): CreateOrderResp

    /**
     * Status and deletion share the api/recharge/orders/{id} path prefix; the id is inserted into
     * the path, so Retrofit URL-encodes characters such as slashes.
     */
    @GET("api/recharge/orders/{id}/status")
    suspend fun orderStatus(@Path("id") id: String): OrderStatusResp

    /** 应用内激活码 */
    @POST("api/subscription/activate")
    suspend fun activate(@Body body: ActivateReq): ActivateResp

    @GET("api/recharge/orders/mine")
    suspend fun myOrders(): MyOrdersResp

    @DELETE("api/recharge/orders/{id}")
    suspend fun deleteOrder(@Path("id") id: String): SimpleResp

    // ─── 登录身份 / App 版本 ─────────────────────────────
    @GET("api/auth/me")
    suspend fun me(): MeResp

    /** 当前最新版本 */
    @GET("assets/downloads/version.json")
    suspend fun appVersion(): AppVersionInfo

    /** 版本更新内容 */
    @GET("assets/downloads/changelog.json")
    suspend fun appChangelog(): List<ChangelogEntry>

    // ─── App 告警（拉取 / 确认）──
    @GET("api/subscription/app-alerts")
    suspend fun appAlerts(): AppAlertsResp

    /**
     * The acknowledgement is a POST to a subpath of the same app-alerts path that appAlerts reads,
     * and it returns only SimpleResp.
     */
    @POST("api/subscription/app-alerts/ack")
    suspend fun ackAppAlerts(@Body body: AppAlertAckReq): SimpleResp

    /** key 库存 */
    @GET("api/admin/xianyu/stock")
    suspend fun adminKeyStock(): XianyuStockResp

    /** 抢 key */
    @POST("api/admin/xianyu/grab")
    suspend fun adminKeyGrab(@Body body: XianyuGrabReq): XianyuGrabResp

    /** 生成一批 key */
    @POST("api/admin/xianyu/gen")
    suspend fun adminKeyGen(@Body body: XianyuGenReq): XianyuGenResp

    // ─── 管理 ─────────────────────────────────────────────
    @GET("api/admin/stats")
    suspend fun adminStats(): AdminStatsResp

    @GET("api/admin/system-metrics")
    suspend fun adminSystemMetrics(): AdminSystemMetrics

    /**
     * Defaults are applied by Kotlin, and Retrofit leaves out a null query parameter, so
     * adminUsers() requests ?page=1&limit=20 and adminUsers(q = "x") adds &q=x.
     */
    @GET("api/admin/users")
    suspend fun adminUsers(
        @Query("page") page: Int = 1,
        @Query("limit") limit: Int = 20,
        @Query("q") q: String? = null,
    ): AdminUsersResp

    /**
     * User ids in the admin calls are Strings, and extend, send-trial and delete all return
     * AdminActionResp, so callers can handle their results the same way.
     */
    @PUT("api/admin/users/{id}/extend")
    suspend fun adminExtendUser(
        @Path("id") id: String,
        @Body body: AdminExtendReq,
    ): AdminActionResp

    @POST("api/admin/users/{id}/send-trial")
    suspend fun adminSendTrial(
        @Path("id") id: String,
        @Body body: AdminTrialReq,
    ): AdminActionResp

    /**
     * DELETE carries no body here; the user is chosen only by the id in the path.
     */
    @DELETE("api/admin/users/{id}")
    suspend fun adminDeleteUser(
        @Path("id") id: String,
    ): AdminActionResp

    /**
     * Unlike adminUsers, page and limit have no defaults and must be passed on every call; q is
     * still omitted when null.
     */
    @GET("api/admin/logs")
    suspend fun adminPushLogs(
        @Query("page") page: Int,
        @Query("limit") limit: Int,
        @Query("q") q: String? = null,
    ): AdminLogsResp

    /**
     * Compensation is sent as a POST body, and its results are listed separately through
     * adminCompensationLogs.
     */
    @POST("api/admin/compensation")
    suspend fun adminCompensation(
        @Body body: AdminCompensationReq,
    ): AdminCompensationResp

    @GET("api/admin/compensation/logs")
    suspend fun adminCompensationLogs(): AdminCompensationLogsResp

    // ─── 工单（用户端）────────────────────────────────────────────────
    @POST("api/feedback/issues")
    suspend fun createFeedbackIssue(@Body body: FeedbackCreateReq): FeedbackCreateResp

    @GET("api/feedback/issues")
    suspend fun myFeedbackIssues(): UserFeedbackListResp

    /**
     * The after_id default is applied at the call site, so after_id=0 is always in the query; this
     * interface does not decide how the server treats 0.
     */
    @GET("api/feedback/issues/{id}/messages")
    suspend fun myFeedbackMessages(
        @Path("id") id: Long,
        @Query("after_id") afterId: Long = 0,
    ): FeedbackMessagesResp

    /**
     * Users and admins send replies with the same FeedbackSendReq body and get the same
     * FeedbackSendResp; only the path prefix differs.
     */
    @POST("api/feedback/issues/{id}/messages")
    suspend fun myFeedbackSendMessage(
        @Path("id") id: Long,
        @Body body: FeedbackSendReq,
    ): FeedbackSendResp

    /**
     * The user and admin unread counts share UnreadCountResp, but they come from different paths,
     * so one cannot stand in for the other.
     */
    @GET("api/feedback/unread-count")
    suspend fun myFeedbackUnread(): UnreadCountResp

    // ─── 工单（管理端）────────────────────────────────────────────────
    @GET("api/admin/feedback/issues")
    suspend fun adminFeedbackIssues(
        @Query("page") page: Int = 1,
        @Query("limit") limit: Int = 20,
        @Query("status") status: String? = null,
    ): AdminFeedbackListResp

    /**
     * Issue ids are Longs here, matching the user-side feedback calls, unlike the String user ids
     * in the admin user calls.
     */
    @GET("api/admin/feedback/issues/{id}")
    suspend fun adminFeedbackIssue(
        @Path("id") id: Long,
    ): AdminFeedbackDetailResp

    /**
     * Mirrors myFeedbackMessages under the admin prefix, with the same after_id default of 0 and
     * the same FeedbackMessagesResp type.
     */
    @GET("api/admin/feedback/issues/{id}/messages")
    suspend fun adminFeedbackMessages(
        @Path("id") id: Long,
        @Query("after_id") afterId: Long = 0,
    ): FeedbackMessagesResp

    @POST("api/admin/feedback/issues/{id}/messages")
    suspend fun adminFeedbackSendMessage(
        @Path("id") id: Long,
        @Body body: FeedbackSendReq,
    ): FeedbackSendResp

    /**
     * The new status goes in the PUT body rather than the path, and the call returns
     * AdminActionResp like the admin user actions.
     */
    @PUT("api/admin/feedback/issues/{id}/status")
    suspend fun adminFeedbackUpdateStatus(
        @Path("id") id: Long,
        @Body body: AdminFeedbackStatusReq,
    ): AdminActionResp

    @GET("api/admin/feedback/unread-count")
    suspend fun adminFeedbackUnread(): UnreadCountResp
}
