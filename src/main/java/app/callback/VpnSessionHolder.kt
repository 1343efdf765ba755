package app.callback

/** Holds a running VPN session; TunnelSession is one. */
interface VpnSessionHolder
