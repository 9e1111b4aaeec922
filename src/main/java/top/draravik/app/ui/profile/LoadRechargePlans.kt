/*
 * Awaits the recharge repository's plans call and discards whatever it returns.
 */
package top.draravik.app.ui.profile

import top.draravik.app.di.AppContainer

suspend fun loadRechargePlans(container: AppContainer) { container.rechargeRepo.plans(); };
