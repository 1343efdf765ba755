package app.callback

import app.model.ConnectionState
import app.model.StateDisconnected
import kotlinx.coroutines.flow.MutableStateFlow

/**
 * The VPN's observable state, which host apps read or collect.
 */
object AppState {
    /** The state of the VPN connection; it starts disconnected. */
    val connectionState: MutableStateFlow<ConnectionState> = MutableStateFlow(StateDisconnected())

    /** The address that the gateway gave this connection, or null when there is none. */
    val address: MutableStateFlow<String?> = MutableStateFlow(null)
}
