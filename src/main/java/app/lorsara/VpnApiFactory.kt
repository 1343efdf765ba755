/*
 * Creates the VpnApi implementation from NetworkHolder's Retrofit instance through
 * Retrofit.create.
 */
package app.lorsara

import retrofit2.Retrofit

internal object VpnApiFactory : () -> VpnApi {
    override fun invoke(): VpnApi = buildApi(
        retrofit = NetworkHolder.retrofit.value
    )
}


private fun buildApi(retrofit: Retrofit) = retrofit.create(VpnApi::class.java)
