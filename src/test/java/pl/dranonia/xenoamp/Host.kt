package pl.dranonia.xenoamp

import android.app.Service
import android.content.ComponentName
import android.content.Intent
import android.os.Looper
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ServiceController
import pl.dranonia.xenoamp.xenoservice.XenoAmpService
import java.util.concurrent.TimeUnit

/**
 * The Android system's part that Robolectric leaves to the caller: it creates the app's services when
 * they are bound or started, hands their binders to bindService, and delivers startService intents.
 */
object Host {
    val services = HashMap<String, ServiceController<out Service>>()

    /** Binding XenoAmpService (as NewMainActivity and the screens do) gets the real service's binder. */
    fun prepare() {
        val app = RuntimeEnvironment.getApplication()
        val name = ComponentName(app, XenoAmpService::class.java)
        val binder = service(XenoAmpService::class.java).get().onBind(Intent().setComponent(name))
        shadowOf(app).setComponentNameAndServiceForBindService(name, binder)
    }

    @Suppress("UNCHECKED_CAST")
    fun <S : Service> service(c: Class<S>): ServiceController<S> =
        services.getOrPut(c.name) { Robolectric.buildService(c).create() } as ServiceController<S>

    /** Delivers the intents the app passed to startService to the services they name. */
    fun deliverStartedServices() {
        val app = shadowOf(RuntimeEnvironment.getApplication())
        while (true) {
            val intent = app.nextStartedService ?: return
            val c = Class.forName(intent.component!!.className).asSubclass(Service::class.java)
            service(c).withIntent(intent).startCommand(0, 1)
        }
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
