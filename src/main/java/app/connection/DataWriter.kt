/*
 * Adds the held JSON object under "data" to a payload, and adds nothing when that object is null.
 */
package app.connection

import org.json.JSONObject

internal class DataWriter(private val data: JSONObject?) : (JSONObject) -> Unit {
    override fun invoke(data: JSONObject) {
        if (this.data != null) {
            data.put("data", this.data)
        }
    }
}
