// Stand-in for the WireGuard tunnel library's Key (see stubs/com/wireguard/android/backend/GoBackend.kt):
// a 32-byte key read from its base64 text.
package com.wireguard.crypto

import java.util.Base64

data class Key(val base64: String) {
    init {
        val bytes = runCatching { Base64.getDecoder().decode(base64) }.getOrNull()
        require(bytes?.size == 32) { "Invalid key: '$base64'" }
    }
}
