// Stand-in for the com.inscription ChangeLog library (not served): shows the current release's
// changes once per new version code (remembered in the default preferences as whats_new_last_shown).
package com.inscription

import android.content.Context
import android.preference.PreferenceManager

class WhatsNewDialog(context: Context) : ChangeLogDialog(context) {
    override fun show() {
        val prefs = PreferenceManager.getDefaultSharedPreferences(context)
        val kod = context.packageManager.getPackageInfo(context.packageName, 0).versionCode
        if (kod > prefs.getInt("whats_new_last_shown", 0)) {
            prefs.edit().putInt("whats_new_last_shown", kod).apply()
            pokaż(wersja)
        }
    }
}
