/*
 * Android VPN service whose owner is the controller's shared WireGuard backend.
 */
package com.evtalin.gaming.data

import com.wireguard.android.backend.GoBackend

class WarpVpnService : GoBackend.VpnService() {
    init {
        setOwner(WarpVpnController.backend())
    }
}
