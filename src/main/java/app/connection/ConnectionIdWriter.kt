/*
 * Adds the tunnel socket's connection ID under "connectionID" to an outgoing JSON payload.
 */
package app.connection

import org.json.JSONObject

internal class ConnectionIdWriter(private val socket: TunnelSocket) : (JSONObject) -> Unit {
    override fun invoke(data: JSONObject) {
        data.put("connectionID", socket.connectionId)
    }
}
