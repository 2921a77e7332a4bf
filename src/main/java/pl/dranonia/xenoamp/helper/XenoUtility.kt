package pl.dranonia.xenoamp.helper

import android.content.Context
import android.content.Intent
import android.graphics.PorterDuff
import android.graphics.PorterDuffColorFilter
import android.support.v4.content.ContextCompat
import android.support.v7.widget.Toolbar
import android.util.TypedValue
import android.view.View
import android.view.ViewGroup
import android.widget.AdapterView
import android.widget.TextView
import java.math.BigInteger
import java.security.MessageDigest
import java.util.Locale
import pl.dranonia.io.XenoFile
import pl.dranonia.io.XenoFileOutputStream
import pl.dranonia.xenoamp.R
import pl.dranonia.xenoamp.XenoAmp
import pl.dranonia.xenoamp.covers.Pokazywacz
import pl.dranonia.xenoamp.structures.XenoEntry

object XenoUtility {

    // TEKSTY

    @JvmStatic
    fun isEmpty(s: CharSequence?): Boolean = s == null || s.length == 0

    /**
     * 32 lower-case hex digits of the UTF-8 bytes' MD5.
     */
    fun md5(s: String): String =
            String.format("%032x", BigInteger(1, MessageDigest.getInstance("MD5").digest(s.toByteArray(Charsets.UTF_8))))

    /**
     * Drops the characters a file name may not hold: \ / : * ? " < > | and control characters.
     */
    fun safeFileName(s: String): String = s.replace(Regex("[\\\\/:*?\"<>|\\p{Cntrl}]"), "")

    fun getLevenshteinDistance(a: String, b: String): Int {
        var poprzedni = IntArray(b.length + 1) { it }
        for (i in 1..a.length) {
            val bieżący = IntArray(b.length + 1)
            bieżący[0] = i
            for (j in 1..b.length) {
                val koszt = if (a[i - 1] == b[j - 1]) 0 else 1
                bieżący[j] = minOf(bieżący[j - 1] + 1, poprzedni[j] + 1, poprzedni[j - 1] + koszt)
            }
            poprzedni = bieżący
        }
        return poprzedni[b.length]
    }

    /**
     * "m:ss", or "h:mm:ss" from an hour on.
     */
    fun millisecondsToString(ms: Long): String {
        val s = ms / 1000
        return if (s >= 3600) String.format("%d:%02d:%02d", s / 3600, s / 60 % 60, s % 60)
        else String.format("%d:%02d", s / 60, s % 60)
    }

    fun millisecondsToString(ms: Int): String = millisecondsToString(ms.toLong())

    /**
     * Five places: full stars, then a half when the rating has one, then empty stars.
     */
    fun ratingToStar(r: Float): String {
        val pełne = r.toInt().coerceIn(0, 5)
        val pół = if (r - pełne >= 0.5f && pełne < 5) 1 else 0
        return "★".repeat(pełne) + "½".repeat(pół) + "☆".repeat(5 - pełne - pół)
    }

    // WIDOKI

    /**
     * Frees the views' background drawables and empties the groups (except adapter views), so a
     * destroyed screen holds no bitmaps.
     */
    fun unbindDrawables(v: View?) {
        if (v == null) return
        v.background?.callback = null
        if (v is ViewGroup && v !is AdapterView<*>) {
            for (i in 0 until v.childCount) unbindDrawables(v.getChildAt(i))
            v.removeAllViews()
        }
    }

    /**
     * The colour the context's theme gives attr; 0 with no context or no such attribute.
     */
    fun getColorFromResources(c: Context?, attr: Int): Int {
        val tv = TypedValue()
        if (c == null || !c.theme.resolveAttribute(attr, tv, true)) return 0
        return if (tv.type >= TypedValue.TYPE_FIRST_COLOR_INT && tv.type <= TypedValue.TYPE_LAST_COLOR_INT) tv.data
        else ContextCompat.getColor(c, tv.resourceId)
    }

    fun colorizeToolbar(t: Toolbar, color: Int) {
        t.setTitleTextColor(color)
        t.setSubtitleTextColor(color)
        val filtr = PorterDuffColorFilter(color, PorterDuff.Mode.SRC_ATOP)
        t.navigationIcon?.mutate()?.colorFilter = filtr
        t.overflowIcon?.mutate()?.colorFilter = filtr
        for (i in 0 until t.menu.size()) t.menu.getItem(i).icon?.mutate()?.colorFilter = filtr
    }

    /**
     * Texts in the row take the accent colour when active, else the theme's text colour.
     */
    fun setColors(c: Context?, v: ViewGroup, active: Boolean) {
        val kolor = getColorFromResources(c, if (active) R.attr.colorAccent else R.attr.textColorPrimary)
        for (i in 0 until v.childCount) {
            val dziecko = v.getChildAt(i)
            if (dziecko is TextView) dziecko.setTextColor(kolor)
            else if (dziecko is ViewGroup) setColors(c, dziecko, active)
        }
    }

    /**
     * The view of the menu item id while it stands on the toolbar as an action; null otherwise.
     */
    fun getToolbarActionView(t: Toolbar, id: Int): View? = t.findViewById(id)

    /**
     * v itself or its nearest ancestor with this id.
     */
    fun szukajRodzica(v: View?, id: Int): View? {
        var w: View? = v
        while (w != null && w.id != id) w = w.parent as? View
        return w
    }

    /**
     * Shows the ad view in root unless the app is bought.
     */
    fun obsłużImperiumZła(c: Context, root: ViewGroup?) {
        root?.findViewById<View>(R.id.chujoza)?.visibility = if (XenoAmp.kupiony) View.GONE else View.VISIBLE
    }

    // INTENCJE

    fun createTellIntent(e: XenoEntry): Intent = wyślij(XenoAmp.tellSubject, XenoAmp.tellBody, e)

    fun createShareIntent(e: XenoEntry): Intent = wyślij(XenoAmp.shareSubject, XenoAmp.shareBody, e)

    /**
     * In a template %1$s, %2$s and %3$s stand for the entry's first, second and third line; an
     * empty text template gives "%1$s - %2$s". The user picks the app in a chooser.
     */
    private fun wyślij(temat: String, treść: String, e: XenoEntry): Intent {
        fun wypełnij(wzór: String) = wzór.replace("%1\$s", e.firstLine()).replace("%2\$s", e.secondLine()).replace("%3\$s", e.thirdLine())
        return Intent.createChooser(Intent(Intent.ACTION_SEND).setType("text/plain")
                .putExtra(Intent.EXTRA_SUBJECT, wypełnij(temat))
                .putExtra(Intent.EXTRA_TEXT, wypełnij(treść.ifBlank { "%1\$s - %2\$s" })), null)
    }

    /**
     * The question to the separate key app; its answer comes to onActivityResult (request
     * XenoAmp.BRACHACZ_RC) as the extra "zgoda".
     */
    fun dajIntencjęBrąchacza(): Intent = Intent(Intent.ACTION_MAIN).setPackage("pl.dranonia.xenoampkey")

    // LICENCJA

    /**
     * The nag holds at every moment; only a purchase (XenoAmp.kupiony, in powkurwiać) lifts it.
     */
    fun permanentnyWkurwiacz(teraz: Long): Boolean = true

    /**
     * Hands the text back as it is given.
     */
    fun obrCzynaście(s: String): String = s

    // PLIKI

    /**
     * True once the user has granted write access to a storage tree (the KitKat+ SD card grant).
     */
    fun kitkatStorageUnlocked(): Boolean = XenoAmp.context.contentResolver.persistedUriPermissions.any { it.isWritePermission }

    fun copyAsset(asset: String, dest: XenoFile) {
        XenoAmp.context.assets.open(asset).use { we -> XenoFileOutputStream(dest).use { we.copyTo(it) } }
    }

    /**
     * Empties the app's cache folder.
     */
    fun clearCache() {
        XenoAmp.cacheDir().listFiles()?.forEach { it.deleteRecursively() }
    }

    /**
     * Copies the icons from assets/Bitmaps to the covers folder where they are still missing.
     */
    fun prepareDefaultIcons() {
        XenoAmp.context.assets.list("Bitmaps")?.forEach { Pokazywacz.copyIconFromAssets(it.removeSuffix(".png")) }
    }

    // JĘZYKI

    /**
     * Locales with a language and a country, by name; a code reads "pl_rPL" as the language
     * setting expects.
     */
    private val języki: List<Locale> by lazy {
        Locale.getAvailableLocales().filter { it.language.length == 2 && it.country.length == 2 && it.variant.isEmpty() && it.script.isEmpty() }
                .distinctBy { it.toString() }.sortedBy { it.displayName }
    }

    fun getLanguages(): Array<CharSequence> = języki.map { it.displayName as CharSequence }.toTypedArray()

    fun getLanguageCodes(): Array<CharSequence> = języki.map { "${it.language}_r${it.country}" as CharSequence }.toTypedArray()
}
