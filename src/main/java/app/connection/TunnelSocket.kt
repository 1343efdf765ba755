/*
 * Carries one intercepted TCP connection, a ConnectionEntry destination with its TcpSocket, over a
 * separate socket.io connection to the connection manager URL. The query copies the gateway's
 * parameters, then adds the country, a random connection ID, the host and the port. On connect it
 * attaches a callback to the TcpSocket, resumes it and arms a 30 s timeout. Incoming "tcp_data"
 * messages carry an event field (connect, ready, data, close, pause, drain) that drives the TCP
 * side. Outgoing messages go through emitEvent, where a writer function fills the JSON payload.
 */
package app.connection

import android.os.Handler
import android.os.Looper
import app.keymap.TcpSocket
import app.packet.ConnectionEntry
import app.socket.SocketClient
import io.socket.client.Socket
import org.json.JSONObject

internal class TunnelSocket(
        private val gateway: GatewayConnection,
        private val entry: ConnectionEntry,
        private val tcpSocket: TcpSocket,
) : SocketClient(
        socketName = "TunnelSocket",
        url = gateway.serviceSettings.connManagerUrl
) {
    private val handler = Handler(Looper.getMainLooper())
    /**
     * Generated once, on first access during init, so the query and every ConnectionIdWriter
     * payload share the same ID.
     */
    val connectionId: String by lazy(UuidSupplier)
    /**
     * Set by the "connect" event and never reset here.
     */
    var tcpConnected = false
    /**
     * Handed to tcpSocket on connect and detached again in closeTunnel.
     */
    private val tcpCallback = ConnectionHolder(this)
    private val timeoutTask: Runnable = Runnable { onTimerFired(this) }

    val country: String get() = gateway.upperCaseCountry

    init {
        // Copies the gateway credentials, plus any contract and userID collected so far, then adds
        // the per-connection keys, the connection's original destination among them.
        queryParams.putAll(gateway.queryParams)
        queryParams.put("country", country)
        queryParams.put("connectionID", connectionId)
        queryParams.put("host", entry.host)
        // Masking with 0xFFFF reads the port as unsigned: a stored -1 becomes 65535, and 443 stays
        // 443.
        queryParams.put("port", (entry.port.toInt() and 0xFFFF).toString())
    }

    /**
     * Arms the timeout before the TCP side starts, so the tunnel is closed if the socket is not
     * connected 30 s later.
     */
    override fun onConnect(vararg args: Any?) {
        logger.log("Connection opened")
        handler.removeCallbacks(timeoutTask)
        handler.postDelayed(timeoutTask, TIMEOUT)
        tcpSocket.callback = tcpCallback
        tcpSocket.resume()
    }

    /**
     * The timer is cancelled and the local TCP socket closed, so a dropped tunnel never leaves the
     * TCP side open.
     */
    override fun onDisconnect(vararg args: Any?) {
        val reason = args[0] as? String
        logger.log("Connection closed (reason = $reason)")
        handler.removeCallbacks(timeoutTask)

        tcpSocket.close()

    }

    /**
     * A failed connect also closes the TCP side, so the local connection does not wait on a tunnel
     * that never opened.
     */
    override fun onConnectError(vararg args: Any?) {
        super.onConnectError(*args)
        tcpSocket.close()
    }

    override fun setupSocket(socket: Socket) {
        listen(socket, "tcp_data", this::onTcpData)
    }

    /**
     * Closes both sides only when the socket is still disconnected at expiry.
     */
    private fun onTimerFired(tunnel: TunnelSocket) {
        with(tunnel) {
            logger.log("Timer triggered (isConnected = ${socket.connected()})")
            if (!socket.connected()) {
                closeTunnel()
            }
        }
    }

    @Suppress("TooGenericExceptionCaught")
    private fun onTcpData(vararg args: Any) {
        try {
            val data = args[0] as JSONObject
            val event = data.optString("event")
            logger.log("onTcpData (event = $event)")
            when (event) {
                "connect" -> {
                    logger.log("TCP connection")
                    tcpConnected = true
                }

                "ready" -> {
                    logger.log("TCP connection ready")
                    handler.removeCallbacks(timeoutTask)

                    // Buffered bytes are sent as a "data" event; tcpSocket.markReady runs only
                    // when nothing is pending, because emitEvent returns a non-null Boolean.
                    pendingData?.also {
                        emitEvent("data", PacketBytesWriter(it))
                    } ?: tcpSocket.markReady()
                }

                "data" -> {
                    (data.opt("pakg") as? ByteArray)?.let {
                        logger.log("Writing TCP data (${it.size} bytes)")
                        emitEvent("pause", ConnectionIdWriter(this))
                        tcpSocket.write(it)
                    }
                }

                "close" -> {
                    logger.log("Close TCP connection")
                    tcpSocket.close()
                }

                "pause" -> {
                    logger.log("Pause TCP connection")
                    tcpSocket.pause()
                }

                "drain" -> {
                    logger.log("Resume TCP connection")
                    tcpSocket.resume()
                }
            }
        } catch (e: Throwable) {}
    }

    /**
     * Returns false when building or emitting throws. With a null writer, the payload holds only
     * the event name.
     */
    fun emitEvent(event: String, writer: ((JSONObject) -> Unit)?): Boolean {
        return try {
            logger.log("Emitting event $event")
            JSONObject().also { data ->
                data.put("event", event)
                writer?.invoke(data)
                socket.emit("tcp_data", data)
            }
            true
        } catch (e: Throwable) {
            false
        }
    }

    /**
     * The callback is cleared first, so closing the TCP socket no longer reaches this tunnel.
     */
    private fun closeTunnel() {
        tcpSocket.callback = null
        tcpSocket.close()
        logger.log("Disconnecting")
        socket.close()
    }

    /**
     * Bytes to send once the server reports "ready"; this class never assigns it.
     */
    var pendingData: ByteArray? = null

}

/**
 * 30 000 ms, file-private to this file.
 */
private val TIMEOUT = 30 * 1000L // 30 s
