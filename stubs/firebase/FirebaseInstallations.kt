// Stand-in for Firebase Installations (stubs/firebase/): a 22-character installation id (FID) made once and kept in this app's preferences.
package com.google.firebase.installations

import android.content.Context
import android.util.Base64
import com.google.android.gms.tasks.Task
import com.google.android.gms.tasks.Tasks
import com.google.firebase.FirebaseApp
import java.security.SecureRandom

class FirebaseInstallations private constructor(private val context: Context) {
    val id: Task<String>
        get() = Tasks.forResult(storedId())

    private fun storedId(): String = synchronized(FirebaseInstallations::class.java) {
        val prefs = context.getSharedPreferences("firebase-installations-stand-in", Context.MODE_PRIVATE)
        prefs.getString("fid", null) ?: ByteArray(16).also(SecureRandom()::nextBytes)
            // 16 bytes in URL-safe base64 without padding are 22 characters of [A-Za-z0-9_-].
            .let { Base64.encodeToString(it, Base64.URL_SAFE or Base64.NO_PADDING or Base64.NO_WRAP) }
            .also { prefs.edit().putString("fid", it).commit() }
    }

    companion object {
        @JvmStatic
        fun getInstance(): FirebaseInstallations = FirebaseInstallations(FirebaseApp.getInstance().context)
    }
}
