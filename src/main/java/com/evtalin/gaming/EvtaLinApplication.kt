/*
 * Builds the process-wide AppContainer at startup and makes the application reachable through a
 * static instance.
 */
package com.evtalin.gaming

import android.app.Application

import com.evtalin.gaming.data.CacheCleaner
import com.evtalin.gaming.data.ShizukuBridge

/**
 * Application-Klasse. Wiring via manuellem Service-Locator [AppContainer].
 */
class EvtaLinApplication : Application() {

    lateinit var container: AppContainer
        private set

    init {
        // This is assigned in the constructor, so instance exists before onCreate runs, but
        // container is still unset until then.
        instance = this
    }

    override fun onCreate() {
        super.onCreate()
        ShizukuBridge.init()
        container = AppContainer(this)
        CacheCleaner.schedule(this)
    }

    companion object {
        lateinit var instance: EvtaLinApplication
            private set
    }
}
