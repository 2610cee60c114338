/*
 * Builds each app-wide helper once from the application context and exposes it as a read-only
 * property for the rest of the app. Kotlin initialises these properties from top to bottom, so the
 * order matters. LicenseManager needs licenseStore to exist already, and PayPalManager needs
 * license. If a property were moved above one it depends on, it would read that dependency before
 * it is initialised.
 */
package com.evtalin.gaming

import android.content.Context

import com.evtalin.gaming.ads.AdManager
import com.evtalin.gaming.data.AnalyticsStore
import com.evtalin.gaming.data.DeviceCapabilitiesReader
import com.evtalin.gaming.data.DeviceMetrics
import com.evtalin.gaming.data.GameLauncher
import com.evtalin.gaming.data.GfxTool
import com.evtalin.gaming.data.LicenseDataStore
import com.evtalin.gaming.data.PingBooster
import com.evtalin.gaming.data.SessionRepository
import com.evtalin.gaming.data.SettingsDataStore
import com.evtalin.gaming.data.Toolbox
import com.evtalin.gaming.data.UltraModeManager
import com.evtalin.gaming.license.JwtVerifier
import com.evtalin.gaming.license.LicenseManager
import com.evtalin.gaming.paypal.PayPalManager
import com.evtalin.gaming.session.TempUnlockManager

/** Manuelle Dependency-Injection – hält Singletons über den App-Lifecycle hinweg. */
class AppContainer(app: EvtaLinApplication) {
    /**
     * This is the Application itself, so the context outlives any activity. Every context-taking
     * helper below is built from it.
     */
    val appContext: Context = app

    val settings = SettingsDataStore(appContext)
    val licenseStore = LicenseDataStore(appContext)

    val sessions = SessionRepository(appContext)
    val metrics = DeviceMetrics(appContext)
    val games = GameLauncher(appContext)
    val gfx = GfxTool(appContext)
    val toolbox = Toolbox(appContext)
    val ping = PingBooster()
    val capabilities = DeviceCapabilitiesReader(appContext)
    val analytics = AnalyticsStore(appContext)

    val ultra = UltraModeManager(appContext)

    /**
     * LicenseManager combines the persisted licenseStore with a JwtVerifier built from the fixed
     * string below. It must stay declared after licenseStore.
     */
    val license = LicenseManager(
        context = appContext,
        store = licenseStore,
        jwtVerifier = JwtVerifier("MIIBIjANBgkqhkiG9w0BAQEFAAOCAQ8AMIIBCgKCAQEAquQ9gZuorqMxghgx7jsVysIm4SXHnPRRW4fTyTbaU8hI/P3OrcH7RajHgQDCe9ezqYjqKz7OtpK3/z1r4eIhJB8XLoWmkvnv668/fRIPGzRF6MNvMoh6CH/E275k49Wxzij1Uyi6Q/shzTnHF/RNnQOBoRhWxM3p0LkSMWAGPobYe2LoYnran94UPhik0Z43xEq1MHywcbBExR3d4pgr8Hj8Uv8Jzcj/RyoRXX8ki/QquYtpA/xZCcQTf4yVZUxvv6hMZ1kBFwaBvZCEfKMpZhs0PTq7eA7Q3IuR3wcu09I3I2WXnQ1gsc/vy0rX2GCHf+pplJi8jAHv0aU4oatdiQIDAQAB"),
    )

    /**
     * PayPalManager is handed the license manager rather than the raw store, so it has to come
     * after license.
     */
    val payPal = PayPalManager(license)

    val ads = AdManager(appContext)

    val tempUnlocks = TempUnlockManager()
}
