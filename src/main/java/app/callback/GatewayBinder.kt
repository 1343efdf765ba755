package app.callback

import android.os.Binder
import app.connection.GatewayCallback
import io.galmefen.vpnclient.VpnGatewayService

/**
 * The service's listener for its GatewayConnection, through which the gateway's events reach
 * [service].
 */
internal class GatewayBinder(val service: VpnGatewayService) : Binder(), GatewayCallback
