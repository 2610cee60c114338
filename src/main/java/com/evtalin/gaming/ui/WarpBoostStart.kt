/*
 * Starts the VPN controller with the given WARP profile.
 */
package com.evtalin.gaming.ui

import com.evtalin.gaming.data.WarpClient
import com.evtalin.gaming.data.WarpVpnController

internal suspend fun startWarpVpn(profile: WarpClient.WarpProfile) {
    WarpVpnController.start(profile)
}
