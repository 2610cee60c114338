/*
 * Hosts the Compose UI and connects it to a MainViewModel built from the application's container.
 * Activity callbacks are forwarded to that view model: the VPN permission result, PayPal return
 * deep links from both the launch intent and later intents, and ad preparation on each resume.
 * onCreate must assign vm before anything else, because every forwarding path checks isInitialized
 * and silently drops the event otherwise.
 */
package com.evtalin.gaming

import android.app.Activity
import android.content.Intent
import android.net.Uri
import android.os.Bundle

import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.appcompat.app.AppCompatDelegate
import androidx.core.os.LocaleListCompat
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.lifecycleScope

import com.evtalin.gaming.ui.MainViewModel
import com.evtalin.gaming.ui.booster.GameBoosterApp

import kotlinx.coroutines.flow.collectLatest
import kotlinx.coroutines.launch

import java.util.Locale

class MainActivity : ComponentActivity() {

    private lateinit var vm: MainViewModel

    /** Empfängt die Rückmeldung des VPN-Permission-Dialogs. */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // Only REQ_VPN results are handled. RESULT_OK becomes true, and any other code, such as a
        // cancelled dialog, becomes false.
        if (requestCode == REQ_VPN && ::vm.isInitialized) {
            vm.onVpnPermissionResult(resultCode == Activity.RESULT_OK)
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        val container = (application as EvtaLinApplication).container
        // Kept by the activity's ViewModelStore, so a recreated activity (rotation, language) gets
        // the same instance, cleared when the activity finishes.
        vm = ViewModelProvider(this, MainViewModel.Factory(container))[MainViewModel::class.java]

        // App-Sprache synchronisieren
        lifecycleScope.launch {
            container.settings.language.collectLatest { tag ->
                val loc = LocaleListCompat.create(Locale.forLanguageTag(tag))
                // The call is skipped when the locale already matches, because applying
                // application locales can recreate the activity and start this collector again.
                if (AppCompatDelegate.getApplicationLocales() != loc) {
                    AppCompatDelegate.setApplicationLocales(loc)
                }
            }
        }

        // Deep-Link vom PayPal-Return
        handleDeepLink(intent?.data)

        setContent { GameBoosterApp(vm) }
    }

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        // Replacing the stored intent means later reads of intent see this link rather than the
        // original launch intent.
        setIntent(intent)
        handleDeepLink(intent.data)
    }

    /** Werbung vorbereiten. */
    override fun onResume() {
        super.onResume()
        if (::vm.isInitialized) vm.prepareAds(this)
    }

    /** Leitet evtalin://-Links an die PayPal-Rückkehr weiter. */
    private fun handleDeepLink(data: Uri?) {
        if (!::vm.isInitialized) return
        if (data == null || data.scheme != "evtalin") return
        vm.handlePayPalReturn(data)
    }

    companion object {
        const val REQ_VPN = 2001
    }
}
