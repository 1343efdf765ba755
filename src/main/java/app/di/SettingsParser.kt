package app.di

import android.content.SharedPreferences
import cache.SettingsCache
import kotlin.reflect.KClass

object SettingsParser {
    /**
     * Parses the cached settings JSON into [type] through its Moshi adapter; null when nothing is
     * cached. Malformed JSON throws.
     */
    fun <T : Any> parse(preferences: SharedPreferences, type: KClass<T>): T? =
        preferences.getString(SettingsCache.KEY_SETTINGS, null)?.let {
            MoshiFactory().adapter(type.java).fromJson(it)
        }
}
