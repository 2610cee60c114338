package com.evtalin.gaming.data

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Intent
import android.net.VpnService
import android.os.Build
import android.os.IBinder
import android.os.ParcelFileDescriptor
import androidx.core.app.NotificationCompat
import com.evtalin.gaming.MainActivity
import java.io.FileInputStream
import java.io.FileOutputStream
import java.io.IOException
import java.net.DatagramPacket
import java.net.DatagramSocket
import java.net.InetAddress
import java.net.PortUnreachableException
import java.net.SocketTimeoutException
import java.nio.ByteBuffer

/**
 * VpnService mínimo para los nodos de juego.
 *
 * Reenvío del túnel: paquetes IP del túnel → [1]+payload → UDP al backend;
 * lo recibido → escrito al túnel. Cabecera 1 byte por paquete
 * (1 = datos, 2 = sonda de latencia).
 */
class GameVpnService : VpnService() {

  companion object {
    private const val CHANNEL_ID = "evtalin_game_vpn"
    private const val NOTIFICATION_ID = 2403
  }

  private var tun: ParcelFileDescriptor? = null
  private var socket: DatagramSocket? = null
  private var forwardThread: Thread? = null
  private var receiveThread: Thread? = null
  private var probeThread: Thread? = null
  private var running = false
  private var destroyed = false
  private var currentLabel: String? = null
  private var currentRttMs: Long? = null

  override fun onBind(intent: Intent?): IBinder? {
    // Only the system's VPN binding gets a binder; any other bind returns null.
    return if (intent?.action == SERVICE_INTERFACE) super.onBind(intent) else null
  }

  override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
    when (intent?.action) {
      "com.evtalin.gaming.vpn.START" -> {
        val host = intent.getStringExtra("host")
        val port = intent.getIntExtra("port", 0)
        val label = intent.getStringExtra("label") ?: "Nodo"
        val game = intent.getStringExtra("game")
        // Started through startForegroundService: the service goes foreground before any check can
        // stop it, as the system requires.
        startForeground(NOTIFICATION_ID, notification(label))
        // A missing host or a port outside 1..65535 is rejected and the VPN is reported as down.
        if (host.isNullOrBlank() || port !in 1..65535) {
          GameVpnController.notifyState(false, null, null)
          stopSelf()
        } else {
          // The host lookup and the socket connect are network calls, which Android refuses on
          // the main thread.
          Thread { startVpn(host, port, label, game) }.start()
        }
      }
      "com.evtalin.gaming.vpn.STOP" -> stopSelf()
      else -> stopSelf()
    }
    // The service is not recreated after its process is killed.
    return START_NOT_STICKY
  }

  @Synchronized
  private fun startVpn(host: String, port: Int, label: String, game: String?) {
    // A tunnel already exists, so a second START is ignored, even one for another host. A START
    // whose setup thread runs after the service was destroyed opens nothing.
    if (tun != null || destroyed) return
    var descriptor: ParcelFileDescriptor? = null
    try {
      val builder = Builder()
        .setSession("EVTALIN Game VPN")
        .addAddress("10.11.0.2", 24)
        .addRoute("0.0.0.0", 0)
        .addDnsServer("1.1.1.1")
        .setMtu(1400)
      // Solo enrutar el juego elegido y la propia app; si un paquete falla,
      // tolerar y seguir.
      if (!game.isNullOrBlank()) {
        // addAllowedApplication throws for a package that is not installed; that failure is
        // dropped and setup continues.
        runCatching { builder.addAllowedApplication(game) }
      }
      runCatching { builder.addAllowedApplication(packageName) }
      descriptor = builder.establish()
      if (descriptor == null) {
        GameVpnController.notifyState(false, null, null)
        stopSelf()
        return
      }
      val address = InetAddress.getByName(host)
      val udp = DatagramSocket().also {
        it.connect(address, port)
        it.soTimeout = 3000
      }
      // The app's own package is routed through the tunnel, so this socket must be protected or
      // its datagrams would loop back into the tunnel.
      if (!protect(udp)) {
        udp.close()
        descriptor.close()
        GameVpnController.notifyState(false, null, null)
        stopSelf()
        return
      }
      // Fields are set only after establish and protect have both succeeded.
      tun = descriptor
      socket = udp
      running = true
      currentLabel = label
      currentRttMs = null
      startForeground(NOTIFICATION_ID, notification(label))
      GameVpnController.notifyState(true, label, null)

      val input = FileInputStream(descriptor.fileDescriptor)
      val output = FileOutputStream(descriptor.fileDescriptor)

      forwardThread = Thread {
        val buf = ByteArray(16384)
        try {
          while (running) {
            val read = input.read(buf)
            if (read <= 0) break
            // Each tunnel packet gets a 0x01 prefix, so a 1400-byte packet becomes a 1401-byte
            // datagram.
            val datagram = ByteBuffer.allocate(read + 1)
              .put(0x01).put(buf, 0, read).array()
            // A failed send (a network change, an unreachable port) drops this packet only.
            try { udp.send(DatagramPacket(datagram, datagram.size)) } catch (e: IOException) { }
          }
        } catch (e: Exception) {
        }
      }.also { it.start() }

      receiveThread = Thread {
        val buf = ByteArray(16384)
        try {
          while (running) {
            val packet = DatagramPacket(buf, buf.size)
            // A quiet link (nothing for 3 s) or an unreachable-port error does not end the tunnel.
            try { udp.receive(packet) } catch (e: SocketTimeoutException) { continue } catch (e: PortUnreachableException) { continue }
            if (packet.length < 1) continue
            when (buf[0].toInt()) {
              0x02 -> { // pong: medir RTT desde el timestamp que volvió
                // A pong is the 0x02 byte plus the 8-byte timestamp our own probe sent, so the RTT
                // depends only on this device's clock.
                if (packet.length >= 9) {
                  val sent = ByteBuffer.wrap(buf, 1, 8).long
                  val rtt = System.currentTimeMillis() - sent
                  // Negative results or results over 10 s are dropped, such as after a clock
                  // change.
                  if (rtt in 0..10000) {
                    currentRttMs = rtt
                    GameVpnController.notifyState(true, label, rtt)
                    runCatching {
                      // Posting again with the same id refreshes the notification text with the
                      // new RTT.
                      startForeground(NOTIFICATION_ID, notification(label))
                    }
                  }
                }
              }
              0x01 -> if (packet.length > 1) {
                output.write(buf, 1, packet.length - 1)
                output.flush()
              }
            }
          }
        } catch (e: Exception) {
        }
      }.also { it.start() }

      // Sonda de latencia cada 2 s.
      probeThread = Thread {
        try {
          while (running) {
            val stamp = System.currentTimeMillis()
            // The probe is 9 bytes: 0x02, then the send time in milliseconds as a big-endian long.
            val probe = ByteBuffer.allocate(9).put(0x02).putLong(stamp).array()
            try { udp.send(DatagramPacket(probe, probe.size)) } catch (e: IOException) { }
            Thread.sleep(2000)
          }
        } catch (e: Exception) {
        }
      }.also { it.start() }
    } catch (e: Exception) {
      // A tunnel that was already established is closed, so it captures no traffic.
      runCatching { descriptor?.close() }
      GameVpnController.notifyState(false, null, null)
      stopSelf()
    }
  }

  private fun notification(label: String): Notification {
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
      val channel = NotificationChannel(CHANNEL_ID, "EVTALIN Game VPN", NotificationManager.IMPORTANCE_LOW)
      getSystemService(NotificationManager::class.java)?.createNotificationChannel(channel)
    }
    val open = PendingIntent.getActivity(
      this,
      0,
      Intent(this, MainActivity::class.java),
      PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT
    )
    // The text becomes "Nodo: Madrid · 42 ms", or has no suffix before the first pong.
    val rtt = currentRttMs?.let { " · $it ms" } ?: ""
    return NotificationCompat.Builder(this, CHANNEL_ID)
      .setContentTitle("EVTALIN Game VPN")
      .setContentText("Nodo: $label$rtt")
      .setSmallIcon(android.R.drawable.ic_menu_manage)
      .setContentIntent(open)
      .setOngoing(true)
      .build()
  }

  @Synchronized
  private fun stopVpnInternal() {
    // The flag is cleared first so the loops exit. Closing the socket makes a blocked receive
    // throw, which ends that thread.
    running = false
    listOf(forwardThread, receiveThread, probeThread).forEach { it?.interrupt() }
    forwardThread = null
    receiveThread = null
    probeThread = null
    runCatching { socket?.close() }
    socket = null
    runCatching { tun?.close() }
    tun = null
    currentLabel = null
    currentRttMs = null
  }

  override fun onDestroy() {
    destroyed = true
    stopVpnInternal()
    GameVpnController.notifyState(false, null, null)
    super.onDestroy()
  }
}
