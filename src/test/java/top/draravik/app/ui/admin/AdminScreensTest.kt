package top.draravik.app.ui.admin

import androidx.compose.ui.test.hasScrollAction
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performScrollToNode
import androidx.compose.ui.test.performTextClearance
import androidx.compose.ui.test.performTextInput
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.RuleChain
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import top.draravik.app.MainActivity
import top.draravik.app.testing.AppFixture
import top.draravik.app.testing.SignIn
import top.draravik.app.testing.clip
import top.draravik.stub.PushLog
import top.draravik.stub.User

@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w400dp-h1600dp")
class AdminScreensTest {
    private val compose = createAndroidComposeRule<MainActivity>()

    @get:Rule
    val chain: RuleChain = RuleChain.outerRule(SignIn("admin@test.local")).around(compose)

    private val stub get() = AppFixture.stub

    /**
     * Matches the whole text unless [substring] is set.
     */
    private fun waitFor(text: String, substring: Boolean = false) = compose.waitUntil(5_000) {
        compose.onAllNodesWithText(text, substring).fetchSemanticsNodes().isNotEmpty()
    }

    private fun click(text: String, substring: Boolean = false) {
        waitFor(text, substring)
        val node = compose.onAllNodesWithText(text, substring).onFirst()
        // Nodes in a scrolling column may lie below the window; outside one there is nothing to scroll.
        runCatching { node.performScrollTo() }
        node.performClick()
    }

    /**
     * Replaces the contents of the first editable field on screen with [text].
     */
    private fun type(text: String) = compose.onAllNodes(hasSetTextAction()).onFirst().run {
        performTextClearance()
        performTextInput(text)
    }

    private fun openAdmin(entry: String) {
        click("我的")
        click("管理员")
        click(entry)
    }

    /**
     * Sends a back press through the activity's dispatcher on the UI thread.
     */
    private fun back() = compose.runOnUiThread { compose.activity.onBackPressedDispatcher.onBackPressed() }

    /** Scrolls the screen's list to [text], waiting for a list that holds it (a search lands late). */
    private fun scrollTo(text: String) = compose.waitUntil(5_000) {
        // performScrollToNode throws while no scrollable node holds the text, so each failed
        // attempt counts as not yet and is retried until the 5 s wait ends.
        runCatching { compose.onAllNodes(hasScrollAction()).onFirst().performScrollToNode(hasText(text, substring = true)) }.isSuccess
    }

    @Test
    fun hubOpensEachAdminScreen() {
        click("我的")
        click("管理员")
        waitFor("今日收入")
        // Each pair is a hub entry and a text its screen shows; after each one, back must return
        // to the hub.
        listOf(
            "营收统计" to "累计收入",
            "用户管理" to "搜索邮箱或用户 ID…",
            "卡密发货" to "当前卡池（可发 / 预占中）",
            "故障补偿" to "补偿范围",
            "推送日志" to "搜索邮箱…",
            "服务器状态" to "证书剩余",
        ).forEach { (entry, shown) ->
            click(entry)
            waitFor(shown)
            back()
            waitFor("今日收入")
        }
    }

    @Test
    fun revenueShowsStatsFromTheServer() {
        openAdmin("营收统计")
        waitFor("累计收入")
        compose.onNodeWithText("用户总数").assertExists()
        // The revenue screen must show the stub's current user count.
        waitFor(stub.users.size.toString())
        compose.onNodeWithText("近 7 天").assertExists()
    }

    @Test
    fun usersSearchPageExtendTrialAndDelete() {
        // 21 seeded users plus the target make the 22 paging.test matches that the pager reports
        // over two pages.
        repeat(21) { i -> stub.users["pg$i"] = User("pg$i", "pg$i@paging.test", "user", "PG$i") }
        val target = User("tg1", "target@paging.test", "user", "TG1").also { stub.users[it.id] = it }
        openAdmin("用户管理")
        type("paging.test")
        click("搜索")
        waitFor("@paging.test", substring = true)
        scrollTo("1 / 2 · 共 22 人")
        click("下一页")
        waitFor("2 / 2 · 共 22 人")

        type("target@")
        click("搜索")
        waitFor("1 / 1 · 共 1 人")

        click("target@paging.test")
        click("延长会员")
        click("延长")
        waitFor("延长 30 天", substring = true)
        // One extension should add 30 days; checking against 29 leaves a day of slack.
        assertTrue((target.expiresAt ?: 0L) > System.currentTimeMillis() + 29L * 86_400_000)

        click("target@paging.test")
        click("发送体验")
        click("发送")
        waitFor("15 天体验", substring = true)
        // The 15-day trial adds to the extension, so about 45 days are expected, checked against
        // 44.
        assertTrue((target.expiresAt ?: 0L) > System.currentTimeMillis() + 44L * 86_400_000)

        click("target@paging.test")
        click("删除用户")
        click("删除")
        waitFor("没有找到用户")
        assertTrue(!stub.users.containsKey("tg1"))
    }

    @Test
    fun keysGenerateThenGrabOneWithItsShippingText() {
        openAdmin("卡密发货")
        waitFor("当前卡池（可发 / 预占中）")
        val before = stub.keyStock.size
        scrollTo("确认批量生成")
        type("3")
        click("确认批量生成")
        waitFor("已生成 3 张", substring = true)
        assertEquals(before + 3, stub.keyStock.size)

        scrollTo("核卡：")
        click("核卡：", substring = true)
        waitFor("已取 1 张", substring = true)
        // Exactly one key in the stock may carry grabbedAt after the single grab.
        val grabbed = stub.keyStock.single { it.grabbedAt != null }
        scrollTo(grabbed.code)
        click("复制发货文案")
        waitFor("已复制，去闲鱼粘贴")
        val shipping = clip()
        val tier = stub.plans.single { it.id == grabbed.tierId }.tierName
        // The shipping text doubles as the failure message, and it must hold both the key's code
        // and its plan's tier name.
        assertTrue(shipping, grabbed.code in shipping && tier in shipping)
    }

    @Test
    fun compensationPreviewsWithoutApplyingThenConfirmApplies() {
        val admin = stub.users.values.single { it.email == "admin@test.local" }
        val expiresBefore = admin.expiresAt
        openAdmin("故障补偿")
        compose.onNodeWithText("用户邮箱").performTextInput("admin@test.local")
        click("通用")
        click("预览")
        waitFor("将为 1 位用户补偿 3 天", substring = true)
        // The preview must leave the admin's expiry and the stub's compensation log untouched.
        assertEquals(expiresBefore, admin.expiresAt)
        assertTrue(stub.compensationLogs.isEmpty())

        click("发放补偿")
        click("确认")
        waitFor("补偿已发放")
        assertEquals(1, stub.compensationLogs.size)
        // Confirming writes one log entry and moves the expiry later; a null expiry counts as 0.
        assertTrue((admin.expiresAt ?: 0L) > (expiresBefore ?: 0L))
        waitFor("最近补偿记录")
    }

    @Test
    fun pushLogsSearchByEmailAndPage() {
        val at = System.currentTimeMillis()
        // Eleven logs for one email and one for another, with ids following the list's size.
        repeat(11) { stub.pushLogs += PushLog(stub.pushLogs.size + 1, "seen@logs.test", "浙商积存金", "high", 700.0, 690.0, "sent", at) }
        stub.pushLogs += PushLog(stub.pushLogs.size + 1, "other@logs.test", "浙商积存金", "low", 600.0, 610.0, "failed", at)
        openAdmin("推送日志")
        // A search sent while the first page is loading keeps its keyword but sends no request, so it
        // waits for that page.
        waitFor("other@logs.test")
        type("seen@")
        click("搜索")
        // The other email disappearing shows the search has been applied, before the seen entries
        // are checked.
        compose.waitUntil(5_000) { compose.onAllNodesWithText("other@logs.test").fetchSemanticsNodes().isEmpty() }
        waitFor("seen@logs.test")
        scrollTo("1 / 2 · 共 11 条")
        click("下一页")
        waitFor("2 / 2 · 共 11 条")
        compose.onNodeWithText("other@logs.test").assertDoesNotExist()
    }

    @Test
    fun systemShowsServerMetrics() {
        openAdmin("服务器状态")
        waitFor("证书剩余")
        compose.onNodeWithText("CPU").assertExists()
        compose.onNodeWithText("内存").assertExists()
        compose.onNodeWithText("磁盘").assertExists()
        waitFor("查询于", substring = true)
    }
}
