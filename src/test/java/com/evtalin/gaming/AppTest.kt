/*
 * Starts MainActivity under Robolectric for every subclass test, after installing the games listed
 * in games, resetting the settings stores and installing the ShizukuHost for the app's package.
 * The rules run in a fixed order: the Compose dispatcher is repointed first, then the hosts are
 * prepared, and only then does the compose rule launch the activity. Tests call passSplash first,
 * so that the snackbar watcher runs and the splash is gone. They then drive the screen with click,
 * openSection and watchAd, and each ad-gated action needs exactly one watchAd. The settle and
 * until helpers pump the main looper and Compose, so that results from background work become
 * visible. After each test, the watcher is cancelled and the hosts are closed.
 */
package com.evtalin.gaming

import android.content.ComponentName
import android.content.Intent
import android.content.IntentFilter
import android.content.pm.ActivityInfo
import android.content.pm.ApplicationInfo
import android.content.pm.PackageInfo
import android.graphics.drawable.ColorDrawable
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.test.core.app.ApplicationProvider
import com.evtalin.gaming.ads.MonetagAdActivity
import com.evtalin.gaming.ads.MonetagAdEvents
import com.evtalin.gaming.data.PingBooster
import com.evtalin.gaming.license.BackendVerifier
import com.evtalin.gaming.ui.MainViewModel
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.cancel
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.launchIn
import kotlinx.coroutines.flow.onEach
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.rules.ExternalResource
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLooper
import org.robolectric.util.ReflectionHelpers
import standin.LicenseBackend
import standin.ShizukuHost

/** The app as MainActivity starts it, with the stand-in hosts of this machine in place. */
@RunWith(RobolectricTestRunner::class)
abstract class AppTest {
    /**
     * A new backend is made for each test instance. Its url reaches the app through a system
     * property in before(), and closeHosts closes it.
     */
    val backend = LicenseBackend()
    val shizuku = ShizukuHost()

    /** Installed games, before the activity starts. */
    open val games: List<Pair<String, String>> = listOf("com.example.racer" to "Racer")

    /**
     * Order 0 runs first, so the Compose dispatcher uses this test's Choreographer before the
     * order 2 rule launches anything.
     */
    @get:Rule(order = 0) val idle = ComposeIdleRule()
    @get:Rule(order = 1) val hosts = object : ExternalResource() {
        // This runs before the compose rule starts MainActivity, so the app sees these properties,
        // packages and emptied stores on its first start.
        override fun before() {
            System.setProperty(BackendVerifier.BACKEND_URL_PROPERTY, backend.url)
            // This is the default ping target. PingTest's unreachable case relies on it, and
            // PingTest sets the property again when it needs a reachable target.
            System.setProperty(PingBooster.TARGET_PROPERTY, "127.0.0.1:1")
            // Rules run after construction has finished, so a subclass's override of games is
            // already initialised when it is read here.
            games.forEach { (pkg, label) -> installGame(pkg, label) }
            // The stores are cleared after the games are installed and before launch, so the first
            // screen shows no selected games and no favourites.
            resetStores()
            // GfxToolTest expects the host to start as a running service that has not yet
            // authorised this app.
            shizuku.install(ApplicationProvider.getApplicationContext<EvtaLinApplication>().packageName)
        }
    }
    /**
     * Order 2 means the activity launches only after the two rules above have finished.
     */
    @get:Rule(order = 2) val compose = createAndroidComposeRule<MainActivity>()

    /** Every notice the screen's snackbar received, in order. */
    val notices = mutableListOf<String>()
    /**
     * With Unconfined, the collector runs on whatever thread emits each state, so notices fill
     * without another dispatcher being pumped.
     */
    private val watcher = CoroutineScope(Dispatchers.Unconfined)

    /**
     * The ad callback is cleared, so a later test cannot find this test's handler still set.
     */
    @After fun closeHosts() {
        watcher.cancel()
        shizuku.uninstall()
        backend.close()
        MonetagAdEvents.onFinished = null
    }

    val activity: MainActivity get() = compose.activity
    val c: AppContainer get() = (activity.application as EvtaLinApplication).container
    /**
     * vm is a private field of MainActivity, so it is read by reflection on every access.
     */
    val vm: MainViewModel get() = ReflectionHelpers.getField(activity, "vm")
    val state get() = vm.state.value

    /** Lets the splash pass, then settles. */
    fun passSplash() {
        // A snackbar text is appended only when it differs from the last recorded one. State
        // emissions that repeat the same snackbar therefore add it once, and the same text shown
        // twice in a row is also recorded once.
        vm.state.onEach { s -> s.snackbar?.let { if (notices.lastOrNull() != it) notices += it } }.launchIn(watcher)
        // The 1200 ms is on the Compose test clock, not wall time, like the 6000 ms in
        // dismissNotice.
        compose.mainClock.advanceTimeBy(1_200)
        settle()
    }

    /** Lets the snackbar's notice time out, so it covers nothing. */
    fun dismissNotice() {
        compose.mainClock.advanceTimeBy(6_000)
        settle()
    }

    /** Autoriza: the stand-in host grants the permission. */
    fun grantShizuku() {
        // The host answers the request by granting it, and dismissNotice then clears the snackbar
        // that results.
        vm.requestShizukuPermission()
        settle()
        dismissNotice()
    }

    /** Runs until [done] holds, letting IO work and the main looper progress. */
    fun until(done: () -> Boolean) {
        // There are at most 200 rounds, each holding three 20 ms sleeps plus idling, so an unmet
        // condition fails after at least about 12 s of wall time.
        repeat(200) {
            if (done()) return
            settle()
        }
        throw AssertionError("condition not reached")
    }

    fun settle() {
        // Three rounds are used because one idle can post more work: looper tasks trigger
        // recompositions, and background results post back to the main looper. The sleep gives
        // background threads time to run.
        repeat(3) {
            ShadowLooper.idleMainLooper()
            compose.waitForIdle()
            Thread.sleep(20)
        }
    }

    fun click(text: String, index: Int = 0) {
        val node = compose.onAllNodesWithText(text)[index]
        // performScrollTo fails for a node outside any scrollable container. That failure is
        // ignored, and the click still happens.
        runCatching { node.performScrollTo() }
        node.performClick()
        settle()
    }

    /** A bottom-bar item; the section change opens its own ad, watched here. */
    fun openSection(label: String) {
        // The node is clicked without scrolling, and then the ad opened by the section change is
        // watched.
        compose.onAllNodesWithText(label)[0].performClick()
        settle()
        watchAd()
    }

    /** The Monetag ad just opened is watched to its end. */
    fun watchAd() {
        // nextStartedActivity consumes the recorded start, so each watchAd matches one ad launch.
        // A null or different component fails the assertion.
        val started = shadowOf(activity).nextStartedActivity
        assertEquals(MonetagAdActivity::class.java.name, started?.component?.className)
        // Invoking the registered callback with true stands for the ad being watched to its end.
        MonetagAdEvents.onFinished!!.invoke(true)
        settle()
    }

    /** Each game's icon is a colour of its own. */
    fun iconOf(label: String) = label.hashCode() or 0xFF000000.toInt()

    /** The colours of the game icons the screen shows. */
    fun shownIcons(view: View = activity.window.decorView): List<Int> = when (view) {
        is ImageView -> listOfNotNull((view.drawable as? ColorDrawable)?.color)
        is ViewGroup -> (0 until view.childCount).flatMap { shownIcons(view.getChildAt(it)) }
        else -> emptyList()
    }

    /** DataStore keeps one instance per file for the whole JVM: earlier tests' choices are undone. */
    private fun resetStores() = runBlocking {
        val container = ApplicationProvider.getApplicationContext<EvtaLinApplication>().container
        // Each current entry is removed or toggled, so the selection and favourite sets end empty
        // whatever an earlier test in the same JVM left behind.
        container.settings.selectedGames.first().forEach { container.settings.removeGame(it) }
        container.settings.favorites.first().forEach { container.settings.toggleFavorite(it) }
        container.settings.setLanguage("")
        // Ends any session an earlier test started, because GamesTest and InicioTest both check
        // activeSession.
        container.sessions.endSession()
    }

    private fun installGame(pkg: String, label: String) {
        val context = ApplicationProvider.getApplicationContext<EvtaLinApplication>()
        val pm = shadowOf(context.packageManager)
        val app = ApplicationInfo().apply {
            packageName = pkg
            nonLocalizedLabel = label
            // CATEGORY_GAME is what marks the installed package as a game.
            category = ApplicationInfo.CATEGORY_GAME
        }
        pm.installPackage(PackageInfo().apply { packageName = pkg; applicationInfo = app })
        // The icon is a ColorDrawable in iconOf(label), and shownIcons reads those colours back to
        // tell which games' rows are on screen.
        pm.setApplicationIcon(pkg, ColorDrawable(iconOf(label)))
        val component = ComponentName(pkg, "$pkg.MainActivity")
        pm.addActivityIfNotPresent(component)
        // A MAIN/LAUNCHER filter makes the package resolvable as a launchable app. The play tests
        // check the package of the launch intent.
        pm.addIntentFilterForActivity(component, IntentFilter(Intent.ACTION_MAIN).apply { addCategory(Intent.CATEGORY_LAUNCHER) })
    }
}
