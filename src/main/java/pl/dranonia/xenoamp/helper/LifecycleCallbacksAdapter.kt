/*
 * Gives each of the seven lifecycle callbacks an empty body, so subclasses override only the ones
 * they need and inherit no-ops for the rest.
 */
package pl.dranonia.xenoamp.helper

import android.app.Activity
import android.app.Application
import android.os.Bundle

open class LifecycleCallbacksAdapter : Application.ActivityLifecycleCallbacks {

    override fun onActivityCreated(activity: Activity?, savedInstanceState: Bundle?) {
    }

    override fun onActivityStarted(activity: Activity?) {
    }

    override fun onActivityResumed(activity: Activity?) {
    }

    override fun onActivityPaused(activity: Activity?) {
    }

    override fun onActivityStopped(activity: Activity?) {
    }

    override fun onActivitySaveInstanceState(activity: Activity?, outState: Bundle) {
    }

    override public fun onActivityDestroyed(activity: Activity?) {
    }
}
