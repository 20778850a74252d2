/*
 * Fetches the store catalogue from a Retrofit service and keeps it in an in-memory list shared by
 * both getters. After each fetch it attaches local PackageManager data to each app. getApps loads
 * or reuses the whole list, while getApp fetches a single full record when the cached one is
 * missing or only partly loaded. The app is put into the same list, replacing any entry with its
 * package name. One instance per process is handed out by getInstance, keyed by a device key from
 * DeviceApi.
 */
package com.dortarix.store.data

import android.content.Context
import android.content.pm.PackageManager

import com.dortarix.developertools.deviceapi.DeviceApi

import java.util.ArrayList
import java.util.Locale

import retrofit2.Retrofit
import retrofit2.converter.gson.GsonConverterFactory

import timber.log.Timber

class AppRepo(private val packageManager: PackageManager, private val device: String){

    private val service: AppsService
    /**
     * Shared by getApps and getApp; getApps returns this same list object, not a copy.
     */
    private var cachedList = ArrayList<App>()
    private var listLoaded = false

    companion object {

        private const val TAG = "AppRepo"
        private var instance:AppRepo? = null
        /**
         * The first call builds the instance; later calls ignore their context. The device key is
         * upper-cased with Locale.ROOT so the result does not depend on the user's locale.
         */
        fun getInstance(context: Context):AppRepo {
            if (instance == null ) {
                val config = DeviceApi.Config()
                    .allowNonHandheld(false)
                    .useSkuDeviceKey(false)
                val api = DeviceApi.get(context, config)

                instance = AppRepo(context.packageManager, api!!.deviceKey.uppercase(Locale.ROOT))
            }

            return instance!!
        }
    }
    /**
     * Reads android.os.SystemProperties by reflection; any failure along the way leaves
     * defaultValue as the result.
     */
    fun getSystemProperty(key: String, defaultValue: String): String {
        var value = defaultValue
        try {
            val clazz = Class.forName("android.os.SystemProperties")
            val get = clazz.getMethod("get", String::class.java, String::class.java)
            value = get.invoke(null, key, defaultValue) as String
        } catch (e: Exception) { }
        return value
    }
    init {
        // The store base URL can be overridden through the device property.
        val repo_url = getSystemProperty("persist.handheld.store.url", "https://appstore.example/wp-json/appstore/v1/")
        service = Retrofit.Builder().baseUrl(repo_url).addConverterFactory(GsonConverterFactory.create()).build().create(AppsService::class.java)
        Timber.tag(TAG).v("created for $device")
    }

    /**
     * A refresh empties the cache first. An empty or never-loaded cache triggers a fetch that
     * drops apps without links. Metadata is then forced to refresh even when the response body is
     * null.
     */
    suspend fun getApps(refresh: Boolean, refreshMetadata:Boolean): List<App> {
        var refreshMetadata = refreshMetadata

        if (refresh) {
            cachedList.clear()
        }

        if (cachedList.isEmpty() || !listLoaded) {
            val response = service.listApps(device).body()
            response?.let {
                val newList = it.filter{ app -> !app.links.isNullOrEmpty() }
                cachedList.clear() // a getApp that answered first has added its app already
                cachedList.addAll(newList)
                listLoaded = true
            }
            refreshMetadata = true
        }
        if (refreshMetadata) {
            cachedList.forEach {
                refreshMetadata(it)
            }
        }
        Timber.tag(TAG).d("getApps: ${cachedList.count()} apps")
        return cachedList
    }

    suspend fun getApp(pkg: String, refresh: Boolean = false): App? {
        var refresh = refresh
        var app = cachedList.firstOrNull { p -> p.packageName == pkg }
        // A list-only entry is not fullyLoaded, so it is replaced by the full record; a null body
        // returns null.
        if (app == null || !app.fullyLoaded) {
            app = service.getApp(pkg, device).body()?: return null
            app.fullyLoaded = true
            refresh = true
        }
        if (refresh) {
            refreshMetadata(app)
            // Matches by package name through App.equals.
            val appIndex = cachedList.indexOf(app)

            if (appIndex == -1) {
                cachedList.add(app)
            }
            else {
                cachedList[appIndex] = app
            }
        }
        return app
    }

    /**
     * Each lookup failure becomes null, so an app that is not installed ends up with isInstalled
     * and canOpen false.
     */
    private fun refreshMetadata(app: App) {
        val packageInfo = runCatching {
            packageManager.getPackageInfo(app.packageName, 0)
        }.getOrNull()
        app.packageInfo = packageInfo

        val launchIntent = runCatching {
            packageManager.getLaunchIntentForPackage(app.packageName)
        }.getOrNull()
        app.launchIntent = launchIntent
    }
}
