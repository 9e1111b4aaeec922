/*
 * Exposes the application-wide AppContainer to Compose in two ways: appContainer() reads it
 * straight from the Application via the current context and needs no provider, while
 * provideAppContainer publishes it through LocalAppContainer.
 */
package top.draravik.app.ui

import android.app.Application
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.staticCompositionLocalOf
import androidx.compose.ui.platform.LocalContext
import top.draravik.app.di.AppContainer
import top.draravik.app.appContainer

/**
 * Having no default here means reading LocalAppContainer outside provideAppContainer throws at
 * composition time.
 */
val LocalAppContainer = staticCompositionLocalOf<AppContainer> {
    error("AppContainer 未提供")
}

/**
 * 从 Compose 树中获取全局 AppContainer
 *
 * 使用方式: val container = appContainer()
 */
@Composable
fun appContainer(): AppContainer {
    val context = LocalContext.current
    val app = context.applicationContext as Application
    return app.appContainer
}

/**
 * 将全局 AppContainer 注入 Compose CompositionLocal 树
 *
 * 适用于需要在深层组件中通过 CompositionLocal 获取依赖的场景
 */
@Composable
fun provideAppContainer(content: @Composable () -> Unit) {
    val context = LocalContext.current
    val container = (context.applicationContext as Application).appContainer
    // A static local recomposes all of content if the provided container instance changes.
    CompositionLocalProvider(LocalAppContainer provides container) {
        content()
    }
}
