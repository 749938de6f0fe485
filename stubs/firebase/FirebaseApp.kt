// Stand-in for Firebase's FirebaseApp (stubs/firebase/): keeps the apps initialized in this process; no Google services behind it.
package com.google.firebase

import android.content.Context

class FirebaseApp private constructor(
    internal val context: Context,
    val name: String,
    val options: FirebaseOptions,
) {
    companion object {
        const val DEFAULT_APP_NAME = "[DEFAULT]"
        private val apps = LinkedHashMap<String, FirebaseApp>()

        @JvmStatic
        fun getApps(context: Context): List<FirebaseApp> = synchronized(apps) { apps.values.toList() }

        @JvmStatic
        fun initializeApp(context: Context, options: FirebaseOptions): FirebaseApp = synchronized(apps) {
            check(DEFAULT_APP_NAME !in apps) { "FirebaseApp name $DEFAULT_APP_NAME already exists!" }
            FirebaseApp(context.applicationContext, DEFAULT_APP_NAME, options).also { apps[DEFAULT_APP_NAME] = it }
        }

        @JvmStatic
        fun getInstance(): FirebaseApp = synchronized(apps) {
            apps[DEFAULT_APP_NAME] ?: throw IllegalStateException("Default FirebaseApp is not initialized in this process.")
        }
    }
}
