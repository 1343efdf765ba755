/*
 * Maps ServiceSettings to and from a flat JSON object whose keys are hash, tun, conn, password and
 * username, not the Kotlin property names. Reading gathers each string into a nullable local in
 * whatever order keys arrive and ignores unknown keys. It then builds the object, failing if any
 * of the five is absent. Writing emits all five keys in a fixed order through one shared String
 * adapter.
 */
package io.galmefen.vpnclient.models

import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.Moshi
import com.squareup.moshi.internal.Util

class ServiceSettingsJsonAdapter(moshi: Moshi) :
    JsonAdapter<ServiceSettings>() {

    /**
     * Index order (hash 0, tun 1, conn 2, password 3, username 4) must match the when branches
     * below.
     */
    private val options: JsonReader.Options =
        JsonReader.Options.of("hash", "tun", "conn", "password", "username")

    /**
     * A single String adapter serves all five fields; the tunnelingHash name is only a label
     * passed to Moshi.
     */
    private val stringAdapter: JsonAdapter<String> =
        moshi.adapter<String>(String::class.java, emptySet(), "tunnelingHash")

    override fun fromJson(reader: JsonReader): ServiceSettings {
        // Each local stays null until its key is seen, so absence can be detected after the loop.
        var tunnelingHash: String? = null
        var tunnelingUrl: String? = null
        var connManagerUrl: String? = null
        var password: String? = null
        var username: String? = null
        reader.beginObject()
        while (reader.hasNext()) {
            when (reader.selectName(options)) {
                // An explicit null value throws immediately. The error names both the property and
                // its JSON key, for example tunnelingHash and hash.
                0 -> tunnelingHash = stringAdapter.fromJson(reader)
                    ?: throw Util.unexpectedNull("tunnelingHash", "hash", reader)

                1 -> tunnelingUrl = stringAdapter.fromJson(reader)
                    ?: throw Util.unexpectedNull("tunnelingUrl", "tun", reader)

                2 -> connManagerUrl = stringAdapter.fromJson(reader)
                    ?: throw Util.unexpectedNull("connManagerUrl", "conn", reader)

                3 -> password = stringAdapter.fromJson(reader)
                    ?: throw Util.unexpectedNull("password", "password", reader)

                4 -> username = stringAdapter.fromJson(reader)
                    ?: throw Util.unexpectedNull("username", "username", reader)

                -1 -> {
                    // Unknown name, skip it.
                    reader.skipName()
                    // The name and then the value are skipped, so an unknown pair like
                    // "extra":{...} is consumed whole.
                    reader.skipValue()
                }
            }
        }
        reader.endObject()
        // Duplicate keys keep the last value read. Any key never seen throws a missing-property
        // error here, checked in constructor argument order.
        return ServiceSettings(
            tunnelingHash = tunnelingHash ?: throw Util.missingProperty(
                "tunnelingHash", "hash", reader
            ),
            tunnelingUrl = tunnelingUrl ?: throw Util.missingProperty(
                "tunnelingUrl", "tun", reader
            ),
            connManagerUrl = connManagerUrl ?: throw Util.missingProperty(
                "connManagerUrl", "conn", reader
            ),
            password = password ?: throw Util.missingProperty("password", "password", reader),
            username = username ?: throw Util.missingProperty("username", "username", reader)
        )
    }

    override fun toJson(writer: JsonWriter, value: ServiceSettings?) {
        // Null cannot be written directly; wrap the adapter with nullSafe() for nullable values.
        if (value == null) {
            throw NullPointerException("value_ was null! Wrap in .nullSafe() to write nullable values.")
        }
        // Keys are written under their JSON names, so output round-trips through fromJson.
        writer.beginObject()
        writer.name("hash")
        stringAdapter.toJson(writer, value.tunnelingHash)
        writer.name("tun")
        stringAdapter.toJson(writer, value.tunnelingUrl)
        writer.name("conn")
        stringAdapter.toJson(writer, value.connManagerUrl)
        writer.name("password")
        stringAdapter.toJson(writer, value.password)
        writer.name("username")
        stringAdapter.toJson(writer, value.username)
        writer.endObject()
    }

    override fun toString(): String =
        buildString(37) { append("GeneratedJsonAdapter(ServiceSettings)") }
}
