package com.evtalin.gaming.data

import android.content.Context
import androidx.datastore.preferences.core.edit
import androidx.datastore.preferences.core.stringPreferencesKey
import androidx.datastore.preferences.preferencesDataStore
import kotlinx.coroutines.flow.first

private val Context.licenseDataStore by preferencesDataStore(name = "evtalin_license")

/** Guarda solo tokens ya verificados: el de compra y el de licencia (JWT). */
class LicenseDataStore(private val context: Context) {

    private val purchaseKey = stringPreferencesKey("purchase_token")
    private val licenseKey = stringPreferencesKey("license_token")

    /** (purchaseToken, licenseToken); cada uno null si no se guardó. */
    suspend fun load(): Pair<String?, String?> {
        val prefs = context.licenseDataStore.data.first()
        return prefs[purchaseKey] to prefs[licenseKey]
    }

    suspend fun save(purchaseToken: String, licenseToken: String) {
        context.licenseDataStore.edit { p ->
            p[purchaseKey] = purchaseToken
            p[licenseKey] = licenseToken
        }
    }
}
