/*
 * Finds user-installed games in two passes and saves them into one package-keyed map. The first
 * pass takes activities in the APP_GAMES category. The second takes launchable apps whose manifest
 * category is GAME, or whose package or label contains a hint word. The merged map is then sorted
 * by lowercase label. The launch and openAppDetails methods report failure as false instead of
 * throwing.
 */
package com.evtalin.gaming.data

import android.content.Context
import android.content.Intent
import android.content.pm.ApplicationInfo
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Build

import com.evtalin.core.model.GameApp

/** Descubre juegos instalados (categoria GAME o heuristica) y los abre. */
class GameLauncher(private val context: Context) {

    /**
     * Hints match as case-insensitive substrings of either the package name or the label, so
     * "game" matches any package that contains it.
     */
    private val hints = listOf(
        "game", "juego", "gaming", "clash", "royale", "minecraft", "roblox", "fortnite",
        "pubg", "freefire", "genshin", "amongus", "brawl", "candycrush", "subwaysurf",
        "templerun", "callofduty", "stumbleguys", "genshinimpact"
    )

    fun installedGames(): List<GameApp> {
        val pm = context.packageManager
        val byPkg = linkedMapOf<String, GameApp>()

        // 1) Actividades de la categoria APP_GAMES.
        val catIntent = Intent(Intent.ACTION_MAIN)
            .addCategory("android.intent.category.APP_GAMES")
        pm.queryIntentActivities(catIntent, 0).forEach { ri ->
            val ai = ri.activityInfo.applicationInfo
            // System apps, those with the FLAG_SYSTEM bit set, are skipped in both passes.
            if (ai.flags and ApplicationInfo.FLAG_SYSTEM == 0) {
                addGame(byPkg, ri.activityInfo.packageName, ai.loadLabel(pm)?.toString())
            }
        }

        // 2) Heuristica: CATEGORY_GAME o nombre/paquete con pistas de juego.
        val installed = if (Build.VERSION.SDK_INT >= 33) {
            // API 33 and later take a flags object, while older versions use the deprecated int
            // overload.
            pm.getInstalledApplications(PackageManager.ApplicationInfoFlags.of(0))
        } else {
            @Suppress("DEPRECATION") pm.getInstalledApplications(0)
        }
        installed.forEach { app ->
            if (app.flags and ApplicationInfo.FLAG_SYSTEM != 0) return@forEach
            // Apps without a launch intent are dropped, because launch could not open them.
            if (pm.getLaunchIntentForPackage(app.packageName) == null) return@forEach
            val label = app.loadLabel(pm)?.toString()
            // The category field exists only from API 26, so the version test short-circuits
            // first.
            val categoryGame = Build.VERSION.SDK_INT >= 26 &&
                app.category == ApplicationInfo.CATEGORY_GAME
            val looksLikeGame = hints.any {
                app.packageName.contains(it, ignoreCase = true) ||
                    label?.contains(it, ignoreCase = true) == true
            }
            if (categoryGame || looksLikeGame) {
                addGame(byPkg, app.packageName, label)
            }
        }

        // Sorting ignores case, and because sortedBy is stable, equal labels keep their discovery
        // order.
        return byPkg.values.sortedBy { it.label.lowercase() }
    }

    private fun addGame(byPkg: LinkedHashMap<String, GameApp>, pkg: String?, label: String?) {
        if (pkg.isNullOrBlank()) return
        val name = if (label.isNullOrBlank()) pkg else label
        // The first pass to record a package wins, and later duplicates are ignored.
        if (!byPkg.containsKey(pkg)) byPkg[pkg] = GameApp(pkg, name)
    }

    fun launch(app: GameApp): Boolean {
        // A missing launch intent returns false without trying to start anything.
        val intent = context.packageManager.getLaunchIntentForPackage(app.packageName) ?: return false
        return try {
            // NEW_TASK is added because the stored context may not be an Activity.
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            context.startActivity(intent)
            true
        } catch (e: Exception) {
            false
        }
    }

    /** Abre la pantalla de informacion de la app. */
    fun openAppDetails(app: GameApp): Boolean = try {
        val i = Intent(android.provider.Settings.ACTION_APPLICATION_DETAILS_SETTINGS)
            .setData(Uri.parse("package:${app.packageName}"))
            .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        context.startActivity(i)
        true
    } catch (e: Exception) { false }
}
