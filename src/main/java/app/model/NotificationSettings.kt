package app.model

import android.os.Parcel
import android.os.Parcelable
import com.squareup.moshi.JsonClass

/**
 * The foreground notification of the VPN service. A null [actionTitle] shows the SDK's own
 * "disconnect" text. CREATOR is written by hand so that Kotlin code can reach it.
 */
@JsonClass(generateAdapter = true)
data class NotificationSettings(
    val title: String,
    val text: String,
    val actionTitle: String?,
) : Parcelable {
    override fun describeContents(): Int = 0

    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeString(title)
        parcel.writeString(text)
        parcel.writeString(actionTitle)
    }

    companion object {
        @JvmField
        val CREATOR: Parcelable.Creator<NotificationSettings> = object : Parcelable.Creator<NotificationSettings> {
            // Reads in the order writeToParcel writes.
            override fun createFromParcel(parcel: Parcel): NotificationSettings =
                NotificationSettings(parcel.readString()!!, parcel.readString()!!, parcel.readString())

            override fun newArray(size: Int): Array<NotificationSettings?> = arrayOfNulls(size)
        }
    }
}
