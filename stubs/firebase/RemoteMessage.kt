// Stand-in for Firebase's RemoteMessage (stubs/firebase/): a push message's data and priority, carried as the extras of the messaging service's intent.
package com.google.firebase.messaging

import android.os.Bundle

class RemoteMessage(val data: Map<String, String>, val priority: Int = PRIORITY_NORMAL) {
    internal fun toExtras() = Bundle().apply {
        data.forEach { (key, value) -> putString(key, value) }
        putInt(PRIORITY_EXTRA, priority)
    }

    companion object {
        const val PRIORITY_UNKNOWN = 0
        const val PRIORITY_HIGH = 1
        const val PRIORITY_NORMAL = 2
        internal const val PRIORITY_EXTRA = "stand-in.priority"

        internal fun fromExtras(extras: Bundle) = RemoteMessage(
            extras.keySet().filter { it != PRIORITY_EXTRA }.associateWith { extras.getString(it).orEmpty() },
            extras.getInt(PRIORITY_EXTRA, PRIORITY_NORMAL),
        )
    }
}
