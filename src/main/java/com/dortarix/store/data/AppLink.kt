/*
 * Describes one downloadable version of an app: its title, package, version name and code, and
 * link. It is Parcelable so it can travel inside App's parcel, where App writes and reads each
 * link through these methods.
 */
package com.dortarix.store.data

import android.os.Parcel
import android.os.Parcelable

import com.google.gson.annotations.SerializedName

class AppLink(
    val title: String,
    @SerializedName("package") val packageName: String,
    @SerializedName("version_name") val versionName: String,
    @SerializedName("version_code") val versionCode: Int,
    val link: String,
): Parcelable {

    /**
     * Reads in the same order writeToParcel writes, with the version code as an int between the
     * strings.
     */
    constructor(parcel: Parcel) : this(
        parcel.readString()!!,
        parcel.readString()!!,
        parcel.readString()!!,
        parcel.readInt(),
        parcel.readString()!!
    ) {
    }

    override fun describeContents(): Int {
        return 0
    }

    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeString(title)
        parcel.writeString(packageName)
        parcel.writeString(versionName)
        parcel.writeInt(versionCode)
        parcel.writeString(link)
    }

    companion object CREATOR : Parcelable.Creator<AppLink> {
        override fun createFromParcel(parcel: Parcel): AppLink {
            return AppLink(parcel)
        }

        override fun newArray(size: Int): Array<AppLink?> {
            return arrayOfNulls(size)
        }
    }
}
