/*
 * All creating overloads end in the no-argument createSocket, so every socket is handed to protect
 * before it binds or connects. The host-name overloads first resolve the name with
 * InetAddress.getByName. When no service instance exists, the socket is returned unprotected. One
 * shared factory lives in the companion.
 */
package app.bypass

import io.galmefen.vpnclient.VpnGatewayService
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.Socket
import javax.net.SocketFactory

/**
 * Makes sockets that the running VPN service protects before they connect, so that the SDK's own
 * traffic leaves outside the tunnel.
 */
class VpnSocketFactory : SocketFactory() {
    override fun createSocket(): Socket = Socket().also { VpnGatewayService.instance?.protect(it) }

    override fun createSocket(host: String, port: Int): Socket =
        createSocket(InetAddress.getByName(host), port)

    override fun createSocket(host: String, port: Int, localHost: InetAddress, localPort: Int): Socket =
        createSocket(InetAddress.getByName(host), port, localHost, localPort)

    override fun createSocket(host: InetAddress, port: Int): Socket =
        createSocket().apply { connect(InetSocketAddress(host, port)) }

    override fun createSocket(address: InetAddress, port: Int, localAddress: InetAddress, localPort: Int): Socket =
        createSocket().apply {
            // Binding comes before connecting, so the local address and port are fixed before the
            // connection opens.
            bind(InetSocketAddress(localAddress, localPort))
            connect(InetSocketAddress(address, port))
        }

    companion object {
        val instance = VpnSocketFactory()
    }
}
