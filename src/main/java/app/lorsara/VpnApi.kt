/*
 * Retrofit service for the VPN backend, with suspend calls fetching the service settings and the
 * list of countries.
 */
package app.lorsara

import io.galmefen.vpnclient.models.ServiceSettings
import io.galmefen.vpnclient.rest.models.Country
import retrofit2.http.GET

internal interface VpnApi {

    @GET("{clientId}/vpn-client/settings")
    suspend fun loadSettings(): ServiceSettings

    @GET("{clientId}/vpn-client/countries")
    suspend fun loadCountries(): List<Country>
}
