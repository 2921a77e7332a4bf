package pl.dranonia.io

import android.net.Uri
import android.os.NetworkOnMainThreadException
import android.support.v4.provider.DocumentFile
import com.orhanobut.logger.Logger
import de.greenrobot.event.EventBus
import jcifs.smb.SmbException
import jcifs.smb.SmbFile
import pl.dranonia.net.RemoteFileInfo
import pl.dranonia.net.XenoHttpClient
import pl.dranonia.xenoamp.R
import pl.dranonia.xenoamp.XenoAmp
import pl.dranonia.xenoamp.adapter.AdapterKredenszjali
import pl.dranonia.xenoamp.covers.Pokazywacz
import pl.dranonia.xenoamp.event.EventKomunikatuBledu
import pl.dranonia.xenoamp.helper.XenoUtility
import java.io.BufferedWriter
import java.io.File
import java.io.FileNotFoundException
import java.io.FileWriter
import java.io.IOException
import java.io.InputStream
import java.io.InputStreamReader
import java.net.MalformedURLException
import java.util.Arrays
import java.util.Locale
import java.util.Vector

/**

    reprezentuje plik lub katalog
    abstrakcja zarówno plików zewnętrznych (na przykład z karty SD) jak i wewnętrznych (smb, upnp, etc)

*/

open class XenoFile {

    /**
     * Cached HTTP metadata, filled lazily by remoteFileInfo on the first access to an http path.
     * The copy constructor copies it, so a copy does not fetch it again.
     */
    private var rfi: RemoteFileInfo? = null
    /**
     * Set from the path in setup, not by asking remote servers. Reading extension can switch it to
     * true for m3u, pls and cue files, which are browsed like folders.
     */
    open var isDirectory: Boolean = false

    val isFile: Boolean
        get() = !isDirectory

    val path: String

    /**
     * Copies the flag and cached metadata instead of calling setup, so no disk or network check
     * happens.
     */
    constructor(s:XenoFile){
        isDirectory = s.isDirectory
        path = stripCredentials(s.path)
        rfi = s.rfi
    }

    /**
     * Placeholder handle; isNull and parentFile recognise the "null:" path.
     */
    constructor(){
        path = "null:"
        isDirectory = false
    }

    /**
     * Strips credentials before setup, so setup inspects the plain path.
     */
    constructor(p:String){
        path = stripCredentials(p)
        setup()
    }

    /**
     * Stores p exactly as given, so any user:password@ part of an smb URL stays in path.
     */
    constructor(p:String, with:Boolean){
        path = p
        setup()
    }

    constructor(f:File){
        path = stripCredentials(f.path)
        setup()
    }

    constructor(f:File, s:String){
        path = stripCredentials(File(f,s).path)
        setup()
    }

    /**
     * Resolves s against p through cd. Absolute names replace p, and relative ones are joined by
     * p's scheme rules.
     */
    constructor(p:XenoFile, s:String){
        path = stripCredentials(p.cd(s).path)
        setup()
    }

    /**
     * Builds the parent from p first, then joins k to it the same way as the (XenoFile, String)
     * constructor.
     */
    constructor(p:String, k:String){
        var plik = XenoFile(p)
        path = stripCredentials(XenoFile(plik, k).path)
        setup()
    }

    /**
     * Only SMB, UPnP and HTTP(S) paths depend on connectivity; local paths and every other scheme
     * always count as reachable.
     */
    fun isAccessible(): Boolean {
        if (isIn("/")) {
            return true
        }
        if (isIn("smb:")) {
            return XenoAmp.anyNetworkAvailable()
        }
        if (isIn("upnp:")) {
            return XenoAmp.anyNetworkAvailable()
        }
        if (isIn("http:")) {
            return XenoAmp.anyNetworkAvailable()
        }
        if (isIn("https:")) {
            return XenoAmp.anyNetworkAvailable()
        }
        //wszystkie inne nie są uzależnione od sieci
        return true;
    }

    val pathWithPassword: String
        get() {
            if (path.startsWith("smb:/") && koniecKredensów(path) == -1) {
                val potencjalni = AdapterKredenszjali.findLongestMatch(this)
                if (potencjalni == null || potencjalni.user.length == 0) {
                    Logger.d("Couldn't obtain credentials for path:" + path)
                    return path
                }
                val smbHostPath = "smb://" +
                        Uri.encode(potencjalni.smbStyleUser) +
                        '@' +
                        path.substring(6)
                return smbHostPath
            }
            return path
        }

    fun isNull(): Boolean {
        return path == "null:"
    }

    /**
     * These overloads compare path strings but do not override equals(Any?), so == between two
     * XenoFile objects and hash-based collections still use identity.
     */
    fun equals(p:XenoFile?):Boolean{
        return if(p == null) false else path == p.path
    }

    fun equals(p:String):Boolean{
        return path == p
    }

    /**
     * Cuts at the last "?", so "upnp:/dev/x?id=5" gives "upnp:/dev/x"; justQuery instead starts at
     * the first "?".
     */
    val withoutQuery: String get() {
        var n = path.lastIndexOf("?")
        if (n == -1) {
            return path
        }
        return path.substring(0, n)
    }

    /**
     * Example: "upnp:/dev/x?id=5/" gives "id=5". It takes the text after the first "?" and removes
     * one trailing slash; a path with no "?" gives "".
     */
    val justQuery: String get() {
        var n = path.indexOf("?")
        if (n == -1) {
            return ""
        }
        var s = path.substring(n)
        if (s.endsWith("/")) {
            s = s.substring(0, s.length - 1)
        }
        return s.substring(1)
    }


    /**
     * For http paths the server-reported extension wins, which may need a network request.
     * Otherwise it is the lower-cased text after the last dot before any query, so "/sd/Song.MP3"
     * gives "mp3". Reading it has a side effect: playlist extensions set isDirectory to true.
     */
    open val extension: String get() {
        var kropka = withoutQuery.lastIndexOf(".")
        var ext = remoteFileInfo?.ext ?: if (kropka == -1) "" else withoutQuery.substring(kropka + 1).toLowerCase(Locale.US)
        if (ext.startsWith("m3u") || ext.equals("pls") || ext.equals("cue")) {
            isDirectory = true
        }
        return ext
    }

    val host: String get() {
        var t = path.indexOf("/", 8)
        if (t == -1) {
            t = path.length
        }
        if (path.startsWith("smb://")) {
            return path.substring(0, t)
        }
        else if (path.startsWith("http://")) {
            return path.substring(0, t)
        } else if (path.startsWith("https://") || path.startsWith("mms") || path.startsWith("rtmp")) {
            return path.substring(0, t)
        } else if (path.startsWith("upnp:/")) {
            return path.substring(6, t)
        }
        return ""
    }

    /**
     * For http, the server-supplied name is preferred, else the text after the last slash. Other
     * paths end at the last "/" or "?": "/a/b.mp3" gives "b.mp3" and "upnp:/d/x?id=3" gives
     * "id=3". A trailing slash is skipped, so "/a/b/" gives "b".
     */
    val name: String get() {
        if (path.startsWith("http:/")) {
            if (!XenoUtility.isEmpty(remoteFileInfo?.name)) {
                return remoteFileInfo?.name!!
            }
            var n: Int = path.lastIndexOf("/")
            if (n == -1) {
                n = 6
            }
            return path.substring(n + 1)
        }

        val n = Math.max(path.lastIndexOf("/"), path.lastIndexOf("?"))


        return if (n == -1) {
            path
        } else if (n == path.length - 1) {/* trailing nie ucinany na poczatku */
            val tmp: String = path.substring(0, path.length - 1)
            val n2: Int = tmp.lastIndexOf("/")
            tmp.substring(n2 + 1, tmp.length)
        } else {
            path.substring(n + 1, path.length)
        }
    }

    /**
     * Plain prefix test on the path text, so "/music2" counts as inside "/music".
     */
    fun isIn(s:String):Boolean{
        return path.startsWith(s)
    }

    fun isIn(s:XenoFile):Boolean{
        return path.startsWith(s.path)
    }

    fun isAbsolute():Boolean{
        if(path.startsWith("/")){
            return true
        }
        /*
        sprawdzam czy pierwszy dwukropek w stringu
        wystepuje ZANIM wystapi pierwszy ukosnik
         */
        return path.indexOf(":") != -1 && path.indexOf(":") < path.indexOf("/")
    }

    /**
     * Non-http playlists must have no query part, so "upnp:/d/list.m3u?id=1" is not a playlist,
     * while the same extension on an http URL is.
     */
    fun isPlaylistFile(): Boolean {
        val ext = extension
        if (XenoUtility.isEmpty(ext)) {
            return false
        }

        /* no query jesli http */
        if (path.startsWith("http")) {
            return ext.startsWith("m3u") || ext.equals("pls") || ext.equals("cue")
        }
        return XenoUtility.isEmpty(justQuery) && (ext.startsWith("m3u") || ext.equals("pls") || ext.equals("cue"))
    }

    /**
     * Any argument that starts with "/" or contains ":" is taken as a full path and replaces this
     * one. Relative names are joined per scheme: a Uri path append for http, File for local, and
     * SmbFile against the credentialed URL for SMB. The constructor strips SMB credentials again,
     * and a malformed SMB URL returns this unchanged. All other schemes use plain string joining
     * after the query is cut, so "upnp:/d/x?id=1" plus "y" gives "upnp:/d/x/y".
     */
    fun cd(co: String): XenoFile {
        var co = co
        if (co.startsWith("/") || co.contains(":")) {
            return XenoFile(co)
        } else if (path.startsWith("http:/")) {
            val uri = Uri.withAppendedPath(Uri.parse(path), co)
            return XenoFile(uri.toString())
        } else if (path.startsWith("/")) {
            return XenoFile(File(path, co).path)
        }else if (path.startsWith("smb:/")) {
            return try {
                return XenoFile(SmbFile(pathWithPassword, co).path)
            } catch (e: MalformedURLException) {
                this
            }
        } else {
            val z = withoutQuery
            if (!z.endsWith("/")) {
                co = "/$co"
            }
            return  XenoFile(z + co)
        }
    }

    /**
     * Branch order matters: null, http and "/" map to the virtual root before any generic
     * handling, and SMB drops the query before asking SmbFile for its parent. The last branch cuts
     * text, so "upnp:/dev/a/b" gives "upnp:/dev/a" and "upnp:/dev/a/" gives "upnp:/dev/". Any
     * index error falls back to the virtual root.
     */
    val parentFile: XenoFile get() {
        if (path.equals("null:")) {
            return XenoFile()
        }
        if (path.startsWith("http:/")) {
            return XenoFile(FSXeno.FSDIR_XENOROOT)
        }
        if (path.equals("/")) {
            return XenoFile(FSXeno.FSDIR_XENOROOT)
        }
        if (path.startsWith("/")) {
            val parent:String = File(withoutQuery).parent?:return XenoFile(FSXeno.FSDIR_XENOROOT)
            return XenoFile(parent)
        } else if (path.startsWith("smb:/")) {
            if (path.equals("smb://")) {
                return XenoFile(FSXeno.FSDIR_XENOROOT)
            }
            return try {
                var p: String = pathWithPassword
                val pytajnik = p.indexOf("?")
                if (pytajnik != -1) {
                    p = p.substring(0, pytajnik)
                }
                XenoFile(SmbFile(p).parent)
            } catch (e: MalformedURLException) {
                XenoFile(FSXeno.FSDIR_XENOROOT)
            }
        }else if (path.startsWith("content://")) {
            val dok = DocumentFile.fromTreeUri(XenoAmp.context,Uri.parse(path))
            var rodzic = dok.parentFile ?: return XenoFile(FSXeno.FSDIR_XENOROOT)
            return XenoFile(rodzic.uri.toString())

        } else if (path.equals(FSXeno.FSDIR_XENOROOT)) {
            return XenoFile(FSXeno.FSDIR_XENOROOT)
        }
        try {
            var z: Int = Math.max(path.lastIndexOf("/"), path.lastIndexOf("?"))
            if (path.endsWith("/")) {
                z--
                val y = path.substring(0, z).lastIndexOf("/")
                return XenoFile(path.substring(0, y) + "/")
            } else {
                return XenoFile(path.substring(0, z))
            }
        } catch (e: Exception) {
            return XenoFile(FSXeno.FSDIR_XENOROOT)
        }
    }

    /**
     * The extension set is built from supportedExtensions on the first call and reused afterwards,
     * so later changes to that array are not seen. Reading extension here may also mark playlist
     * files as directories.
     */
    fun isAudio(): Boolean {
        if (EXTENSIONS == null) {
            EXTENSIONS = HashSet(Arrays.asList(*supportedExtensions))
        }
        return EXTENSIONS!!.contains(extension)
    }

    /**
     * Only SMB and local paths are resolved; other schemes return this object itself.
     */
    @Throws(IOException::class)
    fun getCanonicalFile(): XenoFile {
        if (path.startsWith("smb:/")) {
            return XenoFile(SmbFile(pathWithPassword).canonicalPath)
        }
        if (path.startsWith("/")) {
            return XenoFile(File(path).canonicalPath)
        }
        return this
    }


    /**
     * Returns false for every scheme except local and smb, and treats SMB errors as failure
     * without rethrowing.
     */
    open fun delete(): Boolean {
        var powodzenie = false
        if (path.startsWith("/")) {
            powodzenie = File(path).delete()
        } else if (path.startsWith("smb://")) {
            try {
                SmbFile(pathWithPassword).delete()
                powodzenie = true
            } catch (e: SmbException) {
            } catch (e: MalformedURLException) {
            }
        }
        return powodzenie
    }

    /**
     * SMB creation returns true whenever the call does not throw. Local creation returns File's
     * own result, which is false if the file already existed.
     */
    @Throws(IOException::class)
    fun createNewFile():Boolean{
        if(path.startsWith("/")){
            return File(path).createNewFile()
        }
        else if(path.startsWith("smb:/")){
            SmbFile(pathWithPassword).createNewFile()
            return true
        }
        return false
    }


    /**
     * Plain prefix cut: "/music/a.mp3" relative to "/music/" gives "a.mp3", and a prefix that does
     * not match returns the whole path.
     */
    fun relativize(contPath: String): String {
        if (path.startsWith(contPath)) {
            return path.substring(contPath.length)
        }
        return path
    }

    /**
     * Names that neither start with "/" nor contain ":" are joined to this directory after a
     * leading "./" or ".\" is dropped, so "./b.mp3" against "/sd/list/" gives "/sd/list/b.mp3".
     * Anything else is returned as is.
     */
    fun absolutize(nazwa: XenoFile): XenoFile {
        if (!nazwa.isIn("/") && !nazwa.path.contains(":")) {
            if (nazwa.isIn(".\\") || nazwa.isIn("./")) {
                return XenoFile(this, nazwa.path.substring(2))
            }
            return XenoFile(this,nazwa.path)
        }
        return nazwa
    }

    val length: Long
        get() {
            if (!isAccessible()) {
                return -1
            }

            if (path.startsWith("/")) {
                return File(path).length()
            }
            else if(path.startsWith("content://")){
                val dok = DocumentFile.fromTreeUri(XenoAmp.context,Uri.parse(path))
                val s = dok.length()
                return s

            }
            else if (path.startsWith(FSSamba.FSDIR_SMB_ROOT))
            {
                try {
                    return SmbFile(pathWithPassword).length()
                }catch( e:SmbException)
                {
                    return -1L
                }
                catch(e:MalformedURLException)
                {
                    return -1L
                }
            }
            else if(path.startsWith("http:/")){
                return remoteFileInfo?.size ?: -1L
            }
            return -1
        }

    /**
     * UPnP and virtual-root paths count as existing without any check. An http path exists only if
     * its metadata has a non-empty MIME type, which may need a request.
     */
    val exists: Boolean
        get() {
            if (!isAccessible()) {
                return false
            }

            if (path.startsWith("/")) {
                return try {
                    File(path).exists()
                } catch (e: Exception) {
                    false
                }
            } else if (path.startsWith(FSSamba.FSDIR_SMB_ROOT)) {
                try {
                    return SmbFile(pathWithPassword).exists()
                } catch (e: MalformedURLException) {
                } catch (e: SmbException) {
                } catch (e: ExceptionInInitializerError) {
                } catch (e: RuntimeException) {
                    // A RuntimeException from jcifs is reported to the user through the event bus
                    // with the smbPlainPassDisabled message, and the method still returns false.
                    EventBus.getDefault().post(EventKomunikatuBledu(R.string.smbPlainPassDisabled))
                }
                return false
            }
            else if (path.startsWith(FSupnp.FSDIR_UPNP_ROOT)) {
                return true
            }
            else if (path.startsWith(FSXeno.FSDIR_XENOROOT)) {
                return true
            }
            else if (path.startsWith("http")) {
                var mime = remoteFileInfo?.mimeType ?: ""
                return !XenoUtility.isEmpty(mime)
            }
            else if(path.startsWith("content://")){
                val dok = DocumentFile.fromTreeUri(XenoAmp.context,Uri.parse(path))
                return dok.exists()
            }
            return false
        }

    /**
     * Asks the first mounted filesystem that claims this path; unlike the filtered overload, it
     * does not check network availability first.
     */
    @Throws(Exception::class)
    fun newListFiles(): FSDirResult {
        val fileSystem: FSComponent = znajdźFS(this) ?: throw IOException("Unknown filesystem")
        return fileSystem.getDir(this)
    }

    /**
     * Throws before touching any filesystem when isAccessible reports no network.
     */
    @Throws(Exception::class)
    fun newListFiles(f: XenoFileFilter): FSDirResult {
        if (!isAccessible()) {
            throw FileNotFoundException("No network connection")
        }
        val fileSystem = znajdźFS(this) ?: throw IOException("Unknown filesystem")
        return fileSystem.getDir(this, f)
    }



    /**
     * Only local paths can be hidden from scanning; all others count as scanned. A directory is
     * scanned when neither it nor any ancestor holds a .nomedia file, and a file when no ancestor
     * does. Any error reads as not scanned.
     */
    val isScanned:Boolean get() {
        if(path.startsWith("/")){
            try {
                if (isDirectory) {
                    return !cd(".nomedia").exists && !fileIsInsideNomedia()
                } else {
                    return !fileIsInsideNomedia()
                }
            } catch (e: Exception) {

            }
            return false
        }
        else{
            return true
        }
    }

    /**
     * włącza skanowanie usuwając pliki .nomedia w górę drzewa
     * albo wyłącza je tworząc plik .nomedia
     */
    fun setScanned(en:Boolean){
        // Starts as the .nomedia entry inside this path. For a file this lands under the file's
        // own path, and the loop climbs from there.
        var nomedia = cd(".nomedia")
        if(en)
        {

            if(isDirectory && nomedia.exists){
                nomedia.delete()
            }
            // Climbs one directory at a time until the next parent would be the virtual root,
            // deleting any .nomedia found, so no ancestor keeps hiding this path.
            while(!nomedia.parentFile.path.equals(FSXeno.FSDIR_XENOROOT))
            {
                nomedia = nomedia.parentFile
                val tmp2 = nomedia.cd(".nomedia")
                if(tmp2.exists){
                    tmp2.delete()
                }
            }

        }
        else{
            // A file cannot hold .nomedia, so the marker goes into its parent directory, which
            // also hides every sibling.
            if(!isDirectory){
                nomedia = parentFile.cd(".nomedia")
            }
            if(!nomedia.exists){
                nomedia.createNewFile()
            }
        }
    }


    /**
     * Returns the new state: false after hiding, true after re-enabling.
     */
    fun flipScanned(): Boolean {
        if (isScanned) {
            setScanned(false)
            return false
        }
        else {
            setScanned(true)
            return true
        }
    }

    override fun toString(): String {
        return path
    }

    /**
     * Only local paths are resolved through File; SMB and every other scheme return the stored
     * path.
     */
    fun getAbsolutePath(): String {
        if (path.startsWith("smb:/")) {
            return path
        }
        else if (path.startsWith("/")) {
            return File(path).absolutePath
        }
        return path
    }


    /**
     * Schemes without a branch here, such as http and UPnP, are reported readable once the network
     * check passes.
     */
    fun canRead(): Boolean {
        if(!isAccessible()){
            return false
        }
        if (path.startsWith("smb:/")) {
            return try {
                SmbFile(pathWithPassword).canRead()
            } catch (e: SmbException) {
                false
            } catch (e: MalformedURLException) {
                false
            }
        }
        else if (path.startsWith("/")) {
            return File(path).canRead()
        }
        else if(path.startsWith("content://")){
            val dok = DocumentFile.fromTreeUri(XenoAmp.context,Uri.parse(path))
            return dok.canRead()

        }
        return true
    }

    fun canWrite(): Boolean {
        if(!isAccessible()){
            return false
        }
        if (path.startsWith("smb:/")) {
            return try {
                SmbFile(pathWithPassword).canWrite()
            } catch (e: SmbException) {
                false
            } catch (e: MalformedURLException) {
                false
            }
        }
        else if (path.startsWith("/")) {
            return File(path).canWrite()
        }
        return false
    }

    /**
     * 0 stands for unknown, unreachable or failed.
     */
    fun lastModified(): Long {
        if(!isAccessible()){
            return 0L
        }
        if (path.startsWith("smb:/")) {
            return try {
                SmbFile(pathWithPassword).lastModified()
            } catch (e: SmbException) {
                0L
            } catch (e: MalformedURLException) {
                0L
            }
        }
        else if (path.startsWith("/")) {
            return File(path).lastModified()
        }
        else if(path.startsWith("content://")){
            val dok = DocumentFile.fromTreeUri(XenoAmp.context,Uri.parse(path))
            return dok.lastModified()
        }
        return 0L
    }

    fun getAbsoluteFile(): XenoFile {
        return XenoFile(getAbsolutePath())
    }

    /*
       THIS REPLACES Java file.renameTo(anotherfile) [it won't work on SMB]
     */
    fun renameTo(originalFileBackup: XenoFile): Boolean {
        // The argument is the destination. SMB renames use credentialed URLs for both sides and
        // report any jcifs error as false, local renames return File's result, and other schemes
        // return false.
        if (path.startsWith("smb:/")) {
            return try {
                val tmpFile = SmbFile(pathWithPassword)
                tmpFile.renameTo(SmbFile(originalFileBackup.pathWithPassword))
                true
            } catch (e: SmbException) {
                false
            } catch (e: MalformedURLException) {
                false
            }
        } else if (path.startsWith("/")) {
            return File(path).renameTo(File(originalFileBackup.path))
        }
        return false
    }

    /**
     * Same split as renameTo: SMB reports success when nothing is thrown, local returns File's
     * result, and other schemes give false.
     */
    fun setLastModified(lastModified: Long): Boolean {
        if (path.startsWith("smb:/")) {
            try {
                SmbFile(pathWithPassword).setLastModified(lastModified)
                return true
            } catch (e: SmbException) {
                return false
            } catch (e: MalformedURLException) {
                return false
            }
        } else if (path.startsWith("/")) {
            return File(path).setLastModified(lastModified)
        }
        return false
    }

    @Throws(SmbException::class, MalformedURLException::class)
    fun mkdir() {
        if (path.startsWith("smb:/")) {
            SmbFile(pathWithPassword).mkdir()
        } else if (path.startsWith("/")) {
            File(path).mkdir()
        }
        else if(path.startsWith("content://")){
            val dok = DocumentFile.fromTreeUri(XenoAmp.context,Uri.parse(this.parentFile.path))
            dok.createDirectory(this.name)
        }

    }

    /**
     * Hidden means the name begins with a dot, so for http the server-supplied name decides.
     */
    fun isHidden(): Boolean {
        return name.startsWith(".")
    }

    /**
     * Checks run in order and the first match wins: a trailing slash, then a non-http playlist
     * extension, then a disk lookup for local paths, then the virtual-root prefix. HTTP paths skip
     * the playlist test through short-circuiting, so construction does not fetch remote metadata.
     */
    private fun setup() {
        if (!XenoUtility.isEmpty(path)) {
            if (path.endsWith("/")) {
                isDirectory = true
            } else if (!path.startsWith("http:") && !path.startsWith("https:")
                && isPlaylistFile()
            ) {
                isDirectory = true
            } else if (path.startsWith("/")) {
                isDirectory = File(path).isDirectory()
            } else if (path.startsWith(FSXeno.FSDIR_XENOROOT)) {
                isDirectory = true
            }
        }
    }

    /**
     * Checks ancestors only, starting one level up and stopping before the virtual root; the
     * path's own .nomedia is not checked here.
     */
    private fun fileIsInsideNomedia(): Boolean {
        var tmp = XenoFile(path)
        try {
            while (!tmp.parentFile.path.equals(FSXeno.FSDIR_XENOROOT)) {
                tmp = tmp.parentFile
                val tmp2 = tmp.cd(".nomedia")
                if (tmp2.exists) {
                    return true
                }
            }
        } catch (e: Exception) {

        }
        return false
    }


    /**
     * HTTP(S) text is cached in the app cache dir under the MD5 of the path. A cached copy is read
     * instead of the network, and a fresh download is written there after reading. Other paths are
     * read directly each time.
     */
    @get:Throws(IOException::class)
    val text:String get() {
        var plik: XenoFile = this
        val mightBeCached = isIn("http://") || isIn("https://")
        var saveToCache = false
        if (mightBeCached) {
            val cachePlik = XenoFile(XenoAmp.cacheDir(), XenoUtility.md5(path))
            if (cachePlik.exists) {
                plik = cachePlik
            } else {
                saveToCache = true
            }
        }

        val string = streamToText(XenoFileInputStream(plik))
        if (saveToCache) {
            cacheText(path, string)
        }
        return string
    }

    /**
     * The "@" that ends an smb path's credentials, or -1. It is looked for only before the path, so
     * a file name may hold an @.
     */
    private fun koniecKredensów(p: String): Int {
        val koniecHosta = p.indexOf("/", 6)
        return if (koniecHosta == -1) p.lastIndexOf("@") else p.lastIndexOf("@", koniecHosta)
    }

    private fun stripCredentials(p: String): String {
        return if (p.startsWith("smb://")) {
            val kredensy = koniecKredensów(p)
            if (kredensy != -1) {
                "smb://" + p.substring(kredensy + 1)
            } else {
                p
            }
        } else if (p.startsWith("file://")) {
            p.substring(7)
        } else {
            p
        }
    }

    /**
     * Only http-prefixed paths, which includes https, get metadata. The first successful request
     * is stored in rfi and reused. When blockInternet is set or a request fails, null is returned
     * and rfi stays empty, so the next access tries again. On the main thread Android throws
     * NetworkOnMainThreadException, which is caught and logged, so the result there is null.
     */
    private val remoteFileInfo: RemoteFileInfo?
        get() {
            var info: RemoteFileInfo? = null
            if (path.startsWith("http")) {
                if (rfi == null && !XenoAmp.blockInternet) {
                    try {
                        val http = XenoHttpClient()
                        http.getUrlConnection(path)
                        rfi = http.fileInfo
                        info = rfi
                    } catch (e: IllegalArgumentException) {
                        Logger.e(e, "Http init illegal argument:$path")
                    } catch (e: IOException) {
                        Logger.e(e, "Http init problem:$path")
                    } catch (e: NullPointerException) {
                        Logger.e(e, "Null Pointer in httpinit:")
                    } catch (e: NetworkOnMainThreadException) {
                        Logger.e(e, "Http init attempt on main thread:$path")
                    } catch (e: OutOfMemoryError) {
                        // Running out of memory during the request leads to
                        // Pokazywacz.kopnijObrazki being called, and the result is null.
                        Pokazywacz.kopnijObrazki()
                    }
                } else {
                    info = rfi
                }
            }
            return info
        }

    companion object {
        /**
         * Lazily built lookup set for isAudio.
         */
        private var EXTENSIONS:Set<String>? = null

        /**
         * Lower-case entries, matched against extension, which is lower-cased too.
         */
        var supportedExtensions: Array<String> = arrayOf<String>(
            "a52", "aa3", "ac3", "aac", "adx", "aif", "aiff", "ape",
            "asf", "au", "ay", "cm3", "cmc", "cmr", "cms", "dlt",
            "dmc", "dsf", "flac", "gbs", "hes", "kss", "m4a", "m4b",
            "mac", "mmf", "mod", "mp1", "mp2", "mp3", "mpa", "mpc",
            "mpd", "mpt", "nsf", "nsfe", "oga", "ogg", "oma", "ra",
           "rmvb", "sap", "sgc", "shn", "sid", "snd", "spc", "spx", "tta", "vgm",
            "vgz", "vox", "w64", "wav", "wma", "wv", "mp4","flv","opus"
        )


        /**
         * znajdźFS searches this in mount order, so the earliest mounted filesystem that claims a
         * path wins.
         */
        val mountedFilesystems:Vector<FSComponent> = Vector()

        fun mount(fsc: FSComponent) {
            mountedFilesystems.add(fsc)
        }

        fun znajdźFS(ście: XenoFile): FSComponent? {
            for (k in mountedFilesystems) {
                if (k.services(ście)) {
                    return k
                }
            }
            return null
        }

        @Throws(IOException::class)
        fun createTempFile(baseFilenameForTempFile:String, tempFilenameSuffix:String, parent: XenoFile):XenoFile{
            // Temp files are created only on local disk, so a non-local parent falls back to the
            // app cache dir.
            val katalog = if (parent.isIn("/")) File(parent.path) else XenoAmp.cacheDir()
            return XenoFile(File.createTempFile(baseFilenameForTempFile,tempFilenameSuffix,katalog).path)
        }


        /**
         * Reads 4096 chars at a time until read returns -1, decoding with the platform default
         * charset. The stream is closed even when reading throws.
         */
        @Throws(IOException::class)
        fun streamToText(`is`: InputStream): String {
            val reader = InputStreamReader(`is`)
            val sb = StringBuilder()
            val buffer = CharArray(4096)
            var n = 0
            try {
                while (n >= 0) {
                    n = reader.read(buffer, 0, buffer.size)
                    if (n > 0) {
                        sb.append(buffer, 0, n)
                    }
                }
            } finally {
                try {
                    `is`.close()
                } catch (ioe: IOException) {
                }
            }
            return sb.toString()
        }


        /**
         * Writes to the same MD5-named cache file that text reads; write and close failures are
         * ignored.
         */
        fun cacheText(cachedPath: String, cachedData: String) {
            var bw: BufferedWriter? = null
            try {
                bw = BufferedWriter(FileWriter(XenoFile(XenoAmp.cacheDir(),
                    XenoUtility.md5(cachedPath)).path))
                bw.write(cachedData)
            } catch (ioe: IOException) {
            } finally {
                try {
                    bw?.close()
                } catch (ioe2: IOException) {
                }
            }
        }
    }
}
