package com.allalin.articlelibrary.data.retrofit.base

import android.content.Context
import android.os.Build
import com.allalin.articlelibrary.R
import com.allalin.articlelibrary.data.retrofit.TWXDistributionPlatformApi
import com.allalin.articlelibrary.data.userSettings.TWXReaderSettings
import com.allalin.articlelibrary.kits.TWXGsonKit
import okhttp3.Cache
import okhttp3.OkHttpClient
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response
import retrofit2.Retrofit
import retrofit2.converter.gson.GsonConverterFactory
import java.io.File

/** The distribution server's calls: its address, the values every call sends and the Retrofit client. */
open class TWXRetrofitBase {

    /** A 2xx answer goes to onResponse with its body; any other answer is a failure with the server's error text. */
    class TWXCallback<T>(private val callback: TWXRetroCallback<T>) : Callback<T> {
        override fun onResponse(call: Call<T>, response: Response<T>) {
            // isSuccessful means a code from 200 to 299.
            if (response.isSuccessful) {
                callback.onResponse(response.code(), response.body())
            } else {
                callback.onFailure(errorOf(response))
            }
        }

        override fun onFailure(call: Call<T>, t: Throwable) {
            callback.onFailure(t)
        }
    }

    companion object {
        /** A system property that points the reader at another server than the string resource. */
        const val SERVER_URL_PROPERTY = "twx.server.url"
        /**
         * 10 × 1024 × 1024 = 10485760 bytes.
         */
        private const val CACHE_SIZE = 10L * 1024 * 1024

        /**
         * Read once when the class loads. setEnvironment changes it for later getBaseValues calls.
         */
        private var environment: String = TWXReaderSettings.environment()
        private var cache: Cache? = null

        @JvmStatic
        fun setEnvironment(env: String) {
            environment = env
        }

        fun baseUrl(context: Context): String {
            // The system property wins over the resource. Retrofit rejects a base address whose
            // path does not end in "/".
            return System.getProperty(SERVER_URL_PROPERTY) ?: context.getString(R.string.twx_distribution_server_url)
        }

        /**
         * The project id goes with every request as the app key. With useCache, answers are kept in
         * an HTTP cache, so an unchanged project comes back as a 304 (not modified).
         */
        fun getDistributionApi(context: Context?, projectId: String?, useCache: Boolean): TWXDistributionPlatformApi? {
            if (context == null) {
                return null
            }
            // Each call builds a new client. X-App-Key is sent only when projectId is not null, so
            // AnalyticsCalls sends none.
            val builder = OkHttpClient.Builder().addInterceptor { chain ->
                val request = chain.request().newBuilder()
                projectId?.let { request.header("X-App-Key", it) }
                chain.proceed(request.build())
            }
            if (useCache) {
                builder.cache(cacheOf(context))
            }
            return Retrofit.Builder()
                .baseUrl(baseUrl(context))
                .client(builder.build())
                .addConverterFactory(GsonConverterFactory.create(TWXGsonKit.gson))
                .build()
                .create(TWXDistributionPlatformApi::class.java)
        }

        /** One cache for all clients: two caches must not share a folder. */
        @Synchronized
        private fun cacheOf(context: Context): Cache {
            val folder = File(context.cacheDir, "http")
            // A Cache is rebuilt only when the folder differs, so one folder keeps one Cache.
            if (cache?.directory() != folder) {
                cache = Cache(folder, CACHE_SIZE)
            }
            return cache!!
        }

        fun getBaseValues(context: Context?): Map<String, String> {
            // hashMapOf gives a mutable map, so the app values can be added below.
            val values = hashMapOf(
                "platform" to "android",
                "environment" to environment,
                "reader_version" to TWXReaderSettings.twixlVersion(),
                "os_version" to Build.VERSION.RELEASE,
                "include_unpublished" to TWXReaderSettings.includeUnpublishedArticles().toString()
            )
            // Without a context, app_id and app_version are left out.
            if (context != null) {
                values["app_id"] = TWXReaderSettings.appIdentifier(context)
                values["app_version"] = TWXReaderSettings.appVersion(context)
            }
            return values
        }

        fun errorOf(response: Response<*>): Throwable {
            // string() consumes the error body, so it can be read only once. A 500 with no error
            // body gives "ERROR CODE:500".
            return Exception(response.errorBody()?.string() ?: "ERROR CODE:${response.code()}")
        }
    }
}
