/*
 * Holds one store entry: text fields parsed from JSON (the annotations map the snake_case keys),
 * plus fields filled in on the device: package info and launch intent. The installed version comes
 * from the package info and the latest version from the first link. Together they drive
 * isInstalled and hasUpdate. The entry is Parcelable: the parcel constructor must read fields in
 * exactly the order writeToParcel writes them.
 */
package com.dortarix.store.data

import android.content.Intent
import android.content.pm.ApplicationInfo
import android.content.pm.PackageInfo
import android.os.Build
import android.os.Parcel
import android.os.Parcelable

import com.google.gson.annotations.SerializedName
import com.dortarix.store.UpdateService

class App(
    val title: String,
    val name: String,
    @SerializedName("package") val packageName: String,
    val icon: String,
    @SerializedName("show_in_store") var showInStore:Boolean = false,
    val excerpt: String?,
    val content: String?,
    val changelog: String?,
    val links: Array<AppLink>?,

    var fullyLoaded:Boolean = false,
    var launchIntent: Intent? = null,
    var packageInfo: PackageInfo? = null,
): Parcelable {
    /**
     * Neither written to nor read from the parcel, so it comes back null after a parcel
     * round-trip.
     */
    var state: UpdateService.State? = null

    /**
     * Uses -1 from installedVersion as the "no package info" marker.
     */
    val isInstalled: Boolean; get() = installedVersion() != -1L
    val isSystemApp: Boolean; get() {
        packageInfo?.applicationInfo?.flags?.let {
            // Masks the flags, so other flag bits do not affect the result.
            return it and ApplicationInfo.FLAG_SYSTEM == ApplicationInfo.FLAG_SYSTEM
        }
        return false
    }
    fun canOpen():Boolean = launchIntent != null

    /**
     * Only the first link counts; e.g. installed 5 and links[0].versionCode 7 gives true, while no
     * package info gives false.
     */
    fun hasUpdate():Boolean {
        return isInstalled && !links.isNullOrEmpty() &&
                links[0].versionCode > installedVersion()
    }
    /**
     * Identity is the package name alone, which lets AppRepo's indexOf find a cached entry for a
     * freshly fetched copy.
     */
    override fun equals(other: Any?): Boolean {
        if (other !is App) return false
        return packageName == other.packageName
    }

    /**
     * The links read is an int presence marker (0 means null), then a count, then that many
     * AppLink records.
     */
    constructor(parcel: Parcel) : this(
        parcel.readString()!!,
        parcel.readString()!!,
        parcel.readString()!!,
        parcel.readString()!!,
        parcel.readInt() != 0,
        parcel.readString(),
        parcel.readString(),
        parcel.readString(),
        if (parcel.readInt() == 0) null else Array(parcel.readInt()) { AppLink.CREATOR.createFromParcel(parcel) },
        parcel.readInt() != 0,
        parcel.readParcelable(App::class.java.classLoader),
        parcel.readParcelable(App::class.java.classLoader),
    ) {
    }

    override fun toString(): String {
        return "App(title='$title', packageName='$packageName', showInStore=$showInStore, installedVersion=${installedVersion()}, latestVersion=${links?.get(0)?.versionCode}, links=${links?.size}, fullyLoaded=$fullyLoaded, isInstalled=$isInstalled, isSystemApp=$isSystemApp, hasUpdate=${hasUpdate()}, packageInfo=$packageInfo)"
    }

    override fun describeContents(): Int {
        return 0
    }

    /**
     * Any change to this order must be mirrored in the parcel constructor.
     */
    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeString(title)
        parcel.writeString(name)
        parcel.writeString(packageName)
        parcel.writeString(icon)
        parcel.writeInt(if (showInStore) 1 else 0)
        parcel.writeString(excerpt)
        parcel.writeString(content)
        parcel.writeString(changelog)
        // null marker, then size and the links themselves
        if (links == null) {
            parcel.writeInt(0)
        } else {
            parcel.writeInt(1)
            parcel.writeInt(links.size)
            for (link in links) {
                link.writeToParcel(parcel, flags)
            }
        }
        parcel.writeInt(if (fullyLoaded) 1 else 0)
        parcel.writeParcelable(launchIntent,flags)
        parcel.writeParcelable(packageInfo,flags)

    }

    /**
     * On API 28 and newer this uses longVersionCode, otherwise the int versionCode widened to
     * Long; without package info it returns -1.
     */
    private fun installedVersion() = packageInfo?.run {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) this.longVersionCode else this.versionCode.toLong()
    } ?: -1L

    fun installedVersionName(): String = packageInfo?.versionName ?: ""

    /**
     * Gives an empty string when links is null.
     */
    fun latestVersionName(): String = links?.get(0)?.versionName ?: ""


    companion object CREATOR : Parcelable.Creator<App> {
        override fun createFromParcel(parcel: Parcel): App {
            return App(parcel)
        }

        override fun newArray(size: Int): Array<App?> {
            return arrayOfNulls(size)
        }
    }
}
