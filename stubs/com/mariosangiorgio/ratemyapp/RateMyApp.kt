// Stand-in for com.mariosangiorgio.ratemyapp (not served; the app used a copy with static calls
// that shows the app's own DialogFragmentRating, so this builds with the app): counts launches
// and, once both the days and the launches since the first launch are reached and the alert is
// still enabled, shows the rating dialog.
package com.mariosangiorgio.ratemyapp

import android.content.Context
import android.content.SharedPreferences
import android.support.v4.app.FragmentActivity
import pl.dranonia.xenoamp.fragment.DialogFragmentRating

class RateMyApp(private val activity: FragmentActivity, private val dniDoPytania: Int, private val uruchomieńDoPytania: Int) {
    init {
        kontekst = activity.applicationContext
    }

    fun appLaunched() {
        val p = prefs() ?: return
        val teraz = System.currentTimeMillis()
        if (p.getLong(PIERWSZE, 0L) == 0L) p.edit().putLong(PIERWSZE, teraz).apply()
        val uruchomienia = p.getInt(LICZNIK, 0) + 1
        p.edit().putInt(LICZNIK, uruchomienia).apply()
        val dni = (teraz - p.getLong(PIERWSZE, teraz)) / (24L * 60 * 60 * 1000)
        if (p.getBoolean(WŁĄCZONE, true) && dni >= dniDoPytania && uruchomienia >= uruchomieńDoPytania
                && activity.supportFragmentManager.findFragmentByTag(DialogFragmentRating.TAG) == null) {
            DialogFragmentRating.newInstace().show(activity.supportFragmentManager, DialogFragmentRating.TAG)
        }
    }

    companion object {
        private const val PIERWSZE = "firstLaunchTimestamp"
        private const val LICZNIK = "launchCounter"
        private const val WŁĄCZONE = "alertEnabled"
        private var kontekst: Context? = null

        private fun prefs(): SharedPreferences? = kontekst?.getSharedPreferences("RateMyApp", Context.MODE_PRIVATE)

        /** The user declined: never ask again. */
        @JvmStatic
        fun disableAlert() {
            prefs()?.edit()?.putBoolean(WŁĄCZONE, false)?.apply()
        }

        /** The user asked to be reminded later: the days count again from now. */
        @JvmStatic
        fun resetFirstLaunchTimestamp() {
            prefs()?.edit()?.putLong(PIERWSZE, System.currentTimeMillis())?.apply()
        }
    }
}
