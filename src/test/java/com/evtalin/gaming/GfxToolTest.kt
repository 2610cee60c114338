/*
 * Exercises the GFX section for Racer, which each test first adds from the picker before opening
 * the section. Presets and the editor are checked against both the screen state and the profile
 * that the gfx store saves per package. The Shizuku card and the display restore are checked
 * against the commands the ShizukuHost records. Profile backup goes through a Downloads provider
 * registered under the MediaStore authority. Every diagnostic tool is checked after its ad, and
 * the HUD is checked for the overlay permission and its service start and stop.
 */
package com.evtalin.gaming

import android.content.ContentProvider
import android.content.ContentValues
import android.content.Intent
import android.net.Uri
import android.os.ParcelFileDescriptor
import android.provider.MediaStore
import android.provider.Settings
import android.view.WindowManager
import androidx.compose.ui.test.isToggleable
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTextReplacement
import androidx.lifecycle.Lifecycle
import com.evtalin.gaming.data.GfxPresets
import com.evtalin.gaming.data.HudService
import com.evtalin.gaming.data.TextureLevel
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.ShadowSettings
import org.robolectric.shadows.ShadowWindowManagerImpl
import java.io.File

class GfxToolTest : AppTest() {
    private val pkg = "com.example.racer"

    private fun openGfxWithRacer() {
        passSplash()
        click("Agregar juego")
        click("Racer")
        // Waits until the selection and the loaded game list both contain Racer before the section
        // opens.
        until { state.selectedGames == setOf(pkg) && state.games.any { it.packageName == pkg } }
        openSection("GFX")
    }

    @Test
    fun presetChipSetsTheGamesProfile() {
        openGfxWithRacer()
        click("Rendimiento")
        assertEquals("PERF", state.gfxProfileKey)
        assertEquals(GfxPresets.get("PERF").config, state.gfxConfig)
        // The preset key is stored for the package, not only held in the UI state.
        assertEquals("PERF", c.gfx.savedKey(pkg))
    }

    @Test
    fun editorControlsUpdateTheConfigSavedAsCustom() {
        openGfxWithRacer()
        // Index 1 is used because another node with the label Baja comes first; this second one
        // sets the textures.
        click("Baja", 1)
        // The reflections switch is found as the fourth toggleable node, so adding or reordering
        // switches above it changes this index.
        compose.onAllNodes(isToggleable())[3].performScrollTo().performClick()
        // performTextReplacement clears the field first, so 320 replaces the current value instead
        // of being appended to it.
        compose.onNodeWithText("DPI (0 = conservar)").performScrollTo().performTextReplacement("320")
        settle()
        assertEquals(TextureLevel.BAJA, state.gfxConfig.textures)
        assertFalse(state.gfxConfig.reflections)
        assertEquals(320, state.gfxConfig.dpi)
        // After editing, the saved key is CUSTOM, and the edited config is stored with it.
        assertEquals("CUSTOM", c.gfx.savedKey(pkg))
        assertEquals(state.gfxConfig, c.gfx.config(pkg))
    }

    @Test
    fun shizukuCardAuthorisesOpensAndInstalls() {
        openGfxWithRacer()
        // The host is running but has not yet granted permission, so the card asks for
        // authorisation first.
        compose.onNodeWithText("Servicio activo, falta autorizar a EVTALIN.").assertExists()
        click("Autorizar Shizuku")
        until { state.shizukuGrantedState }
        compose.onNodeWithText("Concedido: se aplican resolución, DPI y ajustes del sistema.").assertExists()
        // 1080x2400 at 420 dpi is the screen the host reports when no override is set.
        compose.onNodeWithText("Pantalla actual: 1080x2400 · 420 dpi").assertExists()
        click("Instalar Shizuku")
        val download = shadowOf(activity).nextStartedActivity
        assertEquals(Uri.parse("https://shizuku.rikka.app/download/"), download.data)
        click("Abrir Shizuku")
        // No activity start is recorded for the open button in this setup.
        assertEquals(null, shadowOf(activity).nextStartedActivity)
    }

    @Test
    fun restoreDisplayResetsThroughShizukuOrWaitsForIt() {
        openGfxWithRacer()
        click("Restaurar pantalla")
        watchAd()
        // Without permission the restore is left pending for boot, and the lines ask for
        // authorisation instead.
        until { state.toolTitle == "Restaurado / por defecto" }
        assertEquals(listOf("Autoriza Shizuku para restaurar la pantalla."), state.toolLines)
        assertTrue(c.gfx.hasPendingBootRestore())
        // Runs a wm size command straight through the host, so the screen differs from default
        // before the grant, and the card then marks it as modified.
        shizuku.newProcess(arrayOf("wm", "size", "720x1600"), null, null)
        grantShizuku()
        compose.onNodeWithText("Pantalla actual: 720x1600 · 420 dpi (modificada)").assertExists()
        click("Restaurar pantalla")
        watchAd()
        // Waits for the density reset and for the tool to finish. The order of the two reset
        // commands is not asserted.
        until { shizuku.commands.contains("wm density reset") && !state.toolBusy }
        assertTrue(shizuku.commands.contains("wm size reset"))
        assertFalse(c.gfx.hasPendingBootRestore())
        compose.onNodeWithText("Pantalla actual: 1080x2400 · 420 dpi").assertExists()
    }

    /**
     * The insert method maps each row Uri to a new temp file and adds DISPLAY_NAME to the path.
     * openFile opens that same file, so whatever the app writes can be read back through files.
     * The remaining operations return fixed values.
     */
    class Downloads : ContentProvider() {
        val files = mutableMapOf<Uri, File>()
        override fun onCreate() = true
        override fun insert(uri: Uri, values: ContentValues?): Uri =
            Uri.withAppendedPath(uri, values!!.getAsString(MediaStore.Downloads.DISPLAY_NAME)).also {
                files[it] = File.createTempFile("download", ".txt")
            }
        override fun openFile(uri: Uri, mode: String): ParcelFileDescriptor =
            ParcelFileDescriptor.open(files.getValue(uri), ParcelFileDescriptor.parseMode(mode))
        override fun update(uri: Uri, values: ContentValues?, selection: String?, args: Array<out String>?) = 1
        override fun query(uri: Uri, p: Array<out String>?, s: String?, a: Array<out String>?, o: String?) = null
        override fun delete(uri: Uri, selection: String?, args: Array<out String>?) = 0
        override fun getType(uri: Uri) = "text/plain"
    }

    @Test
    fun backupWritesTheProfilesToDownloadsAndImportRestoresThem() {
        // The provider is registered before the activity work starts, so the backup's MediaStore
        // insert reaches it.
        val downloads = Robolectric.setupContentProvider(Downloads::class.java, MediaStore.AUTHORITY)
        openGfxWithRacer()
        click("Rendimiento")
        click("Copia de seguridad")
        watchAd()
        until { state.toolTitle == "Copia de seguridad" }
        // Only the path prefix is checked; the rest of the file name is not.
        assertTrue(state.toolLines.toString(), state.toolLines.single().startsWith("Copia guardada en Descargas/evtalin-perfiles-"))
        assertEquals(c.gfx.backup(), downloads.files.values.single().readText())
        // Backup lines take the form p_<package>=<key>, and the restore below pastes a line of the
        // same form.
        assertTrue(c.gfx.backup().contains("p_$pkg=PERF"))
        dismissNotice()

        click("Restaurar copia")
        // Restoring with an empty field shows a notice and starts no ad.
        assertTrue(notices.contains("Pega primero el texto de la copia."))
        assertEquals(null, shadowOf(activity).nextStartedActivity)
        dismissNotice()
        // One valid line and one junk line are pasted, and the notice below counts 1 restored
        // profile.
        compose.onNodeWithText("Pega aquí tu copia de perfiles").performScrollTo().performTextInput("p_$pkg=MAX\nbasura")
        click("Restaurar copia")
        watchAd()
        until { notices.contains("1 perfiles restaurados") }
        // The restored MAX profile becomes Racer's current profile key.
        assertEquals("MAX", state.gfxProfileKey)
    }

    @Test
    fun everyToolShowsItsTitleAndLinesAfterTheAd() {
        openGfxWithRacer()
        // Each pill label maps to the start of its tool's title, and startsWith allows extra text
        // after it.
        val titles = mapOf(
            "Compatibilidad" to "Comprobador de compatibilidad",
            "Dispositivo" to "Información del dispositivo",
            "Procesos" to "Procesos detectados",
            "Caché" to "Limpiador de caché",
            "Permisos" to "Comprobador de permisos",
            "Cambios" to "Registro de cambios",
            "Estado Shizuku" to "Detector de Shizuku",
        )
        titles.forEach { (pill, title) ->
            click(pill)
            watchAd()
            // The test waits for both the title and toolBusy to drop. dismissNotice then keeps the
            // snackbar from covering the next pill.
            until { state.toolTitle?.startsWith(title) == true && !state.toolBusy }
            assertTrue(state.toolLines.isNotEmpty())
            dismissNotice()
        }
        // After the loop, the lines belong to the last tool in the map, the Shizuku detector.
        assertTrue(state.toolLines.contains("Servicio conectado: sí"))
        compose.onNodeWithText("Tipo: shell/ADB (uid 2000)").assertExists()
    }

    @Test
    fun hudAsksForTheOverlayPermissionThenStartsTheOverlayServiceAndStopsIt() {
        openGfxWithRacer()
        click("Permitir mostrar sobre otras apps")
        val overlaySettings = shadowOf(activity.application).nextStartedActivity
        assertEquals(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, overlaySettings.action)
        // The permission request targets this app's own package.
        assertEquals(Uri.parse("package:com.evtalin.gaming"), overlaySettings.data)
        assertFalse(state.hudRunning)
        ShadowSettings.setCanDrawOverlays(true)
        // The permission is granted, and the activity is then moved through STARTED to RESUMED, as
        // happens when the user returns from settings.
        compose.activityRule.scenario.moveToState(Lifecycle.State.STARTED).moveToState(Lifecycle.State.RESUMED)
        settle()
        click("Iniciar HUD")
        assertTrue(state.hudRunning)
        val started = shadowOf(activity.application).nextStartedService
        assertEquals(HudService::class.java.name, started.component!!.className)
        // Robolectric only records the start intent, so the service is built and started by hand
        // to inspect the windows it adds.
        val service = Robolectric.buildService(HudService::class.java, started).create().startCommand(0, 1).get()
        val windows = Shadow.extract<ShadowWindowManagerImpl>(service.getSystemService(WindowManager::class.java))
        // The overlay must add a TextView whose text begins with RAM.
        assertTrue(windows.views.any { (it as? android.widget.TextView)?.text?.startsWith("RAM ") == true })
        click("Detener HUD")
        assertFalse(state.hudRunning)
        assertEquals(HudService::class.java.name, shadowOf(activity.application).nextStoppedService.component!!.className)
    }
}
