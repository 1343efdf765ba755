/*
 * Country entry for JSON and Parcelable use; the JSON field "servers" maps to activePeers, and
 * "country" maps to the country name.
 */
package io.galmefen.vpnclient.rest.models

import android.os.Parcelable
import androidx.annotation.Keep
import com.squareup.moshi.Json
import com.squareup.moshi.JsonClass
import kotlinx.parcelize.Parcelize

@Keep
@Parcelize
@JsonClass(generateAdapter = true)
data class Country(
    @Json(name = "servers")
    val activePeers: Int,
    @Json(name = "country")
    val country: String
) : Parcelable
