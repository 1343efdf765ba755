package app.model

/** A state of the VPN connection, as AppState.connectionState holds it. */
sealed class ConnectionState

/** The VPN is off. */
class StateDisconnected : ConnectionState()

/** The service is opening the gateway connection. */
class StateConnecting : ConnectionState()

/** The gateway connection is open, but no tunnel has been established yet. */
class Disconnected : ConnectionState()

/** The tunnel is established and traffic is relayed. */
class Connected : ConnectionState()
