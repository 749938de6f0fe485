/*
 * Holds a notifications-enabled flag plus optional identifiers and a reason, each defaulting to
 * null.
 */
package com.bravatro.delivery.data.remote

data class NotificationConfiguration(
    val enabled: Boolean,
    val projectId: String? = null,
    val applicationId: String? = null,
    val apiKey: String? = null,
    val gcmSenderId: String? = null,
    val reason: String? = null,
)
