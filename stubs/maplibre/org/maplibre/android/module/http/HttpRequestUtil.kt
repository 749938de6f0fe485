// Stand-in for MapLibre Android (stubs/maplibre): holds the OkHttp call factory MapLibre's requests would go through.
package org.maplibre.android.module.http

import okhttp3.Call

object HttpRequestUtil {
    @Volatile
    var callFactory: Call.Factory? = null
        private set

    @JvmStatic
    fun setOkHttpClient(client: Call.Factory?) {
        callFactory = client
    }
}
