/*
 * Puts the held bytes under "pakg" into an outgoing tcp_data payload.
 */
package app.connection

import org.json.JSONObject

internal class PacketBytesWriter(private val packageBytes: ByteArray) : (JSONObject) -> Unit {
    override fun invoke(data: JSONObject) {
        data.put("pakg", packageBytes)
    }
}
