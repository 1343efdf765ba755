/*
 * Reads and writes NotificationSettings as a JSON object with the keys title, text and
 * actionTitle. fromJson walks the object once and dispatches each name by its index in options,
 * skipping unknown names. Only after endObject does it check that title and text were seen. toJson
 * always writes all three keys, with actionTitle written as null when it is absent.
 */
package app.model

import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.Moshi
import com.squareup.moshi.internal.Util

class NotificationSettingsJsonAdapter(moshi: Moshi) :
    JsonAdapter<NotificationSettings>() {

    /**
     * The order of these names fixes the selectName index: 0 is title, 1 is text and 2 is
     * actionTitle.
     */
    private val options: JsonReader.Options =
        JsonReader.Options.of("title", "text", "actionTitle")

    /**
     * Serves both title and text; a JSON null comes back as null, which fromJson turns into an
     * unexpectedNull error.
     */
    private val stringAdapter: JsonAdapter<String> =
        moshi.adapter<String>(String::class.java, emptySet(), "title")

    /**
     * actionTitle may be absent or null.
     */
    private val nullableStringAdapter: JsonAdapter<String?> =
        moshi.adapter<String?>(String::class.java, emptySet(), "actionTitle")

    override fun fromJson(reader: JsonReader): NotificationSettings {
        // The locals start as null, so a key that never appeared can be told from one that was
        // read.
        var title: String? = null
        var text: String? = null
        var actionTitle: String? = null
        reader.beginObject()
        while (reader.hasNext()) {
            when (reader.selectName(options)) {
                0 -> title = stringAdapter.fromJson(reader)
                    ?: throw Util.unexpectedNull("title", "title", reader)

                1 -> text = stringAdapter.fromJson(reader)
                    ?: throw Util.unexpectedNull("text", "text", reader)

                // A JSON null and a missing key both leave actionTitle null:
                // {"title":"VPN","text":"On"} gives NotificationSettings("VPN", "On", null).
                2 -> actionTitle = nullableStringAdapter.fromJson(reader)

                -1 -> {
                    // Unknown name, skip it.
                    reader.skipName()
                    reader.skipValue()
                }
            }
        }
        // The missing-property checks run after the whole object is read, so a repeated key simply
        // keeps the last value read.
        reader.endObject()
        return NotificationSettings(
            title = title ?: throw Util.missingProperty("title", "title", reader),
            text = text ?: throw Util.missingProperty("text", "text", reader),
            actionTitle = actionTitle
        )
    }

    override fun toJson(writer: JsonWriter, value: NotificationSettings?) {
        // A null value has no object to write; nullable output needs the adapter wrapped with
        // nullSafe.
        if (value == null) {
            throw NullPointerException(
                "value_ was null! Wrap in .nullSafe() to write nullable values."
            )
        }
        writer.beginObject()
        writer.name("title")
        stringAdapter.toJson(writer, value.title)
        writer.name("text")
        stringAdapter.toJson(writer, value.text)
        writer.name("actionTitle")
        nullableStringAdapter.toJson(writer, value.actionTitle)
        writer.endObject()
    }

    override fun toString(): String =
        buildString(42) { append("GeneratedJsonAdapter(NotificationSettings)") }
}
