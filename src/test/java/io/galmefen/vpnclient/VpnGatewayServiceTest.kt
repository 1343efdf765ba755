/*
 * Tests VpnGatewayService under Robolectric with a shadow VPN builder, whose tunnel device
 * TunnelDevice.peer lets the test read and write raw packets. Each test starts from an initialized
 * SDK. connect() starts the service with a "connect" intent and waits until AppState reports
 * Connected with a 10.8.0.x address. Later intents go through the same controller, so they reach
 * the same service instance. Packet tests build an IPv4 TCP SYN by hand, write it as the device,
 * and check the rewritten packet the service writes back, including both checksums.
 */
package io.galmefen.vpnclient

import android.content.Intent
import app.callback.AppState
import app.keymap.ShortKeyedMap
import app.model.Connected
import app.model.NotificationSettings
import app.model.StateConnecting
import app.model.StateDisconnected
import host.ShadowVpnServiceBuilder
import host.TunnelDevice
import host.runMainLooperUntil
import io.galmefen.vpnclient.models.ConnectionSettings
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ServiceController
import org.robolectric.annotation.Config
import java.net.InetSocketAddress
import java.net.ServerSocket
import java.net.Socket
import java.nio.ByteBuffer
import java.nio.channels.SocketChannel
import kotlin.concurrent.thread

@RunWith(RobolectricTestRunner::class)
@Config(shadows = [ShadowVpnServiceBuilder::class])
class VpnGatewayServiceTest {
    /**
     * Set by start; tearDown destroys whichever service the last start built.
     */
    private lateinit var controller: ServiceController<VpnGatewayService>

    @Before
    fun setUp() {
        assertEquals(true, initializeSdk(RuntimeEnvironment.getApplication()))
    }

    @After
    fun tearDown() {
        controller.destroy()
        // peer may be null, hence the safe call.
        TunnelDevice.peer?.close()
    }

    /** An intent to the service with [action] and, given a [country], connection settings for it. */
    private fun intent(action: String, country: String? = null): Intent {
        val intent = Intent(RuntimeEnvironment.getApplication(), VpnGatewayService::class.java).setAction(action)
        // Without a country no "connection" extra is added; the missing-extra case relies on this.
        country?.let { intent.putExtra("connection", ConnectionSettings(NotificationSettings("VPN", "On", null), it)) }
        return intent
    }

    private fun start(action: String, country: String? = null): VpnGatewayService {
        controller = Robolectric.buildService(VpnGatewayService::class.java, intent(action, country)).create().startCommand(0, 1)
        return controller.get()
    }

    private fun connect(): VpnGatewayService {
        val service = start("connect", "de")
        assertTrue(runMainLooperUntil { AppState.connectionState.value is Connected })
        // Connected must come with an address, and the test expects one in 10.8.0.x.
        assertTrue(AppState.address.value!!.startsWith("10.8.0."))
        return service
    }

    @Test
    fun connectReachesConnectedAndDisconnectStopsTheService() {
        val service = connect()
        val notification = shadowOf(service).lastForegroundNotification
        // With actionTitle null, the single action shows the SDK's own "Disconnect" text and sends
        // a "disconnect" intent.
        assertEquals("Disconnect", notification.actions.single().title)
        assertEquals("disconnect", shadowOf(notification.actions.single().actionIntent).savedIntent.action)

        controller.withIntent(intent("disconnect")).startCommand(0, 2)
        // StateDisconnected is checked without spinning the looper, because the disconnect command
        // sets it at once. The gateway socket and the address are cleared later, hence the wait
        // below.
        assertTrue(AppState.connectionState.value is StateDisconnected)
        assertTrue(shadowOf(service).isStoppedBySelf)
        assertTrue(runMainLooperUntil { !service.gateway!!.socket.connected() && AppState.address.value == null })
        // The service must also close its end of the tunnel, which the device sees as end of
        // stream.
        assertTunnelClosed(TunnelDevice.peer!!)
    }

    @Test
    fun secondConnectReplacesTheFirstConnection() {
        val service = connect()
        val first = service.gateway!!
        val firstDevice = TunnelDevice.peer!!
        controller.withIntent(intent("connect", "us")).startCommand(0, 2)
        // Waits for both Connected and a new gateway object, since the state alone could still
        // belong to the first connection.
        assertTrue(runMainLooperUntil { AppState.connectionState.value is Connected && service.gateway !== first })
        assertTrue(runMainLooperUntil { !first.socket.connected() })
        assertTunnelClosed(firstDevice)
        // The new gateway stays open and the service keeps running.
        assertTrue(service.gateway!!.socket.connected() && !shadowOf(service).isStoppedBySelf)
    }

    @Test
    fun refusedCountryOrMissingConnectionExtraDisconnects() {
        // "xx" is a country the backend refuses; the service stops itself and is back in
        // StateDisconnected.
        val refused = start("connect", "xx")
        assertTrue(runMainLooperUntil { shadowOf(refused).isStoppedBySelf })
        assertTrue(AppState.connectionState.value is StateDisconnected)
        // Destroys the first service before start replaces controller, so tearDown handles only
        // the second one.
        controller.destroy()

        // Forces a non-disconnected state first, so the assertion below shows that a connect
        // without the connection extra resets it at once.
        AppState.connectionState.value = StateConnecting()
        start("connect")
        assertTrue(AppState.connectionState.value is StateDisconnected)
    }

    @Test
    fun synFromTheDeviceIsRedirectedToTheProxy() {
        connect()
        val packet = relay(syn(sourcePort = 40001, destination = byteArrayOf(93, 184.toByte(), 216.toByte(), 34), port = 80))

        // The addresses come back swapped: the packet now appears to go from the original
        // destination to the tunnel address 10.1.1.1.
        assertEquals(listOf(93, 184, 216, 34), (12..15).map { packet[it].toInt() and 0xFF })
        assertEquals(listOf(10, 1, 1, 1), (16..19).map { packet[it].toInt() and 0xFF })
        // A correct IPv4 header checksum makes the ones' complement sum of the 20-byte header
        // 0xFFFF.
        assertEquals(0xFFFF, onesComplementSum(packet, 0, 20, 0))
        // The pseudo header is the two addresses at bytes 12 to 19, protocol 6, and a TCP length
        // of 20 (a 40-byte packet minus the 20-byte IP header).
        val pseudo = onesComplementSum(packet, 12, 8, 6 + 20)
        assertEquals(0xFFFF, onesComplementSum(packet, 20, 20, pseudo))
        // The SYN recorded its original destination under its source port 40001.
        val entry = ShortKeyedMap.instance[40001.toShort()]
        assertEquals("93.184.216.34", entry!!.host)
        assertEquals(80.toShort(), entry.port)
    }

    @Test
    fun bytesSentIntoTheProxyReachTheDestinationThroughTheBackendAndComeBack() {
        connect()
        val echo = ServerSocket(0)
        // A one-connection echo server on an ephemeral port serves as the destination.
        thread { echo.accept().use { it.getInputStream().copyTo(it.getOutputStream()) } }
        // Binding first gives the client a known local port to put into the SYN, so the proxy can
        // find the mapping under that source port.
        val client = Socket().apply { bind(InetSocketAddress("127.0.0.1", 0)) }
        val packet = relay(syn(client.localPort, byteArrayOf(127, 0, 0, 1), echo.localPort))
        // The rewritten packet carries the proxy's port in the destination port field at bytes 22
        // and 23 (20 for the IP header plus 2).
        val proxyPort = ByteBuffer.wrap(packet).getShort(22).toInt() and 0xFFFF

        client.use {
            it.soTimeout = 10_000
            // Connecting from the same source port as the SYN makes this connection the one the
            // mapping describes.
            it.connect(InetSocketAddress("127.0.0.1", proxyPort))
            // The first message leaves before the connection manager is ready, the second after.
            for (message in listOf("hello tunnel", "second message")) {
                it.getOutputStream().write(message.toByteArray())
                val reply = ByteArray(message.length)
                var read = 0
                // Reads repeat until the whole echo has arrived, since one read may return fewer
                // bytes.
                while (read < reply.size) read += it.getInputStream().read(reply, read, reply.size - read)
                assertEquals(message, String(reply))
            }
        }
        // A connection from a source port that no SYN mapped is closed at once.
        Socket("127.0.0.1", proxyPort).use {
            it.soTimeout = 10_000
            // read returns -1 (end of stream) rather than timing out.
            assertEquals(-1, it.getInputStream().read())
        }
        echo.close()
    }

    /** Writes [packet] to the tunnel as its device and returns the packet that comes back. */
    private fun relay(packet: ByteArray): ByteArray {
        val device = TunnelDevice.peer!!
        device.write(ByteBuffer.wrap(packet))
        // The write above was blocking; non-blocking mode lets each looper step poll without
        // stalling.
        device.configureBlocking(false)
        val reply = ByteBuffer.allocate(packet.size)
        // Each looper step lets the service relay, and reading goes on until the reply holds as
        // many bytes as were sent.
        assertTrue(runMainLooperUntil { device.read(reply); !reply.hasRemaining() })
        return reply.array()
    }

    /** The service has closed its end of [device]'s tunnel. */
    private fun assertTunnelClosed(device: SocketChannel) {
        device.configureBlocking(false)
        // A read of -1 on the non-blocking channel means the service's end was closed.
        assertTrue(runMainLooperUntil { device.read(ByteBuffer.allocate(1)) == -1 })
    }

    /** A TCP SYN from the tunnel's address 10.1.1.1. */
    private fun syn(sourcePort: Int, destination: ByteArray, port: Int): ByteArray =
        ByteBuffer.allocate(40)
            .put(0x45.toByte()).put(0).putShort(40).putInt(0).put(64).put(6).putShort(0)
            .put(byteArrayOf(10, 1, 1, 1)).put(destination)
            .putShort(sourcePort.toShort()).putShort(port.toShort()).putInt(1).putInt(0)
            .put(0x50.toByte()).put(0x02).putShort(65535.toShort()).putInt(0)
            .array()

    /**
     * Adds 16-bit big-endian words and folds each carry back into the low 16 bits; a region with a
     * correct checksum sums to 0xFFFF. Callers pass even lengths.
     */
    private fun onesComplementSum(data: ByteArray, offset: Int, length: Int, initial: Int): Int {
        var sum = initial
        for (i in offset until offset + length step 2) sum += ByteBuffer.wrap(data).getShort(i).toInt() and 0xFFFF
        // Folding example: 0x1FFFE becomes 0xFFFE + 0x1 = 0xFFFF.
        while (sum ushr 16 != 0) sum = (sum and 0xFFFF) + (sum ushr 16)
        return sum
    }
}
