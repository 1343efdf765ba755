/*
 * Rebuilds ConnectionSettings by reading the notification settings first and then one string, so
 * whatever writes the parcel must use that same order.
 */
package app.model

import android.os.Parcel
import android.os.Parcelable
import io.galmefen.vpnclient.models.ConnectionSettings

class ConnectionSettingsCreator : Parcelable.Creator<ConnectionSettings> {
    override fun createFromParcel(parcel: Parcel): ConnectionSettings {
        val notificationSettings = NotificationSettings.CREATOR.createFromParcel(parcel)
        // If the parcel holds a null string here, the call throws a NullPointerException.
        return ConnectionSettings(notificationSettings, parcel.readString()!!)
    }
    override fun newArray(size: Int): Array<ConnectionSettings?> {
        return arrayOfNulls(size)
    }
}
