/*
 * Parses a notification configuration from JSON. When the enabled flag is true, each credential
 * field must match its pattern; otherwise only an optional reason is read.
 */
package com.bravatro.delivery.data.remote

import com.bravatro.delivery.data.remote.RemoteCodec.text
import org.json.JSONObject

object NotificationCodec {
    fun read(json: JSONObject): NotificationConfiguration {
        // enabled must be a JSON Boolean. A missing key throws a JSONException, and a non-Boolean
        // value throws IllegalStateException.
        return if (json.get("enabled") as? Boolean ?: error("Invalid notification flag")) {
            val projectId = json.text("projectId", 100)
            require(projectId.matches(Regex("[a-z][a-z0-9-]{4,61}[a-z0-9]")))
            val appId = json.text("applicationId", 200)
            require(appId.matches(Regex("1:[0-9]+:android:[A-Za-z0-9]+")))
            val apiKey = json.text("apiKey", 200)
            require(apiKey.matches(Regex("AIza[A-Za-z0-9_-]{30,100}")))
            val senderId = json.text("gcmSenderId", 40)
            require(senderId.matches(Regex("[0-9]{6,30}")))
            // The second colon-separated part of applicationId must equal gcmSenderId. For
            // example, 1:123456:android:abc requires sender 123456.
            require(appId.split(':')[1] == senderId)
            NotificationConfiguration(
                enabled = true,
                projectId = projectId,
                applicationId = appId,
                apiKey = apiKey,
                gcmSenderId = senderId,
            )
        } else {
            // The disabled branch leaves the credential fields unset and keeps only the reason
            // when the key is present.
            NotificationConfiguration(
                enabled = false,
                reason = if (json.has("reason")) json.text("reason", 200) else null,
            )
        }
    }
}
