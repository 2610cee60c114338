package com.evtalin.gaming.data

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.Socket
import kotlin.math.roundToLong

/**
 * Estimates latency by measuring the time of TCP connects to well-known
 * public ports (53 / 853).
 */
class PingBooster {

    data class Target(val label: String, val host: String, val port: Int)

    /**
     * Setting "host:port" that sends every connect to one address instead of the target's (for
     * example a local listener); unset, the target's own host and port are used.
     */
    private fun address(target: Target): InetSocketAddress {
        val setting = System.getProperty(TARGET_PROPERTY) ?: return InetSocketAddress(target.host, target.port)
        return InetSocketAddress(setting.substringBeforeLast(':'), setting.substringAfterLast(':').toIntOrNull() ?: target.port)
    }

    val presets = listOf(
        Target("Cloudflare", "1.1.1.1", 53),
        Target("Google", "8.8.8.8", 53),
        Target("OpenDNS", "208.67.222.222", 53),
        Target("Quad9", "9.9.9.9", 53),
        Target("CF TLS", "1.1.1.1", 853)
    )

    /** Resolves the host, then opens and closes a connection to it. */
    suspend fun warmUp(target: Target): Result<Unit> = withContext(Dispatchers.IO) {
        /**
         * A resolve or connect failure comes back as a failed Result instead of being thrown.
         */
        runCatching {
            // Resolve the host name once
            InetAddress.getByName(address(target).hostString)
            // Open and close a TCP socket
            Socket().use { s ->
                s.connect(address(target), 2000)
            }
        }
    }

    /** Pick the target with the lowest average plus jitter; unreachable targets rank last. */
    suspend fun bestTarget(count: Int = 4): Target = withContext(Dispatchers.IO) {
        // Targets with no successful connect report avgMs 0 and rank last. If every target failed,
        // all tie and the first preset wins. Probes run one after another, each taking up to 2000
        // ms.
        presets.map { it to measure(it, count) }
            .minByOrNull { (_, r) -> if (r.avgMs == 0L) Long.MAX_VALUE else r.avgMs + r.jitterMs }
            ?.first
            ?: presets.first()
    }

    suspend fun measure(target: Target, count: Int = 8): PingResult = withContext(Dispatchers.IO) {
        val times = mutableListOf<Long>()
        var lost = 0
        repeat(count) {
            val start = System.nanoTime()
            val ok = runCatching {
                Socket().use { s ->
                    s.connect(address(target), 2000)
                }
            }.isSuccess
            // The time includes socket setup and is rounded to whole ms, e.g. 12_600_000 ns gives
            // 13.
            if (ok) times.add(((System.nanoTime() - start) / 1_000_000.0).roundToLong())
            else lost++
        }
        // This is reached when every attempt failed, or when count is 0. Zeroed timings mark the
        // target unreachable.
        if (times.isEmpty()) {
            PingResult(target.label, count, 0, 0, 0, lost, error = "Sin respuesta")
        } else {
            // Jitter is the spread max minus min. For example, 10, 14 and 30 ms give avg 18 and
            // jitter 20.
            PingResult(
                host = target.label,
                samples = count,
                minMs = times.minOrNull() ?: 0,
                avgMs = (times.sum().toDouble() / times.size).roundToLong(),
                maxMs = times.maxOrNull() ?: 0,
                lost = lost,
                jitterMs = (times.maxOrNull() ?: 0) - (times.minOrNull() ?: 0)
            )
        }
    }

    companion object {
        const val TARGET_PROPERTY = "evtalin.ping.target"
    }
}
