// Stand-in for the TUN device under Robolectric, which gives no descriptor from
// VpnService.Builder.establish: the shadow below hands the service one end of a connected pair of
// Unix domain sockets, and the test or example plays the device at the other end, [TunnelDevice.peer].
// It also takes the builder's addresses and routes, which Robolectric's Java cannot parse.
// Reading a socket's descriptor needs --add-exports java.base/sun.nio.ch=ALL-UNNAMED.
package host

import android.net.VpnService
import android.os.Looper
import android.os.ParcelFileDescriptor
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.annotation.RealObject
import java.io.FileDescriptor
import java.net.StandardProtocolFamily
import java.net.UnixDomainSocketAddress
import java.nio.channels.ServerSocketChannel
import java.nio.channels.SocketChannel
import java.nio.file.Files

object TunnelDevice {
    /** The device's end of the last tunnel that the service established. */
    @Volatile
    var peer: SocketChannel? = null

    /** The service's end, kept open while the tunnel lives. */
    private var service: SocketChannel? = null

    fun open(): ParcelFileDescriptor {
        val path = Files.createTempDirectory("tun").resolve("socket")
        val address = UnixDomainSocketAddress.of(path)
        ServerSocketChannel.open(StandardProtocolFamily.UNIX).bind(address).use { server ->
            peer = SocketChannel.open(address)
            service = server.accept()
        }
        Files.delete(path)
        Files.delete(path.parent)
        val end = service!!
        val fd = Class.forName("sun.nio.ch.SelChImpl").getMethod("getFD").invoke(end) as FileDescriptor
        // Robolectric cannot close the descriptor, so closing it takes the device's end down here.
        return object : ParcelFileDescriptor(fd) {
            override fun close() {
                if (end.isOpen) end.shutdownInput().shutdownOutput().close()
            }
        }
    }
}

@Implements(VpnService.Builder::class)
class ShadowVpnServiceBuilder {
    @RealObject
    private lateinit var builder: VpnService.Builder

    @Implementation
    fun addAddress(address: String, prefixLength: Int): VpnService.Builder = builder

    @Implementation
    fun addRoute(address: String, prefixLength: Int): VpnService.Builder = builder

    @Implementation
    fun establish(): ParcelFileDescriptor = TunnelDevice.open()
}

/** Runs the main looper, as an app's main thread does, until [condition] holds or time runs out. */
fun runMainLooperUntil(timeoutMillis: Long = 10_000, condition: () -> Boolean): Boolean {
    val end = System.currentTimeMillis() + timeoutMillis
    while (System.currentTimeMillis() < end) {
        shadowOf(Looper.getMainLooper()).idle()
        if (condition()) return true
        Thread.sleep(20)
    }
    return false
}
