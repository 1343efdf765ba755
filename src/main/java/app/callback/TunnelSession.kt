package app.callback

import app.connection.GatewayConnection
import app.keymap.ProxyListenCallback
import app.keymap.ShortKeyedMap
import app.packet.ConnectionEntry
import app.packet.PacketView
import com.koushikdutta.async.AsyncServer
import com.koushikdutta.async.AsyncServerSocket
import java.io.FileDescriptor
import java.io.IOException

/**
 * Relays the TCP connections of the tunnel's IPv4 packets through a local proxy: each packet is
 * written back with its addresses swapped, so that the system hands it to the proxy, and the
 * proxy's replies come back as if from the original destination. Other packets are dropped.
 */
internal class TunnelSession(
    private val fd: FileDescriptor,
    private val gateway: GatewayConnection,
) : VpnSessionHolder {
    private val logger by lazy(VpnThreadLoggerProvider)
    private val holder = PacketHolder()
    private val ipHeader by lazy(IpHeaderProvider(holder))
    private val tcpHeader by lazy(TcpHeaderProvider(holder))
    private var server: AsyncServerSocket? = null
    private var thread: Thread? = null

    fun start() {
        val proxy = AsyncServer.getDefault().listen(null, 0, ProxyListenCallback(gateway, this))
        server = proxy
        thread = Thread({ relay(proxy.localPort.toShort()) }, "VpnThread").also { it.start() }
    }

    /** Stops the proxy; the thread ends once the tunnel's descriptor is closed. */
    fun stop() {
        server?.stop()
        thread?.interrupt()
    }

    private fun relay(proxyPort: Short) {
        val input = FileDescriptorInputProvider(fd)()
        val output = FileDescriptorOutputProvider(fd)()
        val packet = holder.buffer.value
        try {
            while (!Thread.currentThread().isInterrupted) {
                val length = input.read(packet)
                if (length < 0) break
                // Shorter reads hold no whole IPv4 and TCP header; the buffer's rest is a stale packet.
                if (length >= 40 && redirect(proxyPort)) output.write(packet, 0, ipHeader.readShort(2).toInt() and 0xFFFF)
            }
        } catch (e: IOException) {
            logger.log("Tunnel closed: $e")
        }
    }

    /** Rewrites the packet in the buffer; false when it is not one to relay. */
    private fun redirect(proxyPort: Short): Boolean {
        val ip = ipHeader
        val tcp = tcpHeader
        // IPv4 with a 20-byte header, carrying TCP.
        if (ip.readShort(0).toInt() ushr 8 != 0x45 || ip.readShort(8).toInt() and 0xFF != 6) return false
        val source = ip.readInt(12)
        val destination = ip.readInt(16)
        if (tcp.readShort(0) == proxyPort) {
            // A reply of the proxy to the app's source port: it comes from the original destination.
            val entry = ShortKeyedMap.instance[tcp.readShort(2)] ?: return false
            tcp.writeShort(0, entry.port)
        } else {
            if (tcp.readShort(12).toInt() and SYN != 0) {
                ShortKeyedMap.instance[tcp.readShort(0)] = ConnectionEntry(destination, tcp.readShort(2))
            }
            tcp.writeShort(2, proxyPort)
        }
        writeInt(ip, 12, destination)
        writeInt(ip, 16, source)
        val length = ip.readShort(2).toInt() and 0xFFFF
        ip.writeShort(10, 0)
        ip.writeShort(10, checksum(ip, 20, 0))
        // The TCP checksum covers a pseudo header: both addresses, the protocol and the TCP length.
        val pseudo = sum(ip, 12, 8) + 6 + (length - 20)
        tcp.writeShort(16, 0)
        tcp.writeShort(16, checksum(tcp, length - 20, pseudo))
        return true
    }

    private fun writeInt(view: PacketView, position: Int, value: Int) {
        view.writeShort(position, (value ushr 16).toShort())
        view.writeShort(position + 2, value.toShort())
    }

    private fun sum(view: PacketView, position: Int, length: Int): Int {
        var sum = 0
        for (i in position until position + length - 1 step 2) sum += view.readShort(i).toInt() and 0xFFFF
        if (length % 2 == 1) sum += (view.data[view.offset + position + length - 1].toInt() and 0xFF) shl 8
        return sum
    }

    /** The Internet checksum of [length] bytes of [view], starting from [initial]. */
    private fun checksum(view: PacketView, length: Int, initial: Int): Short {
        var sum = initial + sum(view, 0, length)
        while (sum ushr 16 != 0) sum = (sum and 0xFFFF) + (sum ushr 16)
        return sum.inv().toShort()
    }
}

private const val SYN = 0x02
