package pl.dranonia.xenoamp

import android.Manifest
import android.app.Activity
import android.app.Application
import android.app.Service
import android.content.ComponentName
import android.content.Intent
import android.content.pm.PackageManager
import android.net.ConnectivityManager
import android.os.Handler
import android.os.Looper
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ServiceController
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadows.ShadowActivity
import pl.dranonia.io.XenoFile
import pl.dranonia.xenoamp.structures.Entry
import pl.dranonia.xenoamp.structures.Playlist
import pl.dranonia.xenoamp.structures.PlaylistFiled
import pl.dranonia.xenoamp.xenoservice.XenoAmpService
import java.util.concurrent.TimeUnit

/**
 * The Android system's part that Robolectric leaves to the caller: it creates the app's services when
 * they are bound or started (anew for each test's application), hands their binders to bindService, and
 * delivers startService intents.
 */
object Host {
    val services = HashMap<String, ServiceController<out Service>>()
    private var app: Application? = null
    /** Permissions the app asked for (with [HostPermissions]); [grant]: the user allows the storage ones. */
    val asked = ArrayList<String>()
    var grant = false

    /** Binding XenoAmpService (as NewMainActivity and the screens do) gets the real service's binder. */
    fun prepare() {
        val app = RuntimeEnvironment.getApplication()
        val name = ComponentName(app, XenoAmpService::class.java)
        val binder = service(XenoAmpService::class.java).get().onBind(Intent().setComponent(name))
        shadowOf(app).setComponentNameAndServiceForBindService(name, binder)
    }

    @Suppress("UNCHECKED_CAST")
    fun <S : Service> service(c: Class<S>): ServiceController<S> {
        if (app !== RuntimeEnvironment.getApplication()) { endLeftovers(); asked.clear(); app = RuntimeEnvironment.getApplication(); bezRozłączonych() }
        return services.getOrPut(c.name) { Robolectric.buildService(c).create() } as ServiceController<S>
    }

    /** Android lists only the networks that are up; Robolectric also lists a disconnected Wi-Fi. Without it the host is on
     *  mobile data: network paths are reachable, but the web remote (port 41075) and UPnP's LAN search, which need a local
     *  network, stay off. A test's own connected networks stay. */
    private fun bezRozłączonych() {
        val sieci = RuntimeEnvironment.getApplication().getSystemService(ConnectivityManager::class.java)
        sieci.allNetworks.filter { sieci.getNetworkInfo(it)?.isConnected != true }.forEach { shadowOf(sieci).removeNetwork(it) }
    }

    /** Ends the services an earlier test left running: they would still answer the app's events. */
    fun endLeftovers() {
        services.values.forEach { runCatching { it.destroy() } }
        services.clear()
    }

    /** Delivers the intents the app passed to startService to the services they name. */
    fun deliverStartedServices() {
        val app = shadowOf(RuntimeEnvironment.getApplication())
        while (true) {
            val intent = app.nextStartedService ?: return
            val c = Class.forName(intent.component!!.className).asSubclass(Service::class.java)
            service(c).withIntent(intent).startCommand(0, 1)
        }
    }

    /** Ends the services of this test, as leaving the app does. */
    fun endServices() {
        if (app !== RuntimeEnvironment.getApplication()) return endLeftovers()   // none of this test's
        services.values.forEach { it.destroy() }
        services.clear()
    }

    /** Bounded wait: the main looper runs 10 ms, then the app's threads 10 ms, at most [steps] times. */
    fun await(steps: Int = 500, condition: () -> Boolean) {
        for (i in 0 until steps) {
            if (condition()) return
            shadowOf(Looper.getMainLooper()).idleFor(10, TimeUnit.MILLISECONDS)
            Thread.sleep(10)
        }
        throw AssertionError("timed out")
    }

    /** The list that asyncCreator makes of [path], made on the caller's thread with the creator task's own calls: Kovenant's
     *  dispatcher can lose a task offered while its idle workers end, and a wait on that promise would never end. */
    fun list(path: XenoFile, order: PlaylistFiled.SortType): PlaylistFiled =
            Playlist(Entry(path)).apply { if (!isCreated) fillWithContent(); if (sortable) sort(order) }

    /** The system's connectivity broadcast: the app's receiver takes the networks of the moment ([none]: all gone). */
    fun network(none: Boolean = false) {
        val app = RuntimeEnvironment.getApplication()
        if (none) shadowOf(app.getSystemService(ConnectivityManager::class.java)).clearAllNetworks()
        app.sendBroadcast(Intent(ConnectivityManager.CONNECTIVITY_ACTION))
        shadowOf(Looper.getMainLooper()).idle()
    }

    /** Lets the main looper and the app's background threads run for [ms] of real time. */
    fun run(ms: Long) {
        val end = System.currentTimeMillis() + ms
        do {
            deliverStartedServices()
            shadowOf(Looper.getMainLooper()).idleFor(50, TimeUnit.MILLISECONDS)
            Thread.sleep(20)
        } while (System.currentTimeMillis() < end)
        deliverStartedServices()
        shadowOf(Looper.getMainLooper()).idle()
    }
}

/** The system's permission dialog (use with @Config(shadows = [HostPermissions::class])): each request is noted
 * in [Host.asked]; with [Host.grant] the user then allows the storage permissions and the rest stay denied. */
@Implements(Activity::class)
class HostPermissions : ShadowActivity() {
    @Implementation
    override fun requestPermissions(permissions: Array<String>, requestCode: Int) {
        super.requestPermissions(permissions, requestCode)
        Host.asked += permissions
        if (!Host.grant) return
        val ok = permissions.filter { it == Manifest.permission.READ_EXTERNAL_STORAGE || it == Manifest.permission.WRITE_EXTERNAL_STORAGE }
        shadowOf(realActivity.application).grantPermissions(*ok.toTypedArray())
        val results = IntArray(permissions.size) { if (permissions[it] in ok) PackageManager.PERMISSION_GRANTED else PackageManager.PERMISSION_DENIED }
        Handler(Looper.getMainLooper()).post { realActivity.onRequestPermissionsResult(requestCode, permissions, results) }
    }
}
