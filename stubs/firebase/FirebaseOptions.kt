// Stand-in for Firebase's FirebaseOptions (stubs/firebase/): the project values the app sets at run time; equal when all values are equal.
package com.google.firebase

data class FirebaseOptions(
    val projectId: String?,
    val applicationId: String,
    val apiKey: String,
    val gcmSenderId: String?,
) {
    class Builder {
        private var projectId: String? = null
        private var applicationId: String? = null
        private var apiKey: String? = null
        private var gcmSenderId: String? = null

        fun setProjectId(value: String) = apply { projectId = value }
        fun setApplicationId(value: String) = apply { applicationId = value }
        fun setApiKey(value: String) = apply { apiKey = value }
        fun setGcmSenderId(value: String) = apply { gcmSenderId = value }

        fun build() = FirebaseOptions(
            projectId,
            requireNotNull(applicationId) { "ApplicationId must be set." },
            requireNotNull(apiKey) { "ApiKey must be set." },
            gcmSenderId,
        )
    }
}
