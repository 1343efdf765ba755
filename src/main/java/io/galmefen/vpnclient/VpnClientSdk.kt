package io.galmefen.vpnclient

import android.content.Context
import androidx.annotation.Keep
import androidx.core.content.edit
import androidx.preference.PreferenceManager
import cache.SettingsCache
import app.callback.SdkWaitReference
import app.lorsara.VpnApiHolder
import app.di.CoroutineScopes
import app.di.MoshiFactory
import app.di.SettingsParser
import io.galmefen.peer.GalmefenSdk
import io.galmefen.vpnclient.extensions.getCurrentProcessInfo
import io.galmefen.vpnclient.extensions.isMain
import io.galmefen.vpnclient.models.ServiceSettings
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import java.util.ArrayList
import java.util.Date
import java.util.concurrent.atomic.AtomicBoolean
import kotlin.coroutines.resume
import kotlinx.coroutines.suspendCancellableCoroutine

/**
 * The entry point of the VPN client SDK.
 */
@Keep
public object VpnClientSdk : VpnClientAPI() {
  /** The ClientId key. */
  private const val KEY_GALMEFEN_VPN_CLIENT_ID = "NSVPN_CLIENT_ID"

  /** True if initialized. */
  private val initialized: AtomicBoolean = AtomicBoolean(false)

  /** A set of client waiting for a state update. */
  private val listeners: MutableList<(Boolean) -> Unit> = ArrayList()

  /** True once the initialization process has finished. */
  @JvmStatic
  public var isReady: Boolean = false
    private set

  /** The App context instance. */
  @JvmStatic
  public var appContext: Context? = null
    private set

  /**
   * Reads ClientId from cache.
   * @return null if not found otherwise the app key
   */
  @JvmStatic
  public val clientId: String?
    get() {
      return try {
        // Before preInitialize has stored a context this throws, and the catch turns that into
        // null.
        val context = appContext!!
        PreferenceManager
          .getDefaultSharedPreferences(context)
          .getString(KEY_GALMEFEN_VPN_CLIENT_ID, null)
      } catch (e: Throwable) {
        null
      }
    }

  /** True if the SDK is initialized. */
  @JvmStatic
  public val isInitialized: Boolean
    get() = initialized.get()

  /** The SDK version. */
  @JvmStatic
  public val version: String
    get() = "1.0.0-beta01"

  /** Marks the SDK as ready and notifies the waiting listeners, each once. */
  @Synchronized
  public fun onSdkInitialized(context: Context) {
    isReady = true
    // Each listener gets whether a cached config parses at this moment, not whether setup itself
    // succeeded.
    listeners.forEach { it.invoke(isConfigLoaded) }
    listeners.clear()
  }

  /** True if a config could be loaded from cache. */
  @JvmStatic
  public val isConfigLoaded: Boolean
    get() {
      // Null when there is no context, the cache cannot be read, or parsing fails; any of these
      // reports false.
      val settings = try {
        val context = appContext!!
        val cache = SettingsCache(context)
        val preferences = cache.preferences.value

        val loaded = try {
          SettingsParser.parse(preferences, ServiceSettings::class)
        } catch (e: Throwable) {
          null
        }

        // Debug log message; it is built but not printed.
        @Suppress("UNUSED_VARIABLE")
        val message = "Config loaded from cache (hasExpired? ${cache.hasExpired}) = $loaded"

        loaded
      } catch (e: Throwable) {
        null
      }
      return settings != null
    }

  /** Pre-initialize the SDK. */
  private fun preInitialize(context: Context, appKey: String) {
    // Stores the application context rather than the caller's, so a passed Activity is not held by
    // this object.
    appContext = context.applicationContext

    val preferences = PreferenceManager.getDefaultSharedPreferences(context)

    preferences.edit {
      putString(KEY_GALMEFEN_VPN_CLIENT_ID, appKey)
    }
  }

  /**
   * Initializes the SDK.
   * @param context the App context
   */
  @JvmStatic
  @JvmOverloads
  @Synchronized
  public fun initialize(context: Context, appKey: String, listener: ((Boolean) -> Unit)? = null) {
    // A null process info lets initialization go on; only a known non-main process returns early.
    context.getCurrentProcessInfo()?.also { process ->
      if (process.isMain(context)) {
        // Run initialize only for the main process
      } else {
        return
      }
    }

    // The first call runs full setup, and so does any later call while no cached config parses;
    // otherwise the listener only waits.
    if (initialized.compareAndSet(false, true) || !isConfigLoaded) {
      preInitialize(context, appKey)

      CoroutineScopes.ioScope
          .value
          .launch {
            Coroutines.doInitialize(context)
            listener?.let { wait(it) }
          }
    } else {
      // Already initialized with a loaded config: the listener waits through the reference instead
      // of setup running again.
      listener?.let { SdkWaitReference(this).invoke(it) }
    }
  }

  /** Calls [listener] now if the SDK is ready, otherwise once it becomes ready. */
  @JvmStatic
  @Synchronized
  public fun wait(listener: (Boolean) -> Unit) {
    // Ready means answer at once with the current config state; otherwise the listener is queued
    // until onSdkInitialized.
    if (isReady) {
      listener.invoke(isConfigLoaded)
    } else {
      listeners.add(listener)
    }
  }

  /** A set of available Coroutines. */
  @Keep
  public object Coroutines {
    public suspend fun initialize(context: Context, appKey: String) {
      context.getCurrentProcessInfo()?.also { process ->
        if (process.isMain(context)) {
          // Run initialize only for the main process
        } else {
          return
        }
      }

      // Unlike the callback variant, this runs setup only on the first call; every later caller
      // suspends until ready.
      if (initialized.compareAndSet(false, true)) {
        preInitialize(context = context, appKey = appKey)
        doInitialize(context = context)
      } else {
        wait()
      }
    }

    /**
     * Resumes once the SDK reports ready; the config flag passed to the listener is dropped.
     */
    public suspend fun wait(): Unit = suspendCancellableCoroutine { continuation ->
      VpnClientSdk.wait { continuation.resume(Unit) }
    }

    internal suspend fun doInitialize(context: Context) {
      GalmefenSdk.enable(context, "YOUR_GALMEFEN_API_KEY")

      // Settings that are absent or older than the expiry are loaded again; a failed load leaves
      // the cache as it was.
      val cache = SettingsCache(context)
      if (!isConfigLoaded || cache.hasExpired) {
        try {
          val settings = VpnApiHolder.api.value.loadSettings()
          cache.preferences.value.edit {
            putString(SettingsCache.KEY_SETTINGS, MoshiFactory().adapter(ServiceSettings::class.java).toJson(settings))
            putLong(SettingsCache.KEY_SETTINGS_TIME, Date().time)
          }
        } catch (@Suppress("TooGenericExceptionCaught") e: Throwable) {
        }
      }

      // Readiness is announced from the IO dispatcher, so queued listeners run there, not on the
      // main thread.
      withContext(Dispatchers.IO) { onSdkInitialized(context) }
    }
  }
}
