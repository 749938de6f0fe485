package com.bravatro.delivery.data.remote

import java.util.concurrent.TimeUnit
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody

/**
 * Sends the repository's JSON requests to the delivery backend over HTTP. The base URL is
 * [RemoteDeliveryRepository.BASE_URL] unless the system property [BASE_URL_PROPERTY] names another
 * one; the token travels as a bearer token. Any status is returned with its body; only a failed
 * connection throws (IOException).
 */
class CanonicalDeliveryTransport(
    private val baseUrl: String = System.getProperty(BASE_URL_PROPERTY) ?: RemoteDeliveryRepository.BASE_URL,
    private val client: OkHttpClient = OkHttpClient.Builder().callTimeout(30, TimeUnit.SECONDS).build(),
) : RemoteTransport {
    override suspend fun request(method: String, path: String, token: String?, body: String?): RemoteResponse =
        withContext(Dispatchers.IO) {
            val request = Request.Builder()
                .url(baseUrl.trimEnd('/') + path)
                .method(method, body?.toRequestBody(JSON))
                .header("Accept", "application/json")
                .apply { if (token != null) header("Authorization", "Bearer $token") }
                .build()
            client.newCall(request).execute().use { response ->
                RemoteResponse(response.code, response.body?.string().orEmpty())
            }
        }

    companion object {
        /** System property that points the app at another server, e.g. http://127.0.0.1:8080/api/delivery/v1. */
        const val BASE_URL_PROPERTY = "bandi.delivery.baseUrl"
        private val JSON = "application/json; charset=utf-8".toMediaType()
    }
}
