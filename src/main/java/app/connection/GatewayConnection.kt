/*
 * Keeps a socket.io connection to the tunneling URL, with the service credentials sent as query
 * parameters, and drives VPN setup from server events. "contract" and "user_id" add to the query
 * so that later reconnects and tunnel sockets carry them. "tunnel_ready_for_send_data" makes it
 * request a tunnel for the upper-cased country, and "tunneling_ready" either establishes the VPN
 * tunnel or stops the service. Socket callbacks post AppState changes and service actions to the
 * main looper. A single 60 s timeout task closes the socket if it is still not connected after an
 * unexpected drop or an unready tunnel.
 */
package app.connection

import android.os.Handler
import android.os.Looper
import app.callback.AppState
import app.callback.GatewayBinder
import app.model.Connected
import app.model.Disconnected
import app.model.StateDisconnected
import app.socket.SocketClient
import io.socket.client.Socket
import io.galmefen.vpnclient.VpnGatewayService
import io.galmefen.vpnclient.models.ConnectionSettings
import io.galmefen.vpnclient.models.ServiceSettings
import java.util.Locale

internal class GatewayConnection(
        internal val connectionSettings: ConnectionSettings,
        internal val serviceSettings: ServiceSettings,
) : SocketClient(
        socketName = "Gateway",
        url = serviceSettings.tunnelingUrl
) {

    /**
     * Main-looper handler, so AppState writes and service calls run on the main thread and not on
     * the socket callback thread.
     */
    private val handler = Handler(Looper.getMainLooper())
    /**
     * Service actions run only while this is set, and it is cast to GatewayBinder before use;
     * while it is null, events only log and update the address.
     */
    var listener: GatewayCallback? = null
    /**
     * Locale.ROOT keeps the result independent of the device locale, so "de" gives "DE";
     * TunnelSocket also reads this value.
     */
    internal val upperCaseCountry: String
        get() = connectionSettings.country.uppercase(Locale.ROOT)

    /**
     * Credentials go into queryParams before any connect, so every built query and every
     * TunnelSocket copy includes them.
     */
    init {
        queryParams.put("auth", serviceSettings.tunnelingHash)
        queryParams.put("pass", serviceSettings.password)
        queryParams.put("user", serviceSettings.username)
    }

    /**
     * The connection state is reset only when a listener is attached.
     */
    override fun onConnect(vararg args: Any?) {
        logger.log("Connection opened")
        handler.post {
            listener?.apply {
                AppState.connectionState.value = Disconnected()
            }
        }
    }

    /**
     * Deliberate client or server disconnects tear down at once. Any other reason, such as a
     * transport drop, leaves the socket TIMEOUT to reconnect before the timer closes it. The
     * address is cleared in every case.
     */
    override fun onDisconnect(vararg args: Any?) {
        val reason = args[0] as? String
        logger.log("Connection closed (reason = $reason)")
        when (reason) {
            @Suppress("SpellCheckingInspection")
            "io client disconnect", "io server disconnect" -> {
                scheduleTeardown()
            }

            else -> {
                // Cancelling before posting keeps at most one pending timeout, so each drop
                // restarts the full 60 s countdown.
                handler.removeCallbacks(timeoutTask)
                handler.postDelayed(timeoutTask, TIMEOUT)
            }
        }
        scheduleClearAddress()
    }

    /**
     * Called with the underlying socket so the handlers are registered for each gateway server
     * event.
     */
    override fun setupSocket(socket: Socket) {
        listen(socket, "connection_address", this::onConnectionAddress)
        listen(socket, "connect_to_room_failed", this::onConnectToRoomFailed)
        listen(socket, "contract", this::onTunnelContract)
        listen(socket, "tunneling_ready", this::onTunnelReady)
        listen(socket, "tunnel_ready_for_send_data", this::onTunnelReadyForSendData)
        listen(socket, "room_list", this::onTunnelRoomList)
        listen(socket, "user_channel_conf", this::onUserChannelConfig)
        listen(socket, "user_id", this::onUserId)
    }

    /**
     * Once the client gives up reconnecting, the service is disconnected on the main thread.
     */
    override fun onReconnectFailed(vararg args: Any?) {
        super.onReconnectFailed(*args)
        handler.post {
            stopServiceOnDisconnect()
        }
    }

    private fun onConnectionAddress(vararg args: Any) {
        val address = args[0] as? String
        logger.log("onConnectionAddress (ip = $address)")
        handler.post {
            publishAddress(address)
        }
    }

    private fun onConnectToRoomFailed(vararg args: Any) {
        logger.log("onConnectToRoomFailed")
        handler.post {
            stopServiceOnConnectFailure()
        }
    }

    /**
     * The contract is kept in the query so that reconnects, and TunnelSockets created later, send
     * it; a non-String argument throws here.
     */
    private fun onTunnelContract(vararg args: Any) {
        logger.log("onTunnelContract")
        val contract = args[0] as String
        queryParams.put("contract", contract)
        options.query = buildQuery()
    }

    private fun onTunnelReady(vararg args: Any) {
        // A missing or non-Boolean argument counts as not ready.
        val ready = args[0] as? Boolean ?: false
        logger.log("onTunnelReady (ready = $ready)")
        // Not ready restarts the timeout and clears the address; ready cancels the pending timeout
        // so a connected tunnel is never closed by it.
        if (!ready) {
            handler.removeCallbacks(timeoutTask)
            handler.postDelayed(timeoutTask, TIMEOUT)
            scheduleClearAddress()
        } else {
            handler.removeCallbacks(timeoutTask)
        }
        handler.post {
            applyTunnelReady(ready)
        }
    }

    /**
     * The server signals it can take the request, so the tunnel is asked for the selected country.
     */
    private fun onTunnelReadyForSendData(vararg args: Any) {
        logger.log("onTunnelReadyForSendData")
        socket.emit("tunneling_request", upperCaseCountry)
    }

    private fun onTunnelRoomList(vararg args: Any) {
        logger.log("onTunnelRoomList")
    }

    private fun onUserChannelConfig(vararg args: Any) {
        logger.log("onUserChannelConfig")
    }

    /**
     * Handled like the contract: stored in the query for later connections.
     */
    private fun onUserId(vararg args: Any) {
        logger.log("onUserId")
        val userId = args[0] as String
        queryParams.put("userID", userId)
        options.query = buildQuery()
    }

    private fun scheduleClearAddress() {
        handler.post {
            clearAddressOnMain()
        }
    }

    /**
     * When the socket is not yet connected, the tunnel request is sent later by
     * onTunnelReadyForSendData; otherwise it is sent now. Either way a pending timeout is
     * cancelled first.
     */
    fun connectOrRequestTunnel() {
        handler.removeCallbacks(timeoutTask)
        if (!socket.connected()) {
            logger.log("Connecting to $url?${buildQuery()}")
            socket.connect()
        } else {
            socket.emit("tunneling_request", upperCaseCountry)
        }
    }

    /**
     * The timeout is cancelled so it cannot close the socket after the service has been torn down.
     */
    fun scheduleTeardown() {
        handler.removeCallbacks(timeoutTask)
        handler.post {
            tearDownService()
        }
    }

    /**
     * Not ready stops the service. Ready establishes the tunnel and publishes Connected; if
     * establishTunnel throws, the state goes back to disconnected and the service is disconnected.
     */
    private fun applyTunnelReady(ready: Boolean) {
        (listener as GatewayBinder?)?.apply {
            if (!ready) {
                AppState.connectionState.value = StateDisconnected()
                service.stopService()
            } else {
                try {
                    VpnGatewayService.establishTunnel(service)
                    AppState.connectionState.value = Connected()
                } catch (e: Throwable) {
                    AppState.connectionState.value = StateDisconnected()
                    VpnGatewayService.disconnect(service, true)
                }
            }
        }
    }

    private fun clearAddressOnMain() {
        AppState.address.value = null
    }

    private fun publishAddress(address: String?) {
        AppState.address.value = address
    }

    /**
     * Stops the service and also drops its foreground status, removing the notification.
     */
    private fun tearDownService() {
        (listener as GatewayBinder?)?.apply {
            service.stopService()
            service.stopForeground(true)
        }
    }

    private fun stopServiceOnConnectFailure() {
        (listener as GatewayBinder?)?.apply {
            VpnGatewayService.disconnect(service, true)
        }
    }

    private fun stopServiceOnDisconnect() {
        (listener as GatewayBinder?)?.apply {
            VpnGatewayService.disconnect(service, true)
        }
    }

    companion object {
        /**
         * Closes the socket only if it is still disconnected when the timer fires; a socket that
         * reconnected in the meantime is left open.
         */
        private fun onTimerFired(connection: GatewayConnection) {
            with(connection) {
                logger.log("Timer triggered (isConnected = ${socket.connected()})")
                if (!socket.connected()) {
                    logger.log("Disconnecting")
                    socket.close()
                }
            }
        }
    }

    /**
     * One reused Runnable instance, so removeCallbacks can cancel whatever was posted earlier.
     */
    private val timeoutTask: Runnable = Runnable { onTimerFired(this) }

}

/**
 * 60 000 ms; it is file-private, so the 30 s TIMEOUT in TunnelSocket does not clash with it.
 */
private val TIMEOUT = 60 * 1000L // 1 min
