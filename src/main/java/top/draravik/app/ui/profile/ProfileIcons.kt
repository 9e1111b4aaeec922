/*
 * Gives each Profile-page entry a role-named handle (System, Host, NotifFilter and so on) for a
 * Material icon, so screens refer to the role and the concrete icon can be swapped here in one
 * place.
 */
package top.draravik.app.ui.profile

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.KeyboardArrowRight
import androidx.compose.material.icons.automirrored.filled.TrendingUp
import androidx.compose.material.icons.filled.Dns
import androidx.compose.material.icons.filled.Download
import androidx.compose.material.icons.filled.FilterList
import androidx.compose.material.icons.filled.Info
import androidx.compose.material.icons.filled.NewReleases
import androidx.compose.material.icons.filled.PhoneAndroid

/** 我的页各条目使用的图标。 */
object ProfileIcons {
    val System = Icons.Filled.PhoneAndroid
    /**
     * ChevronRight and ChartUp use the auto-mirrored icon sets, which flip horizontally in
     * right-to-left layouts; the others keep one orientation.
     */
    val ChevronRight = Icons.AutoMirrored.Filled.KeyboardArrowRight
    val Info = Icons.Filled.Info
    val NotifNew = Icons.Filled.NewReleases
    val ChartUp = Icons.AutoMirrored.Filled.TrendingUp
    val Download = Icons.Filled.Download
    val NotifFilter = Icons.Filled.FilterList
    val Host = Icons.Filled.Dns
}
