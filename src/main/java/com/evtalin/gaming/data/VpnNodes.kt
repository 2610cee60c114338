/*
 * Parses newline-separated "label|host|port|token" lines into nodes, skipping malformed lines.
 */
package com.evtalin.gaming.data

object VpnNodes {
    fun parse(raw: String?): List<VpnNode> {
        if (raw.isNullOrBlank()) return emptyList()
        return raw.split('\n').mapNotNull { line ->
            val parts = line.split('|').map { it.trim() }
            if (parts.size < 3) return@mapNotNull null
            val port = parts[2].toIntOrNull() ?: return@mapNotNull null
            // Trimming also strips a trailing carriage return. "a|b|70000" is dropped because the
            // port is out of range.
            if (parts[0].isBlank() || parts[1].isBlank() || port !in 1..65535) return@mapNotNull null
            VpnNode(parts[0], parts[1], port, parts.getOrElse(3) { "" })
        }
    }
}
