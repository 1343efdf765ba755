/*
 * Checks the models' Parcelable and JSON forms. Each model is written and read back, through its
 * Creator or through Parcel.readParcelable, and must equal the original. Each Moshi adapter from
 * MoshiFactory must round-trip a value and ignore unknown keys. It must also throw
 * JsonDataException when a required field is missing or null.
 */
package io.galmefen.vpnclient

import android.os.Parcel
import android.os.Parcelable
import app.di.MoshiFactory
import app.model.ConnectionSettingsCreator
import app.model.NotificationSettings
import com.squareup.moshi.JsonDataException
import io.galmefen.vpnclient.models.ConnectionSettings
import io.galmefen.vpnclient.models.ServiceSettings
import io.galmefen.vpnclient.rest.models.Country
import org.junit.Assert.assertEquals
import org.junit.Assert.assertThrows
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import parcel.CountryCreator

@RunWith(RobolectricTestRunner::class)
class ModelsTest {
    private val connection = ConnectionSettings(NotificationSettings("VPN", "Connected", null), "de")
    private val service = ServiceSettings("hash", "http://tun", "http://conn", "secret", "user")
    private val country = Country(12, "de")

    /**
     * Rewinds to position 0 before reading, since writing leaves the position at the end; the
     * parcel is recycled only after the read.
     */
    private fun <T : Parcelable> roundTrip(value: T, read: (Parcel) -> T): T {
        val parcel = Parcel.obtain()
        value.writeToParcel(parcel, 0)
        parcel.setDataPosition(0)
        return read(parcel).also { parcel.recycle() }
    }

    @Test
    fun modelsSurviveAParcelRoundTrip() {
        assertEquals(connection, roundTrip(connection, ConnectionSettingsCreator()::createFromParcel))
        assertEquals(country, roundTrip(country, CountryCreator()::createFromParcel))
        val notification = NotificationSettings("VPN", "Connected", "Stop")
        assertEquals(notification, roundTrip(notification, NotificationSettings.CREATOR::createFromParcel))
        // writeParcelable also writes the class name, so ServiceSettings is read back with
        // readParcelable and a class loader rather than through a Creator.
        val parcel = Parcel.obtain().apply { writeParcelable(service, 0); setDataPosition(0) }
        assertEquals(service, parcel.readParcelable(ServiceSettings::class.java.classLoader, ServiceSettings::class.java))
    }

    @Test
    fun modelsSurviveAJsonRoundTrip() {
        val moshi = MoshiFactory()
        for (value in listOf(connection, service, country, NotificationSettings("VPN", "On", "Stop"))) {
            val adapter = moshi.adapter(value.javaClass)
            assertEquals(value, adapter.fromJson(adapter.toJson(value)))
        }
        // Keys may come in any order, and the unknown key "extra" is skipped.
        assertEquals(country, moshi.adapter(Country::class.java).fromJson("""{"country":"de","extra":1,"servers":12}"""))
    }

    @Test
    fun adaptersRefuseAMissingOrNullRequiredField() {
        val moshi = MoshiFactory()
        val notification = """{"title":"VPN","text":"On"}"""
        // Each type gets two inputs: one that leaves out a required key and one that sets a
        // required key to null.
        val cases = mapOf(
            Country::class.java to listOf("""{"servers":1}""", """{"servers":1,"country":null}"""),
            ServiceSettings::class.java to listOf(
                """{"hash":"h","tun":"t","conn":"c","password":"p"}""",
                """{"hash":"h","tun":null,"conn":"c","password":"p","username":"u"}""",
            ),
            ConnectionSettings::class.java to listOf("""{"country":"de"}""", """{"notificationSettings":$notification,"country":null}"""),
            NotificationSettings::class.java to listOf("""{"title":"VPN"}""", """{"title":null,"text":"On"}"""),
        )
        for ((type, inputs) in cases) {
            // The JSON is the assertion message, so a failure names the input that was wrongly
            // accepted.
            for (json in inputs) assertThrows(json, JsonDataException::class.java) { moshi.adapter(type).fromJson(json) }
        }
        // The same notification JSON, lacking only actionTitle, parses, since that field is
        // optional.
        assertEquals(NotificationSettings("VPN", "On", null), moshi.adapter(NotificationSettings::class.java).fromJson(notification))
    }
}
