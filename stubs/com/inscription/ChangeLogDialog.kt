// Stand-in for the com.inscription ChangeLog library (not served): a dialog listing the app's
// changes, read from res/xml/changelog.xml when the app has one
// (<changelog><release version="..."><change>text</change>...</release>...</changelog>).
package com.inscription

import android.app.AlertDialog
import android.content.Context
import org.xmlpull.v1.XmlPullParser

open class ChangeLogDialog(protected val context: Context) {
    protected val wersja: String
        get() = context.packageManager.getPackageInfo(context.packageName, 0).versionName ?: ""

    open fun show() {
        pokaż(null)
    }

    /** Shows the changes of the release tagged tylkoWersja, or of all releases when it is null. */
    protected fun pokaż(tylkoWersja: String?) {
        AlertDialog.Builder(context)
                .setTitle(context.applicationInfo.loadLabel(context.packageManager).toString() + " " + wersja)
                .setMessage(zmiany(tylkoWersja))
                .setPositiveButton(android.R.string.ok, null)
                .show()
    }

    private fun zmiany(tylkoWersja: String?): String {
        val id = context.resources.getIdentifier("changelog", "xml", context.packageName)
        if (id == 0) return ""
        val tekst = StringBuilder()
        val parser = context.resources.getXml(id)
        var wydanie: String? = null
        while (parser.next() != XmlPullParser.END_DOCUMENT) {
            if (parser.eventType != XmlPullParser.START_TAG) continue
            if (parser.name == "release") {
                wydanie = parser.getAttributeValue(null, "version")
                if (tylkoWersja == null || tylkoWersja == wydanie) tekst.append(wydanie).append('\n')
            } else if (parser.name == "change" && (tylkoWersja == null || tylkoWersja == wydanie)) {
                tekst.append("• ").append(parser.nextText()).append('\n')
            }
        }
        parser.close()
        return tekst.toString().trim()
    }
}
