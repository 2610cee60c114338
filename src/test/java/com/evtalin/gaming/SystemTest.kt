/*
 * Checks the work that runs outside the screens: the daily cache clean in WorkManager, the boot
 * receiver's handling of display overrides, a cancelled VPN permission and a VPN service started
 * without a node. WorkManager runs under its test helper, and the boot broadcast is sent to the
 * app's own package. The VPN state hook is wrapped so that reports are recorded and still reach
 * the app's handler.
 */
package com.evtalin.gaming

import android.app.Activity
import android.content.Intent
import androidx.test.core.app.ApplicationProvider
import androidx.work.WorkInfo
import androidx.work.WorkManager
import androidx.work.testing.TestWorkerBuilder
import androidx.work.testing.WorkManagerTestInitHelper
import com.evtalin.gaming.data.CacheCleaner
import com.evtalin.gaming.data.CacheCleanerWorker
import com.evtalin.gaming.data.GameVpnController
import com.evtalin.gaming.data.GameVpnService
import com.evtalin.gaming.data.GfxConfig
import com.evtalin.gaming.data.ResolutionMode
import com.evtalin.gaming.data.VpnNode
import com.evtalin.gaming.data.VpnNodeProbe
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.util.ReflectionHelpers
import org.robolectric.util.ReflectionHelpers.ClassParameter
import java.io.File
import java.util.concurrent.Executors

class SystemTest : AppTest() {
    @Test
    fun dailyCacheWorkIsEnqueuedAndClearsOwnCaches() {
        val context = ApplicationProvider.getApplicationContext<EvtaLinApplication>()
        // The test WorkManager must be set up before schedule enqueues anything.
        WorkManagerTestInitHelper.initializeTestWorkManager(context)
        CacheCleaner.schedule(context)
        // single() holds the unique work name to exactly one entry.
        val work = WorkManager.getInstance(context).getWorkInfosForUniqueWork("evtalin_own_cache_cleanup").get().single()
        assertEquals(WorkInfo.State.ENQUEUED, work.state)
        val junk = File(context.cacheDir, "junk.bin").apply { writeBytes(ByteArray(2048)) }
        val worker = TestWorkerBuilder.from(context, CacheCleanerWorker::class.java, Executors.newSingleThreadExecutor()).build()
        // The worker runs directly, so the junk file is gone before the assertion.
        assertTrue(worker.doWork() is androidx.work.ListenableWorker.Result.Success)
        assertFalse(junk.exists())
    }

    @Test
    fun bootCompletedRestoresOnlyAnAppliedOverride() {
        passSplash()
        grantShizuku()
        activity.sendBroadcast(Intent(Intent.ACTION_BOOT_COMPLETED).setPackage(activity.packageName))
        settle()
        // The sleep gives any background restore time to run before checking that no reset was
        // sent.
        Thread.sleep(200)
        assertFalse(shizuku.commands.any { it.endsWith("reset") })

        c.gfx.apply(activity, "com.example.racer", GfxConfig(resolution = ResolutionMode.P720), useShizuku = true)
        assertEquals("720x1600", shizuku.overrideSize)
        activity.sendBroadcast(Intent(Intent.ACTION_BOOT_COMPLETED).setPackage(activity.packageName))
        // With a 720x1600 override applied, boot clears the size and resets density, and the
        // override is no longer recorded.
        until { shizuku.overrideSize == null && shizuku.commands.contains("wm density reset") }
        assertFalse(c.gfx.hasDisplayOverride())
    }

    @Test
    fun vpnPermissionResultAndARejectedNode() {
        passSplash()
        // onActivityResult is protected, so the cancelled VPN request is delivered by reflection.
        ReflectionHelpers.callInstanceMethod<Unit>(
            activity, "onActivityResult",
            ClassParameter.from(Int::class.java, MainActivity.REQ_VPN),
            ClassParameter.from(Int::class.java, Activity.RESULT_CANCELED),
            ClassParameter.from(Intent::class.java, null),
        )
        settle()
        assertTrue(notices.contains("VPN no autorizada: se mantiene la ruta sin túnel."))

        val reports = mutableListOf<Boolean>()
        val app = GameVpnController.onStateChanged
        GameVpnController.onStateChanged = { active, label, rtt -> reports += active; app?.invoke(active, label, rtt) }
        val start = Intent(activity, GameVpnService::class.java).setAction(GameVpnController.ACTION_START)
            .putExtra(GameVpnController.EXTRA_HOST, "").putExtra(GameVpnController.EXTRA_PORT, 0)
        val service = Robolectric.buildService(GameVpnService::class.java, start).create().startCommand(0, 1).get()
        // It reports one inactive state, stops itself and still posts a foreground notification.
        assertEquals(listOf(false), reports)
        assertTrue(shadowOf(service).isStoppedBySelf)
        assertNotNull(shadowOf(service).lastForegroundNotification)
        // A .invalid name never resolves, so the probe fails with the not-found message.
        assertEquals("Nodo no encontrado", runBlocking { VpnNodeProbe.probe(VpnNode("Madrid", "nodo.invalid", 9000)) }.error)
        assertFalse(state.vpnActive)
    }
}
