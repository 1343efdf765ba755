/*
 * Moshi adapter that converts Country to and from a JSON object. Reading stores each matched field
 * in a nullable local and builds Country only after the object closes, so field order doesn't
 * matter. Writing emits "servers" then "country".
 */
package io.galmefen.vpnclient.rest.models

import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.Moshi
import com.squareup.moshi.internal.Util

class CountryJsonAdapter(
  moshi: Moshi
) : JsonAdapter<Country>() {
  /**
   * Index order matters: selectName returns 0 for "servers", 1 for "country" and -1 for any other
   * name.
   */
  private val options: JsonReader.Options = JsonReader.Options.of("servers", "country")

  private val intAdapter: JsonAdapter<Int> = moshi.adapter(Int::class.java,
      emptySet(), "activePeers")

  private val stringAdapter: JsonAdapter<String> = moshi.adapter(String::class.java, emptySet(),
      "country")

  public override fun toString(): String = buildString(29) {
      append("GeneratedJsonAdapter(").append("Country").append(')')
  }

  public override fun fromJson(reader: JsonReader): Country {
    var activePeers: Int? = null
    var country: String? = null
    reader.beginObject()
    while (reader.hasNext()) {
      when (reader.selectName(options)) {
        // An explicit JSON null fails here, while an absent key fails later as a missing property.
        0 -> activePeers = intAdapter.fromJson(reader) ?: throw
            Util.unexpectedNull("activePeers", "servers", reader)
        1 -> country = stringAdapter.fromJson(reader) ?: throw Util.unexpectedNull("country",
            "country", reader)
        -1 -> {
          // Unknown name, skip it.
          reader.skipName()
          // selectName leaves an unmatched name unread, so the name and its value are skipped
          // separately.
          reader.skipValue()
        }
      }
    }
    reader.endObject()
    // A repeated key keeps its last value, and a key never seen throws missingProperty.
    return Country(
        activePeers = activePeers ?: throw Util.missingProperty("activePeers", "servers", reader),
        country = country ?: throw Util.missingProperty("country", "country", reader)
    )
  }

  public override fun toJson(writer: JsonWriter, value_: Country?) {
    if (value_ == null) {
      throw NullPointerException("value_ was null! Wrap in .nullSafe() to write nullable values.")
    }
    writer.beginObject()
    writer.name("servers")
    intAdapter.toJson(writer, value_.activePeers)
    writer.name("country")
    stringAdapter.toJson(writer, value_.country)
    writer.endObject()
  }
}
