package cache

import android.content.Context
import android.content.SharedPreferences
import androidx.preference.PreferenceManager
import java.util.Date
import java.util.concurrent.TimeUnit

/** The service settings that initialization loads, cached in the app's default preferences. */
class SettingsCache(context: Context) {
    val preferences: Lazy<SharedPreferences> = lazy {
        PreferenceManager.getDefaultSharedPreferences(context)
    }

    /** True when the stored settings are older than [expiry], or were never stored. */
    val hasExpired: Boolean
        get() = Date().time - preferences.value.getLong(KEY_SETTINGS_TIME, 0) >= expiry.value

    companion object {
        /** The settings as JSON. */
        const val KEY_SETTINGS = "NSVPN_SERVICE_SETTINGS"

        /** When the settings were stored, in milliseconds since the epoch. */
        const val KEY_SETTINGS_TIME = "NSVPN_SERVICE_SETTINGS_TIME"

        /** How long, in milliseconds, stored settings stay valid. */
        val expiry: Lazy<Long> = lazy { TimeUnit.DAYS.toMillis(1) }
    }
}
