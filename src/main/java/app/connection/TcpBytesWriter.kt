package app.connection

import org.json.JSONObject

internal class TcpBytesWriter(private val packageBytes: ByteArray) : (JSONObject) -> Unit {
    override fun invoke(it: JSONObject) {
        // Uses the same "pakg" key as PacketBytesWriter for the raw bytes.
        it.put("pakg", packageBytes)
    }
}
