/*
 * Registers a new device with the WARP API and turns the JSON reply into a WireGuard profile; it
 * also ranks a fixed endpoint list by TCP connect time. register creates an X25519 key pair, posts
 * its public key with device details, then reads interface addresses, the first peer, its
 * endpoint, reserved bytes and account fields from the reply, filling gaps with defaults. The
 * resulting profile is cached in the object, so every later register call in the process returns
 * the same keys. configText renders a profile as config text, and probeEndpoints runs
 * independently of registration.
 */
package com.evtalin.gaming.data

import java.io.DataOutputStream
import java.io.InputStream
import java.net.HttpURLConnection
import java.net.InetSocketAddress
import java.net.Socket
import java.net.URL
import java.nio.charset.StandardCharsets
import java.security.SecureRandom
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.TimeZone
import java.util.UUID
import java.util.zip.GZIPInputStream
import org.bouncycastle.crypto.generators.X25519KeyPairGenerator
import org.bouncycastle.crypto.params.X25519KeyGenerationParameters
import org.bouncycastle.crypto.params.X25519PrivateKeyParameters
import org.bouncycastle.crypto.params.X25519PublicKeyParameters
import org.bouncycastle.util.encoders.Base64
import org.json.JSONObject

/**
 * Genera configuración Cloudflare WARP para WireGuard.
 */
object WarpClient {

    /**
     * Reserved is always three bytes and is written only into a comment line by configText;
     * measuredRttMs is set to 0 by registration.
     */
    data class WarpProfile(
        val privateKeyB64: String,
        val publicKeyB64: String,       // clave PUBLICA del dispositivo (no del peer)
        val serverPublicKey: String,
        val addressV4: String,
        val addressV6: String,
        val endpointHost: String,
        val endpointPort: Int,
        val reserved: ByteArray,        // 3 bytes
        val license: String?,
        val deviceId: String?,
        val token: String?,
        val measuredRttMs: Long,
    )

    /**
     * rttMs is the fastest of up to three TCP connects to port 443 of host; port is carried
     * through untimed.
     */
    data class EndpointRtt(val host: String, val port: Int, val rttMs: Long)

    // API de registro de WARP.
    private const val API_BASE = "https://api.cloudflareclient.com"

    // Endpoints de Cloudflare WARP nativos.
    private val ENDPOINTS = listOf(
        "",
        "",
        "",
        "",
        "",
        "",
        "",
        "",
    )

    /** Mide el RTT de los endpoints sobre TCP/443 (handshake real, no ICMP)
     *  y los ordena de menor a mayor. */
    fun probeEndpoints(): List<EndpointRtt> = ENDPOINTS.mapNotNull { endpoint ->
        val parts = endpoint.split(*charArrayOf())
        // Entries that do not split into exactly two parts, or whose second part is not an
        // integer, are skipped.
        if (parts.size != 2) return@mapNotNull null
        val host = parts[0]
        val port = parts[1].toIntOrNull() ?: return@mapNotNull null
        // Hosts where no connect succeeded yield null and are dropped, so the sorted list can be
        // shorter than endpointCount().
        measureTcpRtt(host)?.let { rtt -> EndpointRtt(host, port, rtt) }
    }.sortedBy { it.rttMs }

    /** Número de endpoints conocidos. */
    fun endpointCount(): Int = ENDPOINTS.size

    private fun measureTcpRtt(host: String): Long? {
        // 3 intentos; se queda con el menor tiempo de conexión.
        val samples = mutableListOf<Long>()
        repeat(3) {
            var socket: Socket? = null
            try {
                socket = Socket()
                // The timer starts before InetSocketAddress is built, so name resolution time is
                // included; the 1200 ms timeout bounds only the connect.
                val started = System.nanoTime()
                socket.connect(InetSocketAddress(host, 443), 1200)
                samples.add((System.nanoTime() - started) / 1_000_000L)
            } catch (_: Exception) {
                // Intento fallido: no aporta muestra.
            } finally {
                // Closing inside runCatching keeps a close failure from escaping the finally block
                // and ending the remaining tries.
                runCatching { socket?.close() }
            }
        }
        // Keeps the minimum sample, e.g. tries of 40 ms, 35 ms and a failure give 35; null when
        // all three fail.
        return samples.minOrNull()
    }

    private const val API_VERSION = ""
    private const val CLIENT_VERSION = ""
    private const val USER_AGENT = "1.1.1.1/6.38.9-5641 (Android 16.0.0)"
    private const val WARP_PUB = ""
    private fun normalizedOsVersion(): String {
        val raw = android.os.Build.VERSION.RELEASE
        // Pads the split parts to three numbers: one part "14" gives "14.0.0", two parts give
        // "x.y.0", and extra parts beyond three are dropped.
        val parts = raw.split(*charArrayOf()).filter { it.isNotBlank() }
        return when {
            parts.isEmpty() -> "14.0.0"
            parts.size == 1 -> "${parts[0]}.0.0"
            parts.size == 2 -> "${parts[0]}.${parts[1]}.0"
            else -> parts.take(3).joinToString(".")
        }
    }

    @Volatile private var cachedProfile: WarpProfile? = null

    /**
     * Synchronized so concurrent first calls do not each register a separate device; the volatile
     * cache is never cleared, so a failed registration is retried on the next call.
     */
    @Synchronized
    fun register(): WarpProfile {
        cachedProfile?.let { return it }
        val fresh = registerNew()
        cachedProfile = fresh
        return fresh
    }

    private fun registerNew(): WarpProfile {
        // 1) Generar keypair X25519
        val kpg = X25519KeyPairGenerator()
        kpg.init(X25519KeyGenerationParameters(SecureRandom()))
        val kp = kpg.generateKeyPair()
        // The casts hold because this generator produces X25519 parameters; the raw 32-byte keys
        // are then Base64 encoded.
        val priv = (kp.private as X25519PrivateKeyParameters)
        val pub = (kp.public as X25519PublicKeyParameters)
        val privB64 = String(Base64.encode(priv.encoded), StandardCharsets.US_ASCII)
        val pubB64 = String(Base64.encode(pub.encoded), StandardCharsets.US_ASCII)

        // 2) POST /v0aXXXX/reg
        val tsSdf = SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'", Locale.US).apply {
            timeZone = TimeZone.getTimeZone("UTC")
        }
        val payload = JSONObject().apply {
            put("fcm_token", "")
            // A new random install id is sent on every registration.
            put("install_id", UUID.randomUUID().toString())
            put("key", pubB64)
            put("locale", "")
            put("model", "EvtaLin Android")
            put("serial_number", "")
            put("", tsSdf.format(Date()))
            put("os_version", normalizedOsVersion())
            put("key_type", "curve25519")
            put("tunnel_type", "wireguard")
        }

        val url = URL("$API_BASE/v0a5641/reg")
        val conn = (url.openConnection() as HttpURLConnection).apply {
            requestMethod = "POST"
            setRequestProperty("CF-Client-Version", CLIENT_VERSION)
            setRequestProperty("User-Agent", USER_AGENT)
            setRequestProperty("Content-Type", "application/json; charset=UTF-8")
            setRequestProperty("Accept-Encoding", "gzip")
            setRequestProperty("Connection", "Keep-Alive")
            doOutput = true
            connectTimeout = 12_000
            readTimeout = 20_000
        }
        // The body must be written before responseCode is read, since reading the code sends the
        // request.
        DataOutputStream(conn.outputStream).use { it.write(payload.toString().toByteArray(StandardCharsets.UTF_8)) }

        val code = conn.responseCode
        val body = readBody(conn)
        // Any non-2xx code throws, quoting at most the first 160 characters of the reply body.
        if (code !in 200..299) {
            throw IllegalStateException("Registro WARP fallido ($code): ${body.take(160)}")
        }
        // An empty or malformed body makes JSONObject throw here.
        val resp = JSONObject(body)

        // 3) Extraer config
        val cfg = resp.optJSONObject("config") ?: throw IllegalStateException("WARP no devolvió configuración de túnel")
        // Direcciones de la interfaz del túnel.
        val iface = cfg.optJSONObject("interface")
        val addrSource = iface?.optJSONObject("addresses")
        // Addresses may come as a JSON object or as a comma-separated string; blank entries are
        // removed either way.
        val rawAddrs = if (addrSource != null) {
            listOf(addrSource.optString("", ""), addrSource.optString("", ""))
        } else {
            iface?.optString("addresses", "")?.split(',')?.map { it.trim() } ?: emptyList()
        }.filter { it.isNotBlank() }
        // The first entry containing a dot is taken as IPv4 and the first containing a colon as
        // IPv6.
        val ipv4 = rawAddrs.firstOrNull { it.contains('.') }
        val ipv6 = rawAddrs.firstOrNull { it.contains(':') }

        // Peer
        val peer = cfg.optJSONArray("peers")?.optJSONObject(0)
            ?: throw IllegalStateException("WARP no devolvió ningún peer")
        val endpoint = peer.optJSONObject("endpoint")
        // Checks the endpoint object's fields in order, then a plain endpoint string on the peer,
        // and uses a fixed host and port when all are blank.
        val rawEndpoint = endpoint?.optString("host", "")
            ?.ifBlank { endpoint.optString("", "") }
            ?.ifBlank { endpoint.optString("", "") }
            ?: peer.optString("endpoint", "")
        val epStr = rawEndpoint.ifBlank { "engage.cloudflareclient.com:2408" }
        val epHost: String
        val epPort: Int
        run {
            val original = epStr.trim()
            // Only a single colon is treated as host:port, e.g. "h:2408" gives host "h" and port
            // 2408; several colons, as in an IPv6 literal, keep the whole string as host.
            if (original.count { it == ':' } == 1) {
                val separator = original.lastIndexOf(':')
                val parsedPort = original.substring(separator + 1).toIntOrNull()
                if (parsedPort != null) {
                    epPort = parsedPort
                    epHost = original.substring(0, separator)
                } else {
                    // Without a parsable port, the first entry of the endpoint's ports array is
                    // used, or 2408 when that array is absent.
                    epPort = endpoint?.optJSONArray("ports")?.optInt(0) ?: 2408
                    epHost = original
                }
            } else {
                epPort = endpoint?.optJSONArray("ports")?.optInt(0) ?: 2408
                epHost = original
            }
        }

        // Reserved bytes del peer (o de la config si el peer no los trae)
        val reservedArr = peer.optJSONArray("reserved") ?: cfg.optJSONArray("reserved")
        // Missing values stay 0 and values past the third are ignored; toByte keeps the low eight
        // bits, so 200 is stored as -56.
        val reserved = ByteArray(3)
        if (reservedArr != null) {
            for (i in 0 until minOf(3, reservedArr.length())) {
                reserved[i] = reservedArr.optInt(i).toByte()
            }
        }

        // Falls back from public_key to publicKey, then to the built-in constant.
        val serverPub = peer.optString("public_key", "").ifBlank {
            peer.optString("publicKey", "")
        }.ifBlank { WARP_PUB }

        // Token opcional.
        val token = resp.optString("token", "").ifBlank {
            resp.optJSONObject("tokens")?.optString("access_token", "") ?: ""
        }
        // The account object's license wins; otherwise the top-level license string is used as is.
        val accountLicense = resp.optJSONObject("account")?.optString("license", "")?.takeIf { it.isNotBlank() }
            ?: resp.optString("license", "")
        return WarpProfile(
            privateKeyB64 = privB64,
            publicKeyB64 = pubB64,
            serverPublicKey = serverPub,
            addressV4 = ipv4?.substringBefore('/')?.takeIf { it.isNotBlank() } ?: "10.0.0.2",
            addressV6 = ipv6?.substringBefore('/') ?: "",
            endpointHost = epHost,
            endpointPort = epPort,
            reserved = reserved,
            license = accountLicense,
            deviceId = resp.optString("", "").takeIf { it.isNotBlank() },
            token = token.takeIf { it.isNotBlank() },
            measuredRttMs = 0L,
        )
    }

    /** Serializa el perfil a formato wg .conf estándar. */
    fun configText(profile: WarpProfile): String {
        val sb = StringBuilder()
        sb.append("[Interface]\n")
        sb.append("PrivateKey = ${profile.privateKeyB64}\n")
        // Blank addresses are left out, so a profile without IPv6 yields only the IPv4 address.
        sb.append("Address = ${listOf(profile.addressV4, profile.addressV6).filter { it.isNotBlank() }.joinToString(", ")}\n")
        sb.append("DNS = 1.1.1.1, 1.0.0.1\n")
        sb.append("\n")
        sb.append("\n")

        sb.append("[Peer]\n")
        sb.append("PublicKey = ${profile.serverPublicKey}\n")
        // Routes all IPv4 and IPv6 traffic through the peer.
        sb.append("AllowedIPs = 0.0.0.0/0, ::/0\n")
        sb.append("Endpoint = ${profile.endpointHost}:${profile.endpointPort}\n")
        sb.append("PersistentKeepalive = 25\n")
        // Masking with 0xFF turns stored bytes back into 0–255, so -56 prints as 200.
        sb.append("# WARP Reserved = ${profile.reserved.joinToString(",") { (it.toInt() and 0xFF).toString() }}\n")
        return sb.toString()
    }

    private fun readBody(conn: HttpURLConnection): String {
        // inputStream throws on error codes, so the error stream is tried next; with neither an
        // empty string is returned.
        val stream: InputStream = runCatching { conn.inputStream }.getOrNull() ?: conn.errorStream ?: return ""
        // The body is decompressed only when the server labels it gzip, matching the
        // Accept-Encoding request header.
        val input = if (conn.contentEncoding.equals("gzip", ignoreCase = true)) GZIPInputStream(stream) else stream
        val buf = java.io.ByteArrayOutputStream()
        val data = ByteArray(4096)
        while (true) {
            val n = input.read(data)
            if (n < 0) break
            buf.write(data, 0, n)
        }
        input.close()
        return String(buf.toByteArray(), StandardCharsets.UTF_8)
    }
}
