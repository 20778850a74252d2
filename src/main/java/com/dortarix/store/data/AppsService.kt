/*
 * Declares the two store endpoints used by AppRepo. Each sends the device key as a query parameter
 * and returns a Retrofit Response.
 */
package com.dortarix.store.data

import retrofit2.Response
import retrofit2.http.GET
import retrofit2.http.Path
import retrofit2.http.Query

interface AppsService {
    @GET("apps?keep_device=true")
    suspend fun listApps(
        @Query("device") device: String
    ): Response<List<App>>

    @GET("apps/{app}?keep_device=true")
    suspend fun getApp(
        @Path("app") app: String, @Query("device") device: String): Response<App>
}
