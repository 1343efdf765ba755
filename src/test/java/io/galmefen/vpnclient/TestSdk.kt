package io.galmefen.vpnclient

import android.content.Context
import host.runMainLooperUntil
import java.util.concurrent.atomic.AtomicBoolean
import org.junit.Assert.assertTrue

/** The client id that the stub backend knows. */
const val APP_KEY = "demo-app-key"

/** Puts VpnClientSdk, a singleton that outlives each test's application, back to its first state. */
fun resetSdk() = with(VpnClientSdk::class.java) {
    (getDeclaredField("initialized").apply { isAccessible = true }.get(null) as AtomicBoolean).set(false)
    getDeclaredField("isReady").apply { isAccessible = true }.setBoolean(null, false)
    (getDeclaredField("listeners").apply { isAccessible = true }.get(null) as MutableList<*>).clear()
}

/** Initializes the SDK afresh with [appKey] and returns what its listener was told. */
fun initializeSdk(context: Context, appKey: String = APP_KEY): Boolean? {
    resetSdk()
    var configLoaded: Boolean? = null
    VpnClientSdk.initialize(context, appKey) { configLoaded = it }
    assertTrue(runMainLooperUntil { configLoaded != null })
    return configLoaded
}
