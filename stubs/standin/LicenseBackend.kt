// Stand-in for the licence and payment backend behind BackendVerifier: an HTTP server on this
// machine that refuses every request with 403. Point the app at it with the JVM system property
// evtalin.backend.url (BackendVerifier.BACKEND_URL_PROPERTY).
package standin

import java.net.InetAddress
import java.net.ServerSocket
import kotlin.concurrent.thread

class LicenseBackend : AutoCloseable {
    private val server = ServerSocket(0, 16, InetAddress.getLoopbackAddress())
    /** Request lines received, such as "POST /paypal/create HTTP/1.1". */
    val requests = java.util.concurrent.CopyOnWriteArrayList<String>()
    val url = "http://127.0.0.1:${server.localPort}"

    init {
        thread(isDaemon = true, name = "license-backend") {
            while (!server.isClosed) {
                val socket = runCatching { server.accept() }.getOrNull() ?: break
                socket.use {
                    val input = it.getInputStream().bufferedReader()
                    val headers = generateSequence { input.readLine() }.takeWhile { line -> line.isNotEmpty() }.toList()
                    headers.firstOrNull()?.let(requests::add)
                    val length = headers.firstOrNull { h -> h.startsWith("Content-Length:", true) }
                        ?.substringAfter(':')?.trim()?.toIntOrNull() ?: 0
                    repeat(length) { input.read() }
                    val body = """{"error":"forbidden"}"""
                    it.getOutputStream().write(
                        ("HTTP/1.1 403 Forbidden\r\nContent-Type: application/json\r\n" +
                            "Content-Length: ${body.length}\r\nConnection: close\r\n\r\n$body").toByteArray()
                    )
                }
            }
        }
    }

    override fun close() = server.close()
}
