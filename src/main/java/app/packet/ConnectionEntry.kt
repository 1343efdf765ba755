package app.packet

import java.net.InetAddress
import java.nio.ByteBuffer

/**
 * The original destination of a connection redirected to the local proxy: an IPv4 address in
 * network order and a port, both as the packet holds them.
 */
data class ConnectionEntry(val address: Int, val port: Short) {
    /** The address in dotted form, for example "10.1.2.3". */
    val host: String
        get() = InetAddress.getByAddress(ByteBuffer.allocate(4).putInt(address).array()).hostAddress!!
}
