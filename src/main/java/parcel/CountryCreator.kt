/*
 * Parcelable creator that rebuilds a Country from an int followed by a string.
 */
package parcel

import android.os.Parcel
import android.os.Parcelable
import io.galmefen.vpnclient.rest.models.Country

internal class CountryCreator : Parcelable.Creator<Country> {
    override fun newArray(size: Int): Array<Country?> {
        return arrayOfNulls(size)
    }

    /**
     * Reads in order, an int then a string, so the parcel must hold them that way; a null string
     * throws.
     */
    override fun createFromParcel(parcel: Parcel): Country {
        return Country(parcel.readInt(), parcel.readString()!!)
    }
}
