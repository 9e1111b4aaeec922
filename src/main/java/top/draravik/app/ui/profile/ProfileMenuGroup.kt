/*
 * Builds a three-item grid menu for membership, subscription activation and friend invites. Each
 * tap passes the matching ProfileRoutes constant to onOpen, so the caller decides how to navigate.
 */
package top.draravik.app.ui.profile

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.GroupAdd
import androidx.compose.material.icons.filled.Redeem
import androidx.compose.material.icons.filled.WorkspacePremium
import androidx.compose.runtime.Composable

@Composable fun ColumnScope.ProfileMenuGroup(onOpen:(String)->Unit) { GridMenu(listOf(GridItem("开通会员", Icons.Filled.WorkspacePremium, { onOpen(ProfileRoutes.MEMBERSHIP) }), GridItem("激活订阅", Icons.Filled.Redeem, { onOpen(ProfileRoutes.ACTIVATE) }), GridItem("邀请好友", Icons.Filled.GroupAdd, { onOpen(ProfileRoutes.INVITE) }))) }
