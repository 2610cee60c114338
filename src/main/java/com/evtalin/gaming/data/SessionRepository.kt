/*
 * Persists one active game session and a list of finished sessions in a Preferences DataStore.
 * startSession writes the four active-session keys, activeSession rebuilds a GameSession from
 * them, and endSession moves that session to the front of a JSON-encoded history and clears the
 * keys in a single edit. The history flow decodes that JSON on each emission. Calls are expected
 * in the order startSession then endSession, because starting again overwrites the active keys
 * without archiving the earlier session.
 */
package com.evtalin.gaming.data

import android.content.Context
import androidx.datastore.preferences.core.edit
import androidx.datastore.preferences.core.longPreferencesKey
import androidx.datastore.preferences.core.stringPreferencesKey
import androidx.datastore.preferences.preferencesDataStore
import com.evtalin.core.model.GameSession
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.map
import org.json.JSONArray
import org.json.JSONObject

private val Context.sessionDataStore by preferencesDataStore(name = "evtalin_sessions")

class SessionRepository(private val context: Context) {

    private val activeIdKey = longPreferencesKey("active_id")
    private val activePkgKey = stringPreferencesKey("active_package")
    private val activeLabelKey = stringPreferencesKey("active_label")
    private val activeStartKey = longPreferencesKey("active_start")
    private val historyKey = stringPreferencesKey("history")

    // Emits null unless all four keys are present. endedAt is stamped with the current time
    // whenever the store emits, so it reflects the time of the latest change to the store, not a
    // live clock.
    val activeSession: Flow<GameSession?> = context.sessionDataStore.data.map { prefs ->
        val id = prefs[activeIdKey]
        val pkg = prefs[activePkgKey]
        val label = prefs[activeLabelKey]
        val start = prefs[activeStartKey]
        if (id != null && pkg != null && label != null && start != null) {
            GameSession(id, pkg, label, start, System.currentTimeMillis())
        } else null
    }

    val history: Flow<List<GameSession>> = context.sessionDataStore.data.map { prefs ->
        parseHistory(prefs[historyKey])
    }

    suspend fun startSession(packageName: String, label: String) {
        context.sessionDataStore.edit { prefs ->
            prefs[activeIdKey] = System.currentTimeMillis()
            prefs[activePkgKey] = packageName
            prefs[activeLabelKey] = label
            prefs[activeStartKey] = System.currentTimeMillis()
        }
    }

    // Returns the archived session, or null when no complete active session existed. The active
    // keys are removed in both cases.
    suspend fun endSession(): GameSession? {
        // Captured from inside the edit lambda, because edit cannot return the session itself.
        var ended: GameSession? = null
        context.sessionDataStore.edit { prefs ->
            val id = prefs[activeIdKey]
            val pkg = prefs[activePkgKey]
            val label = prefs[activeLabelKey]
            val start = prefs[activeStartKey]
            if (id != null && pkg != null && label != null && start != null) {
                ended = GameSession(id, pkg, label, start, System.currentTimeMillis())
                val histList = parseHistory(prefs[historyKey]).toMutableList()
                // Newest first. With 50 stored entries the list briefly holds 51, and take(50)
                // drops the oldest.
                histList.add(0, ended!!)
                val trimmed = histList.take(50)
                prefs[historyKey] = JSONArray(trimmed.map { it.toJson() }).toString()
            }
            prefs.remove(activeIdKey)
            prefs.remove(activePkgKey)
            prefs.remove(activeLabelKey)
            prefs.remove(activeStartKey)
        }
        return ended
    }

    // Any malformed entry or missing field makes the whole history read as empty. The next
    // endSession would then overwrite it with only the new session.
    private fun parseHistory(raw: String?): List<GameSession> {
        if (raw.isNullOrBlank()) return emptyList()
        return try {
            val arr = JSONArray(raw)
            (0 until arr.length()).map { i ->
                val o = arr.getJSONObject(i)
                GameSession(
                    id = o.getLong("id"),
                    packageName = o.getString("packageName"),
                    label = o.getString("label"),
                    startedAt = o.getLong("startedAt"),
                    endedAt = o.getLong("endedAt")
                )
            }
        } catch (e: Exception) {
            emptyList()
        }
    }

    // The keys here must match the names read in parseHistory.
    private fun GameSession.toJson(): JSONObject = JSONObject().apply {
        put("id", id)
        put("packageName", packageName)
        put("label", label)
        put("startedAt", startedAt)
        put("endedAt", endedAt)
    }
}
