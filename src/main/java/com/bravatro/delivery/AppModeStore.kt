package com.bravatro.delivery

import android.content.Context
import android.content.SharedPreferences

/**
 * Persists whether the app runs in demo mode (off by default).
 */
class AppModeStore(context: Context) {
    private val preferences: SharedPreferences =
        context.getSharedPreferences("app-mode", Context.MODE_PRIVATE)

    fun isDemo(): Boolean = preferences.getBoolean(KEY_DEMO, false)

    fun setDemo(demo: Boolean) {
        // apply() writes to disk in the background; the in-memory value changes at once, so
        // isDemo() sees it immediately.
        preferences.edit().putBoolean(KEY_DEMO, demo).apply()
    }

    private companion object {
        const val KEY_DEMO = "demo"
    }
}
