/*
 * Tests VpnClientSdk against the stub backend under Robolectric. It covers initialization with the
 * known key, a repeated initialize, an unknown key, the settings cache's expiry, the country list
 * in both its suspending and callback forms, and the OkHttp interceptors. Each test starts from
 * initializeSdk or resetSdk, because the SDK's singleton state outlives each test's application.
 * Callback results arrive through main-looper work, so the tests spin the looper until the
 * callback has run.
 */
package io.galmefen.vpnclient

import androidx.preference.PreferenceManager
import cache.SettingsCache
import host.runMainLooperUntil
import interceptors.AppInfoInterceptor
import interceptors.PathParamInterceptor
import io.galmefen.vpnclient.rest.models.Country
import io.galmefen.vpnclient.rest.requests.GalmefenRequestCallback
import kotlinx.coroutines.runBlocking
import okhttp3.OkHttpClient
import okhttp3.Protocol
import okhttp3.Request
import okhttp3.Response
import okhttp3.ResponseBody.Companion.toResponseBody
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import java.util.Date

@RunWith(RobolectricTestRunner::class)
class VpnClientSdkTest {
    private val app = RuntimeEnvironment.getApplication()
    /**
     * A getter, so each use reads the default preferences of the current test's application.
     */
    private val preferences get() = PreferenceManager.getDefaultSharedPreferences(app)
    /**
     * The list the stub backend is expected to return, in this order.
     */
    private val countries = listOf(Country(12, "de"), Country(7, "us"), Country(3, "fr"))

    @Test
    fun initializeLoadsTheSettingsAndBecomesReady() {
        assertEquals(true, initializeSdk(app))
        assertEquals(APP_KEY, VpnClientSdk.clientId)
        assertTrue(VpnClientSdk.isReady && VpnClientSdk.isInitialized && VpnClientSdk.isConfigLoaded)
        // Initialization stores the fetched settings JSON under KEY_SETTINGS; the check looks for
        // the stub's hash in it.
        assertTrue(preferences.getString(SettingsCache.KEY_SETTINGS, null)!!.contains("stub-hash"))

        // With a loaded config a second initialize only waits.
        var second: Boolean? = null
        VpnClientSdk.initialize(app, "another-key") { second = it }
        assertTrue(runMainLooperUntil { second == true })
        // The second key is not taken up: clientId stays the first one.
        assertEquals(APP_KEY, VpnClientSdk.clientId)

        resetSdk()
        // The suspending form reaches the same ready state after a reset; wait then returns
        // because the SDK is already ready.
        runBlocking { VpnClientSdk.Coroutines.initialize(app, APP_KEY) }
        assertTrue(VpnClientSdk.isReady)
        runBlocking { VpnClientSdk.Coroutines.wait() }
    }

    @Test
    fun countryListComesFromTheBackendInBothForms() {
        initializeSdk(app)
        assertEquals(countries, runBlocking { VpnClientSdk.getCountryList() })

        var delivered: List<Country>? = null
        VpnClientSdk.getCountryList(object : GalmefenRequestCallback<List<Country>> {
            override fun onResult(result: List<Country>) {
                delivered = result
            }

            // Rethrowing makes any error delivered to the callback fail the test.
            override fun onError(error: Throwable) = throw error
        })
        assertTrue(runMainLooperUntil { delivered != null })
        assertEquals(countries, delivered)
    }

    @Test
    fun unknownClientIdLoadsNoConfigAndNoCountries() {
        resetSdk()
        val told = mutableListOf<Boolean>()
        // Registered before any initialize, so this listener waits for the first outcome.
        VpnClientSdk.wait { told += it }
        // Without a config each initialize runs setup again; a listener that waited is told once.
        repeat(2) {
            var configLoaded: Boolean? = null
            VpnClientSdk.initialize(app, "unknown-key") { configLoaded = it }
            assertTrue(runMainLooperUntil { configLoaded == false })
        }
        // The waiting listener got exactly one false, although initialize failed twice.
        assertEquals(listOf(false), told)
        // Without a config, the country list comes back empty rather than throwing.
        assertEquals(emptyList<Country>(), runBlocking { VpnClientSdk.getCountryList() })
    }

    @Test
    fun cachedSettingsAreLoadedAgainOnlyOnceExpired() {
        val cached = """{"hash":"cached","tun":"t","conn":"c","password":"p","username":"u"}"""
        val fresh = Date().time
        // First pass: a stored time of now keeps the cached JSON. Second pass: a time one full
        // expiry in the past makes now minus that time at least expiry, so hasExpired is true and
        // the stub's settings replace the cache.
        for ((time, expected) in listOf(fresh to "\"cached\"", fresh - SettingsCache.expiry.value to "stub-hash")) {
            // commit writes synchronously, so initializeSdk sees these values.
            preferences.edit().putString(SettingsCache.KEY_SETTINGS, cached).putLong(SettingsCache.KEY_SETTINGS_TIME, time).commit()
            assertEquals(true, initializeSdk(app))
            assertTrue(preferences.getString(SettingsCache.KEY_SETTINGS, null)!!.contains(expected))
        }
    }

    @Test
    fun interceptorsFillTheClientIdAndAddTheSdkHeaders() {
        initializeSdk(app)
        var sent: Request? = null
        // The last interceptor records the request after the first two have rewritten it, and
        // answers with an empty 200 so no network call is made.
        val client = OkHttpClient.Builder()
            .addInterceptor(PathParamInterceptor())
            .addInterceptor(AppInfoInterceptor())
            .addInterceptor { chain ->
                sent = chain.request()
                Response.Builder().request(chain.request()).protocol(Protocol.HTTP_1_1).code(200).message("OK")
                    .body("".toResponseBody()).build()
            }.build()
        client.newCall(Request.Builder().url("http://host/{apiVersion}/v{apiVersion}/{clientId}/x").build()).execute()

        // Only a path segment that is exactly a placeholder is filled: {apiVersion} becomes 1 and
        // {clientId} becomes the key. The "v{apiVersion}" segment stays and is percent-encoded.
        assertEquals("/1/v%7BapiVersion%7D/$APP_KEY/x", sent!!.url.encodedPath)
        assertEquals("vpn-client-sdk", sent!!.header("x-sdk-product"))
        assertEquals("1.0.0-beta01", sent!!.header("x-sdk-version"))
        assertEquals(app.packageName, sent!!.header("x-sdk-packageName"))
    }
}
