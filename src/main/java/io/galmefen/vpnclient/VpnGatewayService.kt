package io.galmefen.vpnclient

import android.content.Intent
import android.net.VpnService
import android.os.IBinder
import android.os.ParcelFileDescriptor
import app.callback.AppState
import app.callback.GatewayBinder
import app.callback.TunnelSession
import app.connection.GatewayConnection
import app.di.FileUtils
import app.di.CoroutineScopes
import app.di.SettingsParser
import cache.SettingsCache
import io.galmefen.vpnclient.models.ServiceSettings
import io.galmefen.vpnclient.models.ConnectionSettings
import kotlinx.coroutines.launch
import app.model.StateConnecting
import app.model.StateDisconnected

/** Implements [VpnService]. */
internal class VpnGatewayService : VpnService() {
  override fun onCreate() {
    super.onCreate()
    // Lets the static helpers and other callers reach the running service; onDestroy clears it
    // again.
    instance = this
  }

  override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
    when (intent?.action) {
      "connect" -> {
        // Without connection settings the service reports disconnected and stops any tunnel
        // instead of connecting.
        intent
          ?.getParcelableExtra<ConnectionSettings?>("connection")
          ?.also { connectionSettings ->
            AppState.connectionState.value = StateConnecting()
            startForeground(
              NOTIFICATION_ID,
              NotificationFactory.buildNotification(this, connectionSettings.notificationSettings)
            )
            val serviceSettings = SettingsParser.parse(SettingsCache(this).preferences.value, ServiceSettings::class)

            CoroutineScopes.uiScope.value.launch {
              // A previous connection is closed first, its events no longer reaching this service.
              gateway?.also { it.listener = null; it.socket.close() }
              stopTunnel()
              // The gateway must be stored before its tunneling_ready event calls establishTunnel,
              // which requires it to be non-null.
              gateway = GatewayConnection(connectionSettings, requireNotNull(serviceSettings)).also {
                it.listener = gatewayBinder
                it.connectOrRequestTunnel()
              }
            }
          }
          ?: run {
            AppState.connectionState.value = StateDisconnected()
            stopTunnel()
          }
      }

      "disconnect" -> disconnect(this, true)
    }

    // Asks the system to restart the service after it is killed; a restart intent may be null and
    // then matches no action.
    return START_STICKY
  }

  @JvmField
  var vpnInterface: ParcelFileDescriptor? = null

  @JvmField
  var tunnelSession: TunnelSession? = null

  @JvmField
  var gateway: GatewayConnection? = null

  @JvmField
  val gatewayBinder: GatewayBinder = GatewayBinder(this)

  override fun onDestroy() {
    super.onDestroy()
    // Passes false because the service is already being destroyed.
    disconnect(this, false)
    instance = null
  }

  override fun onBind(intent: Intent?): IBinder? = null

  /** Stops the tunnel and the service. */
  fun stopService() {
    stopTunnel()
    stopSelf()
  }

  /** Stops the tunnel. */
  fun stopTunnel(): Boolean = try {
      // Any error while stopping yields false instead of propagating.
      tunnelSession?.stop()
      vpnInterface?.let { FileUtils.close(it) }

      true
    } catch (e: Throwable) {
      false
    }

  companion object {
    private const val NOTIFICATION_ID = 1

    @JvmField
    var instance: VpnGatewayService? = null

    /**
     * Disconnect the connection and stop the [VpnService], optionally.
     * @param service the parent [VpnService]
     * @param stopService if `true` then [VpnService] will stop
     */
    @JvmStatic
    fun disconnect(
      service: VpnGatewayService,
      stopService: Boolean,
    ): Unit = AppState.run {
      // Leaves the state alone when it is already disconnected.
      if (connectionState.value !is StateDisconnected) {
        connectionState.value = StateDisconnected()
      }

      // Closing the socket ends the gateway connection; stopTunnel stops the device tunnel.
      service.gateway?.also { connection ->
        connection.logger.log("Disconnecting")
        connection.socket.close()
      }
      service.stopTunnel()

      if (stopService) service.stopSelf()
    }

    /**
     * Establish tunnel to the device.
     * @param service the parent [VpnService]
     */
    @JvmStatic
    fun establishTunnel(service: VpnGatewayService) {
      val gateway = requireNotNull(service.gateway)

      val vpnInterface: ParcelFileDescriptor? = service.Builder()
        .addAddress("10.1.1.1", 32)
        .addRoute("0.0.0.0", 0)
        .setBlocking(true)
        .establish()

      service.vpnInterface = vpnInterface

      // Throws if establish returned null, leaving no tunnel session.
      service.tunnelSession = TunnelSession(requireNotNull(vpnInterface?.fileDescriptor), gateway).also { it.start() }
    }
  }
}
