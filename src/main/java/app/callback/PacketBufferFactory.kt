/*
 * Each call allocates a new buffer of 32767 bytes, the value of Short.MAX_VALUE.
 */
package app.callback

object PacketBufferFactory : () -> ByteArray {
    override fun invoke(): ByteArray = ByteArray(Short.MAX_VALUE.toInt())
}
