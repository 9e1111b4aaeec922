@file:JvmName("GoldAlertAppKt")

package top.draravik.app

import android.app.Application
import top.draravik.app.di.AppContainer

/**
 * Throws ClassCastException unless the Application is a GoldAlertApp.
 */
val Application.appContainer: AppContainer
    get() = (this as GoldAlertApp).container
