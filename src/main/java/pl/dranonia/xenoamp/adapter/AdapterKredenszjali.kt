/*
 * Keeps a list of service credentials (URL, user, password, sync flag) as an XML document stored
 * RC4-encrypted in secrets.xml under the app data directory, and shows that list as
 * preference-styled RecyclerView rows. The companion object owns the document: dajWszystkie loads
 * it lazily once and returns the live list of Cred elements. The add, update and remove methods
 * change that list, notify the last built adapter through a soft reference, then rewrite the whole
 * file via save. Lookups map a path to an entry by exact or longest-prefix match, and the adapter
 * reads its rows straight from the same shared list.
 */
package pl.dranonia.xenoamp.adapter

import Acme.Crypto.EncryptedInputStream
import Acme.Crypto.EncryptedOutputStream
import Acme.Crypto.Rc4Cipher
import android.content.Context
import android.graphics.drawable.Drawable
import android.support.v4.content.res.ResourcesCompat
import android.support.v7.preference.Preference
import android.support.v7.widget.RecyclerView
import android.text.TextUtils
import android.util.TypedValue
import android.view.ContextThemeWrapper
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import com.orhanobut.logger.Logger
import java.io.File
import java.io.FileInputStream
import java.io.FileNotFoundException
import java.io.FileOutputStream
import java.io.IOException
import java.io.InputStream
import java.io.OutputStream
import java.lang.ref.SoftReference
import java.util.Vector
import org.jdom2.Document
import org.jdom2.Element
import org.jdom2.input.SAXBuilder
import org.jdom2.output.XMLOutputter
import pl.dranonia.io.FS8Tracks
import pl.dranonia.io.FSGoogle
import pl.dranonia.io.FSSpotify
import pl.dranonia.io.FSsoundCloud
import pl.dranonia.io.FSsubsonic
import pl.dranonia.io.XenoFile
import pl.dranonia.utility.Deserialize
import pl.dranonia.xenoamp.R
import pl.dranonia.xenoamp.XenoAmp
import pl.dranonia.xenoamp.helper.XenoCredentials
import pl.dranonia.xenoamp.helper.XenoUtility
import pl.dranonia.xenoamp.structures.Entry
import pl.dranonia.xenoamp.structures.XenoEntry
import pl.dranonia.xenoamp.sync.GoogleSynchronizer
import pl.dranonia.xenoamp.sync.NewParamLocalSynchronizer
import pl.dranonia.xenoamp.sync.SubsonicSynchronizer
import pl.dranonia.xenoamp.sync.XenoSynchronizer

/**
 * Row count, row content and item ids all come from the shared companion list, so every adapter
 * instance shows the same data.
 */
class AdapterKredenszjali : RecyclerView.Adapter<RecyclerView.ViewHolder> {
    /**
     * When no listener is set, row clicks do nothing.
     */
    var listener: OnCLickListener? = null

    val mStyledContext: ContextThemeWrapper
    private val styledPreferenceLayout: PreferenceLayout

    companion object {
        /**
         * Stays null until the first dajWszystkie call, then holds the parsed or freshly created
         * document for the life of the process.
         */
        private var credentials: Document? = null

        private val credFile = File(XenoAmp.dataDir(), "secrets.xml")

        /**
         * Only the most recently constructed adapter is kept, and softly, so the GC may clear it;
         * every notify goes through ?. and is skipped once it is gone.
         */
        private var instancja: SoftReference<AdapterKredenszjali>? = null

        /**
         * With all set to true every entry is considered; otherwise only entries whose Sync
         * attribute parses as true (parseBoolean ignores case and treats null as false). Prefixes
         * are tested in order Google, Subsonic, then local "/" or "smb:/"; entries matching none
         * of these, such as 8Tracks, Spotify or SoundCloud, add no synchronizer.
         */
        @Synchronized fun getServicesSynchronizers(all: Boolean): Vector<XenoSynchronizer> {
            val toReturn = Vector<XenoSynchronizer>()
            for (el in dajWszystkie()) {
                val url = el.getAttributeValue("Url")
                val sync = java.lang.Boolean.parseBoolean(el.getAttributeValue("Sync"))
                if (all || sync) {
                    if (url.startsWith(FSGoogle.dirServiceGoogle)) {
                        toReturn.add(GoogleSynchronizer())
                    } else if (url.startsWith(FSsubsonic.FSDIR_SUBSONIC_ROOT)) {
                        toReturn.add(SubsonicSynchronizer(XenoFile(url)))
                    } else if (url.startsWith("/") || url.startsWith("smb:/")) {
                        toReturn.add(NewParamLocalSynchronizer(XenoFile(url)))
                    }
                }
            }
            return toReturn
        }

        /**
         * Wraps each stored Url in an Entry, in list order.
         */
        val serviceRootPath: Vector<XenoEntry>
            @Synchronized get() {
                val v = Vector<XenoEntry>()
                for (el in dajWszystkie()) {
                    val url = el.getAttributeValue("Url")
                    v.add(Entry(url))
                }
                return v
            }

        /**
         * Same order as serviceRootPath, but as raw Url strings.
         */
        val servicePaths: Vector<String>
            @Synchronized get() {
                val v = Vector<String>()
                for (el in dajWszystkie()) {
                    val url = el.getAttributeValue("Url")
                    v.add(url)
                }
                return v
            }

        /**
         * True as soon as one stored Url begins with "/", that is, a path on the device itself.
         */
        @Synchronized
        fun hasLocalSync(): Boolean {

            val credentials = dajWszystkie().map { it.getAttributeValue("Url") }
            return credentials.any {
                try {
                    it.startsWith("/")
                } catch (e: StringIndexOutOfBoundsException) {
                    //Pewnie pusty
                    false
                }
            }
        }

        /**
         * The index must be in range of the current list, or removeAt-style
         * IndexOutOfBoundsException is thrown by the list.
         */
        fun getItem(index: Int): XenoCredentials {
            return XenoCredentials(dajWszystkie()[index])
        }

        /**
         * Exact, case-sensitive comparison of each Url with pa.path, scanning from index 0, so the
         * first duplicate wins; an empty list returns -1 at once.
         */
        fun find(pa: XenoFile): Int {
            val i = dajWszystkie().size - 1
            if (i >= 0) {
                var k = 0
                while(true) {
                    val url = dajWszystkie()[k].getAttributeValue("Url")
                    if(url == pa.path) {
                        return k
                    }
                    if (k == i) {
                        break
                    } else {
                        k += 1
                    }
                }
            }
            return -1
        }

        /**
         * Returns null when findLongestMatchPosition finds no entry.
         */
        fun findLongestMatch(requestedUrl: XenoFile): XenoCredentials? {
            val i = findLongestMatchPosition(requestedUrl)
            return if(i != -1) {
                XenoCredentials(dajWszystkie()[i])
            } else {
                null
            }
        }

        fun findLongestMatchPosition(requestedUrl: XenoFile): Int {
            var toReturn = -1
            //Maksymalna długość dotychczas pasującego credentials
            var biggest = -1

            val urlLowerCase = requestedUrl.path!!.toLowerCase()


            val i = dajWszystkie().size - 1
            if (i >= 0) {
                var k = 0
                while (true) {
                    val url = dajWszystkie()[k].getAttributeValue("Url")
                    val urlCredentialsLowerCase = url.toLowerCase()
                    try {
                        if (urlLowerCase.startsWith(urlCredentialsLowerCase) && urlCredentialsLowerCase.length > biggest) {
                            biggest = urlCredentialsLowerCase.length
                            toReturn = k
                        }
                        if (urlCredentialsLowerCase.startsWith(urlLowerCase) && urlLowerCase.length > biggest) {
                            biggest = urlLowerCase.length
                            toReturn = k
                        }

                    } catch (e: StringIndexOutOfBoundsException) {
                        //Pewnie pusty
                    }
                    if (k == i) {
                        break
                    } else {
                        k += 1
                    }
                }
            }
            return toReturn
        }

        /**
         * Removes by list index, so after this call the positions of all later rows shift down by
         * one.
         */
        @Synchronized fun remove2(aktualny: Int) {
            dajWszystkie().removeAt(aktualny)

            instancja?.get()?.notifyDataSetChanged()


            save()
        }

        /**
         * Does nothing if an entry with exactly this Url already exists. The stored Url is trimmed
         * and always ends with "/": " /sdcard " becomes "/sdcard/". The user name is trimmed, the
         * password is stored as given.
         */
        @Synchronized
        fun addIfNew2(pa: XenoFile, user: String, pass: String, sync: Boolean) {
            val pozycja = find(pa)
            if (pozycja == -1) {
                val lista = dajWszystkie()


                val l = Element("Cred")
                //TODO: Zmienić jakoś tak, żeby url nie musiał kończyć się na "/" ...
                if (!pa.path!!.trim().endsWith("/")) {
                    l.setAttribute("Url", pa.path!!.trim() + "/")
                } else {
                    l.setAttribute("Url", pa.path!!.trim())
                }
                l.setAttribute("User", user.trim())
                l.setAttribute("Pass", pass)
                l.setAttribute("Sync", sync.toString())

                lista.add(l)

                instancja?.get()?.notifyDataSetChanged()

                save()
            }
        }

        /**
         * Overwrites all four attributes of the element at poz in place; poz must be a valid
         * index. The Url gets the same trim and trailing "/" handling as addIfNew2.
         */
        @Synchronized
        fun update2(poz: Int, pa: XenoFile, user: String, pass: String, sync: Boolean) {

            val el = dajWszystkie()[poz]


            //TODO: Zmienić jakoś tak, żeby url nie musiał kończyć się na "/" ...
            if (!pa.path!!.trim().endsWith("/")) {
                el.setAttribute("Url", pa.path!!.trim() + "/")
            } else {
                el.setAttribute("Url", pa.path!!.trim())
            }
            el.setAttribute("User", user.trim())
            el.setAttribute("Pass", pass)
            el.setAttribute("Sync", sync.toString())

            instancja?.get()?.notifyDataSetChanged()

            save()
        }

        /**
         * Chooses between add and update by the exact-match find, so the comparison is against
         * pa.path as passed in.
         */
        @Synchronized
        fun addOrUpdate(pa: XenoFile, user: String, pass: String, sync: Boolean) {
            val pozycja = find(pa)
            if (pozycja == -1) {
                addIfNew2(pa, user, pass, sync)
            } else {
                update2(pozycja, pa, user, pass, sync)
            }
        }

        /**
         * Wraps the credentials file in an RC4-decrypting stream; FileNotFoundException surfaces
         * to the caller when the file is absent.
         */
        private fun dajOdszyfrowany(password: String): InputStream {
            val cipher = Rc4Cipher(password)
            return EncryptedInputStream(cipher, FileInputStream(credFile))

        }

        /**
         * When XenoUtility.isEmpty reports the password as empty, the file is written as plain
         * text; otherwise through an RC4 stream. Either way FileOutputStream truncates the
         * existing file first.
         */
        private fun dajSzyfrujący(password: String): OutputStream {
            val oss2: OutputStream
            if (XenoUtility.isEmpty(password)) {
                oss2 = FileOutputStream(credFile)
            } else {

                val ossbuff = FileOutputStream(credFile)
                val cipher = Rc4Cipher(password)
                oss2 = EncryptedOutputStream(cipher, ossbuff)
            }
            return oss2
        }

        /**
         * Not synchronized itself; the public mutators call it while holding the companion lock.
         * The returned list is JDOM's live child list, so add and removeAt on it change the
         * document that save writes.
         */
        private fun dajWszystkie(): MutableList<Element> {
            if (credentials == null) {
                try {
                    // Reading must use the same password literal as save, or decryption yields
                    // bytes the parser rejects.
                    dajOdszyfrowany("jakieś4Buraki").use { ois ->
                        credentials = SAXBuilder().build(ois)
                    }
                } catch (e: Exception) {
                    // Any failure (missing file, wrong key, bad XML) falls back to an empty
                    // Credentials document; the old file is replaced on the next save.
                    credentials = Document()
                    val rootNode = Element("Credentials")
                    credentials!!.setRootElement(rootNode)
                }

            }
            val rootNode = credentials!!.rootElement
            return rootNode.children
        }

        /**
         * Writes the whole document every time; IOException is only printed, so callers never
         * learn that a write failed and the in-memory list stays changed.
         */
        @Synchronized
        private fun save() {
            if (credentials != null) {
                try {
                    dajSzyfrujący("jakieś4Buraki").use { oos -> XMLOutputter().output(credentials, oos) }
                } catch (e: IOException) {
                    e.printStackTrace()
                }

            }
        }

        /**
         * Opens a decrypting stream on the file and logs a debug message; a missing file is
         * printed rather than thrown.
         */
        fun test() {
            try {
                dajOdszyfrowany("jakieś4Buraki")

                val pf = Deserialize.xml("", XenoCredentials::class.java)

                Logger.d("Udało się?")
            } catch (e: FileNotFoundException) {
                e.printStackTrace()
            }

        }
    }

    /**
     * Receives the adapter position of the clicked row and the row's root view.
     */
    interface OnCLickListener {
        fun onClickedEntry(pos: Int, v: View)
    }

    /**
     * Looks up the standard android title, summary and icon ids; the casts fail if the inflated
     * preference layout lacks them.
     */
    class CustomViewHolder
    (v: View) : RecyclerView.ViewHolder(v) {
        val title: TextView
        val summary: TextView
        val icon: ImageView
        val whole: View

        init {

            this.title = v.findViewById<View>(android.R.id.title) as TextView
            this.summary = v.findViewById<View>(android.R.id.summary) as TextView
            this.icon = v.findViewById<View>(android.R.id.icon) as ImageView
            this.whole = v
        }
    }

    /**
     * Registers itself as the instance the companion notifies after each change.
     */
    constructor(c: Context) {
        instancja = SoftReference(this)

        // Ids are positions (see getItemId), so they stay stable only while no row is inserted or
        // removed before a given position.
        setHasStableIds(true)
        val outValue = TypedValue()
        // Reads the preferenceTheme attribute from the caller's theme; a missing or zero resource
        // id aborts construction.
        c.theme.resolveAttribute(R.attr.preferenceTheme, outValue, true)
        val styledPreferenceTheme = outValue.resourceId
        if (styledPreferenceTheme <= 0) {
            throw IllegalStateException("Must specify preferenceTheme in theme")
        }
        mStyledContext = ContextThemeWrapper(c, styledPreferenceTheme)

        // A plain Preference is created only to learn which row layout and widget layout the theme
        // assigns; every row then uses those.
        val displayPref = Preference(mStyledContext)

        styledPreferenceLayout = createPreferenceLayout(displayPref, null)
    }

    /**
     * Records which layout a Preference class uses, compared by both resource ids and the class
     * name.
     */
    private class PreferenceLayout {

        var resId: Int = 0
        var widgetResId: Int = 0
        var name: String? = null

        override fun equals(o: Any?): Boolean {
            if (o !is PreferenceLayout) {
                return false
            }
            return resId == o.resId && widgetResId == o.widgetResId && TextUtils.equals(name, o.name)
        }

        override fun hashCode(): Int {
            var result = 17
            result = result * 31 + resId
            result = result * 31 + widgetResId
            result = result * 31 + name!!.hashCode()
            return result
        }

    }

    /**
     * Fills the given object, or a new one when in is null, and returns it.
     */
    private fun createPreferenceLayout(
            preference: Preference, `in`: PreferenceLayout?): PreferenceLayout {
        val pl = `in` ?: PreferenceLayout()
        pl.name = preference.javaClass.name
        pl.resId = preference.layoutResource
        pl.widgetResId = preference.widgetLayoutResource
        return pl
    }

    /**
     * viewType is ignored because getItemViewType always reports 0.
     */
    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {

        val inflater = LayoutInflater.from(parent.context)
        val view = inflater.inflate(styledPreferenceLayout.resId, parent, false)

        val listContainer = view as ViewGroup
        // Preference layouts may carry a widget_frame; it gets the widget layout, or is hidden
        // when the theme gives none, so no empty space is left.
        val widgetFrame = listContainer
                .findViewById<View>(android.R.id.widget_frame) as ViewGroup?


        if (widgetFrame != null) {
            if (styledPreferenceLayout.widgetResId != 0) {
                inflater.inflate(styledPreferenceLayout.widgetResId, widgetFrame)
            } else {
                widgetFrame.visibility = View.GONE
            }
        }

        return CustomViewHolder(listContainer)
    }

    override  fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {

        val rekord = getItem(position)

        val path = rekord.url
        var nazwa: String? = if (path.startsWith("/")) {
            XenoAmp.s(R.string.plRoot)
        } else if (rekord.url.startsWith("smb:")) {
            XenoAmp.s(R.string.plSmbDesc)
        } else if (rekord.url.startsWith(FSsubsonic.FSDIR_SUBSONIC_ROOT)) {
            "Subsonic"
        } else if (rekord.url.startsWith(FSGoogle.dirServiceGoogle)) {
            "Google Music"
        } else if (rekord.url.startsWith(FS8Tracks.FSDIR_8TRACKS_ROOT)) {
            "8Tracks"
        } else if (rekord.url.startsWith(FSSpotify.FSDIR_SPOTIFY_ROOT)) {
            "Spotify"
        } else if (rekord.url.startsWith(FSsoundCloud.FSDIR_SOUNDCLOUD_ROOT)) {
            "SoundCloud"
        } else {
            "???"
        }

        // Stays null for Google and unknown prefixes.
        var icon: Drawable? = null
        if (rekord.url.startsWith("/")) {
            icon = ResourcesCompat.getDrawable(XenoAmp.context.resources, R.drawable.lg_android, null)
        } else if (rekord.url.startsWith("smb:")) {
            icon = ResourcesCompat.getDrawable(XenoAmp.context.resources, R.drawable.lg_windows, null)
        } else if (rekord.url.startsWith(FSsubsonic.FSDIR_SUBSONIC_ROOT)) {
            icon = ResourcesCompat.getDrawable(XenoAmp.context.resources, R.drawable.lg_subsonic, null)
        } else if (rekord.url.startsWith(FSGoogle.dirServiceGoogle)) {
            // Google Music entries are shown without an icon
        } else if (rekord.url.startsWith(FS8Tracks.FSDIR_8TRACKS_ROOT)) {
            icon = ResourcesCompat.getDrawable(XenoAmp.context.resources, R.drawable.lg_8tracks, null)
        } else if (rekord.url.startsWith(FSSpotify.FSDIR_SPOTIFY_ROOT)) {
            icon = ResourcesCompat.getDrawable(XenoAmp.context.resources, R.drawable.lg_spotify, null)
        } else if (rekord.url.startsWith(FSsoundCloud.FSDIR_SOUNDCLOUD_ROOT)) {
            icon = ResourcesCompat.getDrawable(XenoAmp.context.resources, R.drawable.lg_soundcloud, null)
        }

        (holder as CustomViewHolder).title.text = nazwa
        holder.summary.text = rekord.url
        // Passing null clears any drawable left over from a recycled row.
        holder.icon.setImageDrawable(icon)

        // The listener is read at click time, so a listener set after binding still receives
        // clicks.
        holder.whole.setOnClickListener {
            if (listener != null) {
                listener!!.onClickedEntry(position, (holder as CustomViewHolder).whole)
            }
        }
    }

    /**
     * Reading the count triggers the first load of the file if nothing has touched the list yet.
     */
    override fun getItemCount(): Int {
        return dajWszystkie().size
    }

    /**
     * The position itself is the id.
     */
    override fun getItemId(position: Int): Long {
        return position.toLong()
    }

    /**
     * All rows share one layout, so a single view type suffices.
     */
    override fun getItemViewType(position: Int): Int {
        return 0
    }


}
