/*
 * Loads cover art into list rows and image views without blocking the UI thread, and caches it
 * both in memory and as PNG files under the cover directory. Each display call hands back a
 * ValidityToken, and a result is applied only while its token is still valid, so a recycled view
 * never shows a late result meant for an earlier row. Lookup runs in a fixed order: memory cache
 * or an existing icon file, then local sources (direct path, embedded tag, Android media store,
 * images in the folder), then internet plugins, then a default icon. Each successful source writes
 * a scaled PNG under the query's icon name, and that file is read back into the LRU cache on the
 * next lookup.
 */
package pl.dranonia.xenoamp.covers

import android.content.Context
import android.content.ContentUris
import android.database.Cursor
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Color
import android.media.ThumbnailUtils
import android.net.Uri
import android.os.Handler
import android.os.Looper
import android.provider.MediaStore
import android.view.View
import android.widget.ImageView
import android.widget.TextView

import co.metalab.asyncawait.AsyncThreadFactory
import co.metalab.asyncawait.asReference
import co.metalab.asyncawait.async

import com.orhanobut.logger.Logger

import io.realm.Realm

import java.io.File
import java.io.FileNotFoundException
import java.io.FileOutputStream
import java.io.IOException
import java.util.Collections
import java.util.Comparator
import java.util.Random
import java.util.Vector
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors

import kotlin.io.use
import kotlin.jvm.JvmField

import org.jaudiotagger.audio.AudioFileIO

import pl.dranonia.io.FSSamba
import pl.dranonia.io.XenoFile
import pl.dranonia.io.XenoFileFilter
import pl.dranonia.io.XenoFileInputStream
import pl.dranonia.xenoamp.R
import pl.dranonia.xenoamp.XenoAmp
import pl.dranonia.xenoamp.database.RTrack
import pl.dranonia.xenoamp.helper.XenoUtility
import pl.dranonia.xenoamp.structures.XenoEntry

public class Pokazywacz {
    private var kolorTekstu = Color.WHITE
    companion object {
        /**
         * Cache budget in kilobytes, a quarter of the heap limit: with a 256 MB limit, 268435456 /
         * 1024 = 262144 KB, and a quarter of that is 65536 KB.
         */
        val cacheSize = (Runtime.getRuntime().maxMemory() / 1024).toInt() / 4
        private val kesz = object : android.support.v4.util.LruCache<String, Bitmap>(cacheSize) {
            // Entries are weighed in kilobytes to match cacheSize, so a 500x500 ARGB_8888 bitmap
            // (1,000,000 bytes) counts as 976.
            override fun sizeOf(key: String?, value: Bitmap?): Int {
                return value!!.getByteCount() / 1024
            }
        }
        @JvmField
        public val filtrPlików: XenoFileFilter = object : XenoFileFilter {
            override fun accept(f: XenoFile): Boolean {
                return (f.name.endsWith(".jpg", true) || f.name.endsWith(".jpeg", true)
                        || f.name.endsWith(".png", true) || f.name.endsWith(".gif", true))
            }
        }
        /**
         * Shared by all instances; it picks the next random internet candidate in
         * skeszujLosowąZInternetu.
         */
        private val rnd = Random()

        /**
         * Copies only when no file of that name exists yet, so an icon already in the cover
         * directory is never overwritten.
         */
        public fun copyIconFromAssets(nazwa: String) {
            if (!iconExists(nazwa)) {
                XenoUtility.copyAsset("Bitmaps/$nazwa.png", XenoFile(XenoAmp.coverDir(), "$nazwa.png"))
            }
        }

        /**
         * Every icon name maps to "<name>.png" in the cover directory; writes, reads and existence
         * checks all go through this mapping.
         */
        public fun getIconPath(iconName: String): XenoFile {
            return XenoFile(XenoAmp.coverDir(), "$iconName.png")
        }

        public fun iconExists(iconName: String?): Boolean {
            return (iconName != null && getIconPath(iconName).exists)
        }

        /**
         * A blank icon name counts as absent without touching the file system.
         */
        public fun iconExists(kw: KwerendaGraficzna): Boolean {
            return (!kw.icon.isBlank() && getIconPath(kw.icon).exists)
        }

        /**
         * Returns the decoded image at fullPath if it exists and decodes; otherwise it decodes the
         * "icon!def_album" icon file, and returns null if that fails too.
         */
        public fun getBitmapOrDefaultCover(fullPath: XenoFile): Bitmap? {
            // try to obtain provided from image full path
            if (fullPath.exists)
                try {
                    BitmapFactory.decodeFile(fullPath.path)?.let { return it }
                } catch (e: Throwable) {
                    // Any failure, including running out of memory, empties the memory cache
                    // before the fallback decode is tried.
                    kopnijObrazki()
                }
            // try obtaining default cover from file
            var tmp: Bitmap? = null
            try {
                tmp = BitmapFactory.decodeFile(getIconPath("icon!def_album").path)
            } catch (e: Throwable) {
                tmp = null
            }
            if (tmp != null)
                return tmp
            else
                return null

        }

        /**
         * Drops every cached bitmap and asks for garbage collection; callers use it to free memory
         * before retrying a decode.
         */
        public fun kopnijObrazki() {
            kesz.evictAll()
            System.gc()
        }

        /**
         * Works on raw file names in the cover directory with no ".png" added, unlike getIconPath.
         * Deleting the target first makes an existing file of that name give way to the renamed
         * one.
         */
        public fun renameCover(z: String, na: String) {
            val zFile = File(XenoAmp.coverDir(), z)
            val naFile = File(XenoAmp.coverDir(), na)
            naFile.delete();
            zFile.renameTo(naFile)
        }

        /**
         * Scales the image so its longer side equals XenoAmp.baseCoverSize and writes it as PNG to
         * the icon file. It does not touch the memory cache, which fills only when the file is
         * read back.
         */
        public fun przeskalujIskeszujBitmapę(tmpBitmap: Bitmap, iconName: String): Boolean {
            var out: FileOutputStream? = null
            val tmpWidth = tmpBitmap.getWidth()
            val tmpHeight = tmpBitmap.getHeight()
            // If baseCoverSize were 300, a 1200x800 image gives a factor of 4.0 and is written as
            // 300x200; images smaller than that are scaled up.
            val scaleFactor = Math.max(tmpWidth, tmpHeight).toFloat() / XenoAmp.baseCoverSize
            var bitmap: Bitmap? = null
            try {
                out = FileOutputStream(File(getIconPath(iconName).path))
                bitmap = Bitmap.createScaledBitmap(tmpBitmap,
                        (tmpWidth / scaleFactor).toInt(),
                        (tmpHeight / scaleFactor).toInt(), true)
                if (bitmap != null)
                    bitmap.compress(Bitmap.CompressFormat.PNG, 90, out)
            } catch (e: FileNotFoundException) {
                Logger.e(e, "Problem writing target bitmap:")
            } catch (e: OutOfMemoryError) {
                // On the first out-of-memory error, empty the cache and try the scale and compress
                // once more into the same stream.
                kopnijObrazki()
                try {
                    bitmap = Bitmap.createScaledBitmap(tmpBitmap,
                            (tmpWidth / scaleFactor).toInt(),
                            (tmpHeight / scaleFactor).toInt(), true)
                    if (bitmap != null)
                        bitmap.compress(Bitmap.CompressFormat.PNG, 90, out)
                } catch (e2: OutOfMemoryError) {
                    Logger.d("Problem compressing bitmap - out of memory!")
                }

            } finally {
                try {
                    if (out != null) {
                        out.close()
                    }
                } catch (e: IOException) {
                }

            }
            // True when a scaled bitmap was produced; the result of compress is not checked, so a
            // failed write can still report true.
            return bitmap != null
        }

        public fun bitmapaZXenoFile(url: XenoFile): Bitmap? {
            var bitmap: Bitmap? = null
            // Decodes any XenoFile (local, SMB or web) and returns null on any Exception; on
            // out-of-memory it empties the cache and retries once, and a second OutOfMemoryError
            // is not caught.
            try {
                XenoFileInputStream(url).use {
                    bitmap = try {
                        BitmapFactory.decodeStream(it)
                    } catch (e: OutOfMemoryError) {
                        kopnijObrazki()
                        // The retry opens a fresh stream, because the first one was partly
                        // consumed by the failed decode.
                        XenoFileInputStream(url).use { s -> BitmapFactory.decodeStream(s) }
                    }

                }
            } catch (e: Exception) {
            }

            return bitmap
        }

    }

    /**
     * Tokens of requests still running; onDestroy invalidates all of them so no late result
     * touches a view.
     */
    private val znaneTokeny = Vector<ValidityToken>()

    /**
     * Stores the theme's primary text colour in kolorTekstu; it needs a themed context.
     */
    fun setIconColor(themedContext: Context) {
        kolorTekstu = XenoUtility.getColorFromResources(themedContext, R.attr.textColorPrimary)
    }

    /**
     * Invalidates the view's previous token before the new request starts, so only the latest
     * request for this ImageView can set its image.
     */
    fun displayIcon(oldToken: ValidityToken?, iv: ImageView, kwerenda: KwerendaGraficzna): ValidityToken {
        // Cleared at once so a reused view does not show the previous row's cover while loading.
        iv.setImageBitmap(null)
        if (oldToken != null) {
            oldToken.valid = false
            znaneTokeny.remove(oldToken)
        }
        val token = ValidityToken()
        znaneTokeny.add(token)
        newZapuść(iv.asReference(), kwerenda, token);
        Logger.d("[OBTR adapter-display] " + kwerenda)
        return token
    }

    /**
     * Unlike displayIcon, it only looks in the cache, existing icon files and the default icon,
     * never fetches, and leaves the current image in place until a result arrives.
     */
    fun displayBackground(oldToken: ValidityToken?, iv: ImageView, kwe: KwerendaGraficzna): ValidityToken {
        if (oldToken != null) {
            oldToken.valid = false
            znaneTokeny.remove(oldToken)
        }
        val token = ValidityToken()
        znaneTokeny.add(token)

        async {
            val bitmap = await { weźZKeszaSzybko(kwe) }
            if (token.valid)
                iv.setImageBitmap(bitmap)
        }

        return token
    }

    /**
     * Sets the entry's text lines at once, then starts the cover lookup with no query, so
     * newZapuść builds one from the entry after fully initialising it.
     */
    fun displayEntry(oldToken: ValidityToken?, entry: XenoEntry,
                     ll1: TextView?, ll2: TextView?, ll3: TextView?, ld: TextView?,
                     liv: ImageView?): ValidityToken {

        // Views are held through asReference and read via calls that can return null, so every use
        // below is null-safe and a view that is gone is skipped.
        val ll1Ref = ll1.asReference()
        val ll2Ref = ll2.asReference()
        val ll3Ref = ll3.asReference()
        val ldRef = ld.asReference()
        val livRef = liv.asReference()

        if (oldToken != null) {
            oldToken.valid = false
            znaneTokeny.remove(oldToken)
        }
        val token = ValidityToken()
        znaneTokeny.add(token)

        // Text views may only be changed on the main thread, so from any other thread the same
        // updates are posted to the main looper.
        if (Looper.myLooper() == Looper.getMainLooper()) {
            livRef()?.setImageBitmap(null)
            ll1Ref()?.setText(entry.firstLine())
            ll2Ref()?.setText(entry.secondLine())
            ll3Ref()?.setText(entry.thirdLine())

            if (!entry.description().isBlank()) {
                ldRef()?.setText(entry.description())
                ldRef()?.setVisibility(View.VISIBLE)
            } else {
                ldRef()?.setVisibility(View.GONE)
            }
        } else {
            val h2 = Handler(Looper.getMainLooper())
            // Action to perform
            val action = object : Runnable {
                override fun run() {
                    livRef()?.setImageBitmap(null)
                    ll1Ref()?.setText(entry.firstLine())
                    ll2Ref()?.setText(entry.secondLine())
                    ll3Ref()?.setText(entry.thirdLine())

                    if (!entry.description().isBlank()) {
                        ldRef()?.setText(entry.description())
                        ldRef()?.setVisibility(View.VISIBLE)
                    } else {
                        ldRef()?.setVisibility(View.GONE)
                    }
                }
            }
            h2.post(action)
        }
        if (token.valid)
            newZapuść(livRef, null, token, entry, ll1Ref, ll2Ref, ll3Ref, ldRef);
        return token
    }

    val szybki: ExecutorService = Executors.newSingleThreadExecutor(AsyncThreadFactory("Xeno Fast obtainer"))
    val wolny: ExecutorService = Executors.newSingleThreadExecutor(AsyncThreadFactory("Xeno Slow obtainer"))
    /**
     * Cached thread pool that runs entry initialisation, so slow fullInit calls can run side by
     * side.
     */
    val init: ExecutorService = Executors.newCachedThreadPool(AsyncThreadFactory("Xeno Init obtainer"))

    /**
     * Shared pipeline of the display methods. The code in async runs on the UI thread, while each
     * await block runs in the background, so views are touched only outside the await blocks.
     */
    fun newZapuść(iv: (() -> ImageView?),
                  q: KwerendaGraficzna?, token: ValidityToken, entry: XenoEntry? = null,
                  l1: (() -> TextView?) = {null}, l2: (() -> TextView?) = {null}, l3: (() -> TextView?) = {null}, desc: (() -> TextView?)={null}) {
        async {
            // An entry not loaded yet gets loaded on the init executor, then its lines are set again
            // and its cover is looked up with its own query.
            val kwerenda = q ?: await(init) { entry?.fullInit(); entry?.createXGQ() } ?: return@async
            // The token check stops text from an earlier request from overwriting a row that has
            // since been bound to another entry.
            if (entry != null && token.valid) {
                l1()?.setText(entry.firstLine())
                l2()?.setText(entry.secondLine())
                l3()?.setText(entry.thirdLine())
                if (!entry.description().isBlank()) { desc()?.setText(entry.description()); desc()?.setVisibility(View.VISIBLE) } else desc()?.setVisibility(View.GONE)
            }
            // cached icon first, then local sources, then the internet, finally the default icon
            val bitmap = await {
                // Cache first; on a miss a fast or slow fetch writes the icon file and a second
                // cache read loads it. If both fail, the default icon is used; a miss in
                // weźDomyślną gives null, which clears the image.
                weźZKeszaSzybko(kwerenda)
                        ?: if (couldFastObtain(kwerenda) || couldSlowObtain(kwerenda)) weźZKeszaSzybko(kwerenda)
                        else weźDomyślną(kwerenda)
            }
            // Checked after the await, because the view may have been rebound while the bitmap was
            // loading.
            if (token.valid)
                iv()?.setImageBitmap(bitmap)
        }

    }

    /**
     * Looks for an image already held in the memory cache or as a PNG file, and never fetches
     * anything. A bitmap found under the direct path takes precedence over one under the icon
     * name.
     */
    private fun weźZKeszaSzybko(kwerenda: KwerendaGraficzna): Bitmap? {
        var bitmap: Bitmap? = null
        // first try to load direct image
        if (!kwerenda.directPath.isNull()) {
            bitmap = kesz.get(kwerenda.directPath.path)
        }

        // A blank icon name goes straight to the default icon, even when a direct-path bitmap was
        // found above.
        if (kwerenda.icon.isBlank()) return weźDomyślną(kwerenda)
        val ikonka = kesz.get(kwerenda.icon)
        // A recycled direct-path bitmap cannot be drawn; null makes newZapuść fetch again.
        if (bitmap != null && bitmap.isRecycled) return null
        // A recycled icon is replaced by decoding its file again and putting the result back under
        // the same key.
        if (ikonka != null && ikonka.isRecycled) {
            bitmap = bitmapaZXenoFile(getIconPath(kwerenda.icon))
            if (bitmap != null)
                kesz.put(kwerenda.icon, bitmap)
            return bitmap?.let { Bitmap.createBitmap(it) }
        }

        // Served through Bitmap.createBitmap rather than the cached object handed out directly.
        if (bitmap != null)
            return Bitmap.createBitmap(bitmap)
        else if (ikonka != null)
            return Bitmap.createBitmap(ikonka)
        else if (iconExists(kwerenda.icon)) {
            // The file may still be being written by another loader; undecodable gives null.
            bitmap = bitmapaZXenoFile(getIconPath(kwerenda.icon))
            if (bitmap != null)
                kesz.put(kwerenda.icon, bitmap)
            return bitmap?.let { Bitmap.createBitmap(it) }
        }

        return null
    }

    /**
     * Returns null when the query has no default icon. Otherwise it uses the cached or freshly
     * decoded bitmap itself, caching the decoded one, without the createBitmap step used in
     * weźZKeszaSzybko.
     */
    private fun weźDomyślną(kwerenda: KwerendaGraficzna): Bitmap? {
        // no nazwa icony, try default icon
        if (kwerenda.defaultIcon.isBlank())
            return null
        var result = kesz.get(kwerenda.defaultIcon)
        if (result == null || result.isRecycled) {
            result = BitmapFactory.decodeFile(getIconPath(kwerenda.defaultIcon).path)
            if (result != null)
                kesz.put(kwerenda.defaultIcon, result)
        }
        return result
    }

    /**
     * Tries local and quick sources in order and stops at the first image that decodes; each
     * success is written as the icon file by przeskalujIskeszujBitmapę. Returns false only when
     * every source fails.
     */
    private fun couldFastObtain(q: KwerendaGraficzna): Boolean {

        Logger.d("[OBTR FAST] $q")

        var tryFile = q.directPath
        val iconFilename = q.icon
        // first check if we can get image from internet (direct path is set and is a link) or
        // the direct path is an image file itself
        if (tryFile.isIn("http:/") || tryFile.isIn("https:/") || filtrPlików.accept(tryFile)) {
            val b = bitmapaZXenoFile(tryFile)
            if (b != null) {
                Logger.d("[OBTR FAST internet] $q")
                // The file written here is what the second weźZKeszaSzybko call in newZapuść reads
                // back.
                przeskalujIskeszujBitmapę(b, iconFilename)
                return true
            }
        }
        // then check if tryFile is null - if so, try to find file in local db
        if (tryFile.isNull()) {
            // With no direct path, an album query borrows the file of the first stored track whose
            // album title matches and whose artist name contains the query's artist.
            if (q.type == Typ.ALBUM) {
                // try to get album path from local db
                val r = Realm.getDefaultInstance().use { realm ->
                    val tr = realm.where(RTrack::class.java)
                    tr.equalTo("album.title", q.album)
                            .contains("album.artist.name", q.artist)
                            .findFirst()?.let { realm.copyFromRealm(it) }
                }
                r?.file?.let {
                    tryFile = it
                }
            }
        }

        // Local and SMB paths only; a path not under either root skips the remaining checks and
        // returns false.
        if (tryFile.isIn("/") || tryFile.isIn(FSSamba.FSDIR_SMB_ROOT)) {
            if (!tryFile.isDirectory) {
                // at first try to get icon straight from file itself
                try {
                    val f = AudioFileIO.read(tryFile)
                    val tag = f.getTag()
                    val artwork = tag.getFirstArtwork()
                    val bitmap: Bitmap?
                    if (artwork != null) {
                        // Artwork embedded in the tag is used first; without it, a thumbnail from
                        // the file read as video is tried.
                        bitmap = artwork.image as Bitmap
                    } else {
                        bitmap = ThumbnailUtils.createVideoThumbnail(tryFile.path, MediaStore.Video.Thumbnails.MINI_KIND)  // czyli gupie 'else' zobacz, czy da rade pobrac obrazek z pliku video
                    }
                    if (bitmap != null) {
                        Logger.d("[OBTR FAST tag OK] $q")
                        przeskalujIskeszujBitmapę(bitmap, iconFilename)
                        // The full-size bitmap is also cached under the file path, which
                        // weźZKeszaSzybko checks through directPath.
                        kesz.put(tryFile.path, bitmap)
                        return true
                    }
                } catch (e: Throwable) {
                    // Unreadable tags and decode failures, including out-of-memory, only empty the
                    // cache before the next source is tried.
                    kopnijObrazki()
                }

                // no embedded image? - maybe android media database will help
                try {
                    // The media store is searched by album title alone, so another album with the
                    // same title can supply the art.
                    val bitmap = bitmapaZOkładekAndroida(q.album)
                    if (bitmap != null) {
                        Logger.d("[OBTR FAST Android OK] $q")
                        przeskalujIskeszujBitmapę(bitmap, iconFilename)
                        return true
                    }
                } catch (e: Exception) {

                }

            }
            // no good picture embedded - try to find image in path
            try {
                // For a file, its own folder is searched, and the first image that decodes is
                // used.
                val listDir = if (tryFile.isDirectory) tryFile else tryFile.parentFile
                val download = listDir.newListFiles(filtrPlików)

                for (obr in download.list) {
                    var b: Bitmap? = null
                    try {
                        b = bitmapaZXenoFile(obr as XenoFile)
                    } catch (e: OutOfMemoryError) {
                        kopnijObrazki()
                        b = bitmapaZXenoFile(obr as XenoFile)
                    } catch (e: Exception) {
                        b = null
                    }

                    if (b != null) {
                        Logger.d("[OBTR FAST image OK] $q")
                        przeskalujIskeszujBitmapę(b, iconFilename)
                        return true
                    }
                }
            } catch (e: Exception) {
            }
        }

        Logger.d("[OBTR FAST FAILED!!!] $q")
        return false
    }

    /**
     * Internet lookup, allowed only for queries marked smart: album and artist queries go to the
     * best-rated search, every other type to a random generic result.
     */
    fun couldSlowObtain(q: KwerendaGraficzna): Boolean {
        if (!q.smart) {
            Logger.d("[OBTR SLOW REJECT] $q")
            return false
        }
        // Being an expression, the when must cover every Typ value, so a new type will not compile
        // until it is handled here.
        return when (q.type) {
            Typ.ALBUM -> skeszujNajlepsząFull(q)
            Typ.ARTIST -> skeszujNajlepsząFull(q)
            Typ.OTHER -> skeszujLosowąZInternetu(q)
        }

    }

    /**
     * Invalidates every known token first, so tasks that are already finishing cannot set views,
     * then cancels all async tasks.
     */
    public fun onDestroy() {
        for (vt in znaneTokeny) {
            vt.valid = false
        }
        async.cancelAll()
    }

    /**
     * Returns the cached bitmap through createBitmap if it is usable, otherwise decodes the icon
     * file without caching it.
     */
    public fun getBitmap(iconName: String): Bitmap? {
        val result = kesz.get(iconName)
        if (result != null && !result.isRecycled)
            return Bitmap.createBitmap(result)
        else
            return bitmapaZXenoFile(getIconPath(iconName))
    }

    /**
     * Downloads one candidate and writes it under the given icon name; false if the download or
     * the scaling fails.
     */
    public fun skeszujInternetowąOkładkę(c: InternetowaOkladka, nazwaIkony: String): Boolean {
        val b = bitmapaZXenoFile(c.url)
        return (b != null && przeskalujIskeszujBitmapę(b, nazwaIkony))

    }

    /**
     * Candidates are tried in random order and each failure is removed: with three candidates, at
     * most three downloads run before false is returned.
     */
    public fun skeszujLosowąZInternetu(q: KwerendaGraficzna): Boolean {
        Logger.d("[OBTR SLOW random-inet] $q:")
        val okladki = Vector<InternetowaOkladka>()
        okladki.addAll(PluginOkladekInternet().runQuery(q))

        while (okladki.size > 0) {
            val i = Pokazywacz.rnd.nextInt(okladki.size)
            val o = okladki.elementAt(i)
            if (skeszujInternetowąOkładkę(o, q.icon))
                return true
            okladki.removeAt(i)
        }
        return false
    }

    /**
     * Collects candidates from several plugins by type, always adding the generic internet plugin,
     * and tries them from the best rating down until one is written.
     */
    public fun skeszujNajlepsząFull(q: KwerendaGraficzna): Boolean {
        Logger.d("[OBTR SLOW best] $q")
        val okladki = Vector<InternetowaOkladka>()
        if (q.type == Typ.ALBUM) {
            okladki.addAll(PluginOkladekMusicbrainz().runQuery(q))
            okladki.addAll(PluginOkladekLastfm().runQuery(q))
            okladki.addAll(PluginOkladekFanart().runQuery(q))
        } else if (q.type == Typ.ARTIST) {
            okladki.addAll(PluginOkladekLastfm().runQuery(q))
            okladki.addAll(PluginOkladekFanart().runQuery(q))
        }
        okladki.addAll(PluginOkladekInternet().runQuery(q))


        // Sorted with the highest rating first: ratings 0.4, 0.9, 0.7 are tried as 0.9, 0.7, 0.4,
        // and equal ratings keep plugin order because the sort is stable.
        Collections.sort(okladki, RatingComparator())

        while (okladki.size > 0) {
            Logger.d("[OBTR SLOW bestr] best rating=" + okladki.elementAt(0).rating)
            val o = okladki.elementAt(0)
            if (skeszujInternetowąOkładkę(o, q.icon))
                return true
            try {
                okladki.removeAt(0)
            } catch (_: ArrayIndexOutOfBoundsException) {

            }

        }

        return false
    }

    /**
     * Asks the Android media store for the album art of the first track with this album title and
     * decodes it. Any failure gives null.
     */
    private fun bitmapaZOkładekAndroida(androidAlbum: String): Bitmap? {
        var bitmap: Bitmap? = null
        var cursor: Cursor? = null
        try {
            cursor = XenoAmp.context.getContentResolver().query(
                    MediaStore.Audio.Media.EXTERNAL_CONTENT_URI,
                    null,
                    MediaStore.Audio.Media.ALBUM + "=?",
                    arrayOf(androidAlbum), null)

            if (cursor != null) {
                // With no matching track, moveToFirst fails and reading the column throws; the
                // outer catch turns that into null, and the cursor is still closed in finally.
                cursor.moveToFirst()
                val album_id = cursor.getInt(cursor.getColumnIndex(MediaStore.Audio.Media.ALBUM_ID)).toLong()
                val sArtworkUri = Uri
                        .parse("content://media/external/audio/albumart")
                val albumArtUri = ContentUris.withAppendedId(sArtworkUri, album_id)

                val resolver = XenoAmp.context.getContentResolver()
                try {
                    bitmap = resolver.openInputStream(albumArtUri)
                            ?.use { BitmapFactory.decodeStream(it) }
                } catch (e: FileNotFoundException) {

                } catch (e: OutOfMemoryError) {
                    kopnijObrazki()
                    try {
                        bitmap = resolver.openInputStream(albumArtUri)
                                ?.use { BitmapFactory.decodeStream(it) }
                    } catch (e: FileNotFoundException) {
                    } catch (e: OutOfMemoryError) {
                        kopnijObrazki()
                    }

                }

            }
        } catch (e: Exception) {

        } finally {
            if (cursor != null)
                cursor.close()
        }

        return bitmap
    }

    fun onCreate() {}

    /**
     * Orders by rating, highest first, by negating the natural comparison.
     */
    inner class RatingComparator : Comparator<InternetowaOkladka> {

        override fun compare(emp1: InternetowaOkladka, emp2: InternetowaOkladka): Int {
            return -1 * emp1.rating.compareTo(emp2.rating)
        }
    }
}
