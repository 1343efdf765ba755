package app.keymap

import app.callback.VpnSessionHolder
import app.connection.GatewayConnection
import app.connection.TunnelSocket
import app.log.PrefixedLogger
import app.socket.BaseSocket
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
     * Holds accepted sockets once their tunnel has started connecting.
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
        val ref = tcpSocket.networkSocket.value
        // The client's source port selects the tunnel entry for this connection.
        val port = ref?.remoteAddress?.port?.toShort() ?: return
        // With no address or no mapped entry, return before any tunnel is made.
        val entry = ShortKeyedMap.instance.get(port) ?: return
        val tunnel: BaseSocket = TunnelSocket(
            gateway,
            entry,
            tcpSocket,
        )
        tunnel.logger.log("Connecting to ${tunnel.url}?${tunnel.buildQuery()}")
        val base: BaseSocket = tunnel
        base.socket.connect()
        // A socket is added only after connect() has been issued.
        connections.add(tcpSocket)
    }
}
