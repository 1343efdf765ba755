/*
 * Converts ConnectionSettings to and from a JSON object with the keys notificationSettings and
 * country. The nested object is handled by Moshi's adapter for NotificationSettings, and the
 * country by its String adapter. Reading collects each field into a nullable local, then builds
 * the object after the closing brace. Writing always emits both keys in the same order.
 */
package io.galmefen.vpnclient.models

import app.model.NotificationSettings

import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.Moshi
import com.squareup.moshi.internal.Util

class ConnectionSettingsJsonAdapter(moshi: Moshi) :
    JsonAdapter<ConnectionSettings>() {

    /**
     * Index positions here must match the when branches in fromJson: 0 is notificationSettings and
     * 1 is country. Reordering the names silently swaps fields.
     */
    private val options: JsonReader.Options =
        JsonReader.Options.of("notificationSettings", "country")

    private val notificationSettingsAdapter: JsonAdapter<NotificationSettings> =
        moshi.adapter<NotificationSettings>(
            NotificationSettings::class.java, emptySet(), "notificationSettings"
        )

    private val stringAdapter: JsonAdapter<String> =
        moshi.adapter<String>(String::class.java, emptySet(), "country")

    override fun fromJson(reader: JsonReader): ConnectionSettings {
        // Locals stay null until their key is read, so a missing key is caught after the loop.
        var notificationSettings: NotificationSettings? = null
        var country: String? = null
        reader.beginObject()
        while (reader.hasNext()) {
            when (reader.selectName(options)) {
                // An explicit JSON null is rejected at once; for example, {"country":null} throws
                // inside the loop.
                0 -> notificationSettings = notificationSettingsAdapter.fromJson(reader)
                    ?: throw Util.unexpectedNull(
                        "notificationSettings", "notificationSettings", reader
                    )

                1 -> country = stringAdapter.fromJson(reader)
                    ?: throw Util.unexpectedNull("country", "country", reader)

                -1 -> {
                    // Unknown name, skip it.
                    reader.skipName()
                    // Skipping both the name and the value moves the reader past the whole unknown
                    // pair, so extra server fields are ignored.
                    reader.skipValue()
                }
            }
        }
        reader.endObject()
        // A repeated key keeps its last value. A key absent from the object throws a
        // missing-property error here.
        return ConnectionSettings(
            notificationSettings = notificationSettings
                ?: throw Util.missingProperty(
                    "notificationSettings", "notificationSettings", reader
                ),
            country = country ?: throw Util.missingProperty("country", "country", reader)
        )
    }

    override fun toJson(writer: JsonWriter, value: ConnectionSettings?) {
        // Null is refused; callers needing nullable output must wrap this adapter with nullSafe().
        if (value == null) {
            throw NullPointerException(
                "value_ was null! Wrap in .nullSafe() to write nullable values."
            )
        }
        writer.beginObject()
        writer.name("notificationSettings")
        notificationSettingsAdapter.toJson(writer, value.notificationSettings)
        writer.name("country")
        stringAdapter.toJson(writer, value.country)
        writer.endObject()
    }

    override fun toString(): String =
        buildString(40) { append("GeneratedJsonAdapter(ConnectionSettings)") }
}
