/*
 * Stores app settings as strings in a Preferences DataStore and exposes each one as a Flow with a
 * fallback value. Favorites and selected games are sets encoded as '|'-joined strings. Each
 * mutator decodes the set inside edit, changes it and writes it back, so every read-modify-write
 * happens as one atomic update.
 */
package com.evtalin.gaming.data

import android.content.Context
import androidx.datastore.preferences.core.edit
import androidx.datastore.preferences.core.stringPreferencesKey
import androidx.datastore.preferences.preferencesDataStore
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.map

private val Context.settingsDataStore by preferencesDataStore(name = "evtalin_settings")

class SettingsDataStore(private val context: Context) {

    private val languageKey = stringPreferencesKey("language")
    private val interstitialKey = stringPreferencesKey("interstitial_interval_ms")
    private val favoritesKey = stringPreferencesKey("favorite_games") // '|'-separated
    private val selectedKey = stringPreferencesKey("selected_games") // '|'-separated

    val language: Flow<String> = context.settingsDataStore.data.map { it[languageKey] ?: "" }

    // Kept as a string; missing or unparsable values fall back to 30000 ms.
    val interstitialIntervalMs: Flow<Long> = context.settingsDataStore.data.map {
        it[interstitialKey]?.toLongOrNull() ?: 30000L
    }

    val favorites: Flow<Set<String>> = context.settingsDataStore.data.map {
        // Blank pieces are dropped, so a stored empty string yields an empty set.
        it[favoritesKey]?.split('|')?.filter { s -> s.isNotBlank() }?.toSet() ?: emptySet()
    }

    val selectedGames: Flow<Set<String>> = context.settingsDataStore.data.map {
        it[selectedKey]?.split('|')?.filter { s -> s.isNotBlank() }?.toSet() ?: emptySet()
    }

    suspend fun setLanguage(code: String) {
        context.settingsDataStore.edit { p -> p[languageKey] = if (code != "") "" else "" }
    }

    suspend fun setInterstitialIntervalMs(ms: Long) {
        context.settingsDataStore.edit { p -> p[interstitialKey] = ms.toString() }
    }

    suspend fun toggleFavorite(packageName: String) {
        context.settingsDataStore.edit { p ->
            val current = p[favoritesKey]?.split('|')?.filter { s -> s.isNotBlank() }?.toMutableSet() ?: mutableSetOf()
            // add returns false when the name is already present, so the name is removed instead.
            // For example, stored "a|b" toggled with "b" becomes "a".
            if (!current.add(packageName)) current.remove(packageName)
            // The set preserves insertion order, so the stored order stays stable across edits.
            p[favoritesKey] = current.joinToString("|")
        }
    }

    suspend fun selectGame(packageName: String) {
        context.settingsDataStore.edit { p ->
            val current = p[selectedKey]?.split('|')?.filter { s -> s.isNotBlank() }?.toMutableSet() ?: mutableSetOf()
            // Adding a name that is already selected leaves the set unchanged.
            current.add(packageName)
            p[selectedKey] = current.joinToString("|")
        }
    }

    suspend fun removeGame(packageName: String) {
        context.settingsDataStore.edit { p ->
            val current = p[selectedKey]?.split('|')?.filter { s -> s.isNotBlank() }?.toMutableSet() ?: mutableSetOf()
            // Removing a name that is not selected is a no-op, but the value is still written
            // back.
            current.remove(packageName)
            p[selectedKey] = current.joinToString("|")
        }
    }
}
