/*
 * Drives the SDK end to end in one JUnit method. Each suspending SDK call is wrapped in
 * runBlocking, so its result is ready before the next print. VpnGatewayService is then built
 * through Robolectric and sent a "connect" start command and later a "disconnect" one. The service
 * reports progress only through AppState, so after each command the main looper is spun until
 * connectionState reaches the expected class. ShadowVpnServiceBuilder is registered as a shadow
 * for the run.
 */
package example

import android.content.Intent
import app.callback.AppState
import app.model.Connected
import app.model.NotificationSettings
import app.model.StateDisconnected
import host.ShadowVpnServiceBuilder
import host.runMainLooperUntil
import io.galmefen.vpnclient.VpnClientSdk
import io.galmefen.vpnclient.VpnGatewayService
import io.galmefen.vpnclient.models.ConnectionSettings
import kotlinx.coroutines.runBlocking
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Config

/**
 * A host app under Robolectric: it initializes the SDK, lists the countries, connects the VPN to
 * one of them and disconnects it, against the stub backend of stubs/backend.
 */
@RunWith(RobolectricTestRunner::class)
@Config(shadows = [ShadowVpnServiceBuilder::class])
class ExampleHost {
    @Test
    fun run() {
        val app = RuntimeEnvironment.getApplication()
        // Blocks until the suspending initialize returns, so the config flag and country list
        // printed below see its outcome.
        runBlocking { VpnClientSdk.Coroutines.initialize(app, "demo-app-key") }
        println("isConfigLoaded = ${VpnClientSdk.isConfigLoaded}")
        println("countries = ${runBlocking { VpnClientSdk.getCountryList() }}")

        val settings = ConnectionSettings(NotificationSettings("Example VPN", "Protected", null), "de")
        val connect = Intent(app, VpnGatewayService::class.java).setAction("connect").putExtra("connection", settings)
        // ConnectionSettings travels under the "connection" extra; start id 1 here and 2 below are
        // separate start requests to the same service instance.
        val service = Robolectric.buildService(VpnGatewayService::class.java, connect).create().startCommand(0, 1)
        // The connection comes up through main-looper work, so the state is polled by spinning the
        // looper rather than read once.
        runMainLooperUntil { AppState.connectionState.value is Connected }
        println("state = ${AppState.connectionState.value.javaClass.simpleName}, address = ${AppState.address.value}")

        // Reuses the same controller, so the disconnect reaches the service that connected.
        service.withIntent(Intent(app, VpnGatewayService::class.java).setAction("disconnect")).startCommand(0, 2)
        runMainLooperUntil { AppState.connectionState.value is StateDisconnected }
        println("state = ${AppState.connectionState.value.javaClass.simpleName}")
        // Ends the service's lifecycle once it is back in StateDisconnected.
        service.destroy()
    }
}
