package app.connection

/** A listener of a GatewayConnection; GatewayConnection acts on a GatewayBinder. */
interface GatewayCallback
