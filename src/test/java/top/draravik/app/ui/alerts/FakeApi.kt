package top.draravik.app.ui.alerts

import android.os.Looper
import java.lang.reflect.Proxy
import org.robolectric.Shadows.shadowOf
import top.draravik.app.data.api.GoldApi

/** A GoldApi whose calls answer from [answer] by method name; a null answer fails the call. */
internal fun fakeApi(answer: (String, List<Any?>) -> Any?): GoldApi =
    Proxy.newProxyInstance(GoldApi::class.java.classLoader, arrayOf(GoldApi::class.java)) { _, method, args ->
        answer(method.name, args.orEmpty().toList()) ?: throw IllegalStateException("offline")
    } as GoldApi

/** Runs the main looper until [done] holds (view-model work resumes there after Dispatchers.IO). */
internal fun waitFor(done: () -> Boolean) {
    val end = System.currentTimeMillis() + 5_000
    while (!done()) {
        check(System.currentTimeMillis() < end) { "timed out" }
        Thread.sleep(5)
        shadowOf(Looper.getMainLooper()).idle()
    }
}
