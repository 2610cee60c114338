package com.evtalin.gaming.data

import android.content.Context
import androidx.datastore.preferences.preferencesDataStore

/**
 * A separate file from the sessions store. The delegate keeps a single DataStore instance for this
 * file name.
 */
private val Context.settingsDataStore by preferencesDataStore(name = "evtalin_settings")
