package pl.dranonia.xenoamp.xenoservice

import android.os.Binder

import java.lang.ref.WeakReference

class LocalBinder<S>(service: S) : Binder() {
    private val TAG = "LocalBinder"

    /**
     * Held weakly so the binder never keeps the service alive; service is then null.
     */
    private val mService: WeakReference<S>

    init {
        mService = WeakReference(service)
    }

    val service: S?
        get() = mService.get()
}
