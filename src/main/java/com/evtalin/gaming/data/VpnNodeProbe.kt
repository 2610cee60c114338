/*
 * Measures round-trip time to a VPN node over UDP. Each probe sends a 9-byte packet holding a type
 * byte and a millisecond timestamp. It counts the probe only if the node echoes both values back.
 * The results are then folded into a PingResult, or into a failed PingResult carrying a Spanish
 * message when no socket, no address or no reply is available.
 */
package com.evtalin.gaming.data

import java.net.DatagramPacket
import java.net.DatagramSocket
import java.net.InetAddress
import java.nio.ByteBuffer
import kotlin.math.roundToLong
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

object VpnNodeProbe {
    const val TYPE_IP: Byte = 1
    const val TYPE_PROBE: Byte = 2

    suspend fun probe(node: VpnNode, count: Int = 4): PingResult = withContext(Dispatchers.IO) {
        val samples = mutableListOf<Long>()
        var failed = 0
        val socket = runCatching { DatagramSocket() }.getOrNull()
            ?: return@withContext PingResult(node.label, count, 0, 0, 0, count, 0, "Sin socket UDP")
        // Each receive waits at most 2 seconds before throwing, so a silent node costs about count
        // × 2 s, which is roughly 8 s for the default 4 probes.
        socket.soTimeout = 2_000
        try {
            // A host that cannot be resolved gives a failed result, like the other error paths.
            val address = runCatching { InetAddress.getByName(node.host) }.getOrNull()
                ?: return@withContext PingResult(node.label, count, 0, 0, 0, count, 0, "Nodo no encontrado")
            repeat(count) {
                // Paquete: tipo (1 byte) + marca de tiempo (8 bytes); el nodo debe devolverlo igual
                val nonce = System.currentTimeMillis()
                // 9 bytes is 1 type byte plus an 8-byte long.
                val message = ByteBuffer.allocate(9).put(TYPE_PROBE).putLong(nonce).array()
                val started = System.nanoTime()
                val ok = runCatching {
                    socket.send(DatagramPacket(message, message.size, address, node.port))
                    val responseData = ByteArray(64)
                    val response = DatagramPacket(responseData, responseData.size)
                    socket.receive(response)
                    // Replies longer than 64 bytes are truncated by the receive. Only the length,
                    // the first byte and the echoed timestamp are checked.
                    if (response.length < 9 || responseData[0] != TYPE_PROBE ||
                        ByteBuffer.wrap(responseData, 1, 8).long != nonce) {
                        error("Respuesta no valida")
                    }
                }.isSuccess
                // A timeout, send error or mismatch all land here as a lost probe. Elapsed
                // nanoseconds are rounded to whole ms, so 12.6 ms becomes 13.
                if (ok) samples.add(((System.nanoTime() - started) / 1_000_000.0).roundToLong()) else failed++
            }
        } finally {
            // Also runs when the address lookup returns early, so the socket is closed on that
            // path too.
            socket.close()
        }
        if (samples.isEmpty()) return@withContext PingResult(node.label, count, 0, 0, 0, failed, 0, "Nodo sin respuesta")
        // Samples of 10, 14 and 12 ms give a minimum of 10, an average of 12, a maximum of 14 and
        // a jitter of 4.
        PingResult(
            host = node.label,
            samples = count,
            minMs = samples.minOrNull() ?: 0,
            avgMs = (samples.sum().toDouble() / samples.size).roundToLong(),
            maxMs = samples.maxOrNull() ?: 0,
            lost = failed,
            jitterMs = (samples.maxOrNull() ?: 0) - (samples.minOrNull() ?: 0)
        )
    }
}
