/*
 * Unit-tests buildBody, which reads the compensation form's state values and either returns a
 * request body, or returns null and sets the view model's error. The tests step through each
 * refusal in turn, then compare the preview and apply bodies built from the same form.
 */
package top.draravik.app.ui.admin

import androidx.compose.runtime.mutableStateOf
import java.lang.reflect.Proxy
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import top.draravik.app.data.api.GoldApi
import top.draravik.app.data.repo.ProfileRepo
import top.draravik.app.ui.profile.AdminCompensationViewModel
import top.draravik.app.ui.profile.buildBody

class CompensationBodyTest {
    // buildBody never reaches the network; any call on this api fails the test.
    private val vm = AdminCompensationViewModel(
        ProfileRepo(Proxy.newProxyInstance(GoldApi::class.java.classLoader, arrayOf(GoldApi::class.java)) { _, m, _ ->
            error("unexpected call ${m.name}")
        } as GoldApi),
    )
    private val days = mutableStateOf("3")
    private val note = mutableStateOf("补偿说明")
    private val scope = mutableStateOf("single")
    private val email = mutableStateOf(" a@b.c ")

    private fun body(confirm: Boolean) = buildBody(days, note, vm, scope, email, confirm)

    @Test
    fun invalidInputBuildsNothingAndSaysWhy() {
        note.value = " "
        assertNull(body(confirm = false))
        assertEquals("请先填写补偿说明", vm.error)

        note.value = "补偿说明"
        // 3651 is one past the accepted 3650.
        days.value = "3651"
        assertNull(body(confirm = false))
        assertEquals("请输入 1~3650 的有效天数", vm.error)

        days.value = "3"
        email.value = "nobody"
        assertNull(body(confirm = false))
        assertEquals("请输入有效的用户邮箱", vm.error)

        // Other scopes need no email and send none.
        scope.value = "all"
        assertNull(body(confirm = false)!!.email)
    }

    @Test
    fun onlyTheConfirmedBodyApplies() {
        val preview = body(confirm = false)!!
        val apply = body(confirm = true)!!
        assertEquals(true, preview.dry_run)
        assertEquals(false, apply.dry_run)
        assertEquals("a@b.c", apply.email)
        // Apart from dry_run the two bodies are equal, so what is previewed is what gets applied.
        assertEquals(preview.copy(dry_run = false), apply)
    }
}
