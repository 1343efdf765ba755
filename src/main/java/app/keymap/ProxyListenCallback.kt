package app.keymap

import app.callback.VpnSessionHolder
import app.connection.GatewayConnection
import app.connection.TunnelSocket
import app.log.PrefixedLogger
import com.koushikdutta.async.AsyncServerSocket
import com.koushikdutta.async.AsyncSocket
import com.koushikdutta.async.callback.ListenCallback

internal class ProxyListenCallback(
    val gateway: GatewayConnection,
    session: VpnSessionHolder?,
) : ListenCallback {
    /**
     * Created by ProxyLoggerProvider on first use.
     */
    private val logger: PrefixedLogger by lazy(ProxyLoggerProvider)
    /**
     * Holds accepted sockets from when their tunnel has started connecting until they close.
     */
    private val connections: MutableList<TcpSocket> = mutableListOf()
    private var serverSocket: AsyncServerSocket? = null

    override fun onCompleted(ex: Exception?) {
        logger.log("onCompleted")
    }

    override fun onListening(socket: AsyncServerSocket?) {
        logger.log("onListening")
    }

    override fun onAccepted(socket: AsyncSocket) {
        logger.log("onAccepted")
        val tcpSocket = TcpSocket(socket)
        // The client's source port selects the tunnel entry for this connection.
        val port = tcpSocket.networkSocket.value?.remoteAddress?.port?.toShort() ?: return tcpSocket.close()
        // With no address or no mapped entry, the socket is closed before any tunnel is made.
        val entry = ShortKeyedMap.instance.get(port) ?: return tcpSocket.close()
        val tunnel = TunnelSocket(
            gateway,
            entry,
            tcpSocket,
        )
        tunnel.logger.log("Connecting to ${tunnel.url}?${tunnel.buildQuery()}")
        tunnel.socket.connect()
        // A socket is added only after connect() has been issued, and removed once it closes.
        connections.add(tcpSocket)
        socket.setClosedCallback { connections.remove(tcpSocket) }
    }
}
