/*
 * Builds the foreground notification that VpnGatewayService shows while a connection starts. On
 * Android O and later it first registers a minimum-importance channel, then builds a notification
 * on that channel with the caller's title and text and one action that sends a "disconnect" intent
 * back to the service. The small icon comes from VpnClientSdk.appContext, so requireNotNull throws
 * if the SDK was not initialized first.
 */
package io.galmefen.vpnclient

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.os.Build
import androidx.core.app.NotificationCompat
import app.model.NotificationSettings

/**
 * A factory for the [Notification] object.
 */
internal sealed class NotificationFactory {
  companion object {
    /**
     * Builds a [Notification] item.
     * @param context an instance of the [VpnGatewayService]
     * @param settings the [NotificationSettings] instance
     */
    @JvmStatic
    fun buildNotification(
      context: VpnGatewayService,
      settings: NotificationSettings
    ): Notification {
      // Notification channels exist only from API 26; on older versions NotificationCompat ignores
      // the channel id given to the builder.
      if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
        // This id must match the one passed to NotificationCompat.Builder, or the notification has
        // no registered channel on API 26 and later.
        val channel = NotificationChannel(
          "io.galmefen.vpn",
          "General",
          NotificationManager.IMPORTANCE_MIN
        )

        (context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager).createNotificationChannel(
          channel
        )
      }

      // Request code 0 with FLAG_UPDATE_CURRENT makes every build reuse one PendingIntent for the
      // disconnect action.
      @Suppress("MagicNumber")
      return NotificationCompat.Builder(context, "io.galmefen.vpn")
        .addAction(
          NotificationCompat.Action(
            null,
            settings.actionTitle ?: context.getText(R.string.disconnect),
            PendingIntent.getService(
              context,
              0,
              Intent(context, VpnGatewayService::class.java).also {
                // onStartCommand matches this action and calls disconnect(this, true), which stops
                // the tunnel and the service.
                it.action = "disconnect"
              },
              PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT
            )
          )
        )
        .setContentText(settings.text)
        .setContentTitle(settings.title)
        .setSmallIcon(
          requireNotNull(VpnClientSdk.appContext) {
            "You must call GalmefenVPN.initialize() before using the SDK"
          }.applicationInfo.icon
        )
        .build()
    }
  }
}
