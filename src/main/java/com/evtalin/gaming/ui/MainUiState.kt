/*
 * Gathers into one immutable value every field the main gaming screen reads, covering license,
 * device, games and sessions, ads, ping, VPN, graphics, Shizuku, tools, HUD and boost. Because it
 * is a data class, a changed state can be built with copy(...) naming only the altered fields, and
 * equals compares every field.
 */
package com.evtalin.gaming.ui

import com.evtalin.core.model.DeviceSnapshot
import com.evtalin.core.model.FeatureKey
import com.evtalin.core.model.GameApp
import com.evtalin.core.model.GameSession
import com.evtalin.core.model.LicenseSnapshot
import com.evtalin.gaming.data.AnalyticsSample
import com.evtalin.gaming.data.CoachTip
import com.evtalin.gaming.data.DeviceCapabilities
import com.evtalin.gaming.data.GfxConfig
import com.evtalin.gaming.data.PingResult

/**
 * A no-argument MainUiState() is valid: lists and sets start empty, optional results start null,
 * flags start false, and a few fields get fixed defaults, such as interstitialMs of 120_000 (two
 * minutes), displayConfirmSeconds of 15 and gfxProfileKey "BALANCED". Fields that are Sets, like
 * unlocked, favorites and selectedGames, hold each entry only once.
 */
data class MainUiState(
    val license: LicenseSnapshot = LicenseSnapshot(),
    val device: DeviceSnapshot? = null,
    val games: List<GameApp> = emptyList(),
    val history: List<GameSession> = emptyList(),
    val activeSession: GameSession? = null,
    val unlocked: Set<FeatureKey> = emptySet(),
    val language: String = "es",
    val interstitialMs: Long = 120_000L,
    val adsReady: Boolean = false,
    val adsConsent: Boolean = false,
    val pingTarget: Int = 0,
    val pingResult: PingResult? = null,
    val pingBefore: PingResult? = null,
    val pingBusy: Boolean = false,
    val pingAdProgress: Int = 0,
    val pingAdTarget: Int = 0,
    val lowLatency: Boolean = false,
    val vpnActive: Boolean = false,
    val vpnLabel: String? = null,
    val vpnRttMs: Long? = null,
    val vpnNodeCount: Int = 0,
    val warpMode: Boolean = false,
    val displayConfirmActive: Boolean = false,
    val displayConfirmSeconds: Int = 15,
    val capabilities: DeviceCapabilities? = null,
    val analytics: List<AnalyticsSample> = emptyList(),
    val coach: List<CoachTip> = emptyList(),
    val favorites: Set<String> = emptySet(),
    val selectedGames: Set<String> = emptySet(),
    val gfxApplyLines: List<String> = emptyList(),
    val gfxSavedOnly: List<String> = emptyList(),
    val gfxProfileKey: String = "BALANCED",
    val gfxConfig: GfxConfig = GfxConfig(),
    val gfxBusy: Boolean = false,
    val shizukuInstalled: Boolean = false,
    val shizukuBinder: Boolean = false,
    val shizukuGrantedState: Boolean = false,
    val toolTitle: String? = null,
    val toolLines: List<String> = emptyList(),
    val toolBusy: Boolean = false,
    val ultraActive: Boolean = false,
    val hudRunning: Boolean = false,
    val uiFps: Int = 0,
    val boostRunning: Boolean = false,
    val boostSummary: String? = null,
    val healthScore: Int = 0,
    val snackbar: String? = null,
    val busyFeature: FeatureKey? = null,
)
