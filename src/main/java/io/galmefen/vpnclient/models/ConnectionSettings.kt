/*
 * Holds notification settings and a country string, both required. It can be passed as a
 * Parcelable and is mapped to JSON.
 */
package io.galmefen.vpnclient.models

import android.os.Parcelable

import app.model.NotificationSettings

import com.squareup.moshi.Json
import com.squareup.moshi.JsonClass

import kotlinx.parcelize.Parcelize

@Parcelize
@JsonClass(generateAdapter = true)
data class ConnectionSettings(
    val notificationSettings: NotificationSettings,
    @Json(name = "country") val country: String
) : Parcelable
