/*
 * Puts the held bytes under "pakg" into a JSON payload.
 */
package app.connection

import org.json.JSONObject

internal class TcpBytesWriter(private val packageBytes: ByteArray) : (JSONObject) -> Unit {
    override fun invoke(data: JSONObject) {
        data.put("pakg", packageBytes)
    }
}
