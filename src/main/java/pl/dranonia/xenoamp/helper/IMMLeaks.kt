package pl.dranonia.xenoamp.helper

import android.app.Activity
import android.app.Application
import android.content.Context
import android.os.Build
import android.view.View
import android.view.inputmethod.InputMethodManager

/**
 * Up to Android 6.0 the InputMethodManager keeps the last focused view, and with it its destroyed
 * activity. Later versions let go of it themselves, so there nothing is done.
 */
object IMMLeaks {
    private var założone = false

    fun fixFocusedViewLeak(application: Application) {
        if (założone || Build.VERSION.SDK_INT > Build.VERSION_CODES.M) return
        założone = true
        val imm = application.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
        val pola = listOf("mServedView", "mNextServedView").mapNotNull {
            try { InputMethodManager::class.java.getDeclaredField(it).apply { isAccessible = true } } catch (e: Exception) { null }
        }
        application.registerActivityLifecycleCallbacks(object : LifecycleCallbacksAdapter() {
            override fun onActivityDestroyed(activity: Activity?) {
                pola.forEach { if ((it.get(imm) as View?)?.context === activity) it.set(imm, null) }
            }
        })
    }
}
