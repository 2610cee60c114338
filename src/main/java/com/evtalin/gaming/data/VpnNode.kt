/*
 * Holds one VPN node's label, host, UDP port and optional token.
 */
package com.evtalin.gaming.data

data class VpnNode(
    val label: String,
    val host: String,
    val port: Int,
    val token: String = ""
)
