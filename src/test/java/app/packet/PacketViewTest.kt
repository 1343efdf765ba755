/*
 * Checks that TcpHeader and IpHeader use big-endian values at positions relative to their own
 * header within one shared array, with TCP starting at byte 20.
 */
package app.packet

import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Test

class PacketViewTest {
    @Test
    fun valuesAreBigEndianAndRelativeToTheHeader() {
        val data = ByteArray(40)
        val tcp = TcpHeader(data)
        tcp.writeShort(2, 0xABCD.toShort())
        assertArrayEquals(byteArrayOf(0xAB.toByte(), 0xCD.toByte()), data.copyOfRange(22, 24))
        assertEquals(0xABCD.toShort(), tcp.readShort(2))
        assertEquals(0xABCD.toShort(), IpHeader(data).readShort(22))

        // readInt(12) joins bytes 12 to 15 with the most significant first, giving 0xC0A80081.
        data[12] = 0xC0.toByte(); data[13] = 0xA8.toByte(); data[14] = 0x00; data[15] = 0x81.toByte()
        assertEquals(0xC0A80081.toInt(), IpHeader(data).readInt(12))
    }
}
