// Stand-in for the WireGuard tunnel library's Config (see stubs/com/wireguard/android/backend/GoBackend.kt):
// reads the wg-quick text, an [Interface] section and [Peer] sections of "Key = Value" lines.
package com.wireguard.config

import com.wireguard.crypto.Key
import java.io.InputStream

class Peer(val publicKey: Key, val attributes: Map<String, String>)

class Config(val interfaceAttributes: Map<String, String>, val peers: List<Peer>) {
    companion object {
        /**
         * Bad input throws IllegalArgumentException here, whereas the real parse throws
         * BadConfigException; attributes stay lowercase-keyed strings rather than the real typed
         * Interface and Peer objects.
         */
        fun parse(stream: InputStream): Config {
            val sections = mutableListOf<Pair<String, MutableMap<String, String>>>()
            stream.bufferedReader().lineSequence().map { it.substringBefore('#').trim() }.filter { it.isNotEmpty() }.forEach { line ->
                if (line.startsWith("[") && line.endsWith("]")) {
                    sections += line.removeSurrounding("[", "]").lowercase() to mutableMapOf()
                } else {
                    val (key, value) = line.split("=", limit = 2).map { it.trim() }.takeIf { it.size == 2 }
                        ?: throw IllegalArgumentException("Bad line: $line")
                    (sections.lastOrNull() ?: throw IllegalArgumentException("Line outside a section: $line")).second[key.lowercase()] = value
                }
            }
            val iface = sections.filter { it.first == "interface" }.singleOrNull()?.second
                ?: throw IllegalArgumentException("Exactly one [Interface] is needed")
            Key(iface["privatekey"] ?: throw IllegalArgumentException("Missing PrivateKey"))
            val peers = sections.filter { it.first == "peer" }.map { (_, attrs) ->
                Peer(Key(attrs["publickey"] ?: throw IllegalArgumentException("Missing PublicKey")), attrs)
            }
            return Config(iface, peers)
        }
    }
}
