/*
 * Keeps one appearance mode in private shared preferences and reports changes to it. Reads fall
 * back to SYSTEM when the stored name is missing or matches no enum constant. observe returns a
 * function that unregisters the listener it added.
 */
package com.bravatro.delivery.ui

import android.content.Context
import android.content.SharedPreferences

class BandiAppearanceStore(context: Context) {
    private val preferences = context.applicationContext
        .getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE)

    fun read(): BandiAppearanceMode =
        runCatching {
            BandiAppearanceMode.valueOf(
                preferences.getString(KEY_MODE, BandiAppearanceMode.SYSTEM.name)
                    ?: BandiAppearanceMode.SYSTEM.name
            )
        }.getOrDefault(BandiAppearanceMode.SYSTEM)

    fun save(mode: BandiAppearanceMode): Boolean =
        runCatching {
            // commit writes synchronously and returns whether it succeeded; a thrown error also
            // yields false.
            preferences.edit().putString(KEY_MODE, mode.name).commit()
        }.getOrDefault(false)

    fun observe(onChanged: (BandiAppearanceMode) -> Unit): () -> Unit {
        val listener = SharedPreferences.OnSharedPreferenceChangeListener { _, key ->
            if (key == null || key == KEY_MODE) {
                onChanged(read())
            }
        }
        preferences.registerOnSharedPreferenceChangeListener(listener)
        return {
            preferences.unregisterOnSharedPreferenceChangeListener(listener)
        }
    }

    private companion object {
        const val PREFERENCES_NAME = "bandi-appearance-v1"
        const val KEY_MODE = "mode"
    }
}
