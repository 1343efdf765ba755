/*
 * Passes the given listener, which takes a Boolean, to the held client's wait.
 */
package app.callback

import io.galmefen.vpnclient.VpnClientSdk

class SdkWaitReference(
    val client: VpnClientSdk,
) : ((Boolean) -> Unit) -> Unit {
    override fun invoke(listener: (Boolean) -> Unit) {
        client.wait(listener)
    }
}
