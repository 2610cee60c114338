// Stand-in for the Shizuku service, the privileged host behind the Shizuku API: it is handed to the
// real API (dev.rikka.shizuku:api) with Shizuku.onBinderReceived. It runs as uid 2000 (shell),
// grants the permission when asked, and its newProcess runs a small device shell over display
// state kept in memory: wm size, wm density and settings global, printing what Android prints.
package standin

import android.os.Bundle
import android.os.IBinder
import android.os.ParcelFileDescriptor
import moe.shizuku.server.IRemoteProcess
import moe.shizuku.server.IShizukuApplication
import moe.shizuku.server.IShizukuService
import moe.shizuku.server.IShizukuServiceConnection
import rikka.shizuku.Shizuku
import rikka.shizuku.ShizukuApiConstants
import java.io.File

class ShizukuHost(
    private val physicalSize: String = "1080x2400",
    private val physicalDensity: Int = 420,
) : IShizukuService.Stub() {

    var overrideSize: String? = null
        private set
    var overrideDensity: Int? = null
        private set
    val globalSettings = mutableMapOf<String, String>()
    /** Every command run, in order. */
    val commands = mutableListOf<String>()

    private var granted = false
    private var application: IShizukuApplication? = null

    /** Hands this host to the app's Shizuku API, as the Shizuku manager does. */
    fun install(packageName: String) = Shizuku.onBinderReceived(this, packageName)

    fun uninstall() = Shizuku.onBinderReceived(null, null)

    override fun getVersion() = ShizukuApiConstants.SERVER_VERSION
    override fun getUid() = 2000
    override fun getSELinuxContext() = "u:r:shell:s0"
    /**
     * Always answers -1 (denied) whatever permission is asked, whereas the Shizuku server checks
     * the permission against its own uid.
     */
    override fun checkPermission(permission: String?) = -1
    override fun checkSelfPermission() = granted
    override fun shouldShowRequestPermissionRationale() = false

    override fun attachApplication(app: IShizukuApplication, args: Bundle?) {
        application = app
        app.bindApplication(Bundle().apply {
            putInt(ShizukuApiConstants.BIND_APPLICATION_SERVER_UID, uid)
            putInt(ShizukuApiConstants.BIND_APPLICATION_SERVER_VERSION, version)
            putInt(ShizukuApiConstants.BIND_APPLICATION_SERVER_PATCH_VERSION, ShizukuApiConstants.SERVER_PATCH_VERSION)
            putString(ShizukuApiConstants.BIND_APPLICATION_SERVER_SECONTEXT, seLinuxContext)
            putBoolean(ShizukuApiConstants.BIND_APPLICATION_PERMISSION_GRANTED, granted)
            putBoolean(ShizukuApiConstants.BIND_APPLICATION_SHOULD_SHOW_REQUEST_PERMISSION_RATIONALE, false)
        })
    }

    /** The user allows it: the result goes back to the app. */
    override fun requestPermission(requestCode: Int) {
        granted = true
        application?.dispatchRequestPermissionResult(requestCode, Bundle().apply {
            putBoolean(ShizukuApiConstants.REQUEST_PERMISSION_REPLY_ALLOWED, true)
        })
    }

    override fun newProcess(cmd: Array<String>, env: Array<String>?, dir: String?): IRemoteProcess {
        val line = if (cmd.size >= 3 && cmd[0] == "sh" && cmd[1] == "-c") cmd[2] else cmd.joinToString(" ")
        commands += line
        val out = StringBuilder()
        val err = StringBuilder()
        // Words are split on whitespace with no shell quoting, and an unknown command returns exit
        // code 1, where a real sh reports a missing command with 127.
        val code = run(line.trim().split(Regex("\\s+")), out, err)
        return Finished(code, out.toString(), err.toString())
    }

    private fun run(args: List<String>, out: StringBuilder, err: StringBuilder): Int {
        when {
            args.take(2) == listOf("wm", "size") && args.size <= 3 -> when (val value = args.getOrNull(2)) {
                null -> {
                    out.append("Physical size: $physicalSize\n")
                    overrideSize?.let { out.append("Override size: $it\n") }
                }
                "reset" -> overrideSize = null
                else -> if (Regex("\\d+x\\d+").matches(value)) overrideSize = value
                else return fail(err, "Error: bad size $value")
            }
            args.take(2) == listOf("wm", "density") && args.size <= 3 -> when (val value = args.getOrNull(2)) {
                null -> {
                    out.append("Physical density: $physicalDensity\n")
                    overrideDensity?.let { out.append("Override density: $it\n") }
                }
                "reset" -> overrideDensity = null
                else -> overrideDensity = value.toIntOrNull() ?: return fail(err, "Error: bad density $value")
            }
            args.take(3) == listOf("settings", "put", "global") && args.size == 5 -> globalSettings[args[3]] = args[4]
            args.take(3) == listOf("settings", "get", "global") && args.size == 4 ->
                out.append(globalSettings[args[3]] ?: "null").append('\n')
            else -> return fail(err, "sh: ${args.joinToString(" ")}: not found")
        }
        return 0
    }

    private fun fail(err: StringBuilder, message: String): Int {
        err.append(message).append('\n')
        return 1
    }

    /** A process that has already ended; its output is read from files. */
    private class Finished(private val code: Int, out: String, err: String) : IRemoteProcess.Stub() {
        private val outFile = temp(out)
        private val errFile = temp(err)
        override fun getOutputStream(): ParcelFileDescriptor = open(temp(""))
        override fun getInputStream(): ParcelFileDescriptor = open(outFile)
        override fun getErrorStream(): ParcelFileDescriptor = open(errFile)
        override fun waitFor() = code
        override fun exitValue() = code
        override fun destroy() {}
        override fun alive() = false
        override fun waitForTimeout(timeout: Long, unit: String?) = true

        private companion object {
            fun temp(text: String) = File.createTempFile("shizuku", ".txt").apply { writeText(text); deleteOnExit() }
            fun open(file: File) = ParcelFileDescriptor.open(file, ParcelFileDescriptor.MODE_READ_ONLY)
        }
    }

    /**
     * Every name gives back the supplied default, where the Shizuku server reads the device's
     * system property; setSystemProperty below stores nothing.
     */
    override fun getSystemProperty(name: String?, defaultValue: String?) = defaultValue
    override fun setSystemProperty(name: String?, value: String?) {}
    /**
     * User services are not supported here: this returns -1 and never binds conn, where Shizuku
     * starts the requested service.
     */
    override fun addUserService(conn: IShizukuServiceConnection?, options: Bundle?) = -1
    override fun removeUserService(conn: IShizukuServiceConnection?, options: Bundle?) = -1
    override fun exit() {}
    override fun attachUserService(binder: IBinder?, options: Bundle?) {}
    override fun dispatchPackageChanged(intent: android.content.Intent?) {}
    override fun isHidden(uid: Int) = false
    override fun dispatchPermissionConfirmationResult(requestUid: Int, requestPid: Int, requestCode: Int, data: Bundle?) {}
    override fun getFlagsForUid(uid: Int, mask: Int) = 0
    override fun updateFlagsForUid(uid: Int, mask: Int, value: Int) {}
}
